/*
 * Checks the app's notifications outside calls, plus the side effects that come with them. Each
 * test starts the app from provisioning XML, feeds missed calls, messages, voicemail counts,
 * push-test results, interruption-filter changes or call ends through Instance.Remote, Application
 * or broadcasts, and then reads the posted notifications by id with the Notices helpers.
 * nextStarted reveals which activity an event launched, which the rate-app checks use. tearDown
 * destroys any rate-app screen still open and removes the application from Application.listeners
 * after every test.
 */
package cz.dorvezo.notify;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cz.dorvezo.TestApp;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.RateAppActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.DoNotDisturbChangedReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static cz.dorvezo.notify.Notices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Missed calls, channels and tone, voicemail, pushes, info, rate-app and call log. */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {

	/**
	 * Notification ids, read through get and cancelled through the manager.
	 */
	private static final int MISSED = 200, VOICEMAIL = 400, PUSH = 500, INFO = 600;
	/**
	 * Two accounts: a1, titled Office, carries selector s1, which the push test uses to address
	 * it; a2 is titled Home, and that title appears in missed-call lines.
	 */
	private static final String TWO_ACCOUNTS = "<provisioning><account><id>a1</id><title>Office</title><selector>s1</selector></account>"
			+ "<account><id>a2</id><title>Home</title></account></provisioning>";

	/**
	 * The rate-app screen opened last. It is destroyed before another is built and again in
	 * tearDown.
	 */
	private ActivityController<?> mScreen;

	@After
	public void tearDown() {
		if (mScreen != null) mScreen.pause().stop().destroy();
		Application.listeners.unregister(Application.instance());
	}

	private static CallEvent endedCall(String account, String uri, String name, Call.State end, String... headers) {
		// Set for the next call only. The ring then does not open the call screen, so a later
		// nextStarted sees only what the call's end launched.
		Instance.Remote.nextTransients.put("notifyUser", false);
		CallEvent call = Instance.Remote.incomingCall(account, 1, uri, name, false, headers);
		Instance.Remote.setState(call, end);
		return call;
	}

	@Test
	public void missedCallsAreListedUntilSeen() throws Exception {
		TestApp.start(TWO_ACCOUNTS);
		// The trailing pair is a Diversion header with "Reception", which appears after the
		// caller's name in the line.
		endedCall("a1", "sip:200@example.org", "Bob", Call.State.IncomingMissed, "Diversion", "Reception");
		Notification one = get(MISSED);
		assertEquals("1 missed call", title(one));
		assertEquals("Bob • Reception", text(one));
		assertEquals("missed_call", one.getChannelId());

		// Without a Diversion header, the line shows the account title, Home, after the name.
		endedCall("a2", "sip:300@example.org", "Carl", Call.State.IncomingMissed);
		Notification two = get(MISSED);
		assertEquals("2 missed calls", text(two));
		// One line per missed call, newest first.
		assertEquals("[Carl • Home, Bob • Reception]", Arrays.toString(two.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

		// Four more calls make six. At that count the text and the per-call lines are both
		// dropped, and only the title remains.
		for (int i = 0; i < 4; i++) endedCall("a1", "sip:40" + i + "@example.org", null, Call.State.IncomingMissed);
		Notification six = get(MISSED);
		assertEquals("6 missed calls", title(six));
		assertNull(six.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertNull(six.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		// Resetting the unseen count to 0 removes the notification.
		SoftphoneGuiContext.instance().missedCount.set(0);
		assertNull(get(MISSED));
	}

	@Test
	public void channelsExistAndTheToneSwitchesTheMessageChannel() throws Exception {
		NotificationManager manager = Notices.manager();
		// A channel left over from an earlier tone. Its absence from the list after start shows
		// that stale message channels are deleted.
		manager.createNotificationChannel(new NotificationChannel("message_old", "old", NotificationManager.IMPORTANCE_DEFAULT));
		TestApp.start(TestApp.ONE_ACCOUNT);
		assertEquals(Arrays.asList("call", "call_incoming", "info", "message", "missed_call", "push", "status", "voicemail"), channels());

		// A silent tone replaces "message" with "message_silent", a channel without sound, and the
		// next message notification (id 100) uses it.
		SoftphoneGuiContext.instance().notificationTone.set("silent");
		assertFalse(channels().contains("message"));
		assertNull(manager.getNotificationChannel("message_silent").getSound());
		Instance.Remote.message("a1", "sip:300@example.org", "Carl", "Hello");
		assertEquals("message_silent", get(100).getChannelId());

		String ping = "android.resource://cz.dorvezo.cloudsoftphone/raw/ping";
		// A tone URI gets its own "message_ping" channel carrying that sound.
		SoftphoneGuiContext.instance().notificationTone.set(ping);
		assertEquals(ping, manager.getNotificationChannel("message_ping").getSound().toString());

		// The default tone restores "message" and removes the custom channel.
		SoftphoneGuiContext.instance().notificationTone.set("default");
		assertTrue(channels().contains("message"));
		assertFalse(channels().contains("message_ping"));
	}

	private static List<String> channels() {
		List<String> ids = new ArrayList<>();
		for (NotificationChannel channel : Notices.manager().getNotificationChannels()) ids.add(channel.getId());
		// Sorted, so the comparison does not depend on the order the manager returns.
		ids.sort(null);
		return ids;
	}

	@Test
	public void voicemailIsShownWhenTheNewCountChanges() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		// Record(2, 1) reads as 2 new and 1 old, prefixed with the account's title.
		Instance.Remote.voicemail("a1", new Voicemail.Record(2, 1));
		Notification n = get(VOICEMAIL);
		assertEquals("Office: 2 new, 1 old voicemail messages", text(n));
		assertEquals("voicemail", n.getChannelId());

		// After cancelling, an update with the same new count (2) posts nothing; raising it to 3
		// shows the notification again, and null removes it.
		Notices.manager().cancel(VOICEMAIL);
		Instance.Remote.voicemail("a1", new Voicemail.Record(2, 3));
		assertNull(get(VOICEMAIL));
		Instance.Remote.voicemail("a1", new Voicemail.Record(3, 3));
		assertNotNull(get(VOICEMAIL));
		Instance.Remote.voicemail("a1", null);
		assertNull(get(VOICEMAIL));
	}

	@Test
	public void pushTestIsScheduledAndArrives() throws Exception {
		TestApp.start(TWO_ACCOUNTS);
		Instance.Remote.pushTest("a1", PushTestScheduleResult.Success);
		assertEquals("Test push scheduled", ShadowToast.getTextOfLatestToast());
		// The push map names selector s1, which matches account a1, so it posts the arrival
		// notification and a toast.
		Application.handlePush(Map.of("type", "pushTest", "s", "s1"));
		Notification n = get(PUSH);
		assertEquals("Test push arrived", text(n));
		assertEquals("push", n.getChannelId());
		assertEquals("Push works", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void doNotDisturbInfoIsShownUntilTheUserDeclines() throws Exception {
		// Registered once per process; this test's application is a new one.
		ReflectionHelpers.setStaticField(DoNotDisturbChangedReceiver.class, "sReceiver", null);
		TestApp.start(TestApp.ONE_ACCOUNT);
		// Policy access plus the priority filter, announced by broadcast, make the receiver post
		// the info notification.
		shadowOf(Notices.manager()).setNotificationPolicyAccessGranted(true);
		Notices.manager().setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
		Notification info = get(INFO);
		assertEquals("Do Not Disturb is on: incoming calls will not ring.", text(info));
		// Tapping "Do not show again" cancels it, and later filter changes no longer post it.
		tap(info, "Do not show again", null);
		assertNull(get(INFO));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
		assertNull(get(INFO));
	}

	@Test
	public void rateAppIsAskedAfterEnoughCallsOncePerDay() throws Exception {
		// Asks for a rating once 2 counted calls have ended.
		TestApp.start("<provisioning><settings><rateAppEnabled>1</rateAppEnabled><rateAfterCallCount>2</rateAfterCallCount></settings>"
				+ "<account><id>a1</id></account></provisioning>");
		SoftphoneGuiContext gui = SoftphoneGuiContext.instance();
		String rate = RateAppActivity.class.getName();
		// Terminated counts as 1, Error is not counted, and Busy makes 2, which reaches
		// rateAfterCallCount and starts the rate screen.
		assertNull(endedCall(Call.State.Terminated));
		assertNull(endedCall(Call.State.Error)); // not after a failed call
		assertEquals(rate, endedCall(Call.State.Busy));
		// The neutral button keeps the time of asking, a positive value.
		long asked = rateDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(asked > 0);
		assertEquals(asked, (long) gui.lastRateAppQuery.get());
		assertNull(endedCall(Call.State.IncomingRejected)); // asked today already

		// Moves the last ask two days back, so the next ended call may ask again.
		gui.lastRateAppQuery.set(asked - 2 * 24 * 3600 * 1000L);
		assertEquals(rate, endedCall(Call.State.IncomingMissed));
		rateDialog(AlertDialog.BUTTON_NEGATIVE);
		// The negative button stores -1. The positive button then stores -2 and opens an
		// ACTION_VIEW intent, after which ending a call never asks again.
		assertEquals(-1L, (long) gui.lastRateAppQuery.get());
		rateDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-2L, (long) gui.lastRateAppQuery.get());
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		assertNull(endedCall(Call.State.Terminated));
	}

	/** @return the screen a call ending so started, or null */
	private static String endedCall(Call.State end) {
		// notifyUser is false here, so the started intent, if any, comes from the call's end.
		endedCall("a1", "sip:200@example.org", null, end);
		Intent started = nextStarted();
		return started == null ? null : started.getComponent().getClassName();
	}

	/** @return the time the rate-app screen, opened, asked before the button was pressed */
	private long rateDialog(int button) {
		// Only one rate screen is alive at a time.
		if (mScreen != null) mScreen.pause().stop().destroy();
		mScreen = Robolectric.buildActivity(RateAppActivity.class).setup();
		// Read after setup and before the click, so it holds the time the screen recorded when it
		// opened.
		long asked = SoftphoneGuiContext.instance().lastRateAppQuery.get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the work the button click posted to the main looper before the stored value is
		// read.
		ShadowLooper.idleMainLooper();
		return asked;
	}

	@Test
	public void endedCallsGoToTheNativeCallLogWhenAllowed() throws Exception {
		TestApp.start("<provisioning><settings><writeToNativeHistory>1</writeToNativeHistory></settings>"
				+ "<account><id>a1</id></account></provisioning>");
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		endedCall("a1", "sip:200@example.org", "Bob", Call.State.IncomingMissed);
		// Without WRITE_CALL_LOG nothing is written.
		assertEquals(0, resolver.getInsertStatements().size());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
		endedCall("a1", "sip:200@example.org", "Bob", Call.State.IncomingMissed);
		CallEvent answered = ring("300", "Carl", false);
		Instance.Remote.setState(answered, Call.State.Established);
		Instance.Remote.setState(answered, Call.State.Terminated);
		List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		// Two inserts: the missed call and the answered call, in that order. The number is the
		// full SIP URI.
		assertEquals(2, inserts.size());
		ContentValues missed = inserts.get(0).getContentValues();
		assertEquals("sip:200@example.org", missed.getAsString(CallLog.Calls.NUMBER));
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) missed.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) inserts.get(1).getContentValues().getAsInteger(CallLog.Calls.TYPE));

		// With the system's call integration the system keeps the log.
		Notices.registerPhoneAccount();
		endedCall("a1", "sip:200@example.org", "Bob", Call.State.IncomingMissed);
		assertEquals(2, resolver.getInsertStatements().size());
	}
}
