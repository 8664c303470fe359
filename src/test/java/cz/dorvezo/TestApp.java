/*
 * Prepares an application start for a Robolectric test. start writes or removes the provisioning
 * file, clears screens and listeners left from earlier tests, starts the application and runs the
 * work posted to the main looper. forgetEarlierApps then detaches the applications of earlier
 * tests from the engine listeners and returns the current one.
 */
package cz.dorvezo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.support.ActivityLifecycleListeners;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Starts the application under Robolectric the way its screens do. */
public final class TestApp {

	/** One enabled account, "a1". */
	public static final String ONE_ACCOUNT =
			"<provisioning><account><id>a1</id><title>Office</title></account></provisioning>";

	/**
	 * The class holds static helpers only.
	 */
	private TestApp() {}

	/**
	 * Writes the provisioning where the application reads it at start (null: none), then
	 * starts the application.
	 */
	public static CloudphoneApplication start(String provisioning) throws IOException {
		File file = new File(Application.Path.data(), "provisioning.xml");
		if (provisioning == null)
			file.delete();
		else
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(provisioning.getBytes(StandardCharsets.UTF_8));
			}
		// Robolectric makes a new application for each test, while the static lifecycle listeners
		// stay registered with the first one and the activity list keeps earlier tests' screens.
		ReflectionHelpers.setStaticField(cz.dorvezo.app.Activity.class, "sActivities", null);
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The framework's callback list is read by reflection, so the shared listener is
		// registered at most once per application.
		List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
		if (!callbacks.contains(ActivityLifecycleListeners.getInstance()))
			app.registerActivityLifecycleCallbacks(ActivityLifecycleListeners.getInstance());
		Application.start();
		// Running the main looper after start lets the work that start posted finish before the
		// test goes on.
		ShadowLooper.idleMainLooper();
		return forgetEarlierApps();
	}

	/** Applications of earlier tests (same class loader) stop listening to the engine. */
	public static CloudphoneApplication forgetEarlierApps() {
		// The current application is taken before the loop, so only instances from earlier tests
		// are unregistered.
		CloudphoneApplication app = CloudphoneApplication.instance();
		Application.listeners.forEach(Listeners.Any.class, l -> {
			if (l instanceof Application && l != app) Application.listeners.unregister(l);
		});
		return app;
	}
}
