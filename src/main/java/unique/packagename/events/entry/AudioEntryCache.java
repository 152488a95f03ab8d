/*
 * Owns the single MediaPlayer that list rows share, so starting one row's recording releases the
 * previous player. The share played is remembered per event id, so a row resumes where it stopped.
 * Progress is sampled on the main thread by a runnable posted once per startAudioProgressTracking
 * call. A separate id records which event should play once its processing ends.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.entry.cache.IEntryCache;

/**
 * The one recording a list plays: its player, which event it belongs to and how far each event
 * was played, kept apart from the recycled rows.
 */
public class AudioEntryCache implements IEntryCache {

	/**
	 * Delay in milliseconds before the tracker runs.
	 */
	private static final int PROGRESS_INTERVAL = 100;

	public interface IAudioProgressListener {
		void onProgressChanged(MediaPlayer mediaPlayer);

		void onPause(MediaPlayer mediaPlayer);

		void onCompleteListener(MediaPlayer mediaPlayer);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Event id to percent played, 0 to 100. Entries survive release, so coming back to an event
	 * resumes it.
	 */
	private final Map<Long, Integer> mProgress = new HashMap<>();
	private MediaPlayer mMediaPlayer;
	/**
	 * -1 means nothing is playing, and release resets it to that.
	 */
	private long mCurrentId = -1;
	private long mPlayAfterProcessingFinishedId = -1;
	private IAudioProgressListener mListener;

	private final Runnable mTracker = new Runnable() {
		@Override
		public void run() {
			if (mMediaPlayer != null && mMediaPlayer.getDuration() > 0) {
				// Integer percent, truncated: 15000 ms into a 60000 ms recording stores 25.
				mProgress.put(mCurrentId, mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration());
			}
			if (mListener != null && mMediaPlayer != null) {
				mListener.onProgressChanged(mMediaPlayer);
			}
		}
	};

	public int getProgress(long id) {
		Integer progress = mProgress.get(id);
		return progress == null ? 0 : progress;
	}

	public boolean isCurrentlyPlayingId(long id) {
		return mMediaPlayer != null && mCurrentId == id;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/** Plays the event's recording, or pauses or resumes it when it is the current one. */
	public void performAudioPlayerActions(long id, Uri uri, Context context, AudioAttachmentEventEntry.ViewHolder holder) {
		if (isCurrentlyPlayingId(id)) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			} else {
				mMediaPlayer.start();
			}
			// The listener is called this way for both pause and resume.
			if (mListener != null) {
				mListener.onPause(mMediaPlayer);
			}
			return;
		}
		// The old player is freed first, even if the new one then fails to prepare.
		release();
		try {
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(context, uri);
			player.prepare();
			// Stored only after prepare succeeds, so on failure mMediaPlayer stays null and
			// mCurrentId stays -1.
			mMediaPlayer = player;
			mCurrentId = id;
			int progress = getProgress(id);
			// 0 and 100 both start from the beginning, so a recording heard to the end restarts.
			// 40 percent of 50000 ms seeks to 20000.
			if (progress > 0 && progress < 100) {
				player.seekTo(player.getDuration() * progress / 100);
			}
			player.start();
		} catch (Exception e) {
			// Any failure is only logged, and the row stays stopped.
			Log.e("AudioEntryCache cannot play " + uri, e);
		}
	}

	/** Moves the event's playback to a share (percent) of its length, starting it when needed. */
	public void moveToPosition(long id, Uri uri, Context context, int progressPercent, int durationMs,
			AudioAttachmentEventEntry.ViewHolder holder) {
		// Stored first so that a player started just below already seeks there.
		mProgress.put(id, progressPercent);
		if (!isCurrentlyPlayingId(id)) {
			// An event that is already current is not paused or resumed here, only moved.
			performAudioPlayerActions(id, uri, context, holder);
		}
		if (mMediaPlayer != null) {
			// Falls back to the caller's length when the player reports none: 50 percent of 8000
			// ms seeks to 4000.
			int duration = mMediaPlayer.getDuration() > 0 ? mMediaPlayer.getDuration() : durationMs;
			mMediaPlayer.seekTo(duration * progressPercent / 100);
		}
	}

	public void playAfterProcessingFinished(long id) {
		mPlayAfterProcessingFinishedId = id;
	}

	public long getPlayAfterProcessingFinishedId() {
		return mPlayAfterProcessingFinishedId;
	}

	public void removePlayAfterProcessingFinishedId() {
		mPlayAfterProcessingFinishedId = -1;
	}

	public void setAudioProgressListener(IAudioProgressListener listener) {
		mListener = listener;
		if (mMediaPlayer != null) {
			// A listener set while a player exists is told of it at once through
			// onCompleteListener.
			listener.onCompleteListener(mMediaPlayer);
		}
	}

	/** Reports the progress once, shortly; the listener asks again while playback runs. */
	public void startAudioProgressTracking() {
		// Removing any pending run first keeps at most one queued.
		mHandler.removeCallbacks(mTracker);
		mHandler.postDelayed(mTracker, PROGRESS_INTERVAL);
	}

	private void release() {
		// Stops pending progress reports for the player about to be released.
		mHandler.removeCallbacks(mTracker);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mCurrentId = -1;
	}
}
