/*
 * Fills each row of a history list from an ItemList. A row shows the item's time text, plus a
 * label and an icon chosen from the item's detected-sound key, on one of two alternating orange
 * backgrounds. getView reuses recycled rows through a ViewHolder kept in the row tag. It then
 * passes the key to getHistory, which converts it to the Signal enum and picks the string and
 * drawable resources. Every key stored in ItemList must therefore spell a Signal constant name
 * exactly.
 */
package com.evvinor.soundAlert.history;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinor.soundAlert.R;

import java.util.ArrayList;

public class HistoryViewAdapter extends ArrayAdapter<ItemList> {
	Context context; 
	int layoutResourceId;    
	ArrayList<ItemList> data = new ArrayList<ItemList>();

	String detectSound = "";
	public static ArrayList<ItemList> item;
	public static int soundIcon;

	public HistoryViewAdapter(Context context, int layoutResourceId, ArrayList<ItemList> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View row = convertView;
		try {
			if (row == null) {
				// Inflation casts context to Activity, so the adapter must be built with an
				// Activity context. attachToRoot is false because the ListView attaches the row
				// itself.
				row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);

				viewHolder = new ViewHolder(row);
				viewHolder.tv_historyDesc = (TextView) row.findViewById(R.id.tv_historyDesc);
				viewHolder.tv_historyTime = (TextView) row.findViewById(R.id.tv_historyTime);
				viewHolder.iv_soundIcon = (ImageView) row.findViewById(R.id.iv_soundIcon);
				row.setTag(viewHolder);

			} else {
				// A recycled row already carries its holder in the tag, so its child views are not
				// looked up again.
				viewHolder = (ViewHolder) row.getTag();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		// Even positions get the light colour and odd positions the dark one; for example, rows 0,
		// 2 and 4 are light and rows 1 and 3 are dark. The colour is set on every call because a
		// recycled row keeps its previous colour.
		if (position % 2 == 0) {

			row.setBackgroundColor(context.getResources().getColor(R.color.background_orange_light));
		} else {
			row.setBackgroundColor(context.getResources().getColor(R.color.background_orange_dark));
		}
		viewHolder.tv_historyDesc.setTypeface(Typeface.createFromAsset(context.getAssets(), "Raleway-Bold.ttf"));
		ItemList itemList = data.get(position);
		System.out.println(detectSound);
		detectSound = itemList.getHistoryDesc() ;
		viewHolder.tv_historyTime.setText(itemList.getHistoryTime());
		// The label and icon come only from detectedSound.
		getHistory(itemList.detectedSound,viewHolder.tv_historyDesc,viewHolder.iv_soundIcon);

		return row; 

	}
	/**
	 * Constant names double as the stored detected-sound keys. BACK_DOORBELL and BACK_DOOR_BELL
	 * are both accepted and get the same label and icon.
	 */
	public enum Signal {
		SMOKE_ALARM, CO2, DOOR_BELL, BACK_DOORBELL,BACK_DOOR_BELL,TELEPHONE, ALARM_CLOCK, THEFT_ALARM,MICROWAVE, OVEN_TIMER, WASHING_MACHINE, DISHWASHER
	};

	static class RecordHolder {
		TextView historyDesc, historyTime;
		ImageView historySoundIcon;
	}

	private class ViewHolder {	

		public ViewHolder(View view) {
			iv_soundIcon = (ImageView) view.findViewById(R.id.iv_soundIcon);		
			tv_historyTime = (TextView) view.findViewById(R.id.tv_historyTime);
			tv_historyDesc = (TextView) view.findViewById(R.id.tv_historyDesc);

		}

		public ImageView iv_soundIcon;
		public TextView tv_historyDesc, tv_historyTime;
	}
	void getHistory(String detectSound,TextView tv_historyDesc,ImageView iv_soundIcon){
		int  soundIcon=R.drawable.ic_sound_fire;

		String title=" Default " ;  

		// Enum.valueOf is case-sensitive. It throws IllegalArgumentException for a string that
		// matches no constant and NullPointerException for null; for example, "DOOR_BELL" resolves
		// but "door_bell" throws.
		Signal signal = Signal.valueOf(detectSound);
		switch (signal) 
		{
		case SMOKE_ALARM  :
			title = context.getResources().getString(R.string.str_history_smoke);
			soundIcon= R.drawable.ic_sound_fire;
			break;

		// CO2 reuses the smoke label and the fire icon, so the two alerts look identical in the
		// history.
		case  CO2 :
			title =   context.getResources().getString(R.string.str_history_smoke);       				
			soundIcon= R.drawable.ic_sound_fire;
			break;

		case DOOR_BELL:
			title = context.getResources().getString(R.string.str_history_doorbell);
			soundIcon=R.drawable.ic_sound_doorbell;
			break;

		case BACK_DOOR_BELL:
			title = context.getResources().getString(R.string.str_history_backdoor_doorbell);
			soundIcon=R.drawable.ic_sound_doorbell;
			break;

		case BACK_DOORBELL:
			title = context.getResources().getString(R.string.str_history_backdoor_doorbell);
			soundIcon=R.drawable.ic_sound_doorbell;
			break;
		case THEFT_ALARM:
			title = context.getResources().getString(R.string.str_history_theft);
			soundIcon=R.drawable.ic_sound_theft;
			break;

		case TELEPHONE:
			title = context.getResources().getString(R.string.str_history_telephone);
			soundIcon=R.drawable.ic_sound_phone;
			break;

		case ALARM_CLOCK:
			title = context.getResources().getString(R.string.str_history_alarm_clock);
			soundIcon=R.drawable.ic_sound_alarm;
			break;

		case MICROWAVE:
			title = context.getResources().getString(R.string.str_history_microwave);
			soundIcon=R.drawable.ic_sound_microwave;
			break;

		case OVEN_TIMER:
			title = context.getResources().getString(R.string.str_history_oven_timer);
			soundIcon=R.drawable.ic_sound_oven_kitchen;
			break;

		case WASHING_MACHINE:
			title = context.getResources().getString(R.string.str_history_washing_machine);
			soundIcon=R.drawable.ic_sound_washing_machine;
			break;

		case DISHWASHER:
			title = context.getResources().getString(R.string.str_history_dishwasher);
			soundIcon=R.drawable.ic_sound_dishwasher;

			break;
		default:
			soundIcon= R.drawable.ic_sound_doorbell;
			break;
		}
		// The label is upper-cased with the default locale before it is shown.
		tv_historyDesc.setText(title.toUpperCase());
		iv_soundIcon.setImageResource(soundIcon);
		System.out.println("==> title  : " + title );

	}

}
