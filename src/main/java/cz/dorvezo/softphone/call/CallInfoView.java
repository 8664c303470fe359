/*
 * A vertical stack of single-line texts and a Chronometer, built in code. Each text hides while
 * empty, so absent values take no space. The HD, held and conference flags are kept as booleans.
 * Whenever any of them changes, they are rendered again into one joined line.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;

/**
 * The caller's name and number, the account, the call timer and the call's flags (HD, on hold,
 * conference).
 */
public class CallInfoView extends LinearLayout {

	private final TextView mUsername, mNumber, mAccount, mFlags;
	private final Chronometer mTimer;
	private boolean mHd, mHeld, mConference;

	public CallInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// setTextSize(float) uses sp units.
		mUsername = addText(20);
		mNumber = addText(14);
		mAccount = addText(12);
		mTimer = new Chronometer(context);
		addView(mTimer);
		mTimer.setVisibility(GONE);
		mFlags = addText(12);
	}

	private TextView addText(float size) {
		TextView view = new TextView(getContext());
		view.setTextSize(size);
		view.setSingleLine();
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setVisibility(GONE);
		addView(view);
		return view;
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		// Null or "" hides the view.
		view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}

	/**
	 * Shows the timer, which has already run for the given milliseconds.
	 */
	public void startEventElapsedTime(long elapsedTime) {
		// The base is now minus the elapsed time. For example, 65000 ms makes the Chronometer show
		// 01:05 at once.
		mTimer.setBase(SystemClock.elapsedRealtime() - elapsedTime);
		mTimer.setVisibility(VISIBLE);
		mTimer.start();
	}

	public void stopEventElapsedTime() {
		mTimer.stop();
		mTimer.setVisibility(GONE);
	}

	public void setUsername(String username) {
		setText(mUsername, username);
	}

	public void setUserNumber(String number) {
		// The number is left out when it only repeats the name.
		setText(mNumber, TextUtils.equals(number, mUsername.getText()) ? null : number);
	}

	public void setIncomingAccountTitle(String title) {
		setText(mAccount, title);
	}

	public void displayIfCallHd(boolean isHd) {
		mHd = isHd;
		updateFlags();
	}

	public void changeHoldState(Call.HoldStates holdState) {
		// Only the local hold state counts, and a null state reads as not held.
		mHeld = holdState != null && holdState.local == Call.HoldState.Held;
		updateFlags();
	}

	public void setOnCallInfoClickListener(View.OnClickListener listener) {
		setOnClickListener(listener);
	}

	public void setConferenceMode(boolean isConferenceMode) {
		mConference = isConferenceMode;
		updateFlags();
	}

	private void updateFlags() {
		// The flags are joined with " · ". HD plus conference gives the call_hd text, then " · ",
		// then the call_conference text. No flags leaves an empty string, which hides the line.
		StringBuilder flags = new StringBuilder();
		if (mHd)
			flags.append(getContext().getString(R.string.call_hd));
		if (mHeld)
			flags.append(flags.length() > 0 ? " · " : "").append(getContext().getString(R.string.call_on_hold));
		if (mConference)
			flags.append(flags.length() > 0 ? " · " : "").append(getContext().getString(R.string.call_conference));
		setText(mFlags, flags.toString());
	}
}
