/*
 * A plain android.widget.Button subclass with the code and XML constructors, adding no behaviour
 * of its own.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Widget style Button
 */
public class Button extends android.widget.Button {

	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
