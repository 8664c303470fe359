/*
 * Checks CallOverlayService, which shows a draggable bubble window over other apps while a call
 * exists and the call screen is not in front. The tests ring a call, then read started and stopped
 * services from the shadow application and added windows from the shadow WindowManager. They cover
 * dragging as opposed to tapping the bubble, how the service starts and stops with the call
 * screen's lifecycle, the permission dialog shown when overlays are denied and the immediate stop
 * when no call is live.
 */
package cz.dorvezo.call;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cz.dorvezo.TestApp;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.overlay.CallOverlayService;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay bubble shown while a call runs outside the call screen. */
@RunWith(RobolectricTestRunner.class)
public class InCallOverlayTest {

	private ActivityController<CallActivity> mScreen;

	@After
	public void tearDown() {
		if (mScreen != null) mScreen.destroy();
	}

	/**
	 * Shadow of the application, used to read the queued started and stopped services and
	 * activities.
	 */
	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/**
	 * Every view added through the application's WindowManager; the bubble is the one added last.
	 */
	private static List<View> overlays() {
		WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
	}

	/**
	 * Builds a single-pointer event at the current uptime with the given action and coordinates
	 * and sends it straight to the view.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void bubbleShowsWhileACallRunsOutsideTheCallScreen() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		ShadowSettings.setCanDrawOverlays(true);
		Instance.Remote.incomingCall("a1", 1, "sip:bob@example.org", "Bob", false);
		// Ringing posts the service start, so the looper is idled before the start is read.
		ShadowLooper.idleMainLooper();
		Intent started = app().getNextStartedService();
		assertEquals(CallOverlayService.class.getName(), started.getComponent().getClassName());

		ServiceController<CallOverlayService> service = Robolectric.buildService(CallOverlayService.class, started).create();
		View bubble = overlays().get(overlays().size() - 1);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
		int x = params.x, y = params.y;
		// The pointer moves by +30 in x and -20 in y, so x grows by 30, and y, measured from the
		// bottom, grows by 20 because the pointer moved up.
		touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
		touch(bubble, MotionEvent.ACTION_MOVE, 130, 80);
		touch(bubble, MotionEvent.ACTION_UP, 130, 80);
		params = (WindowManager.LayoutParams) bubble.getLayoutParams();
		assertEquals(x + 30, params.x);
		assertEquals("y counts from the bottom", y + 20, params.y);
		// Since the pointer moved, the up event ends a drag without the tap action, and the
		// service keeps running.
		assertFalse("a drag is no tap", shadowOf(service.get()).isStoppedBySelf());

		// Down and up at the same point make a tap, which opens CallActivity and stops the
		// service; destroying it then removes the bubble window.
		touch(bubble, MotionEvent.ACTION_DOWN, 130, 80);
		touch(bubble, MotionEvent.ACTION_UP, 130, 80);
		assertEquals(CallActivity.class.getName(), shadowOf(service.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(overlays().contains(bubble));
	}

	@Test
	public void callScreenHidesTheBubbleAndLeavingItShowsItAgain() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent call = Instance.Remote.incomingCall("a1", 1, "sip:bob@example.org", "Bob", false);
		Intent shown = app().getNextStartedActivity();
		ShadowLooper.idleMainLooper();
		// Drops the service start caused by ringing, so the next checks see only what happens
		// after the call screen opens.
		app().clearStartedServices();

		mScreen = Robolectric.buildActivity(CallActivity.class, shown).setup();
		// Opening the call screen stops the overlay service, and answering while the screen is in
		// front starts none.
		assertEquals(CallOverlayService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
		Instance.Calls.answerIncoming(call, new Call.DesiredMedia(false, false));
		ShadowLooper.idleMainLooper();
		assertNull("not while the call screen is active", app().getNextStartedService());

		// Stopping the screen while the call is still live starts the service again.
		mScreen.pause().stop();
		assertEquals(CallOverlayService.class.getName(), app().getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withoutOverlayPermissionTheBubbleAsksForIt() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		ShadowSettings.setCanDrawOverlays(false);
		Instance.Remote.incomingCall("a1", 1, "sip:bob@example.org", "Bob", false);
		mScreen = Robolectric.buildActivity(CallActivity.class, app().getNextStartedActivity()).setup();
		mScreen.pause().stop();
		// Window count before the service is created, so the check below proves that only the
		// dialog's window is added.
		int windows = overlays().size();

		Robolectric.buildService(CallOverlayService.class).create();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("the dialog's window, no bubble", windows + 1, overlays().size());
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(mScreen.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutALiveCallTheServiceStopsAtOnce() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		ShadowSettings.setCanDrawOverlays(true);
		int windows = overlays().size();
		ServiceController<CallOverlayService> service = Robolectric.buildService(CallOverlayService.class).create();
		// With no call, create stops the service and adds no window.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(windows, overlays().size());
	}
}
