/*
 * Binds a mixed list of section headers and sound rows for the setup screen, where each sound row
 * can be swiped open to play, delete or re-record its recording. Header indices are kept in a
 * TreeSet, so getItemViewType can choose between the two layouts. Playback uses one MediaPlayer
 * held in player and the play toggle held in selectedCheck, both shared by all rows. If detection
 * is on, the global sound engine is stopped while a file plays and started again when playback
 * stops, ends or fails. Handlers cast the context to SetupActivity for the recording profile mode
 * and the existence check, and use the owning SetupFragment's m_listItems for swipe control.
 */
package com.evvinor.soundAlert.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.uc.popup.InfoDialog;
import com.uc.prjcmn.PRJFUNC;
import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.HomeActivityNew;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.engine.DetectingData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

public class AddSoundAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list itself, so addItem and clear change the
     * caller's list too.
     */
    private ArrayList<UIListItemInfo> mData = new ArrayList<UIListItemInfo>();
    /**
     * Indices in mData of header rows. An index is stored as the size right after appending, so it
     * stays correct only while rows are appended; clear empties both collections together.
     */
    private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
    private LayoutInflater mInflater;
    private Context mContext;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Tells ListView how many view types exist, which must be one more than the largest type
     * constant: 2 for types 0 and 1.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    /**
     * The item most recently bound or played. It is shared by all rows and overwritten on every
     * bind, so handlers read their own item again with getItem(position).
     */
    UIListItemInfo value = null;
    int pos = 0;
    /**
     * The single player for all rows; it is null when nothing is playing, and after completion, a
     * failed load or a stop.
     */
    MediaPlayer player;
    /**
     * The play toggle of the row now playing, so that another row's swipe button can uncheck it;
     * cleared when playback ends.
     */
    CheckBox selectedCheck;
    /**
     * Guard for the swipe button: a tap sets it false and a delayed task sets it true again 300 ms
     * later, so taps in between are ignored.
     */
    boolean isClickable = true;

    SetupFragment fragment;
    private Callback m_callback = null;
    public interface Callback{
        void onItemClick(int position);
    }

    public void setCallback(Callback callback){
        m_callback = callback;
    }
    ViewHolder holder = null;
    public AddSoundAdapter(Context context, ArrayList<UIListItemInfo> list,SetupFragment fragment) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.fragment = fragment;
        mData = list;
    }

    public void addItem(final UIListItemInfo item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void clear(){
        mData.clear();
        mSeparatorsSet.clear();
        notifyDataSetChanged();
    }

    public void addSeparatorItem(final UIListItemInfo item) {
        mData.add(item);
        // Records the new item's index as a header; for example, with 3 items already present the
        // header lands at index 3 and 3 goes into the set.
        mSeparatorsSet.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public UIListItemInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;
        int type = getItemViewType(position);
        // A view is inflated only when ListView has none to reuse. Because getViewTypeCount and
        // getItemViewType are overridden, a reused view always comes from the pool of the same
        // type, so its tag is a matching holder.
        if (convertView == null) {
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.list_item_add_sound, null);
                    holder = new ViewHolder(convertView);
                    break;
                case TYPE_SEPARATOR:
                    pos++;
                    convertView = mInflater.inflate(R.layout.list_section, null);
                    holder = new ViewHolder(convertView);
                    holder.textView = (TextView) convertView.findViewById(R.id.textSeparator);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Backgrounds: position 1 is light orange and position 2 dark orange. Positions above 3
        // alternate, even light and odd dark, for example 4 light and 5 dark. Positions 0 and 3
        // are not set here.
        if(position == 1){
            holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.background_orange_light));
        }else if(position == 2){
            holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.background_orange_dark));
        }
        if(position>3){
            if(position%2 ==0){
                holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.background_orange_light));
            }else{
                holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.background_orange_dark));
            }
        }
        if (type == TYPE_ITEM){
            try
            {
                value = getItem(position);
                // The font is loaded from assets again on every bind of a sound row.
                Typeface myTypeface = Typeface.createFromAsset(mContext.getAssets(), "Raleway-Bold.ttf");
                holder.txtAlertName.setTypeface(myTypeface);
                if(value != null){
                    // Only a positive image resource id shows the icon; 0 or less hides it.
                    if(value.m_nResImgID > 0){
                        holder.imgAlertType.setVisibility(View.VISIBLE);
                        holder.imgAlertType.setImageResource(value.m_nResImgID);
                    }else{
                        holder.imgAlertType.setVisibility(View.GONE);
                    }
                    if (value.m_strTitle != null) {
                        holder.txtAlertName.setText(value.m_strTitle.toUpperCase());
                    } else {
                        holder.txtAlertName.setText("");
                    }
                    // Rows titled Smoke Alarm or Carbon monoxide, in any letter case, show the
                    // help icon in place of the swipe button.
                    if("Smoke Alarm".equalsIgnoreCase(value.m_strTitle) ||
                            "Carbon monoxide".equalsIgnoreCase(value.m_strTitle)){
                        holder.imgQuestion.setVisibility(View.VISIBLE);
                        holder.txtClick.setVisibility(View.GONE);
                        // These swipe settings act on the whole list view, not on this row, and
                        // all three branches below set the same values.
                        fragment.m_listItems.setSwipeMode(0);
                        fragment.m_listItems.setSwipeActionLeft(3);
                        fragment.m_listItems.setSwipeActionRight(3);
                        fragment.m_listItems.setAnimationTime(50);
                        fragment.m_listItems.setSwipeOpenOnLongPress(false);

                    }else{
                        holder.imgQuestion.setVisibility(View.GONE);
                        holder.txtClick.setVisibility(View.VISIBLE);
                    }
                    // m_extraData holds the sound index. Whether the swipe button shows is finally
                    // decided here by whether the activity reports a recording for that index,
                    // which overrides the choice made for the help rows above.
                    if(((SetupActivity)mContext).isExistSound((int)value.m_extraData)){
                        fragment.m_listItems.setSwipeMode(0);
                        fragment.m_listItems.setSwipeActionLeft(3);
                        fragment.m_listItems.setSwipeActionRight(3);
                        fragment.m_listItems.setAnimationTime(50);
                        fragment.m_listItems.setSwipeOpenOnLongPress(false);
                        holder.txtClick.setVisibility(View.VISIBLE);
                    }else{
                        holder.txtClick.setVisibility(View.GONE);
                        fragment.m_listItems.setSwipeMode(0);
                        fragment.m_listItems.setSwipeActionLeft(3);
                        fragment.m_listItems.setSwipeActionRight(3);
                        fragment.m_listItems.setAnimationTime(50);
                        fragment.m_listItems.setSwipeOpenOnLongPress(false);
                    }
                    if (value.m_bCheckable) {
                        // A checkable row is dimmed to half opacity when HomeActivityNew.num1 is
                        // above 9 and fullPurchased is 0; otherwise the checkbox takes the item's
                        // checked state. The checkbox is hidden in both cases.
                        if(HomeActivityNew.num1 > 9 && HomeActivityNew.fullPurchased == 0){
                            holder.m_chBox.setVisibility(View.GONE);
                            holder.imgAlertType.setAlpha(0.5f);
                            holder.txtAlertName.setAlpha(0.5f);
                        }else{
                            holder.m_chBox.setVisibility(View.GONE);
                            holder.m_chBox.setChecked(value.m_bChecked);
                        }
                    } else {
                        // Rows that cannot be checked are marked checked, and every row except the
                        // last is set back to full opacity, which undoes dimming left on a reused
                        // view.
                        holder.m_chBox.setChecked(true);
                        holder.m_chBox.setVisibility(View.GONE);
                        if (position < getCount() - 1) {
                            holder.imgAlertType.setAlpha(1.0f);
                            holder.txtAlertName.setAlpha(1.0f);
                        }
                    }
                }
                // Each bind starts the play toggle unchecked.
                holder.txtPlay.setChecked(false);
                // Listeners are made again on each bind so that they capture this call's position
                // instead of the one the reused view last showed.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press on rows 1 and 2 does nothing; on any other row it passes
                        // the position to the callback if one is set. It always returns true,
                        // which consumes the press.
                        if(position == 1 || position == 2){

                        }else{
                            if(m_callback != null)
                                m_callback.onItemClick(position);
                        }
                        return true;
                    }
                });
                holder.imgQuestion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext,InfoDialog.class);
                        // Position 1 gets the smoke help and every other position gets the carbon
                        // monoxide help. The icon is visible only on the rows with those two
                        // titles.
                        if (position == 1) {
                            intent.putExtra(InfoDialog.TITLE, mContext.getResources().getString(R.string.help_smoke_title));
                            intent.putExtra(InfoDialog.DESC, mContext.getResources().getString(R.string.help_smoke_desc));
                            intent.putExtra(InfoDialog.IMGID, R.drawable.ic_help_smoke);
                        } else {
                            intent.putExtra(InfoDialog.TITLE, mContext.getResources().getString(R.string.help_co_title));
                            intent.putExtra(InfoDialog.DESC, mContext.getResources().getString(R.string.help_co_desc));
                            intent.putExtra(InfoDialog.IMGID, R.drawable.ic_help_co);
                        }
                        mContext.startActivity(intent);
                    }
                });
                holder.txtClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isClickable){
                            isClickable = false;
                            // When another row is playing, its toggle is unchecked and the list
                            // refreshed. Then every row is closed, and this row is opened by a
                            // task posted 10 ms later instead of straight away. With nothing
                            // playing, the row opens at once. The player itself keeps running
                            // here.
                            if(selectedCheck != null){
                                try {
                                    selectedCheck.setChecked(false);
                                    notifyDataSetChanged();
                                    selectedCheck = null;
                                    fragment.m_listItems.closeAll();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.m_listItems.openAnimate(position);
                                        }
                                    }, 10);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }else{
                                fragment.m_listItems.closeAll();
                                fragment.m_listItems.openAnimate(position);
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                }
                            }, 300);
                        }
                    }
                });
                holder.txtPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared value field may hold another row by now, so the item is read
                        // again for this position.
                        value = getItem(position);
                        int index = (Integer) value.m_extraData;
                        try {
                            // If something is playing, the tap stops and releases it and starts
                            // detection again. If the player exists but is idle, or there is no
                            // player, detection is stopped and this row's file is played. The path
                            // is getRecordDir(index, recording profile mode) plus "/" plus
                            // detString[index] plus ".wav"; for example, index 2 plays
                            // detString[2].wav in that directory.
                            if (player != null) {
                                if (player.isPlaying()) {
                                    if (GlobalValues._soundEngine != null && GlobalValues.m_bDetect) {
                                        GlobalValues._soundEngine.start();
                                    }
                                    player.stop();
                                    player.release();
                                    player = null;
                                } else {
                                    if (GlobalValues._soundEngine != null && GlobalValues.m_bDetect) {
                                        GlobalValues._soundEngine.stop();
                                    }
                                    // The clicked view is this row's play CheckBox, kept so
                                    // completion and the swipe button can uncheck it.
                                    selectedCheck = (CheckBox) v;
                                    playFile(new File(PRJFUNC.getRecordDir(index, ((SetupActivity) mContext).m_nProfileModeForRecording) + "/" + PRJFUNC.detString[index] + ".wav"), (CheckBox) v);
                                    Log.e("PlaySound", ((SetupActivity) mContext).m_nProfileModeForRecording + "/" + PRJFUNC.detString[index] + ".wav");
                                }
                            } else {
                                if (GlobalValues._soundEngine != null && GlobalValues.m_bDetect) {
                                    GlobalValues._soundEngine.stop();
                                }

                                selectedCheck = (CheckBox) v;
                                playFile(new File(PRJFUNC.getRecordDir(index, ((SetupActivity) mContext).m_nProfileModeForRecording) + "/" + PRJFUNC.detString[index] + ".wav"), (CheckBox) v);
                                Log.e("PlaySound1", PRJFUNC.getRecordDir(index, ((SetupActivity) mContext).m_nProfileModeForRecording) + "/" + PRJFUNC.detString[index] + ".wav");
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
                holder.txtDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A sound that is playing is stopped and released before the dialog opens,
                        // and detection is started again if it is enabled.
                        if (player != null) {
                            if (player.isPlaying()) {
                                if (GlobalValues._soundEngine != null && GlobalValues.m_bDetect) {
                                    GlobalValues._soundEngine.start();
                                }
                                player.stop();
                                player.release();
                                player = null;
                            }
                        }
                        fragment.m_listItems.closeAnimate(position);
                        final UIListItemInfo value = getItem(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.setup_title);
                        builder.setMessage(R.string.delete_sound);
                        builder.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Local and remote deletion both use the sound index from m_extraData.
                                int index = (Integer) value.m_extraData;
                                // Deletes this sound's whole recording directory for the current
                                // recording profile.
                                PRJFUNC.deleteFile(new File(PRJFUNC.getRecordDir(index, ((SetupActivity) mContext).m_nProfileModeForRecording)), false);

                                // The sound's in-memory detection data is emptied only when the
                                // recording profile is the indoor profile.
                                if (((SetupActivity) mContext).m_nProfileModeForRecording == GlobalValues.m_nProfileIndoorMode) {
                                    ArrayList<DetectingData> list = PRJFUNC.getRecordingDataList(index);
                                    if (list != null) {
                                        list.clear();
                                    }
                                }
                                // This path is only logged.
                                String detectPath = PRJFUNC.getRecordDir(index, ((SetupActivity) mContext).m_nProfileModeForRecording) + "/Detect.dat";
                                Log.e("detectPath", detectPath + "");
                                String detectedSound = PRJFUNC.detString[index];
                                Log.e("detectedSound", detectedSound);

                                // The remote copies at audio/<user name>/Dat/<sound>.dat and
                                // audio/<user name>/Wav/<sound>.wav are removed asynchronously.
                                // Only success of the .dat removal shows a toast, and failures are
                                // only logged. The local directory is already gone whatever these
                                // calls report.
                                Backendless.Files.remove("audio/" + GlobalValues.m_stUserName + "/Dat/" + detectedSound + ".dat", new AsyncCallback<Void>() {
                                    @Override
                                    public void handleResponse(Void response) {
                                        Toast.makeText(mContext, "Successfully Deleted!", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        Log.e("response1", fault.getMessage().toString());
                                    }
                                });
                                Backendless.Files.remove("audio/" + GlobalValues.m_stUserName + "/Wav/" + detectedSound + ".wav", new AsyncCallback<Void>() {
                                    @Override
                                    public void handleResponse(Void response) {

                                    }

                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        Log.e("response1", fault.getMessage().toString());
                                    }
                                });

                                // Unchecked, so that picking the row sets the sound up again.
                                value.m_bChecked = false;
                                notifyDataSetChanged();
                            }
                        });
                        builder.setNegativeButton(R.string.word_no, null);
                        builder.show();

                    }
                });
                holder.txtReRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (player != null) {
                            if (player.isPlaying()) {
                                if (GlobalValues._soundEngine != null && GlobalValues.m_bDetect) {
                                    GlobalValues._soundEngine.start();
                                }
                                player.stop();
                                player.release();
                                player = null;
                            }
                        }
                        final UIListItemInfo value = getItem(position);
                        fragment.m_listItems.closeAnimate(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.setup_title);
                        builder.setMessage(R.string.recorded_delete_sound);
                        builder.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int index = (Integer) value.m_extraData;
                                // Deletes the same local directory as Delete. Here only the remote
                                // .dat copy is removed, and only for the indoor profile.
                                PRJFUNC.deleteFile(new File(PRJFUNC.getRecordDir(index, ((SetupActivity) mContext).m_nProfileModeForRecording)), false);
                                if (((SetupActivity) mContext).m_nProfileModeForRecording == GlobalValues.m_nProfileIndoorMode) {
                                    ArrayList<DetectingData> list = PRJFUNC.getRecordingDataList(index);
                                    String detectedSound = PRJFUNC.detString[index];
                                    Log.e("detectedSound", detectedSound);
                                    Backendless.Files.remove("audio/" + GlobalValues.m_stUserName + "/Dat/" + detectedSound + ".dat", new AsyncCallback<Void>() {
                                        @Override
                                        public void handleResponse(Void response) {

                                        }

                                        @Override
                                        public void handleFault(BackendlessFault fault) {

                                        }
                                    });
                                    if (list != null) {
                                        list.clear();
                                    }

                                }

                                // The checked flag is flipped rather than cleared, and the item is
                                // then passed to the fragment's onNext.
                                value.m_bChecked = !value.m_bChecked;
                                notifyDataSetChanged();
                                fragment.onNext(value);
                            }
                        });
                        builder.setNegativeButton(R.string.word_no, null);
                        builder.show();
                    }
                });
            }catch (IndexOutOfBoundsException e){
                Log.e("",  e.getMessage());
            }catch (Exception e){
                Log.e("",  e.getMessage());
            }
        } else {
            // Header rows show their title upper-cased in a bold italic font; here the title must
            // not be null, unlike on sound rows.
            holder.textView.setVisibility(View.VISIBLE);
            UIListItemInfo value = getItem(position);
            holder.textView.setText(value.m_strTitle.toUpperCase());
            Typeface myTypeface = Typeface.createFromAsset(mContext.getAssets(), "Raleway-BoldItalic.ttf");
            holder.textView.setTypeface(myTypeface);
        }

        return convertView;
    }

    /**
     * Finds the front and back child views once per inflated view. An id that the inflated layout
     * lacks leaves its field null.
     */
    public class ViewHolder {
        public ImageView imgAlertType,imgQuestion,txtClick;
        public CheckBox txtPlay;
        public TextView txtDelete,txtReRecord,txtAlertName,textView;
        public CheckBox m_chBox;
        public LinearLayout llItem,back;
        public ViewHolder(View v) {
            imgAlertType = (ImageView) v.findViewById(R.id.iv_img);
            imgQuestion = (ImageView) v.findViewById(R.id.imgQuestion);
            txtAlertName = (TextView) v.findViewById(R.id.tv_title);
            txtClick = (ImageView) v.findViewById(R.id.txtClick);
            txtDelete = (TextView) v.findViewById(R.id.txtDelete);
            txtReRecord = (TextView) v.findViewById(R.id.txtReRecord);
            txtPlay = (CheckBox) v.findViewById(R.id.txtPlay);
            m_chBox = (CheckBox) v.findViewById(R.id.checkbox);
            llItem = (LinearLayout) v.findViewById(R.id.front);
            back = (LinearLayout) v.findViewById(R.id.back);

        }
    }

    /**
     * Plays a file synchronously with prepare(). When playback completes, it unchecks the toggle,
     * releases the player, clears player and selectedCheck, and restarts detection if enabled. A
     * file that cannot be played ends the same way.
     */
    public void playFile(File path,final CheckBox checkBox) {
        try {
            player = new MediaPlayer();
            player.setDataSource(path.getAbsolutePath());
            // prepare blocks until the file is loaded, and a missing or unreadable file throws
            // IOException into the handler below.
            player.prepare();
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    checkBox.setChecked(false);
                    notifyDataSetChanged();
                    mediaPlayer.release();
                    player = null;
                    if (GlobalValues._soundEngine != null && GlobalValues.m_bDetect) {
                        GlobalValues._soundEngine.start();
                    }
                    selectedCheck = null;
                }
            });
            player.setLooping(false);
        } catch (IOException e) {
            e.printStackTrace();
            checkBox.setChecked(false);
            // player is never null here, because it is assigned before setDataSource and prepare,
            // the only calls in the try that throw IOException.
            player.release();
            player = null;
            if (GlobalValues._soundEngine != null && GlobalValues.m_bDetect) {
                GlobalValues._soundEngine.start();
            }
            selectedCheck = null;
        }
    }
}
