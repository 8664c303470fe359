/*
 * Drives the call screen through Robolectric at a fixed 360 by 800 dp mdpi size, where one dp is
 * one pixel, so the heights asserted are exact. Each test starts the app from provisioning XML,
 * makes the engine report an incoming call and builds CallActivity from the activity that call
 * started; tearDown then runs the screen through pause, stop and destroy. Assertions read the
 * visible TextView texts of the top view's info and action groups, the camera popup and the DTMF
 * RecyclerView. The grid's items come from the quickDial provisioning and later from the stored
 * preferences.
 */
package cz.dorvezo.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.TestApp;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.TopView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call screen's parts: the top view and the DTMF command grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
public class CallScreenTest {

	/**
	 * Two quick-dial items, a plain digit string and a dtmf: URI; the grid test expects both to
	 * arrive as bare digits, so the dtmf: prefix is not part of what is sent.
	 */
	private static final String QUICK_DIALS = "<provisioning><account><id>a1</id><title>Office</title></account>"
			+ "<quickDial><item><displayName>PIN</displayName><uri>1234#</uri></item>"
			+ "<item><displayName>Menu</displayName><uri>dtmf:*9</uri></item></quickDial></provisioning>";

	/**
	 * Null until ring builds the screen, so tearDown skips a test that failed earlier.
	 */
	private ActivityController<CallActivity> mScreen;

	/** A call rings and the app opens the call screen for it. */
	private CallActivity ring(String provisioning) throws Exception {
		TestApp.start(provisioning);
		Instance.Remote.incomingCall("a1", 1, "sip:bob@example.org", "Bob", false);
		// The incoming call started CallActivity; building from that intent makes the screen show
		// this very call.
		mScreen = Robolectric.buildActivity(CallActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		return mScreen.get();
	}

	@After
	public void tearDown() {
		if (mScreen != null) mScreen.pause().stop().destroy();
	}

	/**
	 * Collects only visible TextView children one level deep, so hidden labels and non-text views
	 * such as icon buttons drop out of the compared lists.
	 */
	private static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && child.getVisibility() == View.VISIBLE)
				texts.add(((TextView) child).getText().toString());
		}
		return texts;
	}

	@Test
	public void topViewShowsTheCallInItsHeights() throws Exception {
		CallActivity screen = ring(TestApp.ONE_ACCOUNT);
		TopView top = screen.findViewById(R.id.call_top_view);
		ViewGroup info = top.getCallInfoView();
		ViewGroup actions = screen.findViewById(R.id.call_actions);
		// Two 8 dp margins, a 48 dp action row and the 100 dp call info, at mdpi.
		assertEquals(164, top.getViewHeight());
		assertEquals(164, top.getHeight());
		assertEquals(List.of("Bob", "sip:bob@example.org", "Office"), texts(info));
		assertEquals(List.of("Answer", "Dismiss"), texts(actions));

		top.adjustViewHeight(TopView.TransitionType.IncomingNoTransition);
		// The screen less 290 dp and the status bar.
		int large = 800 - 290 - screen.getResources().getDimensionPixelSize(
				screen.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		assertEquals(large, top.getViewHeight());
		assertEquals(large, info.getLayoutParams().height);
		assertEquals(View.GONE, actions.getVisibility());

		top.adjustViewHeight(TopView.TransitionType.PerformTransition);
		// PerformTransition runs through the main looper, so the looper is idled before the
		// heights return to 164 and 100.
		ShadowLooper.idleMainLooper();
		assertEquals(164, top.getViewHeight());
		assertEquals(100, info.getLayoutParams().height);
		assertEquals(View.VISIBLE, actions.getVisibility());

		top.setCallUsername("Ann");
		top.changeMuteState(true);
		top.displayIfCallHd(true);
		top.changeHoldState(new Call.HoldStates(Call.HoldState.Held));
		// HD and hold share one line after the account name, joined by a middle dot; mute is shown
		// among the actions instead of in the info.
		assertEquals(List.of("Ann", "sip:bob@example.org", "Office", "HD · On hold"), texts(info));
		assertTrue(texts(actions).contains("Muted"));
	}

	@Test
	public void answerTimesFromTheAnswerAndHoldsTheCallInProgress() throws Exception {
		CallActivity screen = ring(TestApp.ONE_ACCOUNT);
		CallEvent first = screen.getSelectedCall();
		ViewGroup info = ((TopView) screen.findViewById(R.id.call_top_view)).getCallInfoView();
		ViewGroup actions = screen.findViewById(R.id.call_actions);
		// Waiting past one second proves the timer starts at the answer: if it counted from
		// ringing, the text would read 00:01.
		Thread.sleep(1100); // ringing: the engine's clock is the real one
		actions.getChildAt(0).performClick();
		assertEquals(List.of("Bob", "sip:bob@example.org", "Office", "00:00"), texts(info));

		// A second call on the screen: ringing shows no time; its Answer holds the first call.
		CallEvent second = Instance.Remote.incomingCall("a1", 1, "sip:eve@example.org", "Eve", false);
		// newIntent with the second call's eventId switches the selected call on the same screen,
		// and while that call rings its info has no time entry.
		mScreen.newIntent(new Intent().putExtra("eventId", second.getEventId()));
		assertEquals(List.of("Eve", "sip:eve@example.org", "Office"), texts(info));
		actions.getChildAt(0).performClick();
		assertEquals(Call.State.Established, Instance.Calls.getState(second));
		assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(first).local);
		// The hold notification is posted through the looper, so the looper is idled before the
		// notification is read.
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Call put on hold", shadowOf(notifications).getNotification(301).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cameraMenuOffersTheSupportedPositions() throws Exception {
		TopView top = ring(TestApp.ONE_ACCOUNT).findViewById(R.id.call_top_view);
		int[] picked = {-1};
		// Stores the menu item id the popup reports; -1 means no item was clicked.
		top.setOnMenuItemClickListener(id -> picked[0] = id);
		CallStates video = new CallStates();
		video.video = true;
		top.updateCallActions(video);
		// updateCallActions with video on brings up the camera action, and only the back position
		// is supported, so the menu holds no front camera entry.
		top.adjustMenu(EnumSet.of(CameraInfo.Position.Back));

		ViewGroup actions = top.findViewById(R.id.call_actions);
		// The camera action is the visible child that is not a TextView; clicking it opens the
		// popup read next.
		for (int i = 0; i < actions.getChildCount(); i++)
			if (!(actions.getChildAt(i) instanceof TextView) && actions.getChildAt(i).getVisibility() == View.VISIBLE)
				actions.getChildAt(i).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) menu.getContentView();
		assertEquals(List.of("No video", "Rear camera"), texts(items));
		items.getChildAt(1).performClick();
		assertEquals(TopView.MENU_REAR_CAMERA, picked[0]);
	}

	@Test
	public void dtmfGridSendsTheItemToTheSelectedCall() throws Exception {
		CallActivity screen = ring(QUICK_DIALS);
		CallEvent call = screen.getSelectedCall();
		RecyclerView grid = (RecyclerView) ((ViewGroup) screen.findViewById(R.id.call_dtmf)).getChildAt(0);
		assertEquals(List.of("PIN", "Menu"), texts(grid));

		Instance.Calls.answerIncoming(call, new Call.DesiredMedia(false, false));
		// Clicks append each item's digits in order, so PIN then Menu gives 1234# followed by *9.
		grid.getChildAt(0).performClick();
		grid.getChildAt(1).performClick();
		assertEquals("1234#*9", Instance.Remote.dtmf(call));
		// The storage changed, before the next layout: the position is unknown.
		grid.getAdapter().notifyDataSetChanged();
		grid.getChildAt(0).performClick();
		assertEquals("1234#*9", Instance.Remote.dtmf(call));
	}

	@Test
	public void dtmfGridFollowsTheStorage() throws Exception {
		CallActivity screen = ring(QUICK_DIALS);
		RecyclerView grid = (RecyclerView) ((ViewGroup) screen.findViewById(R.id.call_dtmf)).getChildAt(0);
		// Another screen rewrites the stored quick dials.
		RuntimeEnvironment.getApplication().getSharedPreferences("quickDial", Context.MODE_PRIVATE).edit()
				.putString("items", "[{\"displayName\":\"Voicemail\",\"uri\":\"*97\"}]").apply();
		// The grid reloads only once the main looper runs its reaction to the preference change,
		// which replaces both provisioned items with the single stored one.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Voicemail"), texts(grid));
	}
}
