/*
 * Renders an audio-attachment event as a list row with a play/stop button, a seek bar, a duration
 * label and a processing spinner, and drives playback through the shared AudioEntryCache. newView
 * picks the incoming or outgoing layout and keeps the widgets in the ViewHolder. bindView fills
 * them from the event data and restores the play state for whichever item the cache is currently
 * playing. A tap either plays the local file or requests its download and marks the item to play
 * later; when the row is bound again after processing, setupProcessingProgress starts that
 * deferred playback. Progress reaches the row through a listener registered on the cache and is
 * posted to the UI thread.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.AudioPlayerUtils;

public class AudioAttachmentEventEntry extends EventEntry {

    @Override
    protected ViewHolder getViewHolderInstance(final IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, final IEntryTypeProvider.ViewMode viewMode, final IEntryCache cache) {
        View view;
        // column 12 equal to 1 selects the incoming layout
        if (cursor.getInt(12) == EventsContract.DIRECTION_INCOMING) {
            view = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachement_incomming_item, viewMode, cache);
        } else
            view = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachment_outgoing_item, viewMode, cache);
        // The tag is expected to hold the holder created by getViewHolderInstance. The audio
        // widgets are looked up once here so that each later bindView can reuse them.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.duration = (TextView) view.findViewById(R.id.messages_list_row_audio_player_duration);
        holder.audioStartStopBtn = (ImageView) view.findViewById(R.id.messages_list_row_image_audio_start_stop);
        holder.seekBar = (SeekBar) view.findViewById(R.id.messages_list_row_audio_player_seek_bar);
        holder.processingProgress = (ProgressBar) view.findViewById(R.id.processing_progress);
        holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
        return view;
    }

    @Override
    public IEntryCache initCache() {
        // bindView and the listeners cast the IEntryCache back to AudioEntryCache, so the cache
        // handed to them must be the one created here.
        return new AudioEntryCache();
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery constraint, final IEntryCache cache) {
        super.bindView(view, context, cursor, constraint, cache);
        ViewHolder holder = (ViewHolder) view.getTag();
        final AudioAttachmentEventData audioEventHolder = (AudioAttachmentEventData) holder.data;

        // The data4 field must be empty or a decimal integer string. An empty value clears the
        // label and gives the seek listener a duration of 0. A number is both formatted by
        // milliSecondsToTimer and passed to the seek listener, while a non-numeric value makes
        // parseInt throw.
        final String duration = audioEventHolder.getData("data4");
        if (TextUtils.isEmpty(duration)) {
            holder.duration.setText(null);
            holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, holder, cache, 0));
        } else {
            holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(Integer.parseInt(duration)));
            holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, holder, cache, Integer.parseInt(duration)));
        }
        holder.seekBar.setFocusable(false);

        final AudioEntryCache audioCache = (AudioEntryCache) cache;

        holder.audioStartStopBtn.setOnClickListener(audioStartStopClickListener(context, holder, audioCache));

        if (audioCache != null) {
            // Progress is kept in the cache per event id, so a reused row shows this item's
            // position rather than that of the item it showed before.
            holder.seekBar.setProgress(audioCache.getProgress(audioEventHolder.getId()));

            // Only the item the cache is playing gets a stop icon while the player runs, and a
            // progress listener bound to this holder; every other row shows the play icon. The
            // instanceof check guards the Activity cast that the listener needs for runOnUiThread.
            if (audioCache.isCurrentlyPlayingId(audioEventHolder.getId()) && context instanceof Activity) {
                if (audioCache.getMediaPlayer().isPlaying()) {
                    setStopPlayBtnState(false, holder);
                } else {
                    setStopPlayBtnState(true, holder);
                }
                setAudioProgressListener((Activity) context, holder, audioCache);
            } else {
                setStopPlayBtnState(true, holder);
            }
        }
        setupProcessingProgress(context, holder, audioEventHolder, audioCache);
    }

    public static class ViewHolder extends EventEntry.ViewHolder {

        TextView duration;
        ImageView audioStartStopBtn;
        SeekBar seekBar;
        ProgressBar processingProgress;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }

    /**
     * If the file exists at the original path, the cache starts or stops playback and progress
     * tracking is bound to this holder. If the file is missing and no transaction is pending, the
     * full content is requested, the id is remembered so playback starts once processing ends, and
     * the data is saved for processing. If a transaction is already pending, a toast says the file
     * is not ready. The context must be an Activity, because it is cast without a check.
     */
    private View.OnClickListener audioStartStopClickListener(final Context context, final AudioAttachmentEventEntry.ViewHolder holder, final AudioEntryCache entryCache) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AudioAttachmentEventData holderData = (AudioAttachmentEventData) holder.data;
                String path = holderData.resolveOrigPath();
                File file = new File(path);
                if (file.exists()) {
                    entryCache.performAudioPlayerActions(holderData.getId(), Uri.parse(path), context, holder);
                    setAudioProgressListener((Activity) context, holder, entryCache);
                    entryCache.getMediaPlayer().isPlaying();
                } else {
                    if (!holder.data.isPendingTransaction()) {
                        ((AudioAttachmentEventData) holder.data).setDownloadFullContent(true);
                        entryCache.playAfterProcessingFinished(holderData.getId());
                        holder.data.saveForProcessing(context);
                    } else {
                        Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    /**
     * Seeking happens only when the user releases the thumb. The cache moves this event's player
     * using the bar's progress and the duration captured at bind time, and nothing happens if the
     * file is not on disk.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener(final Context context, final ViewHolder holder, final Object cache, final int duration) {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AudioAttachmentEventData holderData = (AudioAttachmentEventData) holder.data;
                String path = holderData.resolveOrigPath();
                File file = new File(path);
                if (file.exists()) {
                    ((AudioEntryCache) cache).moveToPosition(holderData.getId(), Uri.parse(path), context, seekBar.getProgress(), duration, holder);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        };
    }

    /**
     * Registers on the cache a listener tied to this holder, then starts tracking so that progress
     * callbacks begin. Callbacks are posted to the UI thread through the activity and dropped once
     * the activity is finishing. The id check skips the update when the holder no longer shows the
     * playing item, which happens when a row is bound to another event.
     */
    private void setAudioProgressListener(final Activity activity, final ViewHolder holder, final AudioEntryCache entryCache) {
        entryCache.setAudioProgressListener(new AudioEntryCache.IAudioProgressListener() {
            @Override
            public void onProgressChanged(final MediaPlayer mediaPlayer) {
                if (activity != null && !activity.isFinishing())
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (entryCache.isCurrentlyPlayingId(holder.data.getId()))
                                updateTimerView(holder, mediaPlayer, entryCache);
                        }
                    });
            }

            @Override
            public void onPause(MediaPlayer mediaPlayer) {
                // After a pause the icon follows the player's actual state: the play icon when
                // stopped, the stop icon while running.
                setStopPlayBtnState(!mediaPlayer.isPlaying(), holder);
            }

            @Override
            public void onCompleteListener(MediaPlayer mediaPlayer) {
                // The completion handler rewinds the player to the start, empties the seek bar,
                // shows the play icon and puts the full duration back in the label, leaving the
                // row ready to play again.
                MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.seekTo(0);
                        holder.seekBar.setProgress(0);
                        setStopPlayBtnState(true, holder);
                        resetDuration(holder, mediaPlayer);
                    }
                };
                mediaPlayer.setOnCompletionListener(listener);
            }
        });
        entryCache.startAudioProgressTracking();
    }

    private void resetDuration(ViewHolder holder, MediaPlayer mediaPlayer) {
        Log.e("TESTY", "resetDuration");
        holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(mediaPlayer.getDuration()));
    }

    /**
     * When isPlay is true the button offers playback and shows the play icon; when false it shows
     * the stop icon.
     */
    private void setStopPlayBtnState(boolean isPlay, ViewHolder holder) {
        if (isPlay)
            holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
        else
            holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
    }

    /**
     * Sets the seek bar to the percentage played, so 15000 of 60000 gives 25. While playing, the
     * label shows the elapsed time. A total of zero keeps progress at 0. The bar only moves
     * forward: if it is already ahead, for example dragged to 40, the update is skipped until
     * playback catches up.
     */
    private void updateTimerView(ViewHolder holder, MediaPlayer mp, AudioEntryCache audioCache) {
        if (mp == null)
            return;
        boolean stopped = false;// progress tracking is restarted only while playback is running

        if (mp.isPlaying()) {
            stopped = false;
        } else
            stopped = true;

        int currentDuration = mp.getCurrentPosition();
        float progress = 0;
        int totalDuration = mp.getDuration();

        if (totalDuration != 0)
            progress = ((float) currentDuration / totalDuration) * 100;
        if (holder.seekBar.getProgress() <= progress) {
            holder.seekBar.setProgress((int) progress);
            if (mp.isPlaying())
                holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(currentDuration));

        }

        if (!stopped)
            audioCache.startAudioProgressTracking();
    }

    /**
     * For the item marked to play after processing, the spinner shows while its file is still
     * missing and a transaction is pending. Otherwise the spinner hides, playback starts if the
     * file now exists, and the mark is cleared in either case, so it is used up once processing is
     * no longer pending. Every other row hides the spinner. The context is cast to Activity
     * without a check.
     */
    private void setupProcessingProgress(Context context, ViewHolder holder, AudioAttachmentEventData audioEventHolder, AudioEntryCache audioCache) {

        if (audioCache.getPlayAfterProcessingFinishedId() == audioEventHolder.getId()) {
            String path = audioEventHolder.resolveOrigPath();
            File file = new File(path);
            if (!file.exists() && audioEventHolder.isPendingTransaction()
                    ) {
                holder.processingProgress.setVisibility(View.VISIBLE);
            } else {
                holder.processingProgress.setVisibility(View.GONE);
                path = audioEventHolder.resolveOrigPath();
                file = new File(path);
                if (file.exists()) {
                    audioCache.performAudioPlayerActions(audioEventHolder.getId(), Uri.parse(path), context, holder);
                    setAudioProgressListener((Activity) context, holder, audioCache);
                }
                audioCache.removePlayAfterProcessingFinishedId();
            }
        } else
            holder.processingProgress.setVisibility(View.GONE);
    }
}
