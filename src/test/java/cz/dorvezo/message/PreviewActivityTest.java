/*
 * Drives PreviewActivity with share intents and checks which messages end up in the event history.
 * setUp creates a conversation with Bob so that mBobStream is a real stream key. share builds an
 * intent that chooses one number. open adds Bob's stream and one unknown stream whenever a contact
 * list is present, then sets up the activity. send types the text and clicks send. sent reads the
 * outgoing events, newest first. The tests assert on how many events go out, their target streams,
 * bodies and attachment transients, and on whether the activity finishes with RESULT_OK.
 */
package cz.dorvezo.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.TestApp;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.PreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Shares go out through PreviewActivity to the chosen numbers and streams. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
	/**
	 * The key of the stream created by Bob's incoming message, used as a chosen share target.
	 */
	private String mBobStream;

	@Before
	public void setUp() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		mBobStream = Instance.Remote.message("a1", "sip:200@example.org", "Bob", "hi").getStreamKey();
	}

	private static Intent share(String type) {
		// The single chosen number, sip:100, produces the stream "single:100" seen in the
		// assertions. The type may be null, to cover a share that has no type.
		return new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).setType(type)
				.putStringArrayListExtra(PreviewActivity.SELECTED_CONTACT_LIST, new ArrayList<>(Arrays.asList("sip:100@example.org")));
	}

	private Activity open(Intent intent) {
		// Streams are added only next to a contact list, so an intent built by hand keeps whatever
		// stream list the test gave it. The unknown stream never yields an event: one number plus
		// Bob gives exactly two sends.
		if (intent.hasExtra(PreviewActivity.SELECTED_CONTACT_LIST))
			intent.putStringArrayListExtra(PreviewActivity.SELECTED_STREAM_LIST, new ArrayList<>(Arrays.asList(mBobStream, "single:unknown")));
		// setup() runs the activity through create, start and resume, so its view is built from
		// the intent before any assertion.
		return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
	}

	private static Activity send(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.edit_message_view)).setText(text);
		// The click sends at once, so the history can be read straight after this returns.
		activity.findViewById(R.id.send_button).performClick();
		return activity;
	}

	/** The outgoing messages, newest first. */
	private static Event[] sent() {
		EventQuery query = new EventQuery();
		query.directionMask = 2;
		return Instance.Events.fetch(query).events;
	}

	private static Uri file(String name) throws Exception {
		// Written under the app's files directory so the app's FileProvider can expose it through
		// getContentUri.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 8×8 PNG, so the file is never empty. It is PNG data even for names ending in .mp4
			// or .pdf, so the tests rely only on the intent type for media handling.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A plain file Uri, unlike the content Uri built in the image test.
		return Uri.fromFile(file);
	}

	@Test
	public void sharedImageGoesToEachChosenNumberAndStream() throws Exception {
		// From the app's own FileProvider: the image is copied for sending.
		Uri image = SoftphoneApplication.getContentUri(new File(file("photo.png").getPath()));
		// An image share shows the image preview and hides the video view.
		Activity activity = open(share("image/png").putExtra(Intent.EXTRA_STREAM, image));
		assertNotNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
		assertEquals(View.GONE, activity.findViewById(R.id.video_view).getVisibility());
		send(activity, "look");

		Event[] sent = sent();
		// Two events: the older, sent[1], goes to the chosen number and the newer, sent[0], to
		// Bob's stream. The number is therefore sent before the streams, and "single:unknown" is
		// skipped.
		assertEquals(2, sent.length);
		assertEquals(Arrays.asList("single:100", mBobStream), Arrays.asList(sent[1].getStreamKey(), sent[0].getStreamKey()));
		for (Event event : sent) {
			assertEquals("look", ((MessageEvent) event).getBody());
			// The attachment transient holds the path of a non-empty copy of the shared image.
			assertTrue(new File((String) event.transients.get(MessageUtil.ATTACHMENT)).length() > 0);
			assertEquals("image", event.transients.get("attachmentType"));
		}
		assertTrue(activity.isFinishing());
		// After a successful send the activity finishes and reports RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void textIsSentAlone_videoAsVideo() throws Exception {
		assertTrue(send(open(share("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")), "hello there").isFinishing());
		MessageEvent text = (MessageEvent) sent()[0];
		// The body is the edited text, not the shared EXTRA_TEXT, and a text share carries no
		// attachment.
		assertEquals("hello there", text.getBody());
		assertNull(text.transients.get(MessageUtil.ATTACHMENT));

		Uri video = file("clip.mp4");
		Activity activity = open(share("video/mp4").putExtra(Intent.EXTRA_STREAM, video));
		// A video share shows the video view and hides the image view.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.image_view).getVisibility());
		// An empty text is still sent when there is an attachment.
		assertTrue(send(activity, "").isFinishing());
		Event clip = sent()[0];
		// A file Uri is not copied: the attachment path is the Uri's own path.
		assertEquals(video.getPath(), clip.transients.get(MessageUtil.ATTACHMENT));
		assertEquals("video", clip.transients.get("attachmentType"));
		// 4 = the text and the video, each sent to the number and to Bob.
		assertEquals(4, sent().length);
		// Chosen streams alone, with no contact list.
		assertTrue(send(open(new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).setType("text/plain")
				.putStringArrayListExtra(PreviewActivity.SELECTED_STREAM_LIST, new ArrayList<>(Arrays.asList(mBobStream)))), "bye").isFinishing());
		// With only a stream list, the message goes to Bob's stream alone.
		assertEquals(mBobStream, sent()[0].getStreamKey());
	}

	@Test
	public void incompleteOrUnknownSharesSendNothing() throws Exception {
		// Stream count taken before opening, to show that opening an incomplete share creates no
		// stream.
		int streams = Instance.Events.fetch(new StreamQuery()).streams.length;
		// An intent with no type and no extras closes the activity at once, as does a share whose
		// type is null.
		assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)).isFinishing());
		assertTrue(open(share(null)).isFinishing());
		assertEquals(streams, Instance.Events.fetch(new StreamQuery()).streams.length);

		// An unsupported type does not finish the activity when send is pressed, and nothing goes
		// out.
		assertFalse(send(open(share("application/pdf").putExtra(Intent.EXTRA_STREAM, file("doc.pdf"))), "doc").isFinishing());
		// A text share with no EXTRA_TEXT and an empty edit field also sends nothing.
		assertFalse(send(open(share("text/plain")), "").isFinishing());
		assertEquals(0, sent().length);
	}
}
