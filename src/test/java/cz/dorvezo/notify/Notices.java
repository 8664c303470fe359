/*
 * Static helpers for the notification tests. They read posted notifications from Robolectric's
 * NotificationManager shadow, tap actions by sending their pending intents, ring incoming calls
 * and register a calling account. Every reader idles the main looper first, so work the app posted
 * there has run before anything is inspected.
 */
package cz.dorvezo.notify;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Reads what the app posted and taps the notifications' actions, as the system would. */
final class Notices {

	static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Returns null when nothing is posted under that id, which the tests use to check that a
	 * notification has gone.
	 */
	static Notification get(int id) {
		ShadowLooper.idleMainLooper();
		return shadowOf(manager()).getNotification(id);
	}

	static String title(Notification n) {
		// String.valueOf turns a missing title into the text "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static List<String> actions(Notification n) {
		List<String> titles = new ArrayList<>();
		// Null actions give an empty list, so a notification without actions can be checked with
		// isEmpty.
		if (n.actions != null) for (Notification.Action action : n.actions) titles.add(action.title.toString());
		return titles;
	}

	/** Taps the action with that title; fillIn carries what the user typed. */
	static void tap(Notification n, String title, Intent fillIn) throws Exception {
		// An unknown title gives index -1 and so an array index error; PendingIntent.send adds the
		// fill-in intent's extras to the action's intent.
		n.actions[actions(n).indexOf(title)].actionIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
		ShadowLooper.idleMainLooper();
	}

	static CallEvent ring(String user, String name, boolean video) {
		// Always rings on account a1 with call id 1, at an address built from the given user part.
		return Instance.Remote.incomingCall("a1", 1, "sip:" + user + "@example.org", name, video);
	}

	/** The system's call integration: this app's calling account. */
	static void registerPhoneAccount() {
		Context app = RuntimeEnvironment.getApplication();
		// The phone-state permission is granted first; then an enabled, self-managed phone account
		// for a1 is registered under the app's Connections component.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app, "cz.dorvezo.Connections"), "a1");
		((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).registerPhoneAccount(
				PhoneAccount.builder(handle, "a1").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).setIsEnabled(true).build());
	}

	static Intent nextStarted() {
		ShadowLooper.idleMainLooper();
		// Returns null when no activity was started since the last pop.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
