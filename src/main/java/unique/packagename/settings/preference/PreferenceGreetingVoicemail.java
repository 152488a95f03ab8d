/*
 * Lets the user record, upload, play back and delete a voicemail greeting from a settings screen
 * by pressing and holding a microphone view. getView wires the cached views to touch and click
 * listeners, and it rebuilds an audio player that streams the greeting URI supplied by
 * GreetingManager. The field mState holds one of three UI states, and each change goes through
 * setState, which switches the views' visibility. Recording is written to a fixed temporary WAV
 * file, and a timer refreshes the elapsed time. Releasing the microphone after dragging it far
 * enough to the right uploads that file, and the results from the manager and the player are sent
 * back to the UI thread to change state.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.R;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.player.audio.AudioPlayer;
import unique.packagename.features.player.audio.AudioPlayerVippieAuth;
import unique.packagename.util.StorageUtils;
import unique.packagename.voicemail.greeting.GreetingManager;

/**
 * Preference es posible configurar, grabar y guardar el saludo personalizado del buzón de voz.
 */
@Deprecated
public class PreferenceGreetingVoicemail extends DialogPreference {

	/**
	 * Minutes and zero-padded seconds, for example "1:05".
	 */
	private static final String RECORD_TIME_FORMAT = "%s:%s";
	
	/**
	 * Limit in seconds, compared in updateTimerView against the seconds part of the elapsed time.
	 */
	private static final int RECORD_MAX_TIME = 30;

	/**
	 * Este archivo es utilizado apenas temporalmente.
	 * 
	 * Por ejemplo cuando el usuario graba el saludo del buzón de voz.
	 */
	private static final String FILE_NAME_GREETING_VOICEMAIL_TEMPORARY = "greeting_voicemail_temporary";	
	
	/**
	 * Horizontal threshold in pixels; the upload happens only when the drag distance on release is
	 * greater than this.
	 */
	private static final float SWIPE_DISCARD_REC_MAX_DISTANCE = 400f;

	private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";

	/**
	 * Estado inicial del UI.
	 */
	private static final int STATE_NONE = 0;

	/**
	 * Used while the microphone is held down and audio is being captured.
	 */
	private static final int STATE_RECORDING = 1;
	
	/**
	 * Indica cuando el archivo una grabación fue exitosamente salvada.
	 * 
	 * Cuando está en este estado aparecerán las opciones para reproducir o
	 * eliminar la grabación hecha.
	 */
	private static final int STATE_RECORDED = 2;

	/**
	 * Guarda el estado actual del UI.
	 * 
	 * Los estados fueron definidos en las constantes de esta clase.
	 */
	private int mState = STATE_NONE;
	
	/**
	 * Gerencia la grabación del saludo del buzón de voz.
	 */
	private AudioRecordWav audioRecordWav = null;

	/**
	 * Replaced on every press of the microphone and cancelled on release or cancel.
	 */
	private Timer timer;

	/**
	 * Created on the first getView and used to bring timer ticks back to the thread that built the
	 * view.
	 */
	protected Handler mHandler;
	
	/**
	 * Rebuilt by setupAudioPlayer and released in onPrepareForRemoval.
	 */
	private AudioPlayer mAudioPlayer;
	
	/**
	 * Manejador de la grabación, descarga, subida y eliminación del saludo del buzón de voz.
	 */
	public GreetingManager greetingManager;
	
	/**
	 * Kept so that hideProgressDialog can dismiss the dialog that showProgressDialog opened last.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Every constructor ends in init, so each instance gets the custom layout and its own
	 * GreetingManager.
	 */
	public PreferenceGreetingVoicemail(Context context) {
		super(context, null);
		init();
	}

	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * The four-argument superclass constructor exists only from API level 21.
	 */
	@TargetApi(21)
	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public void init() {
		// Permite personalizar la preferencia.
	    setLayoutResource(R.layout.settings_preference_greeting_voicemail);
		greetingManager = new GreetingManager();
	}
	
	/**
	 * Holds the views found in the custom layout, so getView looks them up only once for each
	 * inflated view.
	 */
	class HolderView {
		private LinearLayout parent;
		private LinearLayout mDelete;
		private LinearLayout mMic;
		private LinearLayout mRec;
		private TextView mTextCenter;
		private TextView mTextLeft;
		private LinearLayout mPlay;
		private TextView mTime;
	}
	
	/**
	 * Responsável por construir el view de la preferencia.
	 */
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The superclass either inflates the layout or reuses convertView, which may already carry
		// a holder in its tag.
		View view = super.getView(convertView, parent);
		
		HolderView holderView = (HolderView) view.getTag();
		// The holder is cached in the view's tag, so the Handler is only created the first time a
		// view is built; a freshly inflated view replaces it.
		if (holderView == null) {
			holderView = new HolderView();
			holderView.parent = (LinearLayout)view.findViewById(R.id.parent);
			holderView.mMic = (LinearLayout)view.findViewById(R.id.greeting_voicemail_mic);
			holderView.mTextCenter = (TextView)view.findViewById(R.id.greeting_voicemail_text_center);
			holderView.mTextLeft = (TextView)view.findViewById(R.id.greeting_voicemail_text_left);
			holderView.mPlay = (LinearLayout)view.findViewById(R.id.greeting_voicemail_play);
			holderView.mDelete = (LinearLayout)view.findViewById(R.id.greeting_voicemail_delete);		 
			holderView.mTime = (TextView)view.findViewById(R.id.greeting_voicemail_time);
			holderView.mRec = (LinearLayout)view.findViewById(R.id.greeting_voicemail_record);
			
			// Define o holder como tag, para evitar a busca nas views nas próximas chamadas.
			view.setTag(holderView);	

			mHandler = new Handler();
		}	
			
		// Every call reapplies the current state, rebinds the listeners and rebuilds the audio
		// player, so a view that is reused matches mState and the latest holder.
		refreshState(holderView);
		setupListeners(holderView);		
		setupAudioPlayer(holderView);
		
		return view;
	}
	
	private void setupListeners(HolderView holderView) {
		holderView.mMic.setOnTouchListener(getOnTouchListenerMic(holderView));
		holderView.mDelete.setOnClickListener(getOnClickListenerDelete(holderView));
		holderView.mPlay.setOnClickListener(getOnClickListenerPlay());
		// Replaces any earlier manager listener, so upload and delete results update the most
		// recent holder.
		greetingManager.setGreetingManagerListener(getGreetingManagerListener(holderView));
	}

	private GreetingManager.GreetingManagerListener getGreetingManagerListener(final HolderView holderView) {
		return new GreetingManager.GreetingManagerListener() {
			
			@Override
			public void onResponseStatus(final GreetingManager.Status status) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
						onResponseFromGreetingManager(holderView, status);
				    }
				});				
			}

		};
	}

	private void onResponseFromGreetingManager(HolderView holderView, GreetingManager.Status status ) {
		// After a successful upload the player is prepared again from the streaming URI, and its
		// callback then decides whether the state becomes RECORDED.
		if( status == GreetingManager.Status.UPLOAD_OK ) {
			setupAudioPlayer(holderView);
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.uploading_success) , Toast.LENGTH_LONG).show();
		} else {
			if( status == GreetingManager.Status.DELETE_OK ) {
				setState(holderView, STATE_NONE);
			} else {
			// Any status other than UPLOAD_OK or DELETE_OK is treated as a server error.
			Toast.makeText(holderView.parent.getContext(), R.string.voicemail_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		hideProgressDialog();
	}

	private void setState(HolderView holderView, int state) {
		// A repeated state is ignored, and the views are updated before mState records the new
		// value.
		if( mState != state ) {
			onChangeState(holderView, state);
			mState = state;
		}		
	}
	
	private void refreshState(HolderView holderView) {
		// Applies the stored state without the equality check, which lets a freshly built view
		// show it.
		onChangeState(holderView, mState);
	}

	private void onChangeState(HolderView holderView, int state) {
		// A value outside the three states leaves the views as they are.
		switch(state) {
		case STATE_NONE:
			onChangeStateNone(holderView);
			break;
		case STATE_RECORDED:
			onChangeStateRecorded(holderView);
			break;
		case STATE_RECORDING:
			onChangeStateRecording(holderView);
			break;
		}
	}

	/**
	 * Only the microphone and the welcome prompt are shown.
	 */
	private void onChangeStateNone(HolderView holderView) {
		holderView.mMic.setVisibility(View.VISIBLE); 
        holderView.mMic.setSelected(false);
        holderView.mTextCenter.setVisibility(View.GONE);
        holderView.mTextLeft.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setText(R.string.voicemail_record_welcome_greeting);                 
        holderView.mPlay.setVisibility(View.GONE);
        holderView.mDelete.setVisibility(View.GONE);
        holderView.mTime.setVisibility(View.GONE);
        holderView.mRec.setVisibility(View.GONE);
	}

	/**
	 * The microphone is drawn as selected, and the elapsed time and the recording indicator are
	 * shown.
	 */
	private void onChangeStateRecording(HolderView holderView) {
		holderView.mMic.setVisibility(View.VISIBLE);
        holderView.mMic.setSelected(true);
        holderView.mTextCenter.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setVisibility(View.GONE);
        holderView.mPlay.setVisibility(View.GONE);
        holderView.mDelete.setVisibility(View.GONE);
        holderView.mTime.setVisibility(View.VISIBLE);
        holderView.mRec.setVisibility(View.VISIBLE);
	}

	/**
	 * The microphone is hidden, so a new recording is possible only after a delete returns the UI
	 * to STATE_NONE.
	 */
	private void onChangeStateRecorded(HolderView holderView) {
		holderView.mMic.setVisibility(View.GONE); 
        holderView.mTextCenter.setVisibility(View.GONE);
        holderView.mTextLeft.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setText(R.string.voicemail_play_greeting_message);
        holderView.mPlay.setVisibility(View.VISIBLE);
        holderView.mDelete.setVisibility(View.VISIBLE);
        holderView.mTime.setVisibility(View.GONE);
        holderView.mRec.setVisibility(View.GONE);
	}

	/**
	 * Actualiza el tiempo de grabación mostrado en el UI.
	 */
	class UpdateTimer implements Runnable {

		/**
		 * Holder whose time label is updated on each tick.
		 */
		HolderView holderView;
		
		public UpdateTimer(HolderView holderView) {
			this.holderView = holderView;
		}

		@Override
	    public void run() {
			updateTimerView(holderView);
	    }
	}

	private View.OnTouchListener getOnTouchListenerMic(final HolderView holderView) {
		return new View.OnTouchListener() {
			// The position at press time, used to snap the microphone back on release or cancel.
			private int viewOriginalX; 
			private int viewOriginalY; 
			private float mLastTouchX = 0;
			private float mLastTouchY = 0;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastTouchX = motionEvent.getX();
					mLastTouchY = motionEvent.getY();
					viewOriginalX = (int) view.getX();
					viewOriginalY = (int) view.getY();
					startRecording(holderView);				
					// A new daemon timer is created on every press and scheduled only when the
					// recording started; the first tick comes after 1500 ms, then every 500 ms,
					// posting to mHandler because TimerTask runs on the timer's own thread.
					timer = new Timer(true);
					// startRecording may have returned to STATE_NONE because storage is missing,
					// and in that case no ticks are scheduled.
					if (mState == STATE_RECORDING)
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								mHandler.post(new UpdateTimer(holderView));
							}
						}, 1500, 500);
					return true;
		        case MotionEvent.ACTION_MOVE:
		        	// The view follows only horizontal finger movement, and Y is kept as it is.
		        	view.setX(view.getX() + motionEvent.getX() - mLastTouchX);
		        	view.setY(view.getY());
		            return true;
		        case MotionEvent.ACTION_CANCEL:
		        	view.setX(viewOriginalX);
		        	view.setY(viewOriginalY);		        	
					stopRecording(holderView);
					timer.purge();
		        	timer.cancel();		        	
		        	return true;
				case MotionEvent.ACTION_UP:
					// Example: the view's X is 420 and the finger is back at its press x, so
					// distanceX = 420 + 0 = 420, which is more than 400 and triggers the upload.
					float distanceX = view.getX() + motionEvent.getX() - mLastTouchX;
					motionEvent.getY();
					view.setX(viewOriginalX);
					view.setY(viewOriginalY);					
					// If the timer had already stopped the recording at the time limit, this call
					// does nothing, but a long enough drag still sends the file.
					stopRecording(holderView);
		        	timer.purge();
		        	timer.cancel();
					Log.d("PreferenceGreetingVoicemail distanceX: " + distanceX);
					if(SWIPE_DISCARD_REC_MAX_DISTANCE < distanceX) {
						sendVoicemailGreeting(holderView);
					}
					return true;
				default:
					// Other actions are not consumed, so the method returns false.
					holderView.parent.invalidate();
				}
				return false;
			}
		};
	}
	
	private View.OnClickListener getOnClickListenerDelete(final HolderView holderView) {		
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteGreetingVoicemail(holderView);
			}
		};
	}

	private View.OnClickListener getOnClickListenerPlay() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playGreetingVoicemail();
			}
		};
	}

	private void playGreetingVoicemail() {
		// A tap while audio is already playing is ignored, as is a tap before any player exists.
		if( null != mAudioPlayer && !mAudioPlayer.isPlaying() ) {
			startPlayback();
		}
	}

	private void setupAudioPlayer(HolderView holderView) {
		Uri uri = greetingManager.getUriToStreaming();

		// The previous player is stopped and released before it is replaced.
		if( null != mAudioPlayer ){
			stopPlayback(); 
			mAudioPlayer.cleanup();
		}

		mAudioPlayer = new AudioPlayerVippieAuth((Activity)getContext());
		
		// If the new player reports that it is prepared, the greeting is shown as recorded at
		// once; otherwise a wait dialog covers the asynchronous prepare, and the listener later
		// changes the state and dismisses the dialog.
		if( mAudioPlayer.isPrepared() ) {
			setState(holderView, STATE_RECORDED); 
		} else {
			showProgressDialog(holderView.mPlay.getContext());
			
			mAudioPlayer
	        	.withUri(uri)
				.withLoudspeakerWithoutView(true)
				.withAudioPlayerListener(getAudioPlayerListener(holderView))
				.build()
				.prepare();
		}
	}

	private AudioPlayer.AudioPlayerListener getAudioPlayerListener(final HolderView holderView) {
		return new AudioPlayer.AudioPlayerListener() {

			@Override
			public void onState(final int state) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
						onAudioPlayerChangeStatus(holderView, state);
				    }
				});					
			}

			@Override
			public void errorOnSetDataSource() {}

			@Override
			public void onPrepare(boolean isPrepared) {}
		};
	}

    private void onAudioPlayerChangeStatus(HolderView holderView, int state) {
		// A prepared stream means a greeting exists on the server, and STATE_NONE means there is
		// none; other player states only dismiss the dialog.
		if ( AudioPlayer.STATE_PREPARED == state) {
        	setState(holderView, STATE_RECORDED); 
		} else if( state == AudioPlayer.STATE_NONE ) {
        	setState(holderView, STATE_NONE);  
		}
		hideProgressDialog();
	}
    
	private void startPlayback() {
		if( null != mAudioPlayer ){
			mAudioPlayer.play();
		}
	}
	
	private void stopPlayback() {
		if( null != mAudioPlayer ) {
        	mAudioPlayer.reset();
		}
	}	

	private void deleteGreetingVoicemail(HolderView holderView) {
		// The result arrives through the manager listener, and DELETE_OK returns the UI to
		// STATE_NONE.
		showProgressDialog(holderView.mPlay.getContext());
		greetingManager.sendDeleteFile();
	}

	private void startRecording(HolderView holderView) {
		// Recording needs mounted external storage; without it the UI goes back to STATE_NONE and
		// a toast asks for an SD card.
		if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			setState(holderView, STATE_NONE); 
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.insert_sd_card) , Toast.LENGTH_LONG).show();
		} else {
			// The state is set before recording starts so that the press handler sees
			// STATE_RECORDING when it decides whether to schedule the timer.
			setState(holderView, STATE_RECORDING); 			
			audioRecordWav = new AudioRecordWav( getFilePathTemporary() );
			audioRecordWav.startRecording();
			// Shows the initial time right away, because the first timer tick comes 1.5 seconds
			// later.
			updateTimerView(holderView);
		}
    }

	private void stopRecording(HolderView holderView) {
		// The state check makes a second call harmless, for example a release that follows the
		// automatic stop at the time limit.
		if ( null != audioRecordWav && mState == STATE_RECORDING ) {
			audioRecordWav.stopRecording();
			setState(holderView, STATE_NONE); 
		}
	}

	private Recorder.OnStateChangedListener getRecorderListener(final HolderView holderView) {
    	return new Recorder.OnStateChangedListener() {

			@Override
			public void onStateChanged(int state) {}

			@Override
			public void onError(int error) {
				// A recorder error puts the UI back into its initial state.
				setState(holderView, STATE_NONE);
			}
    	};
	}

    /**
     * Retorna o caminho e nome do arquivo de gravação temporário da saudação.
     */
	private File getFilePathTemporary() {
		// Recording and upload both use this single fixed file name inside the temp/ folder from
		// StorageUtils.
		return new File(StorageUtils.getFolder("temp/"), FILE_NAME_GREETING_VOICEMAIL_TEMPORARY + AUDIO_RECORDER_FILE_EXT_WAV);
	}

	private void sendVoicemailGreeting(HolderView holderView) {
		showProgressDialog(holderView.mPlay.getContext());
		greetingManager.sendFile(getFilePathTemporary());
	}

	private void deleteFileFromTemporary() {
		File file = getFilePathTemporary(); 
		// The boolean result of delete is ignored, so a missing file causes no error.
		file.delete();
	}

	private void showProgressDialog(Context context) {
		// A dialog that is already showing is kept, so repeated calls do not stack dialogs.
		if( null == progressDialog || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait));
		}		
	}
	
	private void hideProgressDialog() {
		if( null != progressDialog ) {
			progressDialog.dismiss();
		}
	}

    private void updateTimerView(HolderView holderView) {
	    audioRecordWav.getState();
        long timeSeconds = audioRecordWav.progress();        
        // The cast applies before the modulo; for 75 seconds the minutes are "1" and the seconds
        // 15, which gives "1:15", and 5 seconds gives "0:05".
        int seconds = (int)timeSeconds % 60;
        String minutes = String.valueOf(timeSeconds / 60);
        String seconds_string = "";
        if (seconds < 10)
        	seconds_string = "0" + String.valueOf(seconds);
        else
        	seconds_string = String.valueOf(seconds);
        
        String sTime = String.format(RECORD_TIME_FORMAT, minutes, seconds_string);
        
        holderView.mTime.setText(sTime);           
        
        // Once the progress reaches 30 seconds the label reads "0:30" and recording stops; later
        // ticks stop nothing because the state is no longer RECORDING.
        if( seconds >= RECORD_MAX_TIME ) {
        	stopRecording(holderView);
        }
	}

	@Override
	protected void onPrepareForRemoval() {
		// Releases the player and closes any wait dialog before the preference is removed.
		if( null != mAudioPlayer ) {
			mAudioPlayer.cleanup();
		}
		mAudioPlayer = null;
		hideProgressDialog();		
		super.onPrepareForRemoval();
	}	
	
}
