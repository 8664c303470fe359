package cz.dorvezo.browser;

import android.app.Application;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.TestApp;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.util.AndroidUrlCommandProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** URL commands: app://, app: and _cmd= forms, tabs, other commands, empty ones. */
@RunWith(RobolectricTestRunner.class)
public class UrlCommandTest {

	private AndroidUrlCommandProcessor processor;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Runs before the processor is read, because the processor comes from
		// SoftphoneApplication.instance(), which this start sets up.
		TestApp.start(TestApp.ONE_ACCOUNT);
		processor = SoftphoneApplication.instance().getUrlCommandProcessor();
		app = RuntimeEnvironment.getApplication();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void tabCommandOpensHomeOnThatTab() {
		assertTrue(processor.processCommandUrl("app://history"));
		Intent intent = nextStarted();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("history", intent.getStringExtra("cz.dorvezo.softphone.TAB_ID"));

		// Building HomeActivity from the very intent the processor started shows that the extra is
		// honoured: the selected tab position must equal the ordinal of Tab.HISTORY.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		TabLayout tabs = home.findViewById(R.id.home_tabs);
		assertEquals(Tab.HISTORY.ordinal(), tabs.getSelectedTabPosition());
	}

	@Test
	public void otherFormsAreDecoded() {
		assertTrue(processor.processCommandUrl("app:messages"));
		assertEquals("messages", nextStarted().getStringExtra("cz.dorvezo.softphone.TAB_ID"));
		assertTrue(processor.processCommandUrl("myapp://_cmd%3Dapp%3A%2F%2Fcontacts"));
		assertEquals("contacts", nextStarted().getStringExtra("cz.dorvezo.softphone.TAB_ID"));
	}

	@Test
	public void otherCommandsGoToTheContext() {
		// An unknown command returns false and starts nothing, while exit is handled by the live
		// HomeActivity, which finishes, so the call returns true.
		assertFalse(processor.processCommandUrl("app://nothing"));
		assertNull(nextStarted());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(processor.processCommandUrl("app://exit"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void emptyCommandIsRefused() {
		assertFalse(processor.processCommandUrl(""));
		assertFalse(processor.processCommandUrl(null));
		assertFalse(processor.processCommandUrl("app://"));
		assertFalse(processor.processCommandUrl("history"));
		// %zz is not a valid percent escape, so decoding fails and the call returns false instead
		// of throwing; none of these inputs starts an activity.
		assertFalse(processor.processCommandUrl("app://%zz"));
		assertNull(nextStarted());
	}
}
