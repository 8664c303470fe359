/*
 * Tests the welcome wizard as it is launched through the launcher alias: which pages it shows, how
 * each answer moves it on, and where it ends. Helpers play the host's part. grant sets permissions
 * on the application shadow, and answer presses Next, checks the permission request and delivers a
 * result while the activity is paused. resolves makes a system screen handle an intent, and
 * receiveResult returns from started screens. The page list comes from the pager adapter's
 * fragment class names, completion comes from private settings, and assertHome checks that the
 * wizard ended by starting HomeActivity.
 */
package cz.dorvezo.wizard;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.dorvezo.TestApp;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.wizard.ClarificationDialog;
import cz.dorvezo.softphone.wizard.WelcomeWizardActivity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome wizard, opened from the launcher as Android does, with the host's answers played here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardTest {

	static final String MIC = Manifest.permission.RECORD_AUDIO;
	/**
	 * Permission groups in the order the wizard requests them; answer compares them with the
	 * request as ordered lists.
	 */
	static final String[] PHONE = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
	static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
	static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String provisioning(String settings) {
		// Wraps the given settings XML in a provisioning with one account a1 titled Office.
		return "<provisioning><settings>" + settings + "</settings><account><id>a1</id><title>Office</title></account></provisioning>";
	}

	static void grant(String... permissions) {
		shadowOf(app()).grantPermissions(permissions);
	}

	/**
	 * Grants the microphone, phone and contacts permissions, so those pages are left out and only
	 * the pages that depend on settings remain.
	 */
	static void grantPages() {
		grant(MIC);
		grant(PHONE);
		grant(CONTACTS);
	}

	/** Opens the launcher entry; the activity is created and resumed. */
	static ActivityController<WelcomeWizardActivity> launch() throws Exception {
		// Targets the alias component the way the launcher does; the next check fails if the alias
		// does not point at WelcomeWizardActivity.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app(), "cz.dorvezo.softphone.LauncherAlias"));
		ActivityInfo info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		assertEquals(WelcomeWizardActivity.class.getName(), info.targetActivity);
		// setup creates, starts and resumes the activity; idling afterwards runs the work it
		// posted, such as finishing when no page remains.
		ActivityController<WelcomeWizardActivity> c = Robolectric.buildActivity(WelcomeWizardActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	static ViewPager pager(Activity a) {
		return a.findViewById(R.id.pager);
	}

	static List<String> pages(WelcomeWizardActivity a) {
		// Names are the fragment simple names without "Fragment"; for example,
		// MicrophonePermissionFragment gives MicrophonePermission.
		WelcomeWizardActivity.PagerAdapter adapter = (WelcomeWizardActivity.PagerAdapter) pager(a).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).getClass().getSimpleName().replace("Fragment", ""));
		return names;
	}

	static void next(Activity a) {
		// Idling after the click lets any request, started intent or page change happen before the
		// caller checks it.
		a.findViewById(R.id.next).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Next on a permission page: the system asks (pausing the wizard) and the user answers. */
	static void answer(ActivityController<WelcomeWizardActivity> c, int code, String[] asked, boolean allow) {
		next(c.get());
		// The last request must carry the page's request code and exactly the asked permissions in
		// order.
		assertEquals(code, shadowOf(c.get()).getLastRequestedPermission().requestCode);
		assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(c.get()).getLastRequestedPermission().requestedPermissions));
		// Pausing first mirrors the system dialog covering the wizard; the result arrives while
		// paused, and the activity resumes afterwards.
		c.pause();
		int[] results = new int[asked.length];
		// Every asked permission gets the same result; on allow the shadow grants them too, so
		// later permission checks agree with the result.
		Arrays.fill(results, allow ? PERMISSION_GRANTED : PERMISSION_DENIED);
		if (allow) grant(asked);
		c.get().onRequestPermissionsResult(code, asked, results);
		c.resume();
		ShadowLooper.idleMainLooper();
	}

	static ClarificationDialog clarification(Activity a) {
		// Null when no clarification is shown, which the tests use to check that it closed.
		return (ClarificationDialog) ((WelcomeWizardActivity) a).getSupportFragmentManager().findFragmentByTag("clarification");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static Intent started() {
		// Each call pops one started intent, so a second call returns the following one or null.
		return shadowOf(app()).getNextStartedActivity();
	}

	static void assertHome(Activity a) {
		// The wizard must be finishing, must have started HomeActivity, and must have stored
		// PERMISSION_CONST as wizardDone.
		assertTrue(a.isFinishing());
		Intent home = started();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(WelcomeWizardActivity.PERMISSION_CONST, (int) SoftphoneGuiContext.instance().wizardDone.get());
	}

	static boolean completed(String page) {
		// A page counts as completed only when its private value under hive_wizard_fragment is the
		// string "true".
		return "true".equals(Instance.Settings.getPrivateValue("hive_wizard_fragment", page));
	}

	/** A system screen answers the intent. */
	static void resolves(Intent intent) {
		// Registers a resolve entry under the settings package, so queries for this intent find a
		// screen that handles it.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** Draws the window to shots/ in the build directory. */
	static void shot(View root, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		// The bitmap takes the view's current size, and createBitmap rejects zero, so the view
		// must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The shots folder sits two levels above the folder that holds robolectric.properties on
		// the test classpath.
		File dir = new File(new File(WizardTest.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(), "shots");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void wizardRunsFromTheLauncherToHome() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		ActivityController<WelcomeWizardActivity> c = launch();
		// With one account and nothing granted, the four permission pages appear in this order.
		assertEquals(Arrays.asList("MicrophonePermission", "PhonePermission", "ContactsPermission", "LocationPermission"), pages(c.get()));

		// Granted: the page is done and the wizard moves on.
		answer(c, WelcomeWizardActivity.REQUEST_CODE_MICROPHONE, new String[]{MIC}, true);
		// A granted page leaves the list, so the next page is now at position 0.
		assertEquals(Arrays.asList("PhonePermission", "ContactsPermission", "LocationPermission"), pages(c.get()));
		assertEquals(0, pager(c.get()).getCurrentItem());
		assertTrue(completed("microphone_permission"));

		// Denied while a rationale is offered: the clarification, whose Continue moves on.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], true);
		// The rationale on the first phone permission gives the plain clarification, with Retry on
		// the right and Continue on the left.
		answer(c, WelcomeWizardActivity.REQUEST_CODE_PHONE, PHONE, false);
		ClarificationDialog dialog = clarification(c.get());
		assertEquals(getString(R.string.wizard_retry), text(dialog.requireView(), R.id.right));
		// The left button closes the dialog and advances to position 1, while the denied phone
		// page stays in the list.
		dialog.requireView().findViewById(R.id.left).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(clarification(c.get()));
		assertEquals(1, pager(c.get()).getCurrentItem());

		// The position survives recreation; back goes back but never leaves.
		c.recreate();
		// recreate rebuilds the activity from its saved state, and the pager is expected back at
		// position 1.
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager(c.get()).getCurrentItem());
		// The first back press returns to page 0; the second, on the first page, is absorbed
		// instead of finishing.
		c.get().onBackPressed();
		c.get().onBackPressed();
		assertEquals(0, pager(c.get()).getCurrentItem());
		assertFalse(c.get().isFinishing());

		// Returns to the contacts page at index 1 before answering it.
		pager(c.get()).setCurrentItem(1);
		answer(c, WelcomeWizardActivity.REQUEST_CODE_CONTACTS, CONTACTS, true);
		// Once contacts is granted it drops out, and the pager lands on the location page.
		assertEquals("LocationPermission", pages(c.get()).get(pager(c.get()).getCurrentItem()));
		answer(c, WelcomeWizardActivity.REQUEST_CODE_LOCATION, LOCATION, true);
		assertHome(c.get());
		// The phone page, though denied, is recorded as completed by the end.
		assertTrue(completed("phone_permission"));
	}

	@Test
	public void pagesFollowTheirConditionsInOrder() throws Exception {
		// Telephony and both settings screens are made available here, alongside the provisioning,
		// which together bring in all eight pages.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		resolves(new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS));
		resolves(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		TestApp.start(provisioning("<eulaUrl>file:///android_asset/theme/eula.html</eulaUrl><locationPolicy>required</locationPolicy>"
				+ "<askToBecomeDefaultDialer>1</askToBecomeDefaultDialer><callIntegrationInWizard>1</callIntegrationInWizard>"
				+ "<incomingCallsMode>keepAwake</incomingCallsMode>"));
		WelcomeWizardActivity a = launch().get();
		// The cloud agreement comes first, then the permission pages, then the dialer, call
		// integration and battery pages.
		assertEquals(Arrays.asList("CloudEula", "MicrophonePermission", "PhonePermission", "ContactsPermission", "LocationPermission",
				"DialerPermission", "CallIntegration", "IgnoreBatteryOptimization"), pages(a));
		for (int i = 0; i < pages(a).size(); i++) {
			// Jumps without animation so each shot shows the settled page.
			pager(a).setCurrentItem(i, false);
			shot(a.getWindow().getDecorView(), "page-" + i + "-" + pages(a).get(i));
		}

		// Default dialer: the role is asked for; a refusal explains, a grant moves on.
		pager(a).setCurrentItem(5);
		// Next on the dialer page starts the role request and stays on page 5 until a result
		// arrives.
		next(a);
		Intent role = started();
		assertEquals(5, pager(a).getCurrentItem());
		// A cancelled result opens the clarification that names the dialer permission.
		shadowOf(a).receiveResult(role, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertEquals(getString(R.string.wizard_clarification_description, getString(R.string.form_permissions_dialer)),
				text(clarification(a).requireView(), R.id.description));
		// RESULT_OK for the same intent moves to page 6.
		shadowOf(a).receiveResult(role, Activity.RESULT_OK, null);
		assertEquals(6, pager(a).getCurrentItem());
	}

	@Test
	public void pagesTurnedOffOrDoneBeforeAreLeftOut() throws Exception {
		// The microphone page is marked done beforehand; location off and addressBook 0 remove the
		// location and contacts pages, leaving only the phone page.
		Instance.Settings.setPrivateValue("hive_wizard_fragment", "microphone_permission", "true");
		TestApp.start(provisioning("<locationPolicy>off</locationPolicy><addressBook>0</addressBook>"));
		assertEquals(Arrays.asList("PhonePermission"), pages(launch().get()));
	}

	@Test
	public void wizardFinishesAtOnceWhenNothingIsLeftToAsk() throws Exception {
		grantPages();
		// With the three permissions granted and location off, no page is left, so launching goes
		// straight Home.
		TestApp.start("<provisioning><settings><locationPolicy>off</locationPolicy></settings></provisioning>");
		assertHome(launch().get());
	}

	@Test
	public void wizardDoneWithAnAccountIsNotShownAgain() throws Exception {
		grantPages();
		TestApp.start(TestApp.ONE_ACCOUNT);
		ActivityController<WelcomeWizardActivity> c = launch();
		// The three permissions are granted, so only the optional location page remains.
		assertEquals(Arrays.asList("LocationPermission"), pages(c.get()));
		answer(c, WelcomeWizardActivity.REQUEST_CODE_LOCATION, LOCATION, false);
		// The description starts with the common text naming Location; more may follow it.
		assertTrue(text(clarification(c.get()).requireView(), R.id.description)
				.startsWith(getString(R.string.wizard_clarification_description, "Location")));
		clarification(c.get()).requireView().findViewById(R.id.left).performClick();
		assertHome(c.get());
		// The optional location is not asked again once the wizard is done.
		assertHome(launch().get());
	}

	@Test
	public void prohibitedClarificationOpensTheAppSettings() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		ActivityController<WelcomeWizardActivity> c = launch();
		// Denied with no rationale set, the clarification takes its prohibited form: it adds a
		// second line and puts Settings on the right.
		answer(c, WelcomeWizardActivity.REQUEST_CODE_MICROPHONE, new String[]{MIC}, false);
		View view = clarification(c.get()).requireView();
		assertEquals(getString(R.string.wizard_clarification_title), text(view, R.id.title));
		assertEquals(getString(R.string.wizard_clarification_description, getString(R.string.form_permissions_microphone))
				+ "\n" + getString(R.string.wizard_clarification_description_prohibited), text(view, R.id.description));
		assertEquals(getString(R.string.settings), text(view, R.id.right));
		shot(clarification(c.get()).getDialog().getWindow().getDecorView(), "wizard-clarification-prohibited");
		// The right button opens the app's details screen, addressed by a package URI.
		view.findViewById(R.id.right).performClick();
		Intent settings = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app().getPackageName(), settings.getDataString());

		// Retry leaves the user on the page to ask again.
		c.get().showClarificationDialog(false, WelcomeWizardActivity.REQUEST_CODE_MICROPHONE);
		// showClarificationDialog with false gives the form whose right button is Retry, as in the
		// rationale case earlier.
		ShadowLooper.idleMainLooper();
		clarification(c.get()).requireView().findViewById(R.id.right).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(clarification(c.get()));
		assertEquals(0, pager(c.get()).getCurrentItem());
	}

	/** Only the call-integration page is left. */
	static WelcomeWizardActivity callIntegrationPage(String settings) throws Exception {
		// Grants the three permissions, resolves the phone-accounts screen and turns location off,
		// so call integration is the only page; the caller's settings are appended.
		grantPages();
		resolves(new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS));
		TestApp.start(provisioning("<locationPolicy>off</locationPolicy><callIntegrationInWizard>1</callIntegrationInWizard>" + settings));
		return launch().get();
	}

	@Test
	public void callIntegrationSetsManagedWithPermissionAndAccount() throws Exception {
		WelcomeWizardActivity a = callIntegrationPage("<writeToNativeHistory>1</writeToNativeHistory>");
		assertEquals(Arrays.asList("CallIntegration"), pages(a));
		// The form shows the stored value and saves what is shown.
		SwitchCompat log = (SwitchCompat) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.content)).getChildAt(0)).getChildAt(2);
		// The switch is reached by position, as the third child of the content's first child, so a
		// layout change there breaks this lookup; it starts checked from writeToNativeHistory 1.
		assertTrue(log.isChecked());
		log.setChecked(false);

		TelecomManager telecom = app().getSystemService(TelecomManager.class);
		PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app(), "Connection"), "a1");
		// Registers an enabled phone account for a1 before Next, so the page finds an account for
		// the app.
		telecom.registerPhoneAccount(PhoneAccount.builder(handle, "Office").setIsEnabled(true).build());
		next(a);
		// Next saved the unchecked switch as false and set managed mode, and then the wizard
		// finished.
		assertFalse(SoftphoneGuiContext.instance().writeToNativeHistory.get());
		assertEquals("managed", SoftphoneGuiContext.instance().callIntegrationMode.get());
		assertHome(a);
	}

	@Test
	public void callIntegrationWithoutAccountExplainsAndSkips() throws Exception {
		WelcomeWizardActivity a = callIntegrationPage("");
		// With no account registered, Next shows an explanation dialog and stays on the page.
		next(a);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(getString(R.string.wizard_enable_sys_calling_account_msg), text(dialog.getWindow().getDecorView(), android.R.id.message));
		dialog.dismiss();
		// With the phone permissions denied, the next press shows a different message.
		shadowOf(app()).denyPermissions(PHONE);
		next(a);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(getString(R.string.wizard_enable_sys_calling_account_phone_perm_msg), text(dialog.getWindow().getDecorView(), android.R.id.message));
		assertFalse(a.isFinishing());
		// Confirming that dialog sets call integration to none and ends the wizard.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("none", SoftphoneGuiContext.instance().callIntegrationMode.get());
		assertHome(a);
	}

	/** Only the battery page is left: keep-awake mode, permissions granted. */
	static WelcomeWizardActivity batteryPage() throws Exception {
		// Keep-awake incoming calls bring in the battery page; both battery screens resolve, so
		// the tests can tell from the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission which one
		// opens.
		grantPages();
		resolves(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		resolves(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + app().getPackageName())));
		TestApp.start(provisioning("<locationPolicy>off</locationPolicy><incomingCallsMode>keepAwake</incomingCallsMode>"));
		return launch().get();
	}

	@Test
	public void batteryPageOpensTheSettingsListWithAGuide() throws Exception {
		WelcomeWizardActivity a = batteryPage();
		next(a);
		// Without that permission the settings list opens with a toast guide naming the app, and
		// the wizard waits; even a cancelled result ends it at Home.
		Intent intent = started();
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, intent.getAction());
		assertEquals(getString(R.string.wizard_battery_optimization_guide, getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertHome(a);
	}

	@Test
	public void batteryPageAsksDirectlyWithThePermission() throws Exception {
		grant(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		WelcomeWizardActivity a = batteryPage();
		next(a);
		Intent intent = started();
		// With the permission, the direct request for this package opens without a toast, and
		// RESULT_OK ends the wizard.
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
		assertEquals("package:" + app().getPackageName(), intent.getDataString());
		assertNull(ShadowToast.getLatestToast());
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
		assertHome(a);
	}

	static String getString(int id, Object... args) {
		// Formats the resource in the application context, so the expected text matches what the
		// screens show.
		return app().getString(id, args);
	}
}
