/*
 * These tests check the web authentication screen against a local HTTP server. Tapping the scan
 * image asks for the camera, and a grant opens the QR scanner. The code typed there is a URL the
 * screen requests off the main thread. A 200 answer shows a success toast, and any other answer
 * shows a failure dialog. The server answers /auth/ok with 200 and every other path with 403. It
 * holds /auth/held until the answer future completes, which lets a test leave the screen while a
 * request is still open. Waits poll the main looper against a 10 second deadline.
 */
package cz.dorvezo.forms;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.TestApp;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.forms.activity.WebAuthenticationActivity;
import cz.dorvezo.softphone.qrcode.QRCodeActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAuthenticationTest {

	private HttpServer server;
	private String base;
	/**
	 * Completed only in the first test. Until then, a request to /auth/held blocks its server
	 * thread in join.
	 */
	private final CompletableFuture<Void> answer = new CompletableFuture<>();

	@Before
	public void start() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		// Port 0 takes any free port on the loopback address, and a backlog of 0 uses the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/auth/held")) answer.join();
			boolean known = exchange.getRequestURI().getPath().equals("/auth/ok");
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(known ? 200 : 403, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	private static WebAuthenticationActivity open() {
		return Robolectric.buildActivity(WebAuthenticationActivity.class).setup().get();
	}

	/** Taps the scan image and answers the camera request. */
	private static void scan(WebAuthenticationActivity screen, int answer) {
		screen.findViewById(R.id.scan_image).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		// The grant is also recorded on the application, so the screen's own permission checks see
		// it. The result is then fed in directly, as the shadow does not call back.
		if (answer == PackageManager.PERMISSION_GRANTED)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
	}

	/** @return the scanner the screen opened, or null (the camera request is skipped). */
	private static ShadowActivity.IntentForResult scanner(WebAuthenticationActivity screen) {
		ShadowActivity.IntentForResult started;
		// Drains the queue of for-result starts and skips any that lack a component or are not the
		// scanner. It returns null once the queue is empty.
		do started = shadowOf(screen).getNextStartedActivityForResult();
		while (started != null && (started.intent.getComponent() == null
				|| !QRCodeActivity.class.getName().equals(started.intent.getComponent().getClassName())));
		return started;
	}

	/** Types the code into the scanner the screen opened. */
	private static void type(WebAuthenticationActivity screen, String code) {
		QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, scanner(screen).intent).setup().get();
		LinearLayout layout = (LinearLayout) scanner.getContentView();
		((EditText) layout.getChildAt(0)).setText(code);
		// In the scanner shown here, child 0 takes the code and child 1 submits it.
		layout.getChildAt(1).performClick();
	}

	/** Types the code and waits for the request's answer. */
	private static void scanCode(WebAuthenticationActivity screen, String code) throws InterruptedException {
		type(screen, code);
		long deadline = System.currentTimeMillis() + 10_000;
		do {
			Thread.sleep(10);
			// The request answers on another thread, so the sleep gives it time and idling
			// delivers whatever it posts. The loop stops at a toast, an AlertDialog or the
			// deadline.
			ShadowLooper.idleMainLooper();
		} while (ShadowToast.getTextOfLatestToast() == null && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
				&& System.currentTimeMillis() < deadline);
	}

	@Test
	public void scannedCodeAuthenticatesAgainstTheServer() throws Exception {
		ActivityController<WebAuthenticationActivity> controller = Robolectric.buildActivity(WebAuthenticationActivity.class).setup();
		WebAuthenticationActivity screen = controller.get();
		scan(screen, PackageManager.PERMISSION_GRANTED);
		scanCode(screen, base + "/auth/ok");
		assertEquals(screen.getString(R.string.web_authentication_passed), ShadowToast.getTextOfLatestToast());

		// Left while the request is pending: its answer is dropped with the screen.
		screen.findViewById(R.id.scan_image).performClick();
		type(screen, base + "/auth/held");
		ShadowLooper.idleMainLooper();
		controller.pause().stop().destroy();
		answer.complete(null);
		// Waits until the late answer has posted work to the main thread, at most 10 seconds, and
		// then runs it.
		for (long end = System.currentTimeMillis() + 10_000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		ShadowLooper.idleMainLooper();
		// /auth/held gets a 403, which on a live screen would show the failed dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void aRejectedCodeShowsTheFailedDialog() throws Exception {
		WebAuthenticationActivity screen = open();
		scan(screen, PackageManager.PERMISSION_GRANTED);
		scanCode(screen, base + "/auth/other");
		assertNull(ShadowToast.getTextOfLatestToast());
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		// The message includes the status code and its reason phrase, here "403 Forbidden".
		assertEquals(screen.getString(R.string.web_authentication_failed, "403 Forbidden"),
				((TextView) failed.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void aPermanentCameraDenialShowsTheSettingsSnackbar() {
		WebAuthenticationActivity screen = open();
		// No rationale is set on the shadow, so the denial counts as permanent and no scanner
		// starts.
		scan(screen, PackageManager.PERMISSION_DENIED);
		ShadowLooper.idleMainLooper();
		assertNull(scanner(screen));
		View snackText = find(screen.getWindow().getDecorView(), screen.getString(R.string.camera_denied));
		assertNotNull(snackText);
		find(screen.getWindow().getDecorView(), screen.getString(R.string.settings)).performClick();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	/**
	 * Depth-first search for a TextView whose text equals the given string. Unlike the search in
	 * WebCallbackAutoAnswerTest, it also matches views that are not shown.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
