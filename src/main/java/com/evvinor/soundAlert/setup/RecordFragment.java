/*
 * Runs one listening session of the setup flow, either recording takes of a chosen sound type or
 * listening for a match against loaded detection data. The mode comes from whether a deaf
 * parameter of 0 or more was set before onCreateView. The shared SoundEngine reports through
 * m_handler: progress messages move the bar, and stop or match messages go to onRecordStop. For
 * recording, onRecordStop gathers takes into a DetectingData until the limit, then saves and
 * uploads the result, and onAllRecorded opens a result screen. State is shared through static
 * fields of GlobalValues and PRJFUNC, and the inner Recorder turns raw microphone PCM into a WAV
 * file.
 */
package com.evvinor.soundAlert.setup;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.engine.DetectingData;
import com.evvinor.soundAlert.engine.SoundEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Serves as the click listener of its own start image; everything after the first tap is driven by
 * engine messages arriving at m_handler.
 */
public class RecordFragment extends Fragment implements View.OnClickListener{
 	
 		//View Part
 		
 		Recorder recorder;
 		private TextView txtRecordTitle, txtProgress, txtRecordDesc;
 		private ImageView m_ivRecordStart;
 		private ProgressBar progressbar;
 		/**
 		 * Saved in onCreateView together with the header text below, so that onDestroyView can put
 		 * the old title back.
 		 */
 		private Fragment m_oldFragment;
 		private String m_strOldTitle;
 		private SetupActivity mActivity;
 	//Variable Part
 		
 		private DetectingData m_curDetectingData;
 		
 	    /**
 	     * Indexes the three resource tables below and the engine's per-type arrays, so it must be
 	     * set before onCreateView and lie in 0 to 12; any other value throws
 	     * ArrayIndexOutOfBoundsException.
 	     */
 	    private int m_nSoundType;
 	    public void setSoundType(int _soundtype){this.m_nSoundType = _soundtype;}
 		/**
 		 * True from a successful start until a take ends; onRecordStart returns at once while it
 		 * is set, so a second tap cannot start a second session.
 		 */
 		private boolean m_bRecording = false;
 		/**
 		 * -1 means none; any value of 0 or more, set before onCreateView, puts the fragment into
 		 * Matching.
 		 */
 		private int m_nDeafParam = -1;
 		public void setDeafParam(int _DEAF_PARAM1){this.m_nDeafParam = _DEAF_PARAM1;}
 		private enum ListeningType { Recording,  Matching }
 		ListeningType m_listenType = ListeningType.Recording;
 		
 		/**
 		 * -1 means nothing matched; it is filled from a COMMAND_MATCHED_PRODUCT message and passed
 		 * to both result screens.
 		 */
 		private int m_nMatchedIdx= -1;
 		/**
 		 * The three tables run in parallel with 13 entries each, one per sound type; entry 4, for
 		 * instance, gives the doorbell title, progress drawable and icon.
 		 */
 		private int[] nStringTitleIds = {R.string.setup_preinstalled_sound,
 										R.string.setup_smokealarm_title,
 										R.string.setup_carbon_title,
 										R.string.setup_customized_sound,
 										R.string.setup_doorbell_title,
 										R.string.setup_backdoorbell_title, 
 										R.string.setup_thief_title,
 										R.string.setup_landline_title,
 										R.string.setup_alarmclock_title,
 										R.string.setup_microwave_title,
 										R.string.setup_oven_title,
 										R.string.setup_waching_machine,
 										R.string.setup_dishwasher,
 										};
 		private int[] nProgressIds = {R.drawable.xml_record_alarm,
 									R.drawable.xml_record_alarm,
 									R.drawable.xml_record_alarm,
 									R.drawable.xml_record_alarm,
 									R.drawable.xml_record_doorbell,
 									R.drawable.xml_record_doorbell,
 									R.drawable.xml_record_theft,
 									R.drawable.xml_record_landline,
									R.drawable.xml_record_alarm,
 									R.drawable.xml_record_microwave,
 									R.drawable.xml_record_oven,
 									R.drawable.xml_record_washing_machine,
 									R.drawable.xml_record_dishwasher};
 		private int[] nImgIds = {R.drawable.ic_recording_alarm,
								R.drawable.ic_recording_alarm,
								R.drawable.ic_recording_alarm,
								R.drawable.ic_recording_alarm,
								R.drawable.ic_recording_doorbell,
								R.drawable.ic_recording_doorbell,
								R.drawable.ic_recording_thief,
								R.drawable.ic_recording_landline,
								R.drawable.ic_recording_alarm,
								R.drawable.ic_recording_microwave,
								R.drawable.ic_recording_oven,
								R.drawable.ic_recording_washing_machine,
								R.drawable.ic_recording_dishwasher};
 		
 	 
 	//	User Methods

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 			View v = inflater.inflate(R.layout.fragment_record, container, false);
 			mActivity = (SetupActivity) getActivity();
 			
 			// Must run before updateLCD, which sizes the progress bar by mode.
 			if(m_nDeafParam>=0) m_listenType = ListeningType.Matching;
 			
 			// This fragment takes over from the previous one: with none, the setup fragment is
 			// hidden, otherwise the old fragment is removed.
 			m_oldFragment = mActivity.m_curFragment;
 			 m_strOldTitle = mActivity.txtHeader.getText().toString();
 			 mActivity.m_curFragment = this;
 			String strTitle = getSoundTitle();
 			mActivity.txtHeader.setText(strTitle);
 			if(m_oldFragment==null){
 				PRJFUNC.hideFragment( mActivity, mActivity.m_setupFragment);
 			}
 			else{
 				PRJFUNC.removeFragment(mActivity, m_oldFragment);
 			}
 			
 			// The engine is shared app-wide and made on first use.
 			if(GlobalValues._soundEngine==null) GlobalValues._soundEngine = new SoundEngine();

 		
 			mActivity.header.setVisibility(View.GONE);
 			m_curDetectingData = new DetectingData();
 			// Also kept in PRJFUNC because updateLCD and onRecordStop read the type from there.
 			PRJFUNC.m_curRecordingSoundType = m_nSoundType;
 			m_curDetectingData.setSoundType(PRJFUNC.m_curRecordingSoundType);
 			recorder = new Recorder();
			// updateLCD binds the views that updateCurScreen and the handler use, so it has to
			// come first.
			updateLCD(v);
 			updateCurScreen();
 			
 			if(PRJFUNC.DEFAULT_SCREEN)
 			{
 			}
 			// Normal detection stays paused while this fragment listens; onDestroyView turns it
 			// back on.
 			GlobalValues._soundEngine.setNotDetecting(true);
 			if(m_listenType == ListeningType.Matching) {
 				if(m_nDeafParam >= 0) {
 					// Loads the detection data for this deaf sound type and sound type as the
 					// match target, capped by entry 7 of the extra-sounds frame table.
 					String strDetectData = PRJFUNC.getDeafSoundDir(mActivity.m_nDeafSndType, m_nSoundType);
 					PRJFUNC.loadDetectDataToMatch(mActivity, strDetectData, SoundEngine.MAX_DETECT_EXTRA_SOUNDS_FRAME_CNT[7]);
 				}
 				else {
 					GlobalValues._matchingData = GlobalValues._thiefDetectData;
 	 				PRJFUNC.g_strOldMatchingPath = null;
 				}
 	 			
 			}
 			return v;
 		}
 		
		@Override
		public void onDestroyView() {
			// Only while this fragment is still the current one is the saved title restored and
			// the setup fragment shown again; an exception from showing it is swallowed.
			if(mActivity.m_curFragment==this){
				mActivity.txtHeader.setText(m_strOldTitle);
				if(mActivity.m_curFragment==null)
					PRJFUNC.showFragment( mActivity, mActivity.m_setupFragment);
				else{
					try{
						PRJFUNC.showFragment( mActivity, mActivity.m_setupFragment);
					}
					catch(Exception e ){}
				}
			}
			// Stops recording and matching so the engine no longer posts to m_handler after this
			// view is gone, and lets it detect again.
			if (GlobalValues._soundEngine != null) {
				GlobalValues._soundEngine.RecordStop(true);
				GlobalValues._soundEngine.setMatching(false, null);
				GlobalValues._soundEngine.setNotDetecting(false);
			}
			// The microphone that the Recorder opened with this view is released with it.
			if (recorder.recorder != null)
				recorder.recorder.release();
			
			super.onDestroyView();
		}

		private void updateLCD(View v) {
 			// Graph values are reset only when PRJFUNC has none yet.
 			if(PRJFUNC.mGrp==null)
 				PRJFUNC.resetGraphValue(mActivity);
 			txtRecordTitle = (TextView)v.findViewById(R.id.txtRecordTitle);
 			txtRecordDesc = (TextView)v.findViewById(R.id.txtRecordDesc);
 			m_ivRecordStart = (ImageView)v.findViewById(R.id.imgStartRecord);
 			progressbar = (ProgressBar) v.findViewById(R.id.progressbar);
 			m_ivRecordStart.setBackground(mActivity.getResources().getDrawable(getImageDrawable()));
 			progressbar.setProgressDrawable(mActivity.getResources().getDrawable(this.getProgressDrawable()));
 			progressbar.setIndeterminate(false);

 			txtRecordTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"Raleway-Bold.ttf"));
 			txtRecordDesc.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"SourceSansPro-Regular.ttf"));
 			// Progress messages count frames, so the bar's max is the frame count for a take: per
 			// sound type when recording, one fixed count when matching.
 			if(m_listenType == ListeningType.Recording) progressbar.setMax(SoundEngine.RECORD_SOUND_MAX_FRAMES[PRJFUNC.m_curRecordingSoundType]);
 			else progressbar.setMax(SoundEngine.MATCH_SOUND_MAX_FRAMES);
 			progressbar.setProgress(0);
 			txtProgress = (TextView)v.findViewById(R.id.txtProgress);
 			txtProgress.setText("0%");
 			
 			m_ivRecordStart.setOnClickListener(this);
 			
 			// start recording automatically shortly after the view is set up
 			new Handler().postDelayed(new Runnable() {
	            
	            @Override
	            public void run() {
	            	// performClick goes through onClick, so the m_bRecording guard in
	            	// onRecordStart applies to this automatic tap too.
	            	m_ivRecordStart.performClick();
	            }
	        }, 100);
 		}
 		
 		/**
 		 * Each of these three getters looks up the table entry for m_nSoundType.
 		 */
 		private int getProgressDrawable(){return nProgressIds[m_nSoundType];}
 		private int getImageDrawable(){return nImgIds[m_nSoundType];}
 		private String getSoundTitle() {return mActivity.getString(nStringTitleIds[m_nSoundType]);}
 		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.imgStartRecord:
				onRecordStart();
				break;
			}
		}
		
		
		private void onRecordStart()
		{
			// Ignores taps while a take or a match is running.
			if(m_bRecording) return;
			
			m_nMatchedIdx=-1;
			if(m_listenType == ListeningType.Recording){
				// Every take is written under index 0, the same index onRecordStop reads back.
				String strFileName = "SoundAlert_rec" + String.valueOf(0) + ".dat";
				// m_bRecording takes the engine's answer; on false the start image stays visible
				// so the user can tap again.
				m_bRecording = GlobalValues._soundEngine.RecordStart(strFileName, SoundEngine.RECORD_STARTING_THRESHOLDS[m_nSoundType], m_handler);
				
			}
			else if(m_listenType == ListeningType.Matching){
				// Matching gives no start result to check, so it counts as started at once.
				GlobalValues._soundEngine.setMatching(true,  m_handler);
				m_bRecording = true;
			}
			
			if(m_bRecording) updateCurScreen();
			else updateCurScreen();
		}
		
		private void updateCurScreen()
		{
			// Progress goes back to 0 in both states; when idle, the start image is shown so a
			// further take can be begun.
			if(m_bRecording) {
				progressbar.setProgress(0);
			}
			else {
				m_ivRecordStart.setVisibility(View.VISIBLE);
				progressbar.setProgress(0);
			}
		}
		
		private void onRecordStop()
		{	
			// Reached both for a finished take and for a match; the null check drops late calls
			// after a matching session has ended.
			if(m_curDetectingData==null) return;
			if(m_listenType == ListeningType.Matching)
			{
				GlobalValues._soundEngine.setMatching(false, null);
				// Blocks read together may have queued more results of this listen: they are ignored.
				m_curDetectingData = null;
				onAllRecorded();
				return;
			}
			
			// Adds the take just written; false sends the user to the result screen with
			// RECORD_SUCCESS set to false.
			boolean bRecord = m_curDetectingData.addProcessData(DetectingData.getFilePath(SoundEngine.RECORD_DIR, 0));
	        Log.e("bRecord",""+bRecord);
	        Log.e("bRecordPath",""+DetectingData.getFilePath(SoundEngine.RECORD_DIR, 0));
	        m_bRecording = false;
	        if(bRecord) {
				// Detection data is extracted only once the recorded count equals
				// MAX_RECORD_TIMES; with fewer takes the idle screen is shown for the next one.
				if(m_curDetectingData.getRecordedCnt()==SoundEngine.MAX_RECORD_TIMES) {
					if(m_curDetectingData.ExtractDetectingData()) {
						m_curDetectingData.SaveDetectData( PRJFUNC.getRecordDir(PRJFUNC.m_curRecordingSoundType, mActivity.m_nProfileModeForRecording), SoundEngine.DETECT_FILE );
						if(mActivity.m_nProfileModeForRecording==GlobalValues.m_nProfileIndoorMode){
							// For the indoor profile the in-memory list of this type is cleared
							// and then holds only the new data; the array gets one slot per
							// REC_SOUND_TYPE_CNT type on first use.
							if(GlobalValues.recordedDetectData==null) GlobalValues.recordedDetectData = new Object[PRJCONST.REC_SOUND_TYPE_CNT];
							if(GlobalValues.recordedDetectData[PRJFUNC.m_curRecordingSoundType]==null) GlobalValues.recordedDetectData[PRJFUNC.m_curRecordingSoundType] = new ArrayList<DetectingData>();
							ArrayList<DetectingData>  arDetectingData = (ArrayList<DetectingData>) GlobalValues.recordedDetectData[PRJFUNC.m_curRecordingSoundType];
							arDetectingData.clear();
							arDetectingData.add(m_curDetectingData);
						}
						
						
						/* Backendless*/
						final  String detString = PRJFUNC.detString[PRJFUNC.m_curRecordingSoundType];
						try {
							// The raw take is copied into the record dir under that name so the
							// upload has a .dat file to send; an IOException here is only printed
							// and the flow goes on.
							File source_file_obj = new File( DetectingData.getFilePath(SoundEngine.RECORD_DIR, 0) );
						    File destination_file_obj = new File( PRJFUNC.getRecordDir(PRJFUNC.m_curRecordingSoundType, mActivity.m_nProfileModeForRecording),
						    		detString+".dat");
														
							destination_file_obj = copy(source_file_obj, destination_file_obj);
							
						} catch (IOException e) {
							e.printStackTrace();
						}
						// After 200 ms both files are uploaded in the background into user-named
						// folders with overwrite on; only a successful .dat upload deletes the
						// local copy, and faults are only logged.
						new Handler().postDelayed(new Runnable() {
				    		@Override 
				    		public void run() {
				    			Backendless.Files.upload(new File(PRJFUNC.getRecordDir(PRJFUNC.m_curRecordingSoundType, mActivity.m_nProfileModeForRecording), 
				    					detString+".dat"),
				    					"audio/"+ GlobalValues.m_stUserName+"/Dat",
				    					true,
				    					new AsyncCallback<BackendlessFile>()
				    					{
				    						public void handleResponse( BackendlessFile response )
				     					                            {
				    						  System.out.println("==>>Dat File Backendless handleResponse : "+response.getFileURL().toString());
				    						  deleteTempFile(new File(PRJFUNC.getRecordDir(PRJFUNC.m_curRecordingSoundType, mActivity.m_nProfileModeForRecording), 
					    					detString+".dat"));
				    						  Log.e("==>>Success : ", response.toString());
				     					                            }

				                                public void handleFault( BackendlessFault fault )
				                                   {
				                                	System.out.println("==>>Dat File  Backendless Fault : "+fault.toString());
				                                	Log.e("==>>Fault : ", fault.toString());
				                                        }
				                                    });
				    			Backendless.Files.upload(new File(PRJFUNC.getRecordDir(PRJFUNC.m_curRecordingSoundType, mActivity.m_nProfileModeForRecording), 
				    					detString+".wav"),
				    					"audio/"+ GlobalValues.m_stUserName+"/Wav",
				    					true,
				    					new AsyncCallback<BackendlessFile>()
				    					{
				    						public void handleResponse( BackendlessFile response )
				     					                            {
				    						  System.out.println("==>> Wav File Backendless handleResponse : "+response.toString());
				     					                            }

				                                public void handleFault( BackendlessFault fault )
				                                   {
				                                	System.out.println("==>> Wav File Backendless Fault : "+fault.toString());
				                                        }
				                                    });
				    		}
				    			}, 200);
										
				    	
						// Posted with the same delay as the uploads, so the result screen does not
						// wait for them to finish.
						new Handler().postDelayed(new Runnable() {
				    		@Override 
				    		public void run() {
						onAllRecorded();
				    		}
						}, 200);
					}
					else {
						// When extraction fails, the take files are deleted and the gathered takes
						// cleared, so the user starts the takes over.
						reset();
						m_curDetectingData.resetProcessData();
						updateCurScreen();
					}
				}
				else updateCurScreen();
	        }
	        else
	        {
	        	// Failure screen, given the sound type, the deaf parameter and the matched index.
	        	Intent intent = new Intent(mActivity, RecordDoneActivity.class);
	        	intent.putExtra(RecordDoneActivity.RECORD_SUCCESS, false);
	    		intent.putExtra(RecordDoneActivity.RECORD_TYPE, m_nSoundType);
	    		intent.putExtra(RecordDoneActivity.DEAF_PARAM1, m_nDeafParam);
	    		intent.putExtra(RecordDoneActivity.DEAF_PARAM2, m_nMatchedIdx);
	    		mActivity.startActivityForResult(intent, SetupActivity.RECORD_DONE);
	        }
		}
		private void deleteTempFile(File fileToDelete){
			 
			// The result of delete is ignored; a file that cannot be deleted just stays.
			fileToDelete.delete();
 
		}
		/**
		 * Copies in 1 KB chunks until read returns -1, creating or overwriting the destination,
		 * and returns the destination it was given.
		 */
		public File copy(File source_obj, File destination_obj) throws IOException {
		    InputStream in = new FileInputStream(source_obj);
		             OutputStream out = new FileOutputStream(destination_obj);
		             
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		             return destination_obj;
		}
		/**
		 * Made with the no-argument Handler constructor, so messages run on the thread that
		 * created the fragment, where the views may be touched.
		 */
		Handler m_handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				// recording stopped
				case PRJCONST.RECORD_STOPPED:
					onRecordStop();
					break;
				// recording progress, obj holds the recorded frame count
				case PRJCONST.RECORDING_PROGRESS:
					// Progress can arrive after the fragment is detached; getString would then
					// throw, so the message is dropped.
					if(getActivity()==null) return;
					txtRecordTitle.setText(getString(R.string.str_recording_in_process));
					txtRecordDesc.setText(getString(R.string.str_recording_please_wait));
					int nRecordFrames = (int)msg.obj;
					// Frames are clamped so the text never passes 100%. Example: with max 200, 150
					// frames gives 150*100/200 = 75%, and 250 frames is clamped to 200, giving
					// 100%.
					if(nRecordFrames>=progressbar.getMax()) nRecordFrames = progressbar.getMax();
					progressbar.setProgress(nRecordFrames);
					int nProgress = nRecordFrames*100/progressbar.getMax();
					txtProgress.setText(nProgress+"%");
					break;
				
				// sound matched, obj holds the matched index
				case GlobalValues.COMMAND_MATCHED_PRODUCT:
					// Stored before onRecordStop so that onAllRecorded can choose between the fail
					// and done screens.
					m_nMatchedIdx = (int)msg.obj;
					onRecordStop();
					break;
				}
				
			}
			

		};
	
		protected void onAllRecorded()
		{
			// Take files are deleted first in every outcome.
			reset();
			SharedPreferencesMgr mgr = new SharedPreferencesMgr(mActivity);
			if(m_listenType == ListeningType.Recording) {
				// The detectable flags are loaded from preferences only when not yet in memory;
				// then this type is marked detectable and saved.
				if(GlobalValues._bRecordedSoundsDetectable==null) mgr.loadRecordedDetectableInfo();
				GlobalValues._bRecordedSoundsDetectable[m_nSoundType] = true;
				mgr.saveRecordedDetectableInfo(m_nSoundType);
			}
			
			// goBack runs before the next activity is started.
			mActivity.goBack();
			// Once the activity's repeat count is 2 or more, a failed match is taken as index 0,
			// so the fail screen is not shown again.
			if(m_listenType == ListeningType.Matching && mActivity.m_nRepeatedListenCnt>=2 && m_nMatchedIdx<0) {
				m_nMatchedIdx = 0;
			}
			
			
			// Still no match: the fail screen gets the type, the deaf parameter and -1.
			if(m_listenType == ListeningType.Matching && m_nMatchedIdx<0) {
				Intent intent = new Intent(mActivity, MatchingFailActivity.class);
				
	    		intent.putExtra(MatchingFailActivity.RECORD_TYPE, m_nSoundType);
	    		intent.putExtra(MatchingFailActivity.DEAF_PARAM1, m_nDeafParam);
	    		intent.putExtra(MatchingFailActivity.DEAF_PARAM2, m_nMatchedIdx);
	    		mActivity.startActivityForResult(intent, SetupActivity.MATCHING_FAIL);
	    		
			}
			else {
				// In Matching with no deaf parameter, the matched index is saved as the theft
				// alarm index of the profile mode and, for indoor mode, also set in the engine.
				if(m_listenType == ListeningType.Matching && m_nDeafParam<0) {
					mgr.saveTheifAlarmIndex(mActivity.m_nProfileModeForRecording, m_nMatchedIdx);
					if(mActivity.m_nProfileModeForRecording==GlobalValues.m_nProfileIndoorMode)
						SoundEngine.THEFT_ALARM_IDX = m_nMatchedIdx;
				}
				Intent intent = new Intent(mActivity, RecordDoneActivity.class);
	    		
	    		intent.putExtra(RecordDoneActivity.RECORD_TYPE, m_nSoundType);
	    		intent.putExtra(RecordDoneActivity.DEAF_PARAM1, m_nDeafParam);
	    		intent.putExtra(RecordDoneActivity.DEAF_PARAM2, m_nMatchedIdx);
	    		mActivity.startActivityForResult(intent, SetupActivity.RECORD_DONE);
			}
		}
		
		private void reset(){
			// Deletes take files 0 to MAX_RECORD_TIMES-1 and each one's companion ending in an
			// underscore, such as SoundAlert_rec1.dat and SoundAlert_rec1.dat_; missing files are
			// skipped.
			for(int i = 0; i<SoundEngine.MAX_RECORD_TIMES; i++)
			{
				String strFileName = "SoundAlert_rec" + String.valueOf(i) + ".dat";
				File fileRecord = new File(SoundEngine.RECORD_DIR, strFileName);
				fileRecord.delete();
				fileRecord = new File(SoundEngine.RECORD_DIR, strFileName + "_");
				fileRecord.delete();
			}
		}
		
		/**
		 * Raw microphone capture: start reads 16-bit mono PCM at 8000 Hz on a worker thread into a
		 * temp file, and stop ends the thread and wraps the data in a WAV header.
		 */
		public class Recorder{
			private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";
			private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder222" ;
			private static final int RECORDER_BPP = 16 ;
			private static final String AUDIO_RECORDER_FILE_EXT_WAV = "AudioRecorder.wav" ;
			private static final int RECORDER_SAMPLERATE = 8000 ;
			private static final int RECORDER_CHANNELS_INT = 1 ;
			private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO ;
			private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT ;
			/**
			 * Size in bytes of the scratch arrays in copyWaveFile and writeAudioDataToFile; the
			 * loops themselves move buffer.length*2 bytes at a time.
			 */
			private int bufferSize = 200000 ; 
			private Thread recordingThread = null ;
			/**
			 * volatile so that the worker thread sees the false written by stopRecording and
			 * leaves its loop.
			 */
			private volatile boolean isRecording = false ;
			private AudioRecord recorder = null ;

			short[] buffer ;
			Recorder() {
				// 44100 is the AudioRecord internal buffer in bytes, not a sample rate.
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
						RECORDER_SAMPLERATE, RECORDER_CHANNELS,
						RECORDER_AUDIO_ENCODING , 44100);
			}
			
			
			public void start() throws IllegalStateException, IOException {
				// 4088 shorts per read, that is 8176 bytes, about half a second at 8000 samples
				// per second; copyWaveFile also relies on this array, so start has to have run
				// before stop.
				buffer = new short[4088] ;
				recorder.startRecording();
				// Set before the thread starts, so the loop sees true on its first check.
				isRecording = true ;
				recordingThread = new Thread( new Runnable() {
					public void run() {
						writeAudioDataToFile() ;
					}
				}, "AudioRecorder Thread" );
				recordingThread.start() ;
			}

			public void stop() {
				System.out.println( "Told to stop" ) ;
				stopRecording() ;
			}
			
			/**
			 * The recording thread is waited for, so that it ends its last read and closes the temp
			 * file; then the AudioRecord is released and set to null, so a second stop skips the release.
			 * After stopping, start cannot be used again and a new Recorder is needed.
			 */
			private void stopRecording() {
					if(null != recorder){
					isRecording = false ;
					if (recordingThread != null)
						try { recordingThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
					recorder.stop() ;
					recorder.release() ;
					recorder = null ;
					recordingThread = null ;
				}
				// Runs even when the recorder was already released, turning whatever temp file
				// exists into the WAV file; a missing temp file is only printed.
				copyWaveFile( getTempFilename(), getFilename());
				deleteTempFile() ;
			}
			 
		 	/**
		 	 * Makes AudioRecorder222 under external storage if needed and returns the WAV path
		 	 * inside it, so every stop writes the same file.
		 	 */
		 	private String getFilename(){
		 		System.out.println("---3---");
				 String filepath = Environment.getExternalStorageDirectory().getPath();
				 File file = new File( filepath, AUDIO_RECORDER_FOLDER );
				 if( !file.exists() ) {
					 file.mkdirs() ;
				 }
				 return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_FILE_EXT_WAV) ;
			 }
		 	
		 	private void deleteTempFile() {
				 File file = new File(getTempFilename());
				 file.delete() ; 
			 }
			 
			 /**
			  * Writes a header with sizes taken from the temp file, then appends the raw bytes
			  * unchanged. Example: a 32000-byte temp file, 2 s at 16000 bytes/s, gives a data size
			  * of 32000 and a RIFF chunk size of 32036.
			  */
			 private void copyWaveFile(String inFilename, String outFilename){
				 System.out.println("---8---");
				 FileInputStream in = null ;
				 FileOutputStream out = null ;
				 long totalAudioLen = 0 ;
				 long totalDataLen = totalAudioLen + 36 ;
				 long longSampleRate = RECORDER_SAMPLERATE ;
				 int channels = RECORDER_CHANNELS_INT ;
				 // 16 bits x 8000 samples x 1 channel / 8 = 16000 bytes per second.
				 long byteRate = RECORDER_BPP * RECORDER_SAMPLERATE * channels / 8;
				 byte[]  data = new byte[ bufferSize ] ;
				 
				 try {
					 in = new FileInputStream(inFilename) ;
					 out = new FileOutputStream(outFilename) ;
					 totalAudioLen = in.getChannel().size() ;
					 totalDataLen = totalAudioLen + 36 ;
					 WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate) ;
					 
					 byte bData[] = new byte[buffer.length * 2];
					 ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer);
					 
					 int len;
					 // Copies in chunks of bData's length, 8176 bytes, until read returns -1 at
					 // the end of the file.
					 while((len = in.read(bData)) != -1){
						    out.write(bData, 0, len);
						}
					 
					 in.close();
					 out.close();
				}catch (FileNotFoundException e) {
					e.printStackTrace() ;
				}
				catch (IOException e) {
					e.printStackTrace() ;
				}
			 }
			 
			 /**
			  * Makes the folder if needed and returns the temp path inside it;
			  * writeAudioDataToFile, copyWaveFile and deleteTempFile all go through this method.
			  */
			 private String getTempFilename(){
				 System.out.println("---4-1--");
				 String filepath = Environment.getExternalStorageDirectory().getPath() ;
				 System.out.println("---4-2--");
				 File file = new File( filepath, AUDIO_RECORDER_FOLDER ) ;
				 System.out.println("---4-3--");
				 if( !file.exists()){
					 file.mkdirs() ;
				 }
				 File tempFile = new File( filepath, AUDIO_RECORDER_TEMP_FILE ) ;
				 System.out.println("---4-4--");
				
				 if(tempFile.exists())
					 tempFile.delete() ; 
				 
				 System.out.println("---4-5--");
				 return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE) ;
			 }
			 
			 /**
			  * Runs on the recording thread until stop clears isRecording. Each pass packs the shorts
			  * read, up to 4088, into up to 8176 bytes.
			  */
			 private void writeAudioDataToFile( ) {
				
				 byte data[] = new byte[bufferSize] ;
				 String filename = getTempFilename() ;
				 FileOutputStream os = null ;
				
				 
				 try{
					 // If the temp file cannot be opened, os stays null and the thread ends
					 // without reading any audio.
					 os = new FileOutputStream(filename);
				}catch (FileNotFoundException e) {
					 e.printStackTrace() ;
				}
				 
				 
				 int read = 0 ;
				 
				 if(null != os) {
					 while(isRecording) {
						 // Blocks until samples arrive and returns the number of shorts read, or a
						 // negative error code.
						 read = recorder.read(buffer, 0, buffer.length);
						 byte bData[] = new byte[buffer.length * 2];
						 
						 try {
							 ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer);
							 // Only the samples read are written; an error code writes nothing.
							 if (read > 0)
								 os.write(bData, 0, read * 2);
						} catch (IOException e) {
							e.printStackTrace() ;
						}
					}
					
					try {
						os.close() ;
					} catch (IOException e) {
						e.printStackTrace() ;
					} 
				 }
			 }
			
			 
			 /**
			  * Builds the 44-byte PCM WAV header; each multi-byte field is stored little-endian,
			  * low byte first, by shifting and masking.
			  */
			 private void WriteWaveFileHeader( FileOutputStream out, 
					 						long totalAudioLen,
					 						long totalDataLen, 
					 						long longSampleRate, 
					 						int channels,
					 						long byteRate) throws IOException {
				 System.out.println("---9---");
				 byte[] header = new byte[44] ;
				 header[0] = 'R' ;	// RIFF
				 header[1] = 'I' ;
				 header[2] = 'F' ;
				 header[3] = 'F' ;
				 // Example: 32036 = 0x7D24 is stored as 0x24, 0x7D, 0, 0.
				 header[4] = (byte)(totalDataLen & 0xff) ;	// Chunksize
				 header[5] = (byte)((totalDataLen >> 8) & 0xff) ;
				 header[6] = (byte)((totalDataLen >> 16) & 0xff) ;
				 header[7] = (byte)((totalDataLen >> 24) & 0xff) ;
				 header[8] = 'W' ;	// WAVE
				 header[9] = 'A' ;
				 header[10] = 'V' ;
				 header[11] = 'E' ;
				 header[12] = 'f' ;	// 'fmt' chunk
				 header[13] = 'm' ;
				 header[14] = 't' ;
				 header[15] = ' ' ;
				 header[16] = 16 ;	// 4 bytes: size of 'fmt' chunk
				 header[17] = 0 ;
				 header[18] = 0 ;
				 header[19] = 0 ;
				 header[20] = 1 ;	//format = 1
				 header[21] = 0 ;
				 header[22] = (byte)channels ;
				 header[23] = 0 ;
				 // 8000 = 0x1F40 is stored as 0x40, 0x1F, 0, 0.
				 header[24] = (byte)(longSampleRate & 0xff);
				 header[25] = (byte)((longSampleRate >> 8) & 0xff) ;
				 header[26] = (byte)((longSampleRate >> 16) & 0xff) ;
				 header[27] = (byte)((longSampleRate >> 24) & 0xff) ;
				 // 16000 = 0x3E80 is stored as 0x80, 0x3E, 0, 0.
				 header[28] = (byte)(byteRate & 0xff)	;
				 header[29] = (byte)((byteRate >> 8) & 0xff)	;
				 header[30] = (byte)((byteRate >> 16) & 0xff)	;
				 header[31] = (byte)((byteRate >> 24) & 0xff)	;
				 // Block align is bytes per sample frame: 1 channel x 16 bits / 8 = 2, written as
				 // mono here rather than taken from channels.
				 header[32] = (byte)(1 * 16 / 8)	;	// block align
				 header[33] = 0	;
				 header[34] = RECORDER_BPP	;	// bits / sample
				 header[35] = 0 ;
				 header[36] = 'd' ;
				 header[37] = 'a' ;
				 header[38] = 't' ;
				 header[39] = 'a' ;
				 // Data chunk size: only the raw audio length, without the header.
				 header[40] = (byte)(totalAudioLen & 0xff) ;
				 header[41] = (byte)((totalAudioLen >> 8) & 0xff) ;
				 header[42] = (byte)((totalAudioLen >> 16) & 0xff) ;
				 header[43] = (byte)((totalAudioLen >> 24) & 0xff) ;
				 
				 out.write(header, 0, 44) ;
			 }
		}
}
