/*
 * Binds UIListItemInfo items to rows holding an image, a title and a help icon, with a ViewHolder
 * kept in each row's tag and alternating background colours by position. A tap on a row reports
 * its position to the Callback set through setCallback. A tap on the help icon starts the
 * InfoDialog activity, passing a title, a description and an image id chosen by position. Position
 * 0 gets the enabler texts, and every other position gets the connectivity-test texts.
 */
package com.evvinor.soundAlert.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.popup.InfoDialog;
import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.R;

import java.util.ArrayList;

public class UIPebbleAdapter extends ArrayAdapter<UIListItemInfo> {
	private final String TAG = "UIListAdapter";

	private int ITEM_LAYOUT = -1;

	Context m_context;

	private Callback m_callback = null;

	public UIPebbleAdapter(Context _context, int _lay_res_id, ArrayList<UIListItemInfo> _items) {
		super(_context, _lay_res_id, _items);

		m_context = _context;
		ITEM_LAYOUT = _lay_res_id;

	}

	public void setCallback(Callback _callback) {
		m_callback = _callback;
	}

	@Override
	public View getView(final int _position, View _convertView, ViewGroup parent) {
		View view = _convertView;
		ViewHolder holder = null;

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(ITEM_LAYOUT, null);
			holder = new ViewHolder(view);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The id tracks the current position and changes when the row is recycled.
		view.setId(_position);

		// Both colours are set explicitly so a recycled row does not keep its previous background;
		// even positions are light, odd ones dark.
		if (_position % 2 == 0) {
			view.setBackgroundColor(m_context.getResources().getColor(R.color.background_orange_light));
		} else {
			view.setBackgroundColor(m_context.getResources().getColor(R.color.background_orange_dark));
		}

		try {
			UIListItemInfo info = getItem(_position);

			if (info != null) {
				if (info.m_nResImgID > 0) {
					holder.m_ivImage.setVisibility(View.VISIBLE);
					holder.m_ivImage.setImageResource(info.m_nResImgID);
				} else {
					holder.m_ivImage.setVisibility(View.GONE);
				}

				// An empty string replaces a null title so recycled rows do not show the old text.
				if (info.m_strTitle != null) {
					holder.txtTitle.setText(info.m_strTitle);
				} else {
					holder.txtTitle.setText("");
				}

			}

			// A fresh listener on each bind captures this bind's position, replacing the one from
			// the row's previous use.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (m_callback != null) {
						m_callback.onItemClick(_position);
					}
				}
			});

			// This listener also captures the bound position, so the dialog matches the row as it
			// is now, not the row it was first inflated for.
			holder.imgHelp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(m_context, InfoDialog.class);
					// Only position 0 gets the enabler content, so with three rows both position 1
					// and position 2 open the connectivity-test dialog.
					if (_position == 0) {
						intent.putExtra(InfoDialog.TITLE,
								m_context.getResources().getString(R.string.pebble_enabler_title));
						intent.putExtra(InfoDialog.DESC,
								m_context.getResources().getString(R.string.pebble_enabler_text));
						intent.putExtra(InfoDialog.IMGID, R.drawable.ic_pebble_connectivity_enabler);
					} else {
						intent.putExtra(InfoDialog.TITLE,
								m_context.getResources().getString(R.string.pebble_test_connectivity_title));
						intent.putExtra(InfoDialog.DESC,
								m_context.getResources().getString(R.string.pebble_test_connectivity_text));
						intent.putExtra(InfoDialog.IMGID, R.drawable.ic_pebble_connectivity_test);
					}
					// The extras travel in the intent under the key constants declared by
					// InfoDialog.
					m_context.startActivity(intent);
				}
			});

		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return view;
	}

	private class ViewHolder {

		public ImageView m_ivImage;
		public TextView txtTitle;
		public ImageView imgHelp;

		public ViewHolder(View _viewItem) {

			m_ivImage = (ImageView) _viewItem.findViewById(R.id.iv_img);
			txtTitle = (TextView) _viewItem.findViewById(R.id.txtTitle);
			imgHelp = (ImageView) _viewItem.findViewById(R.id.imgHelp);

			// The font is applied once here because a holder is built only when a row is inflated,
			// and recycled rows keep it.
			txtTitle.setTypeface(Typeface.createFromAsset(m_context.getAssets(), "Raleway-Bold.ttf"));

		}
	}

	public interface Callback {
		public void onItemClick(int _nPosition);
	}

}
