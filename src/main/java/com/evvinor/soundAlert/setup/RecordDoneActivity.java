/*
 * Shows the outcome of a recording and returns a result code to its caller. showResult fills the
 * texts; MatchingFailActivity overrides it and keeps the retry button. The activity is registered
 * in ActivityTask while it is alive.
 */
package com.evvinor.soundAlert.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.evvinor.soundAlert.R;

/**
 * Result screen of a take (or of a match): saved, or a failed take to record again.
 */
public class RecordDoneActivity extends Activity implements View.OnClickListener {

	public static final String RECORD_SUCCESS = "record_success";
	public static final String RECORD_TYPE = "record_type";
	public static final String DEAF_PARAM1 = "deaf_param1";
	public static final String DEAF_PARAM2 = "deaf_param2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_result);
		ActivityTask.INSTANCE.add(this);
		findViewById(R.id.btnOk).setOnClickListener(this);
		findViewById(R.id.btnRetry).setOnClickListener(this);
		// Called after both buttons are wired, so an override can still change them.
		showResult();
	}

	protected void showResult() {
		// A missing extra reads as success.
		boolean bSuccess = getIntent().getBooleanExtra(RECORD_SUCCESS, true);
		((TextView) findViewById(R.id.txtResult)).setText(bSuccess ? R.string.record_done_title : R.string.record_fail_title);
		((TextView) findViewById(R.id.txtResultDesc)).setText(bSuccess ? R.string.record_done_desc : R.string.record_fail_desc);
		// With only OK left, this screen answers RESULT_CANCELED.
		findViewById(R.id.btnRetry).setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	/**
	 * "Listen again" answers RESULT_OK, anything else RESULT_CANCELED.
	 */
	@Override
	public void onClick(View v) {
		// SetupActivity treats RESULT_OK under MATCHING_FAIL as a request to listen again. A back
		// press sets no result, which also arrives as RESULT_CANCELED.
		setResult(v.getId() == R.id.btnRetry ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
