/*
 * Binds UIListItemInfo items to rows inflated from the layout id given to the constructor, keeping
 * a ViewHolder in each row's tag so recycled rows skip the view lookups. Rows alternate two
 * background colours by position parity. The image, description and checkbox are hidden when the
 * item lacks them. A click anywhere on a row reports its position to the Callback set through
 * setCallback, and clicks are dropped while none is set.
 */
package com.evvinor.soundAlert.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.R;

import java.util.ArrayList;

public class UIListAdapter extends ArrayAdapter<UIListItemInfo> {
	private final String TAG = "UIListAdapter";

	private int ITEM_LAYOUT = -1;

	Context m_context;

	private Callback m_callback = null;

	public UIListAdapter(Context _context, int _lay_res_id, ArrayList<UIListItemInfo> _items) {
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
			// Recycled rows always come from this adapter, so their tag is the ViewHolder set at
			// inflation.
			holder = (ViewHolder) view.getTag();
		}

		// The row's id follows its current position and changes whenever the view is recycled.
		view.setId(_position);

		// Both branches must run on every bind because a recycled row keeps its old colour:
		// position 0 gets light, 1 dark, 2 light again.
		if (_position % 2 == 0) {
			view.setBackgroundColor(m_context.getResources().getColor(R.color.background_orange_light));
		} else {
			view.setBackgroundColor(m_context.getResources().getColor(R.color.background_orange_dark));
		}

		try {
			UIListItemInfo info = getItem(_position);

			if (info != null) {
				// Resource ids are positive, so 0 or a negative value means the item has no image.
				if (info.m_nResImgID > 0) {
					holder.m_ivImage.setVisibility(View.VISIBLE);
					holder.m_ivImage.setImageResource(info.m_nResImgID);
				} else {
					holder.m_ivImage.setVisibility(View.GONE);
				}

				if (info.m_strTitle != null) {
					holder.m_tvTitle.setText(info.m_strTitle);
				} else {
					// The title is cleared rather than left alone so a recycled row does not show
					// the previous item's text.
					holder.m_tvTitle.setText("");
				}

				if (info.m_strContent != null && !info.m_strContent.isEmpty()) {
					holder.m_tvDesc.setText(info.m_strContent);
					holder.m_tvDesc.setVisibility(View.VISIBLE);
				} else {
					// A null or empty description hides the view; its stale text stays but is not
					// visible.
					holder.m_tvDesc.setVisibility(View.GONE);
				}

				if (info.m_bCheckable) {
					holder.m_chBox.setVisibility(View.VISIBLE);
					holder.m_chBox.setChecked(info.m_bChecked);
				} else {
					holder.m_chBox.setVisibility(View.GONE);
				}
			}

			// Each bind replaces the listener with one capturing this bind's position, so a
			// recycled row reports its new position.
			view.setOnClickListener(new View.OnClickListener() {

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

		public ImageView m_ivImage, m_ivSelect;
		public TextView m_tvTitle, m_tvDesc;
		public CheckBox m_chBox;

		public ViewHolder(View _viewItem) {

			m_ivImage = (ImageView) _viewItem.findViewById(R.id.iv_img);
			m_tvTitle = (TextView) _viewItem.findViewById(R.id.tv_title);
			m_tvDesc = (TextView) _viewItem.findViewById(R.id.tv_desc);
			m_chBox = (CheckBox) _viewItem.findViewById(R.id.checkbox);
			m_ivSelect = (ImageView) _viewItem.findViewById(R.id.iv_select);

		}
	}

	public interface Callback {
		public void onItemClick(int _nPosition);
	}

}
