/*
 * These tests check that RecentConversationAdapter rows get contact photos through the
 * process-wide AvatarBitmapFetcher. Binding a row starts a load off the main thread, and the
 * fetcher caches one drawable per ContactId. The fetcher then posts a hand-over to the main
 * looper, which sets the row's icon. setUp adds three contacts with PNG photos and an adapter
 * holding one item, and tearDown flushes the cache and drops the singleton. Tests must wait for
 * the cache and then idle the main looper before checking icons.
 */
package cz.dorvezo.message;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.TestApp;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.contact.AvatarBitmapFetcher;
import cz.dorvezo.softphone.message.RecentConversationAdapter;
import cz.dorvezo.softphone.message.data.RCItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Contact rows load the photos through AvatarBitmapFetcher. */
@RunWith(RobolectricTestRunner.class)
public class AvatarBitmapFetcherTest {
	private static final ContactSource COMPANY = ContactSource.from("company");
	private RecentConversationAdapter mAdapter;
	private ListView mList;
	/** Ann, Ben and Cid, each with a photo. */
	private final ContactId[] mIds = new ContactId[3];

	@Before
	public void setUp() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		String[] names = {"Ann", "Ben", "Cid"};
		for (int i = 0; i < 3; i++) {
			// The contacts get sip:100, sip:101 and sip:102 at example.org.
			mIds[i] = Instance.Remote.addContact(COMPANY, names[i], "sip:10" + i + "@example.org");
			File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), names[i] + ".png");
			try (FileOutputStream out = new FileOutputStream(photo)) {
				// A blank 16 by 16 PNG only has to decode, so each contact has a photo file.
				Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Instance.Contacts.get(mIds[i]).setChildValue("photo", photo.getPath());
		}
		SoftphoneActivity activity = Robolectric.buildActivity(SoftphoneActivity.class).setup().get();
		mList = new ListView(activity);
		mAdapter = new RecentConversationAdapter(new ArrayList<>(), activity, COMPANY);
		// The tests read positions 1 to 3 as Ann, Ben and Cid, after the item at position 0.
		mAdapter.setItems(new ArrayList<>(Arrays.asList(new RCItem("Contacts"))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fetcher is one for the process: the next test gets a new one. */
	@After
	public void tearDown() throws Exception {
		AvatarBitmapFetcher.getInstance().onFlushCache();
		// Clearing the private static field makes getInstance build a fresh fetcher in the next
		// test.
		Field instance = AvatarBitmapFetcher.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Waits until the photo is cached and its hand-over is posted to the main thread. */
	private static void awaitLoaded(ContactId id) throws InterruptedException {
		// Tries up to 500 times at 10 ms each, about 5 seconds. It stops once the drawable is
		// cached and the main looper has a task pending, which is the posted hand-over.
		for (int i = 0; i < 500 && (AvatarBitmapFetcher.getInstance().getDrawable(id) == null
				|| shadowOf(Looper.getMainLooper()).isIdle()); i++)
			Thread.sleep(10);
	}

	private static Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.id.contact_icon)).getDrawable();
	}

	@Test
	public void eachRowGetsItsPhotoCachedAndAgainAfterAFlush() throws Exception {
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = mAdapter.getView(i + 1, null, mList);
			// Before the photo loads, the row already shows a placeholder icon, never null.
			assertNotNull(icon(rows[i]));
		}
		for (ContactId id : mIds) awaitLoaded(id);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 3; i++) {
			assertTrue(icon(rows[i]) instanceof RoundedBitmapDrawable);
			// The row holds the same drawable object the cache holds, not a copy built separately.
			assertSame(AvatarBitmapFetcher.getInstance().getDrawable(mIds[i]), icon(rows[i]));
		}
		// A second binding takes the cached drawable.
		View row = mAdapter.getView(1, null, mList);
		shadowOf(Looper.getMainLooper()).idle();
		// Binding position 1 again takes the cached drawable at once.
		assertSame(icon(rows[0]), icon(row));

		RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		// TRIM_MEMORY_COMPLETE empties the cache, so the next binding shows the placeholder and
		// loads the photo again.
		assertNull(AvatarBitmapFetcher.getInstance().getDrawable(mIds[0]));
		row = mAdapter.getView(1, null, mList);
		assertFalse(icon(row) instanceof RoundedBitmapDrawable);
		awaitLoaded(mIds[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(icon(row) instanceof RoundedBitmapDrawable);
	}

	@Test
	public void photoIsNotHandedToARowShowingAnotherContact() throws Exception {
		View row = mAdapter.getView(1, null, mList);
		// The row is recycled for Ben before Ann's photo arrives. After both loads finish, the row
		// must show Ben's photo, so Ann's late hand-over is not applied to it.
		mAdapter.getView(2, row, mList);
		awaitLoaded(mIds[0]);
		awaitLoaded(mIds[1]);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(AvatarBitmapFetcher.getInstance().getDrawable(mIds[1]), icon(row));
	}
}
