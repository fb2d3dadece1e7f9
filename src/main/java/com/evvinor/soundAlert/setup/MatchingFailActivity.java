package com.evvinor.soundAlert.setup;

import android.widget.TextView;

import com.evvinor.soundAlert.R;

/**
 * Shown when listening heard no match: listen again, or leave.
 */
public class MatchingFailActivity extends RecordDoneActivity {

	@Override
	protected void showResult() {
		((TextView) findViewById(R.id.txtResult)).setText(R.string.matching_fail_title);
		((TextView) findViewById(R.id.txtResultDesc)).setText(R.string.matching_fail_desc);
	}
}
