/*
 * The call screen activity. It registers for call state and repository changes, and each change
 * reruns update on the UI thread. update resolves the selected call, fills the TopView and picks
 * the action buttons from the call's state. It finishes the screen when no call remains. The
 * static answer and startCallActivity methods are the entry points used by notifications and call
 * buttons.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;

import java.util.ArrayList;

/**
 * The call screen. It shows the selected call (the one of the long extra "eventId", else the last
 * controlled or the first live one) and closes when no call is left.
 */
public class CallActivity extends SoftphoneActivity implements Listeners.OnCallStateChanged, Listeners.OnCallRepositoryChanged {

	private static final String EXTRA_EVENT_ID = "eventId";

	private TopView mTopView;
	@Nullable
	private CallEvent mSelectedCall;

	/**
	 * Shows the call screen for the call.
	 */
	public static void startCallActivity(@NonNull Context context, @NonNull CallEvent event) {
		// FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context, such as the application
		// context the notification receiver uses.
		context.startActivity(new Intent(context, CallActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_EVENT_ID, event.getEventId()));
	}

	/**
	 * Answers the incoming call. The calls in progress are put on hold first, and the user is told
	 * so.
	 */
	public static void answer(@NonNull CallEvent call, boolean video) {
		boolean held = false;
		// Only established calls not already held locally are put on hold. held becomes true only
		// if at least one call changed, so the on-hold notice appears only then.
		for (CallEvent other : CallUtil.getCallsInState(Call.State.Established)) {
			if (Instance.Calls.isHeld(other).local != Call.HoldState.Held) {
				Instance.Calls.setHeld(other, true);
				held = true;
			}
		}
		// The same flag is passed for both DesiredMedia arguments.
		Instance.Calls.answerIncoming(call, new Call.DesiredMedia(video, video));
		if (held)
			SoftphoneApplication.instance().showCallOnHoldNotification();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_activity);
		mTopView = findViewById(R.id.call_top_view);
		mTopView.setFragmentManager(getSupportFragmentManager());
		mTopView.adjustViewHeight(TopView.TransitionType.OutgoingNoTransition);
		// Registered before the first update and unregistered in onDestroy.
		Application.listeners.register(this);
		update();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Clearing the cached call makes the next getSelectedCall read the new intent's eventId.
		mSelectedCall = null;
		update();
	}

	@Override
	protected void onDestroy() {
		Application.listeners.unregister(this);
		super.onDestroy();
	}

	/**
	 * @return the call the actions of this screen apply to, or null when there is none.
	 */
	@Nullable
	public CallEvent getSelectedCall() {
		// A cached call is kept while it is still in the repository. Otherwise the chain is: the
		// intent's id, then the last controlled call, then the first non-terminal call, then the
		// first of all calls. For example, if the intent's call is gone, no call was last
		// controlled and two calls are live, the first live call is chosen. The choice is stored
		// as last controlled, so later fallbacks prefer it.
		if (mSelectedCall == null || !CallUtil.isCallInRepository(mSelectedCall)) {
			mSelectedCall = CallUtil.getCallById(getIntent().getLongExtra(EXTRA_EVENT_ID, 0));
			if (mSelectedCall == null)
				mSelectedCall = CallUtil.getLastControlledCall();
			if (mSelectedCall == null) {
				ArrayList<CallEvent> calls = CallUtil.getNonTerminalCalls();
				if (calls.isEmpty())
					calls = CallUtil.getAllCalls();
				mSelectedCall = calls.isEmpty() ? null : calls.get(0);
			}
			if (mSelectedCall != null)
				CallUtil.setLastControlledCall(mSelectedCall);
		}
		return mSelectedCall;
	}

	@Override
	public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
		// Listener callbacks may arrive off the UI thread, so the update is posted to it.
		runOnUiThread(this::update);
	}

	@Override
	public void onCallRepositoryChanged() {
		runOnUiThread(this::update);
	}

	private void update() {
		// Skips views and a second finish() once the screen is closing.
		if (isFinishing())
			return;
		CallEvent call = getSelectedCall();
		if (call == null) {
			finish();
			return;
		}
		Call.State state = Instance.Calls.getState(call);
		RemoteUser remote = call.getRemoteUser();
		// Without a remote user, the name and number are set to empty strings.
		mTopView.setCallUsername(remote == null ? "" : CallUtil.getUserName(remote));
		mTopView.setCallNumber(remote == null ? "" : remote.getTransportUri());
		mTopView.setIncomingAccountTitle(call.getAccountName());
		mTopView.changeHoldState(Instance.Calls.isHeld(call));
		mTopView.setConferenceMode(CallUtil.isConference(call));
		// HD is shown only for an established call.
		mTopView.displayIfCallHd(state == Call.State.Established && CallUtil.callUsesHDAudio(call));

		CallStates controls = new CallStates();
		// Incoming states offer answer and reject, plus video answer when the call offers video.
		// Trying offers hang-up. Established offers hang-up, and hold when holding is allowed.
		// Other states offer no actions.
		switch (state) {
			case IncomingTrying:
			case IncomingRinging:
			case IncomingIgnored:
				controls.answer = true;
				controls.answer_video = Instance.Calls.offersIncomingVideo(call);
				controls.reject = true;
				break;
			case Trying:
				controls.hangup = true;
				break;
			case Established:
				controls.hangup = true;
				controls.hold = CallUtil.isAllowedToControlHold();
				break;
			default:
				break;
		}
		mTopView.updateCallActions(controls);

		// The timer's start comes from the library's established duration, so repeated updates
		// keep the running time.
		if (state == Call.State.Established)
			mTopView.startCallElapsedTime(Instance.Calls.getEstablishedDuration(call));
		else
			mTopView.stopCallElapsedTime();
	}
}
