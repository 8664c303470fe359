package cz.dorvezo.softphone.call;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.ActivityLifecycleListeners;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Contains various helper functions for managing the Calls
 */
public class CallUtil implements Listeners.OnCallRepositoryChanged, Listeners.OnCallStateChanged, ActivityLifecycleListeners.OnActivityStopped {
	/**
	 * The class keeps only static state and a single registered instance; getInstance returns null
	 * until init runs.
	 */
	private static final Log LOG = new Log(CallUtil.class);
	/**
	 * The {@link CallUtil} instance
	 */
	private static CallUtil sInstance;
	/**
	 * The last call event selected by the user
	 */
	private static CallEvent sLastControlledCall;

	/**
	 * Diversion URI for call
	 */
	public static final String DIVERSION_URI = "Diversion";

	/**
	 * Source-only retention: the mode values are plain ints at runtime, and the annotation only
	 * guides lint checks.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({REDIRECT_NONE, REDIRECT_TRANSFER, REDIRECT_ATT_TRANSFER, REDIRECT_FORWARD})
	public @interface RedirectMode {
	}

	public static final int REDIRECT_NONE = 0;
	public static final int REDIRECT_TRANSFER = 1;
	public static final int REDIRECT_ATT_TRANSFER = 2;
	public static final int REDIRECT_FORWARD = 3;

	public RedirectStateHolder getRedirectState() {
		return mRedirectState;
	}

	/**
	 * Records which call is being redirected and how. Redirect state is cleared when that call
	 * turns terminal, when no conferences remain, or on finish or cancel.
	 */
	public static class RedirectStateHolder {
		private @RedirectMode int mRedirectMode;
		private CallEvent mRedirectEvent;

		public @RedirectMode int getRedirectMode() {
			return mRedirectMode;
		}

		public CallEvent getRedirectEvent() {
			return mRedirectEvent;
		}

		public RedirectStateHolder(@RedirectMode int redirectMode, @Nullable CallEvent redirectEvent) {
			mRedirectMode = redirectMode;
			mRedirectEvent = redirectEvent;
		}
	}

	private RedirectStateHolder mRedirectState;

	/**
	 * Get the {@link CallUtil} instance
	 *
	 * @return The {@link CallUtil} instance
	 */
	public static CallUtil getInstance() {
		return sInstance;
	}

	/**
	 * Select the currently controlled call event
	 *
	 * @param callEvent The currently controlled call event
	 */
	public static void setLastControlledCall(CallEvent callEvent) {
		sLastControlledCall = callEvent;
	}

	/**
	 * Initialize the {@link CallUtil} instances
	 */
	public static void init() {
		// The constructor registers the new instance with the call and activity listeners, so call
		// events reach it from this point on.
		sInstance = new CallUtil();
	}

	/**
	 * Constructor of {@link CallUtil}
	 */
	private CallUtil() {
		Application.listeners.register(this);
		ActivityLifecycleListeners.getInstance().register(this);
	}


	@Override
	public void onCallRepositoryChanged() {
		// Once the repository holds no conferences, no redirect or selected call can still be
		// valid, so both are cleared.
		if (Instance.Calls.Conferences.list().length == 0) {
			mRedirectState = null;
			sLastControlledCall = null;
		}
	}

	/**
	 * Listener for changing call state
	 *
	 * @param callEvent        The changed state in-call-scenario event
	 * @param representedState The new state of provided {@link CallEvent}
	 */
	@Override
	public void onCallStateChanged(CallEvent callEvent, Call.State representedState) {
		// The selected call is cleared only in terminal states. A state may trigger a close
		// without being terminal, and the selection then stays.
		if (shouldCloseCallInState(representedState)) {
			Instance.Calls.close(callEvent);
			if (sLastControlledCall != null && isSameCall(sLastControlledCall, callEvent) &&
					representedState.isTerminal())
				sLastControlledCall = null;
		}
		// This check runs whether or not the call was closed, so a redirect ends as soon as its
		// call turns terminal.
		if (mRedirectState != null && isSameCall(mRedirectState.getRedirectEvent(), callEvent) && representedState.isTerminal())
			mRedirectState = null;
	}

	/**
	 * Call for the given state should be closed automatically
	 */
	public static boolean shouldCloseCallInState(Call.State state) {
		// These end states are always closed, whatever the UI is doing.
		if (state == Call.State.Terminated ||
				state == Call.State.IncomingMissed ||
				state == Call.State.IncomingAnsweredElsewhere ||
				state == Call.State.IncomingRejected ||
				state == Call.State.IncomingForwarded) {
			return true;
		}
		CallActivity callActivity = Activity.getLast(CallActivity.class);
		// A failed call stays open while the call screen is active, so the failure can still be
		// shown there. It is closed once onActivityStopped runs.
		return state.isFailed() && (callActivity == null || !callActivity.getState().is(Instance.State.Active));
	}

	/**
	 * Method is called by Listeners member when the given {@link android.app.Activity}
	 * is stopped.
	 *
	 * @param activity Activity that has stopped.
	 */
	@Override
	public void onActivityStopped(@NonNull android.app.Activity activity) {
		if (!(activity instanceof CallActivity))
			return;

		// Terminal calls that were kept open for the call screen are closed when that screen
		// stops.
		for (CallEvent call : getTerminalCalls()) {
			Instance.Calls.close(call);
			if (sLastControlledCall != null && isSameCall(sLastControlledCall, call))
				sLastControlledCall = null;
		}
	}

	/**
	 * Resets the state of the call after successful redirect.
	 */
	public void finishRedirect() {
		mRedirectState = null;
	}

	/**
	 * Begins redirecting the given call
	 *
	 * @param callEvent      The callEvent that is begin redirected
	 * @param redirectReason The single step transfer, attended transfer, or forward enumerative which indicates
	 *                       the redirect reason
	 */
	public void beginRedirect(CallEvent callEvent, @CallUtil.RedirectMode int redirectReason) {
		// The state is stored before the switch, so even REDIRECT_NONE leaves a holder in place.
		// getRedirectMode still reports NONE for it.
		mRedirectState = new RedirectStateHolder(redirectReason, callEvent);
		switch (redirectReason) {
			case REDIRECT_FORWARD:
				// Ignore the incoming call while it is being forwarded
				Instance.Calls.ignoreIncoming(callEvent);
				break;
			case REDIRECT_ATT_TRANSFER:
			case REDIRECT_TRANSFER:
				// Both transfer kinds hold the call first. cancelRedirect reverses this hold, but
				// a forward's ignoreIncoming is never reversed.
				Instance.Calls.setHeld(callEvent, true);
				break;
			case REDIRECT_NONE:
				LOG.fail("Beginning REDIRECT_NONE");
				break;
		}
	}

	/**
	 * Returns redirect mode {@link RedirectMode}
	 *
	 * @return Current redirect mode for the redirection call
	 */
	public int getRedirectMode() {
		return mRedirectState == null ? REDIRECT_NONE : mRedirectState.getRedirectMode();
	}

	/**
	 * Cancels any pending redirect operations and unholds call
	 */
	public void cancelRedirect() {
		if (mRedirectState == null)
			return;
		switch (mRedirectState.getRedirectMode()) {
			case REDIRECT_ATT_TRANSFER:
			case REDIRECT_TRANSFER:
				Instance.Calls.setHeld(mRedirectState.getRedirectEvent(), false);
				break;
		}
		mRedirectState = null;
	}

	/**
	 * Get all the {@link CallEvent} objects in the specified group
	 *
	 * @param groupId The group id
	 * @return The {@link ArrayList} containing all received {@link CallEvent}
	 */
	public static ArrayList<CallEvent> getCallEvents(String groupId) {
		ArrayList<CallEvent> callEvents = new ArrayList<>();
		// Calls keep the conference list order and then the per-conference order. getCurrentCall
		// relies on this order to pick its first call.
		String[] conferences = Instance.Calls.Conferences.list(groupId);
		for (String conference : conferences) {
			CallEvent[] callEventsArray = Instance.Calls.Conferences.getCalls(conference);
			callEvents.addAll(Arrays.asList(callEventsArray));
		}
		return callEvents;
	}

	/**
	 * Get the current {@link CallEvent} in the specified group
	 *
	 * @param groupId The group id
	 * @return The {@link CallEvent} for the specified group
	 */
	public static CallEvent getCurrentCall(String groupId) {
		ArrayList<CallEvent> callEvents = getCallEvents(groupId);
		// Returns null when the group has no conferences or only empty ones.
		return callEvents.isEmpty() ? null : callEvents.get(0);
	}

	/**
	 * Get the call event using the specified call id
	 *
	 * @param callId The call id
	 * @return The {@link CallEvent} created with the specified call id
	 */
	public static CallEvent getCallById(long callId) {
		// Ids of zero or below never match, so no lookup is done for them.
		if (callId > 0) {
			String[] conferences = Instance.Calls.Conferences.list();
			for (String conference : conferences) {
				CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conference);
				for (CallEvent callEvent : callEvents) {
					if (callEvent.getEventId() == callId)
						return callEvent;
				}
			}
		}
		return null;
	}

	/**
	 * Get the call event in established state
	 *
	 * @return The running {@link CallEvent}
	 */
	public static CallEvent getRunningCallEvent() {
		String[] conferences = Instance.Calls.Conferences.list();
		for (String conference : conferences) {
			CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conference);
			for (CallEvent callEvent : callEvents) {
				// The first established call found in list order is returned. Other established
				// calls are ignored.
				if (Instance.Calls.getState(callEvent) == Call.State.Established)
					return callEvent;
			}
		}
		return null;
	}

	/**
	 * Get the call event in error state
	 *
	 * @return The erroneous {@link CallEvent} call
	 */
	public static CallEvent getErrorCallEvent() {
		String[] conferences = Instance.Calls.Conferences.list();
		for (String conference : conferences) {
			CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conference);
			for (CallEvent callEvent : callEvents) {
				if (Instance.Calls.getState(callEvent) == Call.State.Error)
					return callEvent;
			}
		}
		return null;
	}

	/**
	 * Get all groups with non-terminal calls count
	 *
	 * @return The groups count with non-terminal calls
	 */
	public static int getGroupsWithNonTerminalCallsCount() {
		String[] conferences = Instance.Calls.Conferences.list();
		int count = 0;
		for (String conference : conferences) {
			CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conference);
			for (CallEvent callEvent : callEvents) {
				if (!isTerminal(callEvent)) {
					// The break counts each conference at most once. For example, two conferences
					// with three live calls each give 2.
					count++;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Returns all conferences other than the one provided that have at least one non-terminal call.
	 * Useful for finding options for joining
	 */
	public static ArrayList<String> getAlternativeConferences(CallEvent currentCall) {
		String currentConf = Instance.Calls.Conferences.get(currentCall);
		ArrayList<String> alternativeConferences = new ArrayList<>();
		// With fewer than two conferences there can be no other conference, so the list stays
		// empty.
		if (Instance.Calls.Conferences.count() < 2)
			return alternativeConferences;
		for (String conference : Instance.Calls.Conferences.list()) {
			if (currentConf.equals(conference)) {
				continue;
			}
			// check we have some non terminal calls in the group
			if (groupContainsCallInNonTerminalState(conference))
				alternativeConferences.add(conference);
		}
		return alternativeConferences;
	}

	/**
	 * Join the provided conference to current conference
	 */
	public static void join(String groupId, String otherGroupId) {
		if (groupId == null || otherGroupId == null)
			return;
		if (groupId.equals(otherGroupId)) {
			return;
		}
		// Both call arrays are read before any move, so the loops work on snapshots. The calls of
		// otherGroupId are moved into the fresh conference first.
		CallEvent[] joinedCalls = Instance.Calls.Conferences.getCalls(otherGroupId);
		CallEvent[] unchangedCalls = Instance.Calls.Conferences.getCalls(groupId);
		String newId = Instance.Calls.Conferences.generate("newConf");
		for (CallEvent joinedCall : joinedCalls) {
			Instance.Calls.Conferences.move(joinedCall, newId);
		}
		for (CallEvent unchangedCall : unchangedCalls) {
			Instance.Calls.Conferences.move(unchangedCall, newId);
		}
		// The merged conference becomes active. The two source conferences lose all their calls.
		Instance.Calls.Conferences.setActive(newId);
	}

	/**
	 * Check all repository for existing calls
	 */
	public static boolean noCallExist() {
		return Instance.Calls.Conferences.count() == 0;
	}

	/**
	 * Check if the given call uses HD audio
	 */
	public static boolean callUsesHDAudio(@NonNull CallEvent callEvent) {
		Call.MediaStatus mediaStatus = Instance.Calls.getMediaStatus(callEvent);
		boolean callHasActiveAudio = mediaStatus.audio.incomingActive || mediaStatus.audio.outgoingActive;
		// An HD codec only counts while audio is active in at least one direction.
		return callHasActiveAudio && isAudioCodecHdFromPayloads(mediaStatus.audio.incomingPayloadNumber, mediaStatus.audio.outgoingPayloadNumber);
	}

	/**
	 * Holds the established SIP calls because a cellular call interrupts them. The engine has no
	 * media path to send the given message over, so the stream is left to the caller.
	 */
	public static void putOnHoldWithGsmInterruptionMessage(InputStream gsmInterruptedMessage) {
		for (CallEvent call : getCallsInState(Call.State.Established)) {
			if (call.getType() != 0)
				Instance.Calls.setHeld(call, true);
		}
	}

	/**
	 * Wideband RTP payloads: G.722 (static 9) and the dynamic numbers the engine gives Opus (96)
	 * and AMR-WB (97).
	 */
	private static final java.util.List<String> HD_PAYLOADS = Arrays.asList("9", "96", "97");

	public static boolean isAudioCodecHdFromPayloads(@NonNull String incomingPayloadNumber, @NonNull String outgoingPayloadNumber) {
		return HD_PAYLOADS.contains(incomingPayloadNumber) || HD_PAYLOADS.contains(outgoingPayloadNumber);
	}

	/**
	 * Get the user name from the remote user object with UI fallbacks
	 *
	 * @param remoteUser The  {@link RemoteUser} object containing the user details
	 * @return The user name if a name exists, otherwise returns sip uri
	 */
	public static String getUserName(RemoteUser remoteUser) {
		String compositeName = remoteUser.getDisplayName();
		// Falls back to the transport URI when the display name is null or empty.
		return TextUtils.isEmpty(compositeName) ? remoteUser.getTransportUri() : compositeName;
	}

	/**
	 * Returns true if the business mode is 1 (full call control)
	 */
	public static boolean isFullCallControl() {
		// Business mode 1; isBusiness holds a number, not a boolean.
		return SoftphoneGuiContext.instance().isBusiness.get().intValue() == 1;
	}

	/**
	 * Returns true if the business mode is 2 (full call control without transfer)
	 */
	public static boolean isFullWithoutTransferCallControl() {
		return SoftphoneGuiContext.instance().isBusiness.get().intValue() == 2;
	}

	/**
	 * Returns true if user controls conference
	 */
	public static boolean isConference() {
		// True for either business mode, 1 or 2.
		return isFullWithoutTransferCallControl() || isFullCallControl();
	}

	/**
	 * Returns true if called call is part of conference.
	 *
	 * @param callEvent call to be checked
	 */
	public static boolean isConference(@NonNull CallEvent callEvent) {
		// One call alone is not a conference; at least two calls must share the group.
		return Instance.Calls.Conferences.getSize(callEvent) > 1;
	}

	/**
	 * Switch to the given conference and hold the calls of the other conferences
	 */
	public static void switchToConference(String conf) {
		// The target is made active first. Then every live call outside it is held. Calls inside
		// it are not unheld here.
		Instance.Calls.Conferences.setActive(conf);
		ArrayList<CallEvent> calls = getNonTerminalCalls();
		for (CallEvent call : calls) {
			if (conf.equals(Instance.Calls.Conferences.get(call))) {
				continue;
			}
			Instance.Calls.setHeld(call, true);
		}
	}

	/**
	 * Unhold the first running call encountered.
	 */
	public static void unholdFirst() {
		String[] confs = Instance.Calls.Conferences.list();
		for (String conf : confs) {
			CallEvent[] calls = Instance.Calls.Conferences.getCalls(conf);
			for (CallEvent call : calls) {
				if (Instance.Calls.getState(call) == Call.State.Established) {
					// Only the local hold side is checked. A call held by the remote party alone
					// is skipped.
					Call.HoldState holdState = Instance.Calls.isHeld(call).local;
					if (holdState == Call.HoldState.Held) {
						Instance.Calls.setHeld(call, false);
						return;
					}
				}
			}
		}
	}

	/**
	 * Get the number of allowed concurrent calls
	 *
	 * @return The number of allowed calls
	 */
	public static int getMaxAllowedCalls() {
		boolean isBusinessModel = isFullCallControl() || isFullWithoutTransferCallControl();
		int maxConCalls = Instance.preferences.maxNumberOfConcurrentCalls.get().intValue();
		// Outside business modes, a setting of 0 is raised to 1. In business modes, 0 is returned
		// unchanged.
		if (!isBusinessModel && maxConCalls == 0)
			return 1;
		return maxConCalls;
	}

	/**
	 * checks if the ZRTP caller ID feature is ON for the given CallEvent
	 *
	 * @param callEvent The callEvent that is checked for the feature
	 * @return true iff ZRTP caller ID feature is ON
	 */
	public static boolean isZrtpCallerIdFeatureOn(@NonNull CallEvent callEvent) {
		String accountId = callEvent.getAccountId();
		if (accountId == null)
			return false;
		AccountXml accountXml = Instance.Registration.getAccount(accountId);
		if (accountXml != null) {
			String zrtpCallerIdFeatureOn = accountXml.getString("zrtpCallerIdFeature");
			// A missing or empty setting counts as on. Otherwise only the exact value "1" counts.
			if (!TextUtils.isEmpty(zrtpCallerIdFeatureOn))
				return TextUtils.equals("1", zrtpCallerIdFeatureOn);
			else
				return true;
		}
		// An unknown account means the feature is off. isZrtpMitmInAccount treats a missing
		// account the other way.
		return false;
	}

	/**
	 * Checks if zrtp mitm mode is ON or OFF for the account used by the given call event.
	 *
	 * @param callEvent call event to check
	 * @return false if the call event is null, otherwise the result for its account
	 **/
	public static boolean isZrtpMitmInAccount(CallEvent callEvent) {
		return callEvent != null && isZrtpMitmInAccount(callEvent.getAccountId());
	}

	/**
	 * Checks if zrtp mitm mode is ON or OFF for the given account.
	 * Scenario also returns true if the account no longer exists
	 *
	 * @param accountId account id to check
	 * @return true if mitm mode is ON or the account does not exist, false otherwise
	 **/
	public static boolean isZrtpMitmInAccount(String accountId) {
		AccountXml accountXml = Instance.Registration.getAccount(accountId);
		return accountXml == null || "1".equals(accountXml.getString("zrtpMitm"));
	}

	/**
	 * Sets the hold state of all calls in the group of the given call
	 *
	 * @param withCall object represents identifier of a single {@link CallEvent}
	 * @param onHold   a boolean representing whether the call is in hold state or not
	 */
	public static void setHeld(CallEvent withCall, boolean onHold) {
		String group = Instance.Calls.Conferences.get(withCall);
		// Holding clears the active conference by passing null. Unholding makes this group active
		// again.
		Instance.Calls.Conferences.setActive(onHold ? null : group);
		CallEvent[] items = Instance.Calls.Conferences.getCalls(group);
		for (CallEvent item : items) {
			Instance.Calls.setHeld(item, onHold);
		}
	}

	/**
	 * Split call from conference
	 *
	 * @param callEvent The call to split
	 */
	public static void split(CallEvent callEvent) {
		// The split-off call is held so it does not keep talking alongside the conference.
		Instance.Calls.Conferences.split(callEvent, false);
		Instance.Calls.setHeld(callEvent, true);
	}

	/**
	 * Split call from conference using group id
	 *
	 * @param groupId The group id to split
	 */
	public static void split(String groupId) {
		CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(groupId);
		for (CallEvent callEvent : callEvents) {
			split(callEvent);
		}
	}

	/**
	 * Get the number of SIP conferences
	 *
	 * @return The sip conferences count
	 */
	public static int getSipConferencesCount() {
		String[] conferences = Instance.Calls.Conferences.list();
		int count = 0;
		for (String conference : conferences) {
			CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conference);
			if (callEvents.length == 0) {
				continue;
			}
			// Only the first call's type is checked. A conference counts when that type is
			// nonzero.
			if (callEvents[0].getType() != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Get the number of established SIP calls
	 *
	 * @return The established sip calls count
	 */
	public static int getEstablishedSipCallCount() {
		String[] conferences = Instance.Calls.Conferences.list();
		int count = 0;
		for (String conference : conferences) {
			CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(conference);
			for (CallEvent callEvent : callEvents) {
				if (callEvent.getType() != 0
						&& Instance.Calls.getState(callEvent) == Call.State.Established) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Make attended transfer
	 *
	 * @param newCall The call to transfer with
	 */
	public static void attendedTransfer(CallEvent newCall) {
		String[] confs = Instance.Calls.Conferences.list();
		for (String conf : confs) {
			CallEvent[] calls = Instance.Calls.Conferences.getCalls(conf);
			for (CallEvent call : calls) {
				// Pairs newCall with the first other call of nonzero type, in list order. Nothing
				// happens if there is none.
				if (call.getType() != 0 && newCall.getEventId() != call.getEventId()) {
					Instance.Calls.Conferences.attendedTransfer(newCall, call);
					return;
				}
			}
		}
	}

	/**
	 * Check is the video controls should be visible
	 *
	 * @param callEvent The callEvent received for the check
	 * @return If the video control can be shown
	 */
	public static boolean shouldShowVideoControls(@NonNull CallEvent callEvent) {
		if (callEvent.getType() != 1)
			return false;
		String accountId = callEvent.getAccountId();
		if (!Instance.Registration.readyForVideo(accountId))
			return false;
		if (Instance.Contacts.Smart.isEnabled()) {
			// With smart contacts on, direction 2 shows controls only when the remote URI matches
			// a smart contact. Other directions show them only while ringing with an incoming
			// video offer.
			if (callEvent.getDirection() == 2) {
				String remoteUri = callEvent.getRemoteUser().getTransportUri();
				return remoteUri != null && Instance.Contacts.Smart.find(remoteUri) != null;
			} else {
				switch (Instance.Calls.getState(callEvent)) {
					case IncomingTrying:
					case IncomingRinging:
					case IncomingIgnored:
						return Instance.Calls.offersIncomingVideo(callEvent);
					default:
						return false;
				}
			}
		} else {
			return true;
		}
	}

	/**
	 * Check if the application can control the audio-routing of the call.
	 *
	 * @return false if it is not allowed to control audio-routing, otherwise true
	 */
	public static boolean isAllowedToControlAudioRouting() {
		// Audio routing can be controlled since Android 8,
		// or if the self-managed integration is not enabled.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !AndroidUtil.isSystemManagedCallIntegrationEnabled();
	}

	/**
	 * Check if the application is allowed to control the hold state of the call.
	 *
	 * @return true if it is allowed to control the hold state
	 */
	public static boolean isAllowedToControlHold() {
		// Hold can be controlled since Android 8,
		// or if the self-managed integration is not enabled.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !AndroidUtil.isSystemManagedCallIntegrationEnabled();
	}

	/**
	 * Get all Call Events stored in call repository
	 *
	 * @return Returns all Call events stored in call repository
	 */
	@NonNull
	public static ArrayList<CallEvent> getAllCalls() {
		ArrayList<CallEvent> allCalls = new ArrayList<>();
		for (String group : Instance.Calls.Conferences.list()) {
			allCalls.addAll(Arrays.asList(Instance.Calls.Conferences.getCalls(group)));
		}
		return allCalls;
	}

	/**
	 * Get all Call Events stored in call repository which are in a non-terminal state
	 *
	 * @return Returns all Call events stored in call repository which are in a non-terminal state
	 */
	@NonNull
	public static ArrayList<CallEvent> getNonTerminalCalls() {
		ArrayList<CallEvent> calls = new ArrayList<>();
		for (String group : Instance.Calls.Conferences.list()) {
			for (CallEvent callEvent : Instance.Calls.Conferences.getCalls(group)) {
				if (!isTerminal(callEvent)) {
					calls.add(callEvent);
				}
			}
		}
		return calls;
	}

	/**
	 * Get all Call Events stored in call repository which are in a terminal state
	 *
	 * @return Returns all Call events stored in call repository which are in a terminal state
	 */
	@NonNull
	public static ArrayList<CallEvent> getTerminalCalls() {
		ArrayList<CallEvent> calls = new ArrayList<>();
		for (String group : Instance.Calls.Conferences.list()) {
			for (CallEvent c : Instance.Calls.Conferences.getCalls(group)) {
				if (isTerminal(c)) {
					calls.add(c);
				}
			}
		}
		return calls;
	}

	/**
	 * Get all call events in the provided {@link Call.State}
	 *
	 * @param state The state to be found in the call events
	 * @return Returns all Call events stored in call repository with assigned provided state
	 */
	@NonNull
	public static ArrayList<CallEvent> getCallsInState(Call.State state) {
		ArrayList<CallEvent> callsInState = new ArrayList<>();
		for (String group : Instance.Calls.Conferences.list()) {
			for (CallEvent callEvent : Instance.Calls.Conferences.getCalls(group)) {
				if (Instance.Calls.getState(callEvent) == state) {
					callsInState.add(callEvent);
				}
			}
		}
		return callsInState;
	}

	public static boolean groupContainsCallInNonTerminalState(String group) {
		CallEvent[] calls = Instance.Calls.Conferences.getCalls(group);
		for (CallEvent callEvent : calls) {
			if (!isTerminal(callEvent)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTerminal(CallEvent callEvent) {
		return Instance.Calls.getState(callEvent).isTerminal();
	}

	public static CallEvent getLastControlledCall() {
		if (sLastControlledCall == null)
			return null;
		// A call that has left the repository is dropped here, so later calls return null cheaply.
		if (isCallInRepository(sLastControlledCall))
			return sLastControlledCall;
		else {
			sLastControlledCall = null;
			return null;
		}
	}

	public static boolean isCallInRepository(@NonNull CallEvent callEvent) {
		// Builds the full call list on each check, a linear scan over all conferences.
		ArrayList<CallEvent> calls = getAllCalls();
		for (CallEvent c : calls) {
			if (c.getEventId() == callEvent.getEventId())
				return true;
		}
		return false;
	}

	public static boolean isSameCall(@NonNull CallEvent queryEvent, @NonNull CallEvent matchingCall) {
		// Calls are matched by event id, so two separate CallEvent objects with the same id count
		// as the same call.
		return queryEvent.getEventId() == matchingCall.getEventId();
	}

}
