/*
 * A tappable row for one permission, with a checkbox drawable at its end. The owner calls
 * adjustForPermissionState, which sets both the mark and the granted flag. The click listener
 * reads that flag, so a tap does nothing once the permission is granted, or while no listener is
 * set.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.util.Units;

/**
 * A line naming a permission (its text) with a mark telling whether it is granted. Tapping it
 * while not granted asks the listener to request the permission.
 */
public class PermissionView extends AppCompatTextView {

	/** Asked to request the permission of the view. */
	public interface OnPermissionRequested {
		void onPermissionRequested(@NonNull PermissionView permission);
	}

	@Nullable
	private OnPermissionRequested mListener;
	private boolean mGranted;

	public PermissionView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinHeight(Units.dp(48));
		int padding = Units.dp(16);
		// Only the start and end padding change; top and bottom keep the padding the text view
		// already had.
		setPaddingRelative(padding, getPaddingTop(), padding, getPaddingBottom());
		// Starts out as not granted, showing the empty mark, until the owner reports the real
		// state.
		adjustForPermissionState(false);
		setOnClickListener(v -> {
			if (!mGranted && mListener != null) mListener.onPermissionRequested(this);
		});
	}

	public void setOnPermissionRequested(@Nullable OnPermissionRequested listener) {
		mListener = listener;
	}

	/** Shows the permission as granted or not. */
	public void adjustForPermissionState(boolean granted) {
		mGranted = granted;
		// The drawable goes in the end slot, so the relative placement mirrors it in right-to-left
		// layouts.
		setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
				granted ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 0);
	}
}
