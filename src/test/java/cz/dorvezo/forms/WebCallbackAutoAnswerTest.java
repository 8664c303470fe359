/*
 * These tests check the web callback auto-answer screen. Its switch stores
 * GuiContext.instance().webCallbackAutoAnswer only while ANSWER_PHONE_CALLS is granted; otherwise
 * the switch stays off and a snackbar warns. Two PermissionView rows ask for that permission and
 * for the dialer role. Both rows re-read the real state when the screen resumes, so a grant made
 * elsewhere stops their requests.
 */
package cz.dorvezo.forms;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.TestApp;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.WebCallbackAutoAnswerActivity;
import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;
import cz.dorvezo.widget.SwitchBar;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebCallbackAutoAnswerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
	}

	private static View snackbar(WebCallbackAutoAnswerActivity screen) {
		return find(screen.getWindow().getDecorView(), screen.getString(R.string.form_controls_web_callback_auto_answer_snackbar));
	}

	private static View find(View view, String text) {
		// The isShown check keeps a hidden snackbar text from counting, so assertNull can prove
		// the warning is gone.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void theSwitchIsStoredOnlyWithThePermission() {
		WebCallbackAutoAnswerActivity screen = Robolectric.buildActivity(WebCallbackAutoAnswerActivity.class).setup().get();
		SwitchBar bar = screen.findViewById(R.id.switch_bar);
		assertFalse(bar.isChecked());

		bar.performClick();
		ShadowLooper.idleMainLooper();
		// Without the permission, the click is refused: the switch stays off and nothing is
		// stored.
		assertFalse(bar.isChecked());
		assertFalse(GuiContext.instance().webCallbackAutoAnswer.get());
		assertNotNull(snackbar(screen));

		shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
		bar.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(bar.isChecked());
		assertTrue(GuiContext.instance().webCallbackAutoAnswer.get());
		assertNull(snackbar(screen));

		// Turning the switch off needs no permission and is stored at once, without idling.
		bar.performClick();
		assertFalse(GuiContext.instance().webCallbackAutoAnswer.get());
	}

	@Test
	public void theRowsAskForWhatIsMissingAndFollowTheStateOnResume() {
		// The stored value is on but the permission is not granted, so the screen opens in the
		// state the next comment describes.
		GuiContext.instance().webCallbackAutoAnswer.set(true);
		ActivityController<WebCallbackAutoAnswerActivity> controller = Robolectric.buildActivity(WebCallbackAutoAnswerActivity.class).setup();
		WebCallbackAutoAnswerActivity screen = controller.get();
		ShadowLooper.idleMainLooper();
		// Stored on, but the permission is gone: warned, still on.
		assertNotNull(snackbar(screen));
		assertTrue(((SwitchBar) screen.findViewById(R.id.switch_bar)).isChecked());

		PermissionView answer = screen.findViewById(R.id.answer_call);
		PermissionView dialer = screen.findViewById(R.id.dialer);
		assertEquals(View.VISIBLE, answer.getVisibility());
		answer.performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.ANSWER_PHONE_CALLS, asked.requestedPermissions[0]);
		dialer.performClick();
		// The dialer row asks for the role with a RoleManager request intent started for a result.
		assertTrue(startedForResult(screen).contains(RoleManager.ACTION_REQUEST_ROLE));

		// Granted and made the call app elsewhere: the rows show it once the screen resumes, and
		// no longer ask.
		shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
		// Making this package the default dialer means the role counts as held.
		shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
		// Pausing and resuming makes the rows re-check the permission and the role.
		controller.pause().resume();
		dialer.performClick();
		answer.performClick();
		assertTrue(startedForResult(screen).isEmpty());
		// The same request object is still the latest, so the answer row asked for nothing new.
		assertSame(asked, shadowOf(screen).getLastRequestedPermission());
	}

	private static List<String> startedForResult(WebCallbackAutoAnswerActivity screen) {
		// Drains every queued for-result start, so each call sees only the starts made since the
		// last call.
		List<String> actions = new ArrayList<>();
		for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; )
			actions.add(started.intent.getAction());
		return actions;
	}
}
