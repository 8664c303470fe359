/*
 * Tests WebCallbackActivity, which shows a waiting dialog with a countdown and closes when the
 * call back arrives, a button is pressed or the wait runs out. When the app is the default dialer,
 * it answers the first incoming tel: call through the engine and leaves SIP calls ringing.
 * Otherwise, with ANSWER_PHONE_CALLS granted, it reacts to the telephony call state turning to
 * ringing. With neither, the activity finishes at once and shouldStart reports false.
 */
package cz.dorvezo.call;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.TestApp;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.WebCallbackActivity;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web callback screen waits for the call back and answers it. */
@RunWith(RobolectricTestRunner.class)
public class WebCallbackTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void becomeCallApp() {
		// Makes this package the default dialer, the case in which the screen answers the call
		// back itself through the engine.
		shadowOf((TelecomManager) app().getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app().getPackageName());
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void callAppAnswersTheCellularCallBack() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		becomeCallApp();
		WebCallbackActivity screen = Robolectric.buildActivity(WebCallbackActivity.class).setup().get();
		TextView message = dialog().findViewById(android.R.id.message);
		// Only the tasks due within these ten seconds run, so the countdown stops there for the
		// check.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("Waiting for the call back (19 s)…", message.getText().toString());

		// A SIP call, even one offering video, is neither answered nor finishes the screen; only
		// the tel: call back does both.
		CallEvent sip = Instance.Remote.incomingCall("a1", 1, "sip:bob@example.org", null, true);
		assertFalse(screen.isFinishing());
		CallEvent callBack = Instance.Remote.incomingCall("a1", 0, "tel:+420123", null, false);
		assertEquals(Call.State.Established, Instance.Calls.getState(callBack));
		assertEquals(Call.State.IncomingRinging, Instance.Calls.getState(sip));
		assertTrue(screen.isFinishing());
		assertFalse(dialog().isShowing());

		// Once the screen has finished, a second call back stays ringing, so the answer happens
		// only once.
		ShadowLooper.idleMainLooper();
		CallEvent later = Instance.Remote.incomingCall("a1", 0, "tel:+420123", null, false);
		assertEquals("answers once", Call.State.IncomingRinging, Instance.Calls.getState(later));
	}

	@Test
	public void otherwiseTheRingingTelephonyCallIsAnswered() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		shadowOf(app()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
		WebCallbackActivity screen = Robolectric.buildActivity(WebCallbackActivity.class).setup().get();
		assertFalse(screen.isFinishing());

		// Without the dialer role the screen waits for the ringing telephony state, and its
		// handler runs on the main looper.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelOkAndTimeoutClose() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		becomeCallApp();
		// Both the negative and positive buttons close the screen; each pass builds a fresh screen
		// and reads its latest dialog.
		for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			WebCallbackActivity screen = Robolectric.buildActivity(WebCallbackActivity.class).setup().get();
			dialog().getButton(button).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(screen.isFinishing());
		}
		WebCallbackActivity screen = Robolectric.buildActivity(WebCallbackActivity.class).setup().get();
		// The timeout fires at 30 seconds: the screen is still open after 29 and finishes after
		// one more.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertFalse(screen.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutThePermissionItClosesAtOnce() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		// With neither the dialer role nor the answer permission, the screen finishes during
		// setup.
		WebCallbackActivity screen = Robolectric.buildActivity(WebCallbackActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		assertFalse(WebCallbackActivity.shouldStart());
	}
}
