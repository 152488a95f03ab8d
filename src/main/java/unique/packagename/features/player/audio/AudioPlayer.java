/*
 * Wraps one MediaPlayer whose life runs build, then prepare, then play and reset, with cleanup to
 * release it. build releases any previous player and installs callbacks that keep mPrepared in
 * step with prepared, completion and error events and report state codes to the listener. prepare
 * sets the source, with headers when getHeaders supplies some, and starts asynchronous
 * preparation. play and reset act only once mPrepared is true. The builder setters must come
 * before build, because the stream type is fixed there.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.util.Map;

/**
 * Plays one audio source (a file or a stream) with MediaPlayer. It is set up with the with...
 * builder calls, then build() and prepare(); the listener learns the state: STATE_NONE when the
 * source can't be played, STATE_PREPARED when it can, STATE_PLAYING while it plays.
 */
public class AudioPlayer {

	/**
	 * State codes passed to onState; STATE_PREPARING is sent when preparation starts.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;

	public interface AudioPlayerListener {
		void onState(int state);

		void errorOnSetDataSource();

		void onPrepare(boolean isPrepared);
	}

	protected final Activity mActivity;
	private Uri mUri;
	private boolean mLoudspeaker;
	private AudioPlayerListener mListener;
	private MediaPlayer mMediaPlayer;
	/**
	 * True from onPrepared until an error or cleanup; play, reset and isPlaying check it so they
	 * never touch a player that is not yet prepared.
	 */
	private boolean mPrepared;

	public AudioPlayer(Activity activity) {
		mActivity = activity;
	}

	public AudioPlayer withUri(Uri uri) {
		mUri = uri;
		return this;
	}

	/**
	 * true plays through the loudspeaker (music stream), false through the earpiece.
	 */
	public AudioPlayer withLoudspeakerWithoutView(boolean loudspeaker) {
		mLoudspeaker = loudspeaker;
		return this;
	}

	public AudioPlayer withAudioPlayerListener(AudioPlayerListener listener) {
		mListener = listener;
		return this;
	}

	public AudioPlayer build() {
		// Releasing first means a repeated build never leaves the earlier player alive.
		cleanup();
		mMediaPlayer = new MediaPlayer();
		// The loudspeaker flag is read only here, so changing it after build has no effect until
		// the next build.
		mMediaPlayer.setAudioStreamType(mLoudspeaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				if (mListener != null) {
					mListener.onPrepare(true);
				}
				notifyState(STATE_PREPARED);
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// After playback ends the source stays prepared and can be played again, so the
				// state returns to PREPARED, not NONE.
				notifyState(STATE_PREPARED);
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w("AudioPlayer error " + what + "/" + extra);
				mPrepared = false;
				if (mListener != null) {
					mListener.onPrepare(false);
				}
				notifyState(STATE_NONE);
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		return this;
	}

	/**
	 * Prepares asynchronously; the outcome arrives through the listener.
	 */
	public void prepare() {
		// A prepare without an earlier build builds lazily with the current settings.
		if (mMediaPlayer == null) {
			build();
		}
		try {
			Map<String, String> headers = getHeaders();
			// Subclasses supply headers, for example for authenticated streams; null selects the
			// overload without headers.
			if (headers == null) {
				mMediaPlayer.setDataSource(mActivity, mUri);
			} else {
				mMediaPlayer.setDataSource(mActivity, mUri, headers);
			}
			notifyState(STATE_PREPARING);
			// The outcome arrives later through onPrepared or onError; nothing is prepared yet
			// when this returns.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			// Any failure to set the source, such as an unreadable Uri, reports
			// errorOnSetDataSource and then STATE_NONE, and no preparation starts.
			Log.w("AudioPlayer can't set " + mUri, e);
			if (mListener != null) {
				mListener.errorOnSetDataSource();
			}
			notifyState(STATE_NONE);
		}
	}

	/**
	 * Headers sent with a streamed source; none by default.
	 */
	protected Map<String, String> getHeaders() {
		return null;
	}

	public boolean isPrepared() {
		return mPrepared;
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
	}

	public void play() {
		if (mMediaPlayer != null && mPrepared) {
			mMediaPlayer.start();
			notifyState(STATE_PLAYING);
		}
	}

	/**
	 * Stops playing and rewinds, keeping the source prepared.
	 */
	public void reset() {
		// Acts only while playing; a paused or finished player is left as it is.
		if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			// Rewinds so that the next play starts from the beginning.
			mMediaPlayer.seekTo(0);
			notifyState(STATE_PREPARED);
		}
	}

	public void cleanup() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Cleared even when no player existed, so isPrepared is false after any cleanup.
		mPrepared = false;
	}

	private void notifyState(int state) {
		if (mListener != null) {
			mListener.onState(state);
		}
	}
}
