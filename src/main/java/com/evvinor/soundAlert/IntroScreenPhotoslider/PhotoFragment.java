/*
 * Shows one intro slide by inflating the layout resource id handed to newInstance. The id lives
 * only in a field, so onSaveInstanceState writes it to the bundle and onCreate reads it back,
 * letting a fragment rebuilt by the system inflate the same layout. onCreateView gives the heading
 * and description text their asset fonts. Only for the slide_3 layout does it also style the
 * download button and register the fragment as its click listener; a click opens the URI from a
 * string resource with ACTION_VIEW.
 */
package com.evvinor.soundAlert.IntroScreenPhotoslider;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvinor.soundAlert.R;

public final class PhotoFragment extends Fragment implements View.OnClickListener {
	private static final String KEY_IMAGE_ID = "img_res_id";

	/**
	 * Stays 0 until newInstance or a restored bundle sets it, and onCreateView inflates whatever
	 * value it holds.
	 */
	private int m_nImgResId = 0;

	Button btnDownload;

	/**
	 * Factory method for this fragment class. Constructs a new fragment showing the given slide layout.
	 * @param _nImgResId layout resource id of the slide
	 * @return PhotoFragment
	 */
	public static PhotoFragment newInstance(int _nImgResId) {

		PhotoFragment frgPhoto = new PhotoFragment();
		frgPhoto.m_nImgResId = _nImgResId;

		return frgPhoto;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The key check keeps the current value when the bundle exists but never stored the id.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_IMAGE_ID)) {
			m_nImgResId = savedInstanceState.getInt(KEY_IMAGE_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View itemLay = inflater.inflate(m_nImgResId, container, false);

		// Only the slide_3 layout holds btnSlideDownload, so the other slides skip the lookup,
		// which would find no button there.
		if (m_nImgResId == R.layout.slide_3) {

			btnDownload = (Button) itemLay.findViewById(R.id.btnSlideDownload);
			btnDownload.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
					"SourceSansPro-Regular.ttf"));
			btnDownload.setOnClickListener(this);
		}

		// Every slide layout must contain txtSlideHead and txtSlideDesc, or these typeface calls
		// throw.
		TextView txtSlideTitle = (TextView) itemLay.findViewById(R.id.txtSlideHead);
		txtSlideTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Raleway-Bold.ttf"));

		TextView txtSlideDesc = (TextView) itemLay.findViewById(R.id.txtSlideDesc);
		txtSlideDesc.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"SourceSansPro-Regular.ttf"));

		return itemLay;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_IMAGE_ID, m_nImgResId);
	}

	@Override
	public void onClick(View v) {

		// Only the download button uses this fragment as its listener, so the id check filters
		// nothing else today.
		if (v.getId() == R.id.btnSlideDownload) {
			Uri uri = Uri.parse(getResources().getString(R.string.pebble_download));
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			getActivity().startActivity(i);
		}

	}

}
