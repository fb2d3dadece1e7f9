/*
 * Binds each recorded-sound list item to a row with an alternating background, optional image and
 * title, and wires three per-row buttons: play/stop preview, re-record and delete. Playback uses
 * one `MediaPlayer` field shared by all rows. Starting a clip stops the sound engine when
 * detection is on, and a finished or failed clip restarts the engine if it is not running.
 * Re-record and delete both ask for confirmation, delete the sound's recording directory for the
 * `SettingsActivity` recording profile, and clear the in-memory detection list when that profile
 * is the loaded indoor mode. The context must be a `SettingsActivity`, because it is cast to one
 * for the profile and the recording path.
 */
package com.evvinor.soundAlert.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.prjcmn.PRJFUNC;
import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.SettingsActivity;
import com.evvinor.soundAlert.engine.DetectingData;
import com.evvinor.soundAlert.setup.SetupActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 *  Class for Recorded Sound List Item
 */
public class UIRecordedListAdapter extends ArrayAdapter<UIListItemInfo> {

	private final String TAG = "UIRecordedListAdapter";
	Context m_context = null;
	private int ITEM_LAYOUT = -1;
	/**
	 * Shared by `getView` and the play listener and overwritten on every bind, so listeners
	 * re-read the item for their own position rather than trust this field.
	 */
	UIListItemInfo value;
	int selectedPos=0;
	/**
	 * Play button that currently shows the pause icon. The next play press resets it to the play
	 * icon, and it is set to null when playback completes or fails.
	 */
	ImageView selectedImg;
	/**
	 * Single player for all rows. It is non-null while a clip is loaded, and set back to null when
	 * the clip completes, fails to load, or is stopped by a second press.
	 */
	MediaPlayer player;
	
	FragmentActivity fragmentActivity; 
	/**
	 * `textViewResourceId` is used as the whole row layout to inflate. Each construction also
	 * clears the static `infoValue`.
	 */
	public UIRecordedListAdapter(Context _context, int textViewResourceId, ArrayList<UIListItemInfo> objects, FragmentActivity fragmentActivity) {
		super(_context, textViewResourceId, objects);
		this.m_context = _context;
		this.ITEM_LAYOUT = textViewResourceId;
		this.fragmentActivity = fragmentActivity;
		infoValue = null;
	}
		
	/**
	 * Static, so it is shared by every adapter instance. It holds the item last confirmed for
	 * re-recording until a new adapter is built.
	 */
	public static UIListItemInfo infoValue;
	
	Handler handler;
	Runnable runnable;
	/**
	 * Rows are recycled through the `ViewHolder` stored in the view tag. All three listeners are
	 * rebound on every call so that they capture the current `position`.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View itemView = convertView;
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(ITEM_LAYOUT, null);
			holder = new ViewHolder(itemView);
			itemView.setTag(holder);
		}else{
			holder = (ViewHolder) itemView.getTag();
		}
		
		itemView.setId(position);
		/*
		* if position is even set orange light color for background else orange
		* dark
		*/

		if( position % 2 == 0)
			holder.llRecordedSound.setBackgroundColor(m_context.getResources().getColor(R.color.background_orange_light));
		else
			holder.llRecordedSound.setBackgroundColor(m_context.getResources().getColor(R.color.background_orange_dark));
		
		// appear data
		try {
			value = getItem(position); 
			if (value != null) {
				
				// An image id of 0 or less hides the image with GONE, so it takes up no space in
				// the row.
				if ( value.m_nResImgID > 0 ) {
					holder.m_ivImage.setVisibility(View.VISIBLE);
					holder.m_ivImage.setImageResource(value.m_nResImgID);
				} else {
					holder.m_ivImage.setVisibility(View.GONE);
				}
				
				// A null title is shown as an empty string, so a recycled row does not keep the
				// previous item's text.
				if( value.m_strTitle != null ){
					holder.m_tvTitle.setText(value.m_strTitle);
				}else {
					holder.m_tvTitle.setText("");
				}

			}

			// Final copy so the anonymous click listener can update this row's play button.
			final ViewHolder hldr = holder;
			/*
			* Play selected Recorded sound on click of button
			* 
			*/
			holder.imgPlay.setOnClickListener(new View.OnClickListener() {
		        @Override
		         public void onClick(View v) {
		        	 value = getItem(position);
		        	 selectedPos = v.getId();
		        	 
		        	 // Puts the previous row's button back to the play icon. On the first press
		        	 // `selectedImg` is null, and the resulting exception is caught and printed.
		        	 try{
		        		selectedImg.setImageResource(R.drawable.ic_sound_play);
		        	 }catch(Exception e){
		        		 e.printStackTrace();
		        	 }
		        	
		        		 // `m_extraData` must hold an `Integer` sound index. It picks both the
		        		 // recording directory and the `PRJFUNC.detString` file name.
		        		 int nSoundPos = (Integer)value.m_extraData;
		        		 
		        		 System.out.println("==> sound type : "+nSoundPos);
							
							try{
								
								// Three cases. If a clip is playing, any play press only stops it
								// and restarts the engine, without starting the clicked clip. If
								// the player exists but is idle, or is null, the engine is stopped
								// and the clicked clip starts.
								if(player!=null){
									if(player.isPlaying()){
										System.out.println("==>> Player is Playing true");
										player.stop();
										player.release();
										player =null;
										
										if( GlobalValues._soundEngine != null && !GlobalValues._soundEngine.isRunning() )
											GlobalValues._soundEngine.start();
									}
									else{
										if( GlobalValues._soundEngine != null ){
											// The engine is stopped only while
											// `GlobalValues.m_bDetect` is set. Otherwise it is
											// left untouched.
											if(GlobalValues.m_bDetect){
												System.out.println("==>> Player is Playing false");
												GlobalValues._soundEngine.stop();
											}
										}
										selectedImg = hldr.imgPlay;
										hldr.imgPlay.setImageResource(R.drawable.ic_sound_pause);
										
										// The path is `getRecordDir(sound, profile) + "/" +
										// detString[sound] + ".wav"`. A context that is not a
										// `SettingsActivity` throws here, and the outer catch
										// swallows it.
										playFile(new File(PRJFUNC.getRecordDir(nSoundPos, 
												((SettingsActivity)m_context).m_nProfileModeForRecording) + "/" + PRJFUNC.detString[nSoundPos] + ".wav"), hldr.imgPlay);
									}
								}else{
									
									System.out.println("==>> Player null else ");
									if( GlobalValues._soundEngine != null ){
										if(GlobalValues.m_bDetect){
											System.out.println("==>> Player null else if ");
											GlobalValues._soundEngine.stop();
										}
									}
										
									 selectedImg = hldr.imgPlay;
									 hldr.imgPlay.setImageResource(R.drawable.ic_sound_pause);
									playFile(new File(PRJFUNC.getRecordDir(nSoundPos, 
											((SettingsActivity)m_context).m_nProfileModeForRecording) + "/" + PRJFUNC.detString[nSoundPos] + ".wav"), hldr.imgPlay);
								}
								
							}catch(Exception e){
								e.printStackTrace();
							}
		        	 
			     }
		    });  
			
			/*
			* Re-record selected Recorded sound on click of button
			* Delete previous recording and start SetupActivity
			* for re recording sound
			*/
			holder.txtReRecord.setOnClickListener(new View.OnClickListener() {
		        @Override
		         public void onClick(View v) {
					// Local final copy shadows the field, so the dialog callback acts on the item
					// that was clicked even if the field changes before Yes is pressed.
					final UIListItemInfo value = getItem(position);
					
					AlertDialog.Builder alertdialog =  new AlertDialog.Builder(m_context);
			  		alertdialog.setTitle(R.string.setup_title);
			  		alertdialog.setMessage(R.string.recorded_delete_sound);
			  		
			  		alertdialog.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The recording is deleted from the shown place's directory. The in-memory
							// detection list is cleared only when that place is the loaded one.
							int nSoundType = (Integer)value.m_extraData;
							
							int nPlace = ((SettingsActivity)m_context).m_nProfileModeForRecording;
							PRJFUNC.deleteFile(new File(PRJFUNC.getRecordDir( nSoundType, nPlace )), false);

							if(GlobalValues.m_nProfileIndoorMode == nPlace){
								ArrayList<DetectingData> lstDetect =  PRJFUNC.getRecordingDataList(nSoundType);
								if(lstDetect != null){
									lstDetect.clear();
								}
							}
							
							// Toggles the checked flag and redraws the list so the row reflects
							// the deleted recording.
							value.m_bChecked = !value.m_bChecked;
							notifyDataSetChanged();
							
							// The static field is set before `SetupActivity` starts, so the item
							// is available once the activity is running.
							infoValue = value;
							
							// The extras are `isFromSettings` = true, `imgId` carrying the item
							// title (not a resource id), and `from` carrying the settings action
							// label.
							Intent setup = new Intent(m_context,SetupActivity.class);
							setup.putExtra("isFromSettings", true);
							setup.putExtra("imgId", value.m_strTitle);
							setup.putExtra("from", m_context.getResources().getString(R.string.action_settings));
							m_context.startActivity(setup);
						}
					});
					
					// A null listener makes No simply dismiss the dialog.
					alertdialog.setNegativeButton(R.string.word_no, null);
					alertdialog.show(); 

		         }
		    });  
			
			// Delete selected Recorded sound on click of button
			holder.txtDelete.setOnClickListener(new View.OnClickListener() {
		        @Override
		         public void onClick(View v) {
					final UIListItemInfo value = getItem(position);
					
					AlertDialog.Builder alertdialog =  new AlertDialog.Builder(m_context);
			  		alertdialog.setTitle(R.string.setup_title);
			  		alertdialog.setMessage(R.string.delete_sound);
			  		
			  		alertdialog.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Same directory deletion and detection-list clearing as re-record,
							// but the item is then removed from the list instead of being
							// re-recorded.
							int nSoundType = (Integer)value.m_extraData;
							int nPlace = ((SettingsActivity)m_context).m_nProfileModeForRecording;
							PRJFUNC.deleteFile(new File(PRJFUNC.getRecordDir( nSoundType, nPlace )), false);

							if(GlobalValues.m_nProfileIndoorMode == nPlace){
								ArrayList<DetectingData> lstDetect = PRJFUNC.getRecordingDataList(nSoundType);
								if(lstDetect != null){
									lstDetect.clear();
								}
							}
							
							// `ArrayAdapter.remove` drops the item from the backing list. The
							// later invalidation makes the `ListView` rebuild its rows, since
							// positions captured by other rows' listeners have shifted.
							remove(value);
							value.m_bChecked = !value.m_bChecked;
							notifyDataSetInvalidated();
						}
					});
					
					alertdialog.setNegativeButton(R.string.word_no, null);
					alertdialog.show();
					
		         }
				
		    }); 
			
		} catch(IndexOutOfBoundsException iobe) {
			Log.e(TAG, iobe.getMessage());
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return itemView;
	}
	
	/*
	 * Play File using MediaPlayer class
	 */
	public void playFile(File file, final ImageView img){
		  try {
			player = new MediaPlayer();
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start(); 
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				  @Override
				  public void onCompletion(MediaPlayer arg0)
				  {
					// Releasing and nulling the shared field means the next play press takes the
					// null-player branch and starts a new clip.
					arg0.release();
					player=null;
					System.out.println("==>> Player OnComplete ");
					System.out.println("==>> Player OnComplete PostDelay");
					
					if( GlobalValues._soundEngine != null && !GlobalValues._soundEngine.isRunning() )
						GlobalValues._soundEngine.start();
					
					// Rows are redrawn and the button goes back to the play icon after the engine
					// restart check.
					notifyDataSetInvalidated();
					img.setImageResource(R.drawable.ic_sound_play);
					selectedImg=null;
				  }

			});
			player.setLooping(false);
		} catch (IOException e) {
			e.printStackTrace();
			// A file that cannot be played ends as a finished playback does.
			player.release();
			player=null;
			if( GlobalValues._soundEngine != null && !GlobalValues._soundEngine.isRunning() )
				GlobalValues._soundEngine.start();
			img.setImageResource(R.drawable.ic_sound_play);
			selectedImg=null;
		}
	}

	/**
	 * ViewHolder
	 */
	private class ViewHolder {
		public ImageView m_ivImage;
		public TextView m_tvTitle;
		public TextView txtReRecord;
		public TextView txtDelete;
		public ImageView imgPlay;
		public LinearLayout llRecordedSound;
		
		public ViewHolder(View _view) {
			this.m_ivImage      = (ImageView) _view.findViewById(R.id.iv_img);
			this.m_tvTitle         = (TextView)  _view.findViewById(R.id.tv_title);
			this.txtReRecord        = (TextView)  _view.findViewById(R.id.txtReRecord);
			this.txtDelete        = (TextView)  _view.findViewById(R.id.txtDelete);
			this.imgPlay        = (ImageView)  _view.findViewById(R.id.imgPlay);
			this.llRecordedSound = (LinearLayout) _view.findViewById(R.id.llRecordedSound);
		}
	}
}
