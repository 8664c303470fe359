/*
 * Exercises the application across its lifecycle under Robolectric. Each test starts it through
 * AppStartTest.start with a provisioning, drives activities, services and engine callbacks, and
 * advances the main looper by set amounts so that posted and delayed work runs before the
 * assertions. The tests cover the app state following the visible screen, reset with
 * reprovisioning, feedback after reprovisioning and certificate prompts. They also cover cache
 * flushing, reactions to preference changes and the locale after a configuration change.
 */
package cz.dorvezo.app;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.TestApp;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.service.ExitService;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.Locale;

import static cz.dorvezo.app.AppStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens, termination and reset, reprovisioning and the application's reactions. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

	@Test
	public void activitiesReportTheAppStateAndStartTheExitService() throws Exception {
		CloudphoneApplication app = start(TestApp.ONE_ACCOUNT);

		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		// Activity.getLast returns the newest screen, both overall and when filtered by class.
		assertSame(screen.get(), Activity.getLast());
		assertSame(screen.get(), Activity.getLast(LoginActivity.class));
		// Five seconds lets the delayed start work run; by then the state is Active and
		// ExitService has been started.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(Instance.State.Active, Instance.State.get());
		assertEquals(ExitService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		screen.pause();
		// Within 60 ms of the pause the state already reads Inactive.
		ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
		assertEquals(Instance.State.Inactive, Instance.State.get());
		screen.stop();
		// After stop the state becomes Background only once the looper has advanced; five seconds
		// covers that delay.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(Instance.State.Background, Instance.State.get());

		Activity.finishAll();
		// finishAll must finish every screen it tracks, this one included.
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void resetAndReprovisionOpensLoginWithTheUri() throws Exception {
		CloudphoneApplication app = start(AppStartTest.OFFICE);
		Uri uri = Uri.parse("https://provisioning.example.org/abc");
		app.resetAndReprovisionApp(uri);
		// resetAndReprovisionApp starts ResetActivity from the application context.
		Intent reset = shadowOf(app).getNextStartedActivity();
		assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());

		// Setting up ResetActivity performs the reset, and then starts the login alias with the
		// same URI as its data.
		Robolectric.buildActivity(ResetActivity.class, reset).setup();
		ShadowLooper.idleMainLooper();
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, CloudphoneApplication.ALIAS_LOGIN), login.getComponent());
		assertEquals(uri, login.getData());
		// The reset wiped the provisioning and the settings.
		assertFalse(app.getProvisioningFile().exists());
		assertTrue(app.getSharedPreferences("preferences", 0).getAll().isEmpty());
		// Only once.
		Application.terminator.execute();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void reprovisioningTellsItsResult() throws Exception {
		CloudphoneApplication app = start(AppStartTest.OFFICE);
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Instance.Remote stands for an engine callback: account a1 is registered, so the status
		// reads "Office: Registered".
		Instance.Remote.registration("a1", RegistrationState.Registered);
		assertEquals("Office: Registered", AppStartTest.statusText());
		// The new provisioning has only the disabled account b1, so after reprovisioning nothing
		// is registered and the status reads "Ready".
		provision(app, "<provisioning><account><id>b1</id><enabled>0</enabled></account></provisioning>");
		app.reprovision();
		// Reprovisioning ends asynchronously: the loop polls up to 500 times, 10 ms apart (about 5
		// s), and runs the main looper each time so the result toast can appear.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Settings updated", ShadowToast.getTextOfLatestToast());
		assertNotNull(Instance.Registration.getAccount("b1"));
		assertEquals("Ready", AppStartTest.statusText());

		// A cut-off file is refused and changes nothing; in a CoordinatorLayout: a snackbar.
		ShadowToast.reset();
		CoordinatorLayout coordinator = new CoordinatorLayout(screen);
		// With a CoordinatorLayout as content view, the failure shows up inside it, so the loop
		// waits until a child has been added.
		screen.setContentView(coordinator);
		provision(app, "<provisioning><account><id>");
		app.reprovision();
		for (int i = 0; i < 500 && coordinator.getChildCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(hasText(coordinator, "Settings update failed"));
		assertNull(ShadowToast.getLatestToast());
		// Account b1 is still present, which shows that the cut-off file left the earlier accounts
		// in place.
		assertNotNull(Instance.Registration.getAccount("b1"));
	}

	private static void provision(CloudphoneApplication app, String xml) throws Exception {
		// This writes the very file reprovision reads, replacing its old content.
		try (FileOutputStream out = new FileOutputStream(app.getProvisioningFile())) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static boolean hasText(View view, String text) {
		// The search is depth first and needs a TextView whose text is exactly equal to the given
		// text.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void certificateFailureAsksAndTrustingAddsTheException() throws Exception {
		start(TestApp.ONE_ACCOUNT);
		Robolectric.buildActivity(LoginActivity.class).setup();
		// An empty chain is enough, since these checks vary only the host and the pin.
		X509Certificate[] chain = new X509Certificate[0];
		// An unknown certificate is refused at first, and a prompt dialog opens.
		assertFalse(Instance.Remote.certificate("sip.example.org", chain, "pin1"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// One dialog at a time.
		Instance.Remote.certificate("other.example.org", chain, "pin2");
		assertSame(dialog, ShadowDialog.getLatestDialog());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After trusting, the same host and pin pass, while another pin for the same host is
		// refused and prompts again, so the exception is kept per pin.
		assertTrue(Instance.Remote.certificate("sip.example.org", chain, "pin1"));
		assertFalse(Instance.Remote.certificate("sip.example.org", chain, "pin3"));
		Dialog next = ShadowDialog.getLatestDialog();
		assertTrue(next != dialog && next.isShowing());
		// Closed with back: the next failure asks again.
		next.onBackPressed();
		ShadowLooper.idleMainLooper();
		Instance.Remote.certificate("other.example.org", chain, "pin2");
		assertTrue(ShadowDialog.getLatestDialog() != next);
	}

	@Test
	public void memoryTrimAndTaskRemovalFlushTheCaches() throws Exception {
		CloudphoneApplication app = start(TestApp.ONE_ACCOUNT);
		// The one-element array lets the lambda count calls.
		int[] flushed = {0};
		Application.OnFlushCache cache = () -> flushed[0]++;
		Application.onFlushCache.add(cache);
		// TRIM_MEMORY_UI_HIDDEN does not flush the caches; TRIM_MEMORY_RUNNING_LOW does, once.
		app.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		assertEquals(0, flushed[0]);
		app.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertEquals(1, flushed[0]);

		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Removing the task through ExitService flushes the caches again and finishes the open
		// screen.
		Robolectric.buildService(ExitService.class).create().get().onTaskRemoved(new Intent());
		assertEquals(2, flushed[0]);
		assertTrue(screen.isFinishing());
		// The listener is removed so that it does not keep counting in later tests.
		Application.onFlushCache.remove(cache);
	}

	@Test
	public void reactsToPreferenceKeys() throws Exception {
		CloudphoneApplication app = start(TestApp.ONE_ACCOUNT);
		SoftphoneGuiContext context = SoftphoneGuiContext.instance();
		// rebootStart is mirrored into the separate preferences file that the boot receiver reads.
		context.rebootStart.set(true);
		assertTrue(app.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", 0).getBoolean("rebootStart", false));

		// Turning this on enables the outgoing-call receiver component.
		context.catchNewNativeOutgoingCall.set(true);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, OutgoingCallReceiver.class)));
		// No system-managed phone account here: managed integration falls back.
		context.callIntegrationMode.set("managed");
		assertEquals("none", context.callIntegrationMode.get());
	}

	@Test
	public void configurationChangeAppliesTheLocaleAgain() throws Exception {
		CloudphoneApplication app = start(TestApp.ONE_ACCOUNT);
		Resources resources = app.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(Locale.GERMAN);
		// The resources are switched to German while the JVM default is set to English, so the two
		// locales disagree.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		Locale.setDefault(Locale.ENGLISH);
		// onConfigurationChanged makes the configuration's locale the JVM default again.
		app.onConfigurationChanged(configuration);
		assertEquals(Locale.GERMAN, Locale.getDefault());
	}
}
