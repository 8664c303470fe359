/*
 * Drives calls through Instance.Remote and checks the ringing, in-progress, hold and
 * answered-elsewhere notifications, their action buttons, the exit broadcast, and when a new call
 * opens CallActivity. ring creates an incoming call, tap fires a notification action by its label,
 * and nextStarted returns the next activity intent that was launched. The state of each
 * notification is read by id with get right after each step. tearDown destroys the HomeActivity if
 * one was built and removes the application from Application.listeners.
 */
package cz.dorvezo.notify;

import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cz.dorvezo.TestApp;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.util.Arrays;

import static cz.dorvezo.notify.Notices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The call notifications and their actions, exit, and the call screen a new call opens. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationsTest {

	/**
	 * Notification ids, one for each call notification kind.
	 */
	private static final int RINGING = 302, IN_PROGRESS = 300, HOLD = 301, ELSEWHERE = 303;

	private ActivityController<HomeActivity> mHome;

	@After
	public void tearDown() {
		if (mHome != null) mHome.pause().stop().destroy();
		Application.listeners.unregister(Application.instance());
	}

	@Test
	public void ringingCallIsAnsweredAndHungUpFromTheNotification() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent call = ring("200", "Bob", false);

		// A ringing call opens CallActivity directly, passing the call's event id as "eventId".
		Intent screen = nextStarted();
		assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(call.getEventId(), screen.getLongExtra("eventId", 0));
		Notification ringing = get(RINGING);
		assertEquals("Bob", title(ringing));
		assertEquals("Incoming call", text(ringing));
		assertEquals("call", ringing.getChannelId());
		assertNotNull(ringing.getLargeIcon());
		// With the call screen opened directly, no full-screen intent is attached.
		assertNull(ringing.fullScreenIntent);
		assertEquals(Arrays.asList("Answer", "Dismiss"), actions(ringing));

		// Answering establishes the call and replaces the ringing notification with the
		// in-progress one.
		tap(ringing, "Answer", null);
		assertEquals(Call.State.Established, Instance.Calls.getState(call));
		assertNull(get(RINGING));
		Notification ongoing = get(IN_PROGRESS);
		assertEquals("Call in progress", text(ongoing));
		// Established calls get the ongoing flag; an outgoing call that is still Trying does not.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Arrays.asList("Hang up"), actions(ongoing));

		tap(ongoing, "Hang up", null);
		assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
	}

	@Test
	public void videoCallOffersAnswerWithAndWithoutVideoAndDismissAndExitEndsIt() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent video = ring("200", "Bob", true);
		Notification ringing = get(RINGING);
		assertEquals("Incoming video call", text(ringing));
		// A video call offers answering with or without video, plus Dismiss.
		assertEquals(Arrays.asList("Video", "Audio", "Dismiss"), actions(ringing));
		tap(ringing, "Video", null);
		assertEquals(Call.State.Established, Instance.Calls.getState(video));

		CallEvent second = ring("300", "Carl", false);
		tap(get(RINGING), "Dismiss", null);
		assertEquals(3, second.getResult()); // rejected
		// The rejected call goes; the call still live is shown again.
		assertNull(get(RINGING));
		assertEquals("Bob", title(get(IN_PROGRESS)));
		// The first call fails and stays listed for the call screen: the ringing call is shown again.
		ring("400", "Dave", false);
		Robolectric.buildActivity(CallActivity.class).setup();
		Instance.Remote.setState(video, Call.State.Error);
		// After Bob's call fails, Dave's ringing notification is posted again.
		assertEquals("Dave", title(get(RINGING)));

		// An explicit broadcast to the receiver by class name. It ends every call, clears the
		// in-progress notification and starts terminating the instance.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST")
				.setClassName(RuntimeEnvironment.getApplication(), "cz.dorvezo.softphone.app.NotificationBroadcastReceiver"));
		assertNull(get(IN_PROGRESS));
		assertEquals(0, Instance.Calls.getNonTerminalCount());
		assertTrue(Instance.State.isTerminating());
	}

	@Test
	public void outgoingCallCanBeSwipedAwayAndAnsweringAnotherHoldsItAndHangUpAllEndsBoth() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent first = ring("200", "Bob", false);
		Instance.Remote.setState(first, Call.State.Trying);
		Notification trying = get(IN_PROGRESS);
		// A Trying call reads "Outgoing call" and has no ongoing flag, so it can be swiped away.
		assertEquals("Outgoing call", text(trying));
		assertEquals(0, trying.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(Arrays.asList("Hang up"), actions(trying));

		Instance.Remote.setState(first, Call.State.Established);
		// No hold notification while only one call is live.
		assertNull(get(HOLD));
		ring("300", "Carl", false);
		tap(get(RINGING), "Answer", null);
		// Answering a second call puts the first on local hold and posts the hold notification.
		assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(first).local);
		assertEquals("Call put on hold", text(get(HOLD)));
		Notification both = get(IN_PROGRESS);
		// With two calls the single action becomes "Hang up all", which ends both.
		assertEquals(Arrays.asList("Hang up all"), actions(both));
		tap(both, "Hang up all", null);
		assertEquals(0, Instance.Calls.getNonTerminalCount());
		assertNull(get(IN_PROGRESS));
	}

	@Test
	public void everyEndClearsTheCallNotifications() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		for (Call.State end : new Call.State[]{Call.State.Terminated, Call.State.Error, Call.State.Busy, Call.State.Unauthorized,
				Call.State.IncomingRejected, Call.State.IncomingForwarded, Call.State.IncomingMissed, Call.State.IncomingAnsweredElsewhere}) {
			// Each end state is applied to a fresh ringing call and must clear both the ringing
			// and the in-progress notification.
			CallEvent call = ring("200", "Bob", false);
			assertNotNull(end.name(), get(RINGING));
			Instance.Remote.setState(call, end);
			assertNull(end.name(), get(RINGING));
			assertNull(end.name(), get(IN_PROGRESS));
		}
		// The account does not ask to be told of calls answered elsewhere.
		assertNull(get(ELSEWHERE));
	}

	@Test
	public void callAnsweredElsewhereIsToldWhenTheAccountAsks() throws Exception {
		TestApp.start("<provisioning><account><id>a1</id>"
				+ "<saveAndNotifyCallsAnsweredElseWhere>1</saveAndNotifyCallsAnsweredElseWhere></account></provisioning>");
		Instance.Remote.setState(ring("200", "Bob", false), Call.State.IncomingAnsweredElsewhere);
		Notification elsewhere = get(ELSEWHERE);
		// The text names the SIP URI, not the display name Bob.
		assertEquals("Call from sip:200@example.org was answered elsewhere", text(elsewhere));
		assertEquals("call_incoming", elsewhere.getChannelId());
	}

	@Test
	public void aNewCallOpensTheCallScreenOnlyWhenTheAppMustShowIt() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		// In the background on Q+ the call rings as a full-screen notification.
		SoftphoneGuiContext.instance().incomingCallAsNotification.set(true);
		// The call rings on the call_incoming channel with a full-screen intent to CallActivity
		// carrying the event id, and no activity is started.
		CallEvent call = ring("200", "Bob", false);
		Notification ringing = get(RINGING);
		assertNull(nextStarted());
		assertEquals("call_incoming", ringing.getChannelId());
		Intent fullScreen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
		assertEquals(CallActivity.class.getName(), fullScreen.getComponent().getClassName());
		assertEquals(call.getEventId(), fullScreen.getLongExtra("eventId", 0));

		// With HomeActivity in front, a new call starts CallActivity directly, unless notifyUser
		// is false.
		mHome = Robolectric.buildActivity(HomeActivity.class).setup();
		ring("300", "Carl", false);
		assertEquals(CallActivity.class.getName(), nextStarted().getComponent().getClassName());
		Instance.Remote.nextTransients.put("notifyUser", false);
		ring("400", "Dave", false);
		assertNull(nextStarted());

		// The system's call UI shows calls handed to it.
		Notices.registerPhoneAccount();
		SoftphoneGuiContext.instance().callIntegrationMode.set("managed");
		// Clears earlier notifications, so a missing ringing notification below reflects only
		// Eve's call.
		Notices.manager().cancelAll();
		ring("500", "Eve", false);
		assertNull(nextStarted());
		// In managed mode with a registered phone account, neither a call screen nor a ringing
		// notification comes from the app.
		assertNull(get(RINGING));
	}
}
