/*
 * Builds the row of call controls in code, in the order they are added. Each call button reads the
 * selected call from the hosting CallActivity when clicked. It does nothing in any other context,
 * or when no call is selected. updateControls sets visibility from a CallStates. The mute label,
 * audio route text, video menu and full-screen listener are set separately by the host. The
 * constructor starts from a default CallStates, not muted and with no route.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.widget.MenuPopup;

/**
 * The row of call actions. Each button acts on the call selected in the hosting
 * {@link CallActivity}; {@link #updateControls(CallStates)} decides which are shown.
 */
public class CallActionsView extends LinearLayout {

	/**
	 * Told when the user asks for the full-screen view.
	 */
	public interface CallActionsListener {
		void onFullScreenClick();
	}

	private final Button mAnswer, mAnswerVideo, mReject, mHangup, mHold, mFullScreen;
	private final ImageButton mVideo;
	private final TextView mMuted, mRoute;
	private final MenuPopup mMenu;
	private CallActionsListener mListener;

	public CallActionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		mMenu = new MenuPopup(context);
		// CallActivity.answer puts the other established calls on hold before answering.
		mAnswer = addButton(R.string.answer, call -> CallActivity.answer(call, false));
		mAnswerVideo = addButton(R.string.lbl_answer_video_short, call -> CallActivity.answer(call, true));
		mReject = addButton(R.string.dismiss, Instance.Calls::hangup);
		mHangup = addButton(R.string.lbl_hang_up, Instance.Calls::hangup);
		// Toggles hold from the local hold state. Held gives setHeld(call, false); any other state
		// gives setHeld(call, true).
		mHold = addButton(R.string.call_hold, call -> CallUtil.setHeld(call, Instance.Calls.isHeld(call).local != Call.HoldState.Held));
		mVideo = new ImageButton(context);
		// The video button only opens the popup menu. Its items come from addMenuItem, and its
		// clicks go to the listener set in setOnMenuItemClickListener.
		mVideo.setOnClickListener(v -> mMenu.show(v));
		addView(mVideo);
		mFullScreen = new Button(context);
		mFullScreen.setText(R.string.call_full_screen);
		mFullScreen.setOnClickListener(v -> mListener.onFullScreenClick());
		addView(mFullScreen);
		mMuted = new TextView(context);
		mMuted.setText(R.string.call_muted);
		addView(mMuted);
		mRoute = new TextView(context);
		addView(mRoute);
		updateControls(new CallStates());
		changeMuteState(false);
		setAudioRouteIcon(null);
	}

	private interface CallAction {
		void run(CallEvent call);
	}

	/**
	 * Each button is appended at once, so the constructor's order is the row's order.
	 */
	private Button addButton(@StringRes int title, CallAction action) {
		Button button = new Button(getContext());
		button.setText(title);
		button.setOnClickListener(v -> {
			if (getContext() instanceof CallActivity) {
				CallEvent call = ((CallActivity) getContext()).getSelectedCall();
				if (call != null)
					action.run(call);
			}
		});
		addView(button);
		return button;
	}

	/**
	 * GONE rather than INVISIBLE, so hidden controls take no room in the row.
	 */
	private static void show(View view, boolean shown) {
		view.setVisibility(shown ? VISIBLE : GONE);
	}

	public void clearMenu() {
		mMenu.clear();
	}

	public void addMenuItem(int id, String title, Drawable icon) {
		mMenu.addItem(id, title, icon);
	}

	public void changeMuteState(boolean isMuted) {
		show(mMuted, isMuted);
	}

	public void setAudioRouteIcon(@Nullable AudioRoute audioRoute) {
		// The route's toString() is the label. A null route clears and hides it.
		mRoute.setText(audioRoute == null ? null : audioRoute.toString());
		show(mRoute, audioRoute != null);
	}

	public void updateControls(CallStates callState) {
		show(mAnswer, callState.answer);
		show(mAnswerVideo, callState.answer_video);
		show(mReject, callState.reject);
		show(mHangup, callState.hangup);
		show(mHold, callState.hold);
		show(mVideo, callState.video);
		// Full screen shows only for video and once a listener is set. updateControls must run
		// after setCallActionsListener to reveal it.
		show(mFullScreen, callState.video && mListener != null);
	}

	public void setVideoActionDrawable(Drawable drawable) {
		mVideo.setImageDrawable(drawable);
	}

	public void onIncomingVideoFlowChanged(boolean isStopped) {
		// The activated state marks the incoming video as running.
		mVideo.setActivated(!isStopped);
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		// None of these actions opens a dialog, so the manager is not needed.
	}

	public void setOnMenuItemClickListener(MenuPopup.OnMenuItemClickListener listener) {
		mMenu.setOnMenuItemClickListener(listener);
	}

	public void setCallActionsListener(CallActionsListener callActionsListener) {
		mListener = callActionsListener;
	}
}
