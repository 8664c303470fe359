/*
 * These tests drive LocationAlertActivity through intent actions. The action picks the dialog, and
 * later actions arrive through newIntent on the same controller, replacing or closing that dialog.
 * The not-found dialog's message and buttons depend on the location permission, its rationale flag
 * and whether location is enabled, all set on Robolectric shadows. Each step reads the latest
 * dialog, so a new dialog must be showing before its buttons are pressed.
 */
package cz.dorvezo.forms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.TestApp;
import cz.dorvezo.forms.activity.LocationAlertActivity;
import cz.dorvezo.gui.softphone.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationAlertTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
	}

	/**
	 * The action goes on the intent as given; null opens the activity without one, and a dialog
	 * then comes only through newIntent.
	 */
	private ActivityController<LocationAlertActivity> open(String action) {
		return Robolectric.buildActivity(LocationAlertActivity.class, new Intent(app, LocationAlertActivity.class).setAction(action)).setup();
	}

	private static AlertDialog dialog() {
		// This assertion fails if the latest dialog was already dismissed, so each call also
		// checks that the previous dialog was replaced.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling runs the work posted by the click, such as finishing or starting settings, before
		// the checks.
		ShadowLooper.idleMainLooper();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void showsTheWaitThenTheMissingPermissionThenCloses() {
		ActivityController<LocationAlertActivity> controller = open(LocationAlertActivity.SHOW_FETCHING);
		AlertDialog waiting = dialog();
		// The waiting dialog shows its text in R.id.text, not in the alert's message view.
		assertEquals(app.getString(R.string.alert_location_fetching), ((TextView) waiting.findViewById(R.id.text)).getText().toString());

		// No location permission is granted yet, so not-found asks for it.
		controller.newIntent(new Intent(LocationAlertActivity.SHOW_NOT_FOUND));
		assertFalse(waiting.isShowing());
		assertEquals(app.getString(R.string.please_grant_location_permission), message(dialog()));

		AlertDialog notFound = dialog();
		controller.newIntent(new Intent(LocationAlertActivity.DISMISS_DIALOG));
		assertTrue(controller.get().isFinishing());
		assertFalse(notFound.isShowing());
	}

	@Test
	public void notFoundOffersWhatCanHelp() {
		// Denied with a rationale: grant asks again.
		ActivityController<LocationAlertActivity> controller = open(null);
		LocationAlertActivity screen = controller.get();
		// With the rationale flag set, grant requests fine and coarse location together and then
		// finishes.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		controller.newIntent(new Intent(LocationAlertActivity.SHOW_NOT_FOUND));
		press(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		assertTrue(screen.isFinishing());

		// Denied for good: grant opens the app's settings.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
		// Each later case opens a fresh activity straight on SHOW_NOT_FOUND, so the dialog
		// reflects the state set just before.
		screen = open(LocationAlertActivity.SHOW_NOT_FOUND).get();
		press(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The package URI makes the settings page open on this app.
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// Granted but location off: enable opens the location settings.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		screen = open(LocationAlertActivity.SHOW_NOT_FOUND).get();
		assertEquals(app.getString(R.string.please_enable_location), message(dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		assertTrue(screen.isFinishing());

		// Both fine: only the message.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		screen = open(LocationAlertActivity.SHOW_NOT_FOUND).get();
		assertEquals(app.getString(R.string.cannot_determine_location), message(dialog()));
		// With nothing to fix, the positive button is hidden; the negative button still closes the
		// screen.
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
	}
}
