/*
 * Shows a help pop-up whose title, text and picture come from the starting intent's extras under
 * the three key constants, and closes when OK is pressed.
 */
package com.uc.popup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinor.soundAlert.R;

/**
 * Help pop-up showing the title, text and picture given in its extras.
 */
public class InfoDialog extends Activity implements View.OnClickListener {

	public static final String TITLE = "title";
	public static final String DESC = "desc";
	/**
	 * Keys of the starting intent's extras; the image extra is a drawable resource id, and 0 when
	 * absent.
	 */
	public static final String IMGID = "imgid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_info);

		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra(TITLE));
		((TextView) findViewById(R.id.tv_desc)).setText(getIntent().getStringExtra(DESC));
		((ImageView) findViewById(R.id.iv_img)).setImageResource(getIntent().getIntExtra(IMGID, 0));
		// The activity is its own listener, so OK arrives at onClick.
		findViewById(R.id.btnOk).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Closing is the only action, so any view given this listener closes the pop-up.
		finish();
	}
}
