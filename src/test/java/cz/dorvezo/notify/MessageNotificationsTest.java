/*
 * Drives the app's message notifications under Robolectric. Each test starts the app through
 * TestApp with a provisioning, feeds incoming messages through Instance.Remote, and then reads
 * what was posted through the Notices helpers, which idle the main looper before looking.
 * Notifications are found by id: the fixed MESSAGE and AUTOHIDE ids, and one child per
 * conversation whose id Utils derives from its stream key. Actions are tapped by sending their
 * pending intents, and the results are checked in the event history and the unread list. tearDown
 * destroys any detail activity a test opened and unregisters the application instance from
 * Application.listeners.
 */
package cz.dorvezo.notify;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.TestApp;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.util.Utils;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import static cz.dorvezo.notify.Notices.*;
import static org.junit.Assert.*;

/** The message notifications and their actions. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationsTest {

	/**
	 * Notification ids passed to get: MESSAGE is where the single-conversation notification or the
	 * group summary is looked for, and AUTOHIDE is where the brief notice for the open
	 * conversation appears.
	 */
	private static final int MESSAGE = 100, AUTOHIDE = 101;

	/**
	 * Set only by the test that opens a conversation, so tearDown can run it through pause, stop
	 * and destroy; it stays null in the other tests.
	 */
	private ActivityController<MessageDetailActivity> mDetail;

	@After
	public void tearDown() {
		// The controller calls run in lifecycle order, so the resumed activity is fully destroyed
		// before the next test.
		if (mDetail != null) mDetail.pause().stop().destroy();
		// Runs after every test, whatever that test did, so no test's registration carries into
		// the next one.
		Application.listeners.unregister(Application.instance());
	}

	@Test
	public void oneConversationIsRepliedToFromTheNotification() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		// Both messages come from the same address and so form one conversation; only the first
		// event is kept, because both share its stream key.
		MessageEvent hello = Instance.Remote.message("a1", "sip:300@example.org", "Carl", "Hello");
		Instance.Remote.message("a1", "sip:300@example.org", "Carl", "Are you there?");
		// With one conversation, MESSAGE is the conversation itself: the sender as title, a
		// message count as text, and Reply alongside Mark as read.
		Notification n = get(MESSAGE);
		assertEquals("Carl", title(n));
		assertEquals("2 new messages", text(n));
		assertEquals("message", n.getChannelId());
		assertEquals(Arrays.asList("Mark as read", "Reply"), actions(n));
		// No child for a single conversation.
		assertNull(get(Utils.getUniqueIdFromString(hello.getStreamKey())));

		// Builds the fill-in intent the system sends with a typed reply; the text goes into the
		// RemoteInputs of action 1, which is Reply in the asserted list.
		Intent typed = new Intent();
		Bundle results = new Bundle();
		results.putCharSequence("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", "On my way");
		RemoteInput.addResultsToIntent(n.actions[1].getRemoteInputs(), typed, results);
		tap(n, "Reply", typed);

		// Queries the conversation's history by stream key; events[0] is taken as the newest, so
		// the stored reply must come first.
		EventQuery query = new EventQuery();
		query.streamKey = hello.getStreamKey();
		Event newest = Instance.Events.fetch(query).events[0];
		// The stored event carries direction 2 and the typed text, and answering removes the
		// MESSAGE notification.
		assertEquals(2, newest.getDirection());
		assertEquals("On my way", ((MessageEvent) newest).getBody());
		assertNull(get(MESSAGE));
	}

	@Test
	public void severalConversationsGetASummaryAndOneChildEach() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		MessageEvent carl = Instance.Remote.message("a1", "sip:300@example.org", "Carl", "Hello");
		MessageEvent dave = Instance.Remote.message("a1", "sip:400@example.org", "Dave", "Hi");
		// Two addresses give two conversations, so MESSAGE now holds a group summary with the
		// app's title, counts of both messages and conversations, and View in place of Reply.
		Notification summary = get(MESSAGE);
		assertEquals("Dorvezo Phone", title(summary));
		assertEquals("2 new messages in 2 conversations", text(summary));
		assertEquals(Arrays.asList("Mark as read", "View"), actions(summary));
		assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
		// Each conversation's child uses Utils.getUniqueIdFromString of its stream key as id and
		// shares the summary's group, so the system bundles them.
		Notification child = get(Utils.getUniqueIdFromString(carl.getStreamKey()));
		assertEquals("Carl", title(child));
		assertEquals("Hello", text(child));
		assertEquals(summary.getGroup(), child.getGroup());
		assertNotNull(get(Utils.getUniqueIdFromString(dave.getStreamKey())));
		// Each child opens its own conversation.
		for (MessageEvent m : new MessageEvent[]{carl, dave}) {
			get(Utils.getUniqueIdFromString(m.getStreamKey())).contentIntent.send();
			// nextStarted idles the looper and pops one started activity, so each child's intent
			// is checked right after it is sent.
			assertEquals(m.getStreamKey(), nextStarted().getStringExtra("streamKey"));
		}

		// Mark as read on the summary removes it and leaves no unread message in any conversation.
		tap(summary, "Mark as read", null);
		assertNull(get(MESSAGE));
		assertEquals(0, cz.dorvezo.softphone.message.MessageUtil.getUnreadMessagesCount(null).getUnreadMessageList().size());
	}

	@Test
	public void aMessageOfTheOpenConversationShowsBriefly() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		MessageEvent first = Instance.Remote.message("a1", "sip:300@example.org", "Carl", "Hello");
		// The first message is marked seen before the conversation opens, so only the message that
		// arrives while it is shown is unread.
		Instance.Events.markSeen(first.getStreamKey());
		// setup creates, starts and resumes the detail activity for that stream key, as if the
		// user were reading it.
		mDetail = Robolectric.buildActivity(MessageDetailActivity.class,
				new Intent().putExtra("streamKey", first.getStreamKey())).setup();
		Instance.Remote.message("a1", "sip:300@example.org", "Carl", "Still there?");
		// A message for the open conversation gets the AUTOHIDE notice with no actions, and no
		// MESSAGE notification.
		Notification brief = get(AUTOHIDE);
		assertTrue(actions(brief).isEmpty());
		assertNull(get(MESSAGE));
		// Advancing the main looper by 1500 ms runs its delayed work, after which the brief notice
		// must be gone; a longer hide delay would fail here.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertNull(get(AUTOHIDE));
	}

	@Test
	public void noNotificationForReadElsewhereDndOrMutedAndItGoesWhenAllIsRead() throws Exception {
		// Account a2 is provisioned with dnd 1 and a1 without it, so one message from each covers
		// both cases.
		TestApp.start("<provisioning><account><id>a1</id></account><account><id>a2</id><dnd>1</dnd></account></provisioning>");
		// Flags the next message as read elsewhere; that message must post nothing.
		Instance.Remote.nextTransients.put("readElsewhere", true);
		Instance.Remote.message("a1", "sip:300@example.org", "Carl", "Read on the desk phone");
		assertNull(get(MESSAGE));
		Instance.Remote.message("a2", "sip:500@example.org", "Eve", "Quiet please");
		assertNull(get(MESSAGE));
		// Setting the conversation's notify attribute to 0 before its message arrives mutes it.
		Instance.Remote.streamAttribute("single:600", "notify", "0");
		Instance.Remote.message("a1", "sip:600@example.org", "Fred", "Muted");
		assertNull(get(MESSAGE));
		Instance.Events.markSeen("single:600");

		// An ordinary message on a1 does notify.
		MessageEvent hello = Instance.Remote.message("a1", "sip:300@example.org", "Carl", "Hello");
		assertNotNull(get(MESSAGE));
		Instance.Events.markSeen(hello.getStreamKey());
		// Both the notified conversation and the silent dnd one are marked seen before the
		// notification is expected to be gone.
		Instance.Events.markSeen("single:500");
		assertNull(get(MESSAGE));
	}
}
