/*
 * Robolectric tests that start the application from a provisioning document and check what it sets
 * up and how it answers the engine: the status notification, push handling, call-through and the
 * choice of ringtone. Most tests call start and then drive the engine through Instance.Remote.
 * They read the results back from Robolectric's shadow notification manager, package manager and
 * content resolver. statusText idles the main looper before reading notification 1, so work posted
 * there runs before the title is read; without that the old text could be seen.
 */
package cz.dorvezo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.net.Uri;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cz.dorvezo.TestApp;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.push.FirebasePushHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application's start and what the engine asks of it: pushes, status, call-through, ringtone. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * One account, a1, titled Office, with selector sel1, which the push test uses to name it. Its
	 * ringtone is the fallback when a caller's contact has none, and its call-through settings
	 * drive the contact test. The single quickDial item is why the action-button storage later
	 * holds exactly one item.
	 */
	static final String OFFICE = "<provisioning><settings><incomingCallsMode>keepAwake</incomingCallsMode></settings>"
			+ "<account><id>a1</id><title>Office</title><selector>sel1</selector><ringtone>content://tones/office</ringtone>"
			+ "<saveAndNotifyCallsAnsweredElseWhere>1</saveAndNotifyCallsAnsweredElseWhere>"
			+ "<cth_contact_title>Office line</cth_contact_title><createCallthroughContact>1</createCallthroughContact></account>"
			+ "<quickDial><item><displayName>Reception</displayName><uri>100</uri></item></quickDial></provisioning>";

	/**
	 * Every test but the push one starts this way; the push test writes provisioning.xml into the
	 * data folder itself and lets a push do the start.
	 */
	static CloudphoneApplication start(String provisioning) throws Exception {
		return TestApp.start(provisioning);
	}

	/**
	 * Robolectric's shadow returns null for an id with nothing posted, which is how the push test
	 * proves an alert was dropped under id 500.
	 */
	static Notification notification(int id) {
		return shadowOf((NotificationManager) CloudphoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static String statusText() {
		ShadowLooper.idleMainLooper();
		// Id 1 is the status notification; its title carries the default account's title and
		// state, for example Office: Registering… right after start.
		return String.valueOf(notification(1).extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void startsWithTheProvisioningOfTheDataFolder() throws Exception {
		CloudphoneApplication app = start(OFFICE);

		// The sw600dp qualifier gives the smallest width of a tablet, which is what isTablet must
		// report.
		assertTrue(app.isTablet());
		assertNotNull(app.getNotificationHandler());
		assertTrue(Application.isRunning());
		assertNotNull(Instance.library);
		assertTrue(Instance.preferences instanceof CloudphoneContext);
		// No Firebase here: the dummy handler, and push switched off for good.
		assertTrue(app.getPushHandler() instanceof DummyPushHandler);
		assertFalse(SoftphoneGuiContext.instance().pushNotificationsEnabled.get());
		// The one quickDial item in OFFICE becomes the one action button.
		assertEquals(1, SoftphoneGuiContext.instance().getActionButtonStorage().getItemCount());
		// Right after start the account is already registering, and the status text combines its
		// title with that state.
		assertEquals(RegistrationState.InProgress, Instance.Registration.getRegistrationState("a1"));
		assertEquals("Office: Registering…", statusText());
		// The listeners are installed: the engine's news reach the application.
		Instance.Remote.registration("a1", RegistrationState.Registered);
		assertEquals("Office: Registered", statusText());
		// A second start only drains the queue.
		Application.start();
		// Still Registered, so the repeated start did not put the account back to InProgress.
		assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("a1"));
	}

	@Test
	public void startsWithFirebaseWhenTheHostSetsItUp() throws Exception {
		// A default FirebaseApp must exist before start for the application to choose
		// FirebasePushHandler over the dummy; the key none is refused by Firebase, and the loop
		// below waits for that refusal.
		FirebaseApp firebase = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
				.setApplicationId("1:1:android:1").setProjectId("test").setApiKey("none").build());
		try {
			assertTrue(start(OFFICE).getPushHandler() instanceof FirebasePushHandler);
			// The token is asked for; Firebase refuses this key before any request goes out.
			boolean asked = false;
			// Polls for up to about five seconds (500 rounds of 10 ms), idling the main looper
			// each round so posted callbacks run, until the handler logs a message that mentions
			// the API key.
			for (int i = 0; i < 500 && !asked; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
				asked = ShadowLog.getLogsForTag("FirebasePushHandler").stream().anyMatch(l -> l.msg.contains("API key"));
			}
			assertTrue(asked);
		} finally {
			// Deleting it in finally, even when an assertion fails, keeps this FirebaseApp from
			// lingering for other tests.
			firebase.delete();
		}
	}

	@Test
	public void statusNotificationFollowsTheDefaultAccount() throws Exception {
		start(OFFICE);
		// An Error state of the default account a1 shows as Registration failed.
		Instance.Remote.registration("a1", RegistrationState.Error);
		assertEquals("Office: Registration failed", statusText());
		// Without push or keep-awake no call can come in: the app is just ready.
		SoftphoneGuiContext.instance().incomingCallsMode.set("push");
		assertEquals("Ready", statusText());
		// The terminator is run directly; Exiting… then replaces whatever account state was shown.
		Application.terminator.execute();
		assertEquals("Exiting…", statusText());
	}

	@Test
	public void pushesAreQueuedAndHandled() throws Exception {
		// No start call here: once provisioning.xml is in the data folder, the push alone must
		// bring the application up with the OFFICE account.
		try (FileOutputStream out = new FileOutputStream(new File(Application.Path.data(), "provisioning.xml"))) {
			out.write(OFFICE.getBytes(StandardCharsets.UTF_8));
		}
		// A push starts the application; an alert with a string resource of that name is shown
		// with its fields filled in.
		Map<String, String> push = new HashMap<>();
		push.put("alert", "incoming_call_answered_elsewhere");
		push.put("s", "sel1");
		push.put("c", "bob@example.org");
		// handlePush runs on its own thread while this one keeps idling the main looper every 5 ms
		// until that thread ends, so any main-thread work the start posts can run meanwhile.
		Thread thread = new Thread(() -> Application.handlePush(push));
		thread.start();
		while (thread.isAlive()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		assertTrue(Application.isRunning());
		TestApp.forgetEarlierApps();
		// The alert name picks the string resource, s picks the account by selector sel1, and c
		// gives the caller, shown here as just bob; answered-elsewhere alerts go under id 303.
		assertEquals("Call from bob was answered elsewhere",
				String.valueOf(notification(303).extras.getCharSequence(Notification.EXTRA_TEXT)));

		// A selector of no account: dropped.
		push.put("alert", "app_ready");
		push.put("s", "nobody");
		Application.handlePush(push);
		// Id 500 is where the general alert lands, as the next step shows, so null here proves the
		// drop.
		assertNull(notification(500));
		// An alert without a resource shows its name.
		push.remove("s");
		push.put("alert", "call us");
		// With s removed the push names no account and is still shown.
		Application.handlePush(push);
		assertEquals("call us", String.valueOf(notification(500).extras.getCharSequence(Notification.EXTRA_TEXT)));

		// Without an alert: to the engine, which wakes the registrations up.
		Instance.Remote.registration("a1", RegistrationState.Error);
		// The account was put in Error first, so the InProgress checked below can only come from
		// this push.
		push.clear();
		push.put("s", "sel1");
		Application.handlePush(push);
		assertEquals(RegistrationState.InProgress, Instance.Registration.getRegistrationState("a1"));
		// A missed call goes to the engine, which records it for the account.
		push.put("alert", "incoming_call_missed");
		push.put("c", "sip:555@example.org");
		Application.handlePush(push);
		// Only call events are fetched, and exactly one exists, so none of the earlier alert
		// pushes was recorded as a call.
		EventQuery query = new EventQuery();
		query.eventType = CallEvent.class;
		Event[] events = Instance.Events.fetch(query).events;
		assertEquals(1, events.length);
		assertEquals("a1", events[0].getAccountId());
		assertEquals(2, ((CallEvent) events[0]).getResult());
	}

	@Test
	public void callThroughCreatesTheContactThenDials() throws Exception {
		CloudphoneApplication app = start(OFFICE);
		// Telephony is reported present and WRITE_CONTACTS granted before the listener runs; under
		// these conditions the contact write and the dial are expected.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
		CallEvent call = Instance.Remote.incomingCall("a1", 1, "sip:200@example.org", "Alice", false);
		// Drops anything the incoming call started, so the next started activity read below must
		// be the dial.
		shadowOf(app).clearNextStartedActivities();

		boolean[] handled = {false};
		// forEach calls every OnCallThroughResult listener; the flag keeps the last answer, and
		// true means the call-through was taken.
		Application.listeners.forEach(Listeners.OnCallThroughResult.class,
				l -> handled[0] = l.onCallThroughResult(call, new PeerAddress("+420123")));
		assertTrue(handled[0]);
		// Three content-provider operations on the contacts authority are expected for the one
		// call-through contact.
		assertEquals(3, shadowOf(app.getContentResolver()).getContentProviderOperations("com.android.contacts").size());
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The plus sign of the number comes out percent-encoded in the tel URI.
		assertEquals("tel:%2B420123", dial.getDataString());
	}

	@Test
	public void ringtoneOfTheContactElseTheAccountElseTheNormalRing() throws Exception {
		start(OFFICE);
		// Bob is a contact for number 300 with his own ringtone child value, so a call from 300
		// should match him.
		ContactId bob = Instance.Remote.addContact(ContactSource.from("smart"), "Bob", "300");
		Instance.Contacts.get(bob).setChildValue("ringtone", "content://tones/bob");
		// Both URIs are registered with ShadowMediaPlayer as media of 1000 ms with no preparation
		// delay, so Robolectric can play them.
		playable("content://tones/bob");
		playable("content://tones/office");
		CallEvent call = Instance.Remote.incomingCall("a1", 1, "sip:300@example.org", null, false);
		assertEquals(Uri.parse("content://tones/bob"), uri(Application.listeners.getRingtone(call)));

		// Number 400 matches no contact, so the account's ringtone from OFFICE is the one chosen.
		CallEvent stranger = Instance.Remote.incomingCall("a1", 1, "sip:400@example.org", null, false);
		assertEquals(Uri.parse("content://tones/office"), uri(Application.listeners.getRingtone(stranger)));

		// The conversation asks for the normal ring.
		stranger.getStream().setAttribute("notification", "1");
		// null means the normal ring, not either of the two URIs.
		assertNull(Application.listeners.getRingtone(stranger));
	}

	/**
	 * The cast fails if getRingtone hands back anything but a Ringtone.
	 */
	private static Uri uri(Object ringtone) {
		return ((Ringtone) ringtone).getUri();
	}

	private static void playable(String uri) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CloudphoneApplication.instance(), Uri.parse(uri)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void withoutAccountsInitialScreenAndFonts() throws Exception {
		// The theme's provisioning comes before the one in the data folder; a cut-off one is refused.
		File theme = CloudphoneApplication.instance().getThemePath();
		theme.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(theme, "provisioning.xml"))) {
			// The document stops inside an element, so it can't be parsed as XML.
			out.write("<provisioning><account><id>x1</id><title>Cut".getBytes(StandardCharsets.UTF_8));
		}
		CloudphoneApplication app = start(TestApp.ONE_ACCOUNT);
		assertEquals("No account", statusText());
		assertNotNull(app.getInitialScreen());
		// Asking twice gives the same object, so the initial screen is made once and then kept.
		assertSame(app.getInitialScreen(), app.getInitialScreen());
		// No font resources: the system's sans-serif faces.
		assertEquals(Typeface.create("sans-serif-light", Typeface.NORMAL), app.getFont(Application.FontFace.LIGHT));
		assertEquals(Typeface.create("sans-serif", Typeface.NORMAL), app.getDefaultFont());
	}
}
