/*
 * A SwitchCompat padded 16 dp on every side whose listener hears only clicks. CompoundButton calls
 * toggle on a click, and the listener is told after the state has flipped; setChecked goes
 * straight to the parent class and notifies no one.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import cz.dorvezo.util.Units;

/**
 * A bar with a switch. Only the user's toggles reach the listener; {@link #setChecked(boolean)}
 * does not.
 */
public class SwitchBar extends SwitchCompat {

	/** Tells about the user switching the bar. */
	public interface OnCheckedChangedListener {
		void onCheckedChanged(boolean isChecked);
	}

	@Nullable
	private OnCheckedChangedListener mListener;

	public SwitchBar(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		// At density 2.0 this is 32 px on each side.
		int padding = Units.dp(16);
		setPadding(padding, padding, padding, padding);
	}

	public void setOnCheckedChangedListener(@Nullable OnCheckedChangedListener listener) {
		mListener = listener;
	}

	/** Called when the user taps the bar. */
	@Override
	public void toggle() {
		super.toggle();
		// isChecked is read after super.toggle, so the listener receives the new state.
		if (mListener != null) mListener.onCheckedChanged(isChecked());
	}
}
