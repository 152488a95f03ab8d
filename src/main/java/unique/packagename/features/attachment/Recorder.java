/*
 * Wraps one MediaRecorder at a time. startRecording ends any running take, sets up microphone
 * capture into the given file and moves to RECORDING_STATE. stopRecording, or a recorder error,
 * releases it and returns to IDLE_STATE. Duration is measured with elapsedRealtime between start
 * and stop. Failures never reach the caller as exceptions; they arrive through the listener as
 * STORAGE_ERROR or INTERNAL_ERROR.
 */
package unique.packagename.features.attachment;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.jalvatra.util.Log;

import java.io.File;

/**
 * Records a voice message from the microphone into a file (AAC in an MPEG-4 container). The
 * listener learns each state change and the errors.
 */
public class Recorder implements MediaRecorder.OnErrorListener {

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;

	public static final int INTERNAL_ERROR = 1;
	public static final int STORAGE_ERROR = 2;

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	private final OnStateChangedListener mListener;
	private MediaRecorder mRecorder;
	private File mFile;
	private int mState = IDLE_STATE;
	private long mStartTime;
	private long mDuration;

	public Recorder(OnStateChangedListener listener) {
		mListener = listener;
	}

	public void startRecording(File file) {
		// Ends any earlier take first, so two recorders never hold the microphone; the listener
		// then sees IDLE_STATE before the new start.
		stopRecording();
		mFile = file;
		File parent = file.getParentFile();
		// A missing folder that cannot be created stops here, before any recorder exists.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			setError(STORAGE_ERROR);
			return;
		}
		mRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs these steps in this order: source, format, encoder and file,
			// then prepare before start.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(file.getAbsolutePath());
			mRecorder.setOnErrorListener(this);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Log.w("Recorder can't start", e);
			mRecorder.release();
			mRecorder = null;
			setError(INTERNAL_ERROR);
			return;
		}
		// Timing starts only after start succeeded; a take started at 10000 ms and read at 12500
		// ms reports 2500.
		mStartTime = SystemClock.elapsedRealtime();
		mDuration = 0;
		setState(RECORDING_STATE);
	}

	/**
	 * Ends a running recording; returns its file, or null when nothing was recorded.
	 */
	public File stopRecording() {
		if (mRecorder == null) {
			return null;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop right after start leaves no valid file
			Log.w("Recorder stop failed", e);
			mFile = null;
		}
		mRecorder.release();
		mRecorder = null;
		mDuration = SystemClock.elapsedRealtime() - mStartTime;
		setState(IDLE_STATE);
		return mFile;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Milliseconds recorded so far, or of the last recording once stopped.
	 */
	public long getDuration() {
		return mState == RECORDING_STATE ? SystemClock.elapsedRealtime() - mStartTime : mDuration;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Releases the recorder first, so the listener gets IDLE_STATE and then INTERNAL_ERROR.
		stopRecording();
		setError(INTERNAL_ERROR);
	}

	private void setState(int state) {
		mState = state;
		if (mListener != null) {
			mListener.onStateChanged(state);
		}
	}

	private void setError(int error) {
		if (mListener != null) {
			mListener.onError(error);
		}
	}
}
