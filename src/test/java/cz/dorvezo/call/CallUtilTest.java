/*
 * Tests CallUtil's static queries and actions against the calls the engine holds after
 * TestApp.start, with helpers that ring a call on account a1 and answer it. The tests cover lookup
 * of calls and their removal once their state is terminal, keeping a failed call while the call
 * screen is active, the redirect modes, joining, splitting, holding and switching conferences, and
 * attended transfer. They also check HD audio, the limit on concurrent calls, the ZRTP flags taken
 * from the account and when video controls show.
 */
package cz.dorvezo.call;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cz.dorvezo.TestApp;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CallUtil on the calls the engine stand-in holds, with the app started. */
@RunWith(RobolectricTestRunner.class)
public class CallUtilTest {

	/**
	 * Null unless a test built the call screen.
	 */
	private ActivityController<CallActivity> mScreen;

	@After
	public void tearDown() {
		if (mScreen != null) mScreen.destroy();
	}

	/**
	 * Rings with no display name and no video offer; the type is passed through unchanged.
	 */
	static CallEvent ring(int type, String uri) {
		return Instance.Remote.incomingCall("a1", type, uri, null, false);
	}

	static CallEvent established(String uri) {
		CallEvent call = ring(1, uri);
		// Answering a ringing call is how these tests get an established one.
		Instance.Calls.answerIncoming(call, new Call.DesiredMedia(false, false));
		return call;
	}

	static boolean held(CallEvent call) {
		// Only the local side of the hold state is checked, so a call the remote party holds
		// counts as not held.
		return Instance.Calls.isHeld(call).local == Call.HoldState.Held;
	}

	@Test
	public void callsAreFoundAndClosedWhenTheyEnd() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent bob = established("sip:bob@example.org");
		CallEvent ann = ring(1, "sip:ann@example.org");
		CallUtil.setLastControlledCall(bob);

		assertSame(bob, CallUtil.getCallById(bob.getEventId()));
		assertNull(CallUtil.getCallById(0));
		// The running call is the established bob, not the ringing ann, and the count of two means
		// each call is in a group of its own.
		assertSame(bob, CallUtil.getRunningCallEvent());
		assertEquals(Arrays.asList(ann), CallUtil.getCallsInState(Call.State.IncomingRinging));
		assertSame(bob, CallUtil.getLastControlledCall());
		assertEquals(2, CallUtil.getGroupsWithNonTerminalCallsCount());

		// Once bob turns terminal it leaves the repository and the last controlled call is cleared
		// with it, so no stale reference remains.
		Instance.Remote.setState(bob, Call.State.Terminated);
		assertFalse(CallUtil.isCallInRepository(bob));
		assertNull(CallUtil.getLastControlledCall());
		Instance.Remote.setState(ann, Call.State.IncomingMissed);
		// A missed call is terminal too, so with both calls ended nothing is left.
		assertTrue(CallUtil.noCallExist());
	}

	@Test
	public void failedCallStaysWhileTheCallScreenIsActive() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent first = ring(1, "sip:bob@example.org");
		Instance.Remote.setState(first, Call.State.Busy);
		// With no call screen active, a Busy call is removed straight away.
		assertTrue("no call screen: closed at once", CallUtil.noCallExist());

		CallEvent call = ring(1, "sip:ann@example.org");
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		mScreen = Robolectric.buildActivity(CallActivity.class, shown).setup();
		// While the screen is resumed, a call in Error stays as the error call and the only
		// terminal one; stopping the screen releases it.
		Instance.Remote.setState(call, Call.State.Error);
		assertSame(call, CallUtil.getErrorCallEvent());
		assertEquals(Arrays.asList(call), CallUtil.getTerminalCalls());

		mScreen.pause().stop();
		assertTrue(CallUtil.noCallExist());
	}

	@Test
	public void redirectHoldsOrIgnoresTheCallUntilItEnds() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallUtil util = CallUtil.getInstance();
		CallEvent talk = established("sip:bob@example.org");

		// Attended transfer holds the call while the redirect runs and cancel resumes it,
		// returning the mode to REDIRECT_NONE; plain transfer keeps the call held after finish and
		// clears the redirect state.
		util.beginRedirect(talk, CallUtil.REDIRECT_ATT_TRANSFER);
		assertTrue(held(talk));
		util.cancelRedirect();
		assertFalse(held(talk));
		assertEquals(CallUtil.REDIRECT_NONE, util.getRedirectMode());

		util.beginRedirect(talk, CallUtil.REDIRECT_TRANSFER);
		util.finishRedirect();
		assertNull(util.getRedirectState());
		assertTrue("finish leaves the call held", held(talk));

		CallEvent ringing = ring(1, "sip:ann@example.org");
		// Forwarding a ringing call ignores it rather than holding it, and the mode stays set
		// until the engine reports the call as forwarded.
		util.beginRedirect(ringing, CallUtil.REDIRECT_FORWARD);
		assertEquals(Call.State.IncomingIgnored, Instance.Calls.getState(ringing));
		assertEquals(CallUtil.REDIRECT_FORWARD, util.getRedirectMode());
		Instance.Remote.setState(ringing, Call.State.IncomingForwarded);
		assertEquals(CallUtil.REDIRECT_NONE, util.getRedirectMode());
	}

	@Test
	public void conferencesJoinSplitHoldAndSwitch() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent bob = established("sip:bob@example.org");
		CallEvent ann = established("sip:ann@example.org");
		String bobConf = Instance.Calls.Conferences.get(bob);
		// Each established call starts in its own conference, so bob's only alternative is ann's.
		assertEquals(Arrays.asList(Instance.Calls.Conferences.get(ann)), CallUtil.getAlternativeConferences(bob));

		// After join both calls report the same conference id, which holds two calls and has
		// active audio.
		CallUtil.join(bobConf, Instance.Calls.Conferences.get(ann));
		String joined = Instance.Calls.Conferences.get(bob);
		assertEquals(joined, Instance.Calls.Conferences.get(ann));
		assertTrue(CallUtil.isConference(ann));
		assertEquals(2, CallUtil.getCallEvents(joined).size());
		assertTrue("the joined conference is active", Instance.Calls.getMediaStatus(bob).audio.incomingActive);

		// Holding one member holds every call in its conference, and releasing it resumes them
		// all.
		CallUtil.setHeld(bob, true);
		assertTrue(held(bob) && held(ann));
		CallUtil.setHeld(bob, false);
		assertFalse(held(bob) || held(ann));

		// split moves ann into a conference of its own, left held; switching to that conference
		// makes it active and holds the rest.
		CallUtil.split(ann);
		assertFalse(CallUtil.isConference(bob));
		assertTrue(held(ann));
		CallUtil.switchToConference(Instance.Calls.Conferences.get(ann));
		assertTrue("the others are held", held(bob));

		// Only one call is resumed, bob, the first held call in the list, so ann stays held.
		CallUtil.unholdFirst();
		assertFalse("the first held call in list order", held(bob));
		assertTrue(held(ann));
	}

	@Test
	public void attendedTransferPairsWithTheOtherSipCall() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		// The tel: call counts in neither SIP count, so two conferences and two established SIP
		// calls mean only bob and ann.
		CallEvent cellular = ring(0, "tel:123");
		CallEvent held = established("sip:bob@example.org");
		CallEvent consult = established("sip:ann@example.org");
		assertEquals(2, CallUtil.getSipConferencesCount());
		assertEquals(2, CallUtil.getEstablishedSipCallCount());

		// The transfer pairs consult with the other established SIP call, bob, and removes both;
		// the ringing tel: call remains as the only non-terminal call.
		CallUtil.attendedTransfer(consult);
		assertFalse(CallUtil.isCallInRepository(held));
		assertFalse(CallUtil.isCallInRepository(consult));
		assertEquals(Arrays.asList(cellular), CallUtil.getNonTerminalCalls());
	}

	@Test
	public void hdAudioNeedsActiveAudioAndAWidebandPayload() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent call = established("sip:bob@example.org");
		// With the default payload the established call is not HD; setting the payload the engine
		// reports turns it HD, and holding, which stops the audio, turns it off again.
		assertFalse("PCMU", CallUtil.callUsesHDAudio(call));
		Instance.Remote.setPayload(call, "9");
		assertTrue("G.722", CallUtil.callUsesHDAudio(call));
		Instance.Calls.setHeld(call, true);
		assertFalse("no audio while held", CallUtil.callUsesHDAudio(call));
	}

	@Test
	public void maximumOfConcurrentCallsDependsOnTheBusinessMode() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		// With business mode unset the limit is 1; setting isBusiness to 2 gives 0 until the
		// preference is set, and then the preference value is returned.
		assertEquals("no limit set outside business modes", 1, CallUtil.getMaxAllowedCalls());
		SoftphoneGuiContext.instance().isBusiness.set(2);
		assertEquals(0, CallUtil.getMaxAllowedCalls());
		Instance.preferences.maxNumberOfConcurrentCalls.set(3);
		assertEquals(3, CallUtil.getMaxAllowedCalls());
	}

	@Test
	public void zrtpFlagsComeFromTheCallsAccount() throws Exception {
		TestApp.start("<provisioning><account><id>a1</id></account>"
				+ "<account><id>a2</id><zrtpCallerIdFeature>0</zrtpCallerIdFeature><zrtpMitm>1</zrtpMitm></account></provisioning>");
		CallEvent plain = ring(1, "sip:bob@example.org");
		CallEvent strict = Instance.Remote.incomingCall("a2", 1, "sip:ann@example.org", null, false);
		CallEvent unknown = Instance.Remote.incomingCall("gone", 1, "sip:eve@example.org", null, false);

		// Account a1 leaves both ZRTP tags out, so caller ID stays on and MITM off, while a2 sets
		// them the other way round; for a call on an account id missing from provisioning, caller
		// ID is off and MITM on.
		assertTrue("unset is on", CallUtil.isZrtpCallerIdFeatureOn(plain));
		assertFalse(CallUtil.isZrtpCallerIdFeatureOn(strict));
		assertFalse(CallUtil.isZrtpCallerIdFeatureOn(unknown));
		assertFalse(CallUtil.isZrtpMitmInAccount(plain));
		assertTrue(CallUtil.isZrtpMitmInAccount(strict));
		assertTrue("a removed account counts as MITM", CallUtil.isZrtpMitmInAccount(unknown));
	}

	@Test
	public void videoControlsNeedASipCallOnAVideoReadyAccount() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		CallEvent call = ring(1, "sip:bob@example.org");
		// Video controls wait for the account to register, and a tel: call gets none even then.
		assertFalse("not registered", CallUtil.shouldShowVideoControls(call));
		Instance.Remote.registration("a1", RegistrationState.Registered);
		assertTrue(CallUtil.shouldShowVideoControls(call));
		assertFalse("cellular", CallUtil.shouldShowVideoControls(ring(0, "tel:123")));
	}

	@Test
	public void smartContactsShowVideoControlsOnlyForARingingVideoOffer() throws Exception {
		TestApp.start("<provisioning><account><id>a1</id><smartContacts>1</smartContacts></account></provisioning>");
		Instance.Remote.registration("a1", RegistrationState.Registered);
		Instance.Remote.addContact(ContactSource.from("smart"), "Bob", "sip:bob@example.org");
		// The last argument offers video; with smart contacts, controls show only for that ringing
		// offer, not for a plain call to the same contact and not once the video call is answered.
		CallEvent video = Instance.Remote.incomingCall("a1", 1, "sip:bob@example.org", null, true);
		assertTrue("ringing with a video offer", CallUtil.shouldShowVideoControls(video));
		assertFalse(CallUtil.shouldShowVideoControls(ring(1, "sip:bob@example.org")));
		Instance.Calls.answerIncoming(video, new Call.DesiredMedia(true, true));
		assertFalse(CallUtil.shouldShowVideoControls(video));
	}
}
