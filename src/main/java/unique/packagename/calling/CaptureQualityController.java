/*
 * Keeps the format picked last and reports it to ICallControllingEvents only when the finger
 * leaves the slider, so dragging only updates the label.
 */
package unique.packagename.calling;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Turns the capture-quality slider into a camera capture format (width, height, frame rate),
 * shown on the label and asked for when the slider is let go.
 */
public class CaptureQualityController implements SeekBar.OnSeekBarChangeListener {

	private static final int[][] FORMATS = {{320, 240, 15}, {640, 480, 30}, {1280, 720, 30}};

	private final TextView mLabel;
	private final ICallControllingEvents mEvents;
	private int[] mFormat = FORMATS[1];

	public CaptureQualityController(TextView label, ICallControllingEvents events) {
		mLabel = label;
		mEvents = events;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Splits the slider into equal bands: with max 100, progress 0 to 33 picks 320x240@15, 34
		// to 67 picks 640x480@30, and 68 to 100 picks 1280x720@30.
		mFormat = FORMATS[Math.min(FORMATS.length - 1, progress * FORMATS.length / (seekBar.getMax() + 1))];
		mLabel.setText(mFormat[0] + "x" + mFormat[1] + "@" + mFormat[2]);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mEvents.onCaptureFormatChange(mFormat[0], mFormat[1], mFormat[2]);
	}
}
