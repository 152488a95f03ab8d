/*
 * startRecording spawns a thread that writes a blank 44-byte header, streams microphone PCM after
 * it, then goes back and rewrites the header with the final sizes once recording stops. The caller
 * and the thread share mState and mDataSize, both volatile. Setting mState to idle is what ends
 * the read loop, and stopRecording joins the thread, so the file is complete when it returns.
 */
package unique.packagename.settings.preference;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (16-bit mono PCM, 8 kHz) on a thread of its own, for the
 * voicemail greeting.
 */
public class AudioRecordWav {

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;

	private static final int SAMPLE_RATE = 8000;
	/**
	 * 8000 samples per second times 2 bytes per 16-bit mono sample, so 16000 bytes per second.
	 */
	private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
	private static final int HEADER_SIZE = 44;

	private final File mFile;
	private volatile int mState = STATE_IDLE;
	private volatile long mDataSize;
	private Thread mThread;

	public AudioRecordWav(File file) {
		mFile = file;
	}

	public void startRecording() {
		// A second start while a recording runs is ignored.
		if (mState == STATE_RECORDING) {
			return;
		}
		// Reset before the state flips, so progress starts from 0 for the new file.
		mDataSize = 0;
		mState = STATE_RECORDING;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		});
		mThread.start();
	}

	/** Ends the recording and waits until the file is complete. */
	public void stopRecording() {
		mState = STATE_IDLE;
		if (mThread != null) {
			try {
				// Waits for the header rewrite and the close to finish.
				mThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}

	public int getState() {
		return mState;
	}

	/** Seconds recorded so far. */
	public long progress() {
		// Whole seconds, for example 40000 bytes / 16000 = 2.
		return mDataSize / BYTES_PER_SECOND;
	}

	private void record() {
		// At least a tenth of a second (1600 bytes) and never below the platform minimum.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), BYTES_PER_SECOND / 10);
		AudioRecord recorder = null;
		RandomAccessFile out = null;
		try {
			File parent = mFile.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			out = new RandomAccessFile(mFile, "rw");
			// Truncates any earlier file so that old data can't trail the new recording.
			out.setLength(0);
			// Reserves space for the header, since the sizes are known only at the end.
			out.write(new byte[HEADER_SIZE]);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			recorder.startRecording();
			byte[] buffer = new byte[bufferSize];
			while (mState == STATE_RECORDING) {
				int read = recorder.read(buffer, 0, buffer.length);
				// A negative read is an error code; the loop stops and keeps what it has.
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
				mDataSize += read;
			}
			// Reached after a read error too, so the header still matches the data captured.
			out.seek(0);
			out.write(header(mDataSize));
		} catch (Exception e) {
			Log.e("AudioRecordWav can't record " + mFile, e);
		} finally {
			// Back to idle even on failure, so getState shows that recording ended and
			// startRecording can run again.
			mState = STATE_IDLE;
			if (recorder != null) {
				recorder.release();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("AudioRecordWav can't close " + mFile, e);
				}
			}
		}
	}

	private static byte[] header(long dataSize) {
		byte[] header = new byte[HEADER_SIZE];
		put(header, 0, "RIFF");
		// RIFF chunk size is the file size minus 8, that is dataSize + 44 − 8.
		putInt(header, 4, (int) (dataSize + 36));
		put(header, 8, "WAVEfmt ");
		// Length of the fmt chunk body for PCM.
		putInt(header, 16, 16);
		header[20] = 1; // PCM
		header[22] = 1; // mono
		putInt(header, 24, SAMPLE_RATE);
		putInt(header, 28, BYTES_PER_SECOND);
		header[32] = 2; // bytes per frame
		header[34] = 16; // bits per sample
		put(header, 36, "data");
		putInt(header, 40, (int) dataSize);
		return header;
	}

	private static void put(byte[] target, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			target[offset + i] = (byte) text.charAt(i);
		}
	}

	private static void putInt(byte[] target, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// Little-endian, lowest byte first: 16000 (0x3E80) gives 0x80, 0x3E, 0, 0.
			target[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
