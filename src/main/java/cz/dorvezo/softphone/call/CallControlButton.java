/*
 * A plain AppCompatButton for an in-call action. setActionTitle only sets its text.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button of the in-call action grid.
 */
public class CallControlButton extends AppCompatButton {

	public CallControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActionTitle(String title) {
		setText(title);
	}
}
