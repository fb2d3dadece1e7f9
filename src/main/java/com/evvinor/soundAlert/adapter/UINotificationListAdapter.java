/*
 * Binds UIListItemInfo items to rows like the plain list adapter, with a ViewHolder kept in each
 * row's tag, but without a description. The alternating background goes on the inner
 * llRecordedSound layout rather than the row, and the title font is applied on every bind. Only
 * the checkbox reports clicks: tapping it passes the row position to the Callback, while a tap
 * elsewhere on the row reports nothing.
 */
package com.evvinor.soundAlert.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.R;

import java.util.ArrayList;

public class UINotificationListAdapter extends ArrayAdapter<UIListItemInfo> {
	private final String TAG = "UIListAdapter";

	private int ITEM_LAYOUT = -1;

	Context m_context;

	private Callback m_callback = null;

	public UINotificationListAdapter(Context _context, int _lay_res_id, ArrayList<UIListItemInfo> _items) {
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

		// The id tracks the current position and is rewritten whenever a row is recycled.
		view.setId(_position);

		// Even positions get the light colour and odd positions the dark one; both branches run so
		// recycled rows lose the old colour.
		if (_position % 2 == 0) {
			holder.llRecordedSound.setBackgroundColor(m_context.getResources().getColor(
					R.color.background_orange_light));
		} else {
			holder.llRecordedSound.setBackgroundColor(m_context.getResources().getColor(
					R.color.background_orange_dark));
		}

		// This runs outside the try, so a layout lacking tv_title fails here and the exception is
		// not caught.
		holder.m_tvTitle.setTypeface(Typeface.createFromAsset(m_context.getAssets(),
				"Raleway-Bold.ttf"));

		try {
			UIListItemInfo info = getItem(_position);

			if (info != null) {
				if (info.m_nResImgID > 0) {
					holder.m_ivImage.setVisibility(View.VISIBLE);
					holder.m_ivImage.setImageResource(info.m_nResImgID);
				} else {
					holder.m_ivImage.setVisibility(View.GONE);
				}

				if (info.m_strTitle != null) {
					holder.m_tvTitle.setText(info.m_strTitle);
				} else {
					// Clearing the title keeps a recycled row from showing the previous item's
					// text.
					holder.m_tvTitle.setText("");
				}

				if (info.m_bCheckable) {
					holder.m_chBox.setVisibility(View.VISIBLE);
					holder.m_chBox.setChecked(info.m_bChecked);
				} else {
					holder.m_chBox.setVisibility(View.GONE);
				}
			}

			// The box toggles itself and the adapter writes nothing back to the item, so the next
			// bind shows info.m_bChecked again unless the callback updates the item.
			holder.m_chBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (m_callback != null) {
						m_callback.onItemClick(_position);
					}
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
		public TextView m_tvTitle;
		public CheckBox m_chBox;

		public LinearLayout llRecordedSound;

		public ViewHolder(View _viewItem) {

			m_ivImage = (ImageView) _viewItem.findViewById(R.id.iv_img);
			m_tvTitle = (TextView) _viewItem.findViewById(R.id.tv_title);
			m_chBox = (CheckBox) _viewItem.findViewById(R.id.checkbox);
			llRecordedSound = (LinearLayout) _viewItem.findViewById(R.id.llRecordedSound);
		}
	}

	public interface Callback {
		public void onItemClick(int _nPosition);
	}
}
