/*
 * Exercises RecentConversationAdapter, which lists the RCItems it is given (section headers and
 * recent-message items) followed by the contacts of one source. setUp starts the app and a
 * SoftphoneActivity, which give the adapter a context and a ListView parent for rows. fill builds
 * a fresh adapter for COMPANY and hands it the items. row renders a position without a recycled
 * view. The tests check counts, row text and avatars, toggling the check state through
 * handleCheckStateChanged and getItemsToSend, and search filtering with bold highlighting of
 * matches.
 */
package cz.dorvezo.message;

import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.TestApp;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.RecentConversationAdapter;
import cz.dorvezo.softphone.message.data.RCItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The share target list: headers and recent messages, then the contacts of the source. */
@RunWith(RobolectricTestRunner.class)
public class RecentConversationAdapterTest {
	/**
	 * The source whose contacts are appended after the items.
	 */
	private static final ContactSource COMPANY = ContactSource.from("company");
	private SoftphoneActivity mActivity;
	private ListView mList;
	private RecentConversationAdapter mAdapter;

	@Before
	public void setUp() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		mActivity = Robolectric.buildActivity(SoftphoneActivity.class).setup().get();
		// Used only as the parent passed to getView.
		mList = new ListView(mActivity);
	}

	private void fill(RCItem... items) {
		// Every call builds a new adapter, so check state and search from earlier calls do not
		// carry over. The tests add their contacts before calling this.
		mAdapter = new RecentConversationAdapter(new ArrayList<>(), mActivity, COMPANY);
		mAdapter.setItems(new ArrayList<>(Arrays.asList(items)));
	}

	private View row(int position) {
		// Passing a null convertView always inflates a fresh row, so the assertions do not depend
		// on view reuse.
		return mAdapter.getView(position, null, mList);
	}

	private static TextView text(View row, int id) {
		return row.findViewById(id);
	}

	private CharSequence name(int position) {
		return text(row(position), R.id.contact_name).getText();
	}

	@Test
	public void listsHeadersAndMessagesThenContactsFetchedPageByPage() throws Exception {
		// Added from 29 down to 0, so finding Person 00 right after the header shows that contacts
		// are ordered by name, not by insertion.
		for (int i = 29; i >= 0; i--)
			Instance.Remote.addContact(COMPANY, String.format("Person %02d", i), "sip:" + (100 + i) + "@example.org");
		// A contact without a number, together with a contact from another source, should not
		// appear in the list.
		Instance.Remote.addContact(COMPANY, "No Number");
		Instance.Remote.addContact(ContactSource.from("other"), "Elsewhere", "sip:999@example.org");
		EventStream team = Instance.Events.getStream("group:team", true);
		MessageEvent toTeam = null;
		for (String who : new String[]{"Ann", "Ben"})
			Instance.Events.post(toTeam = new MessageEvent(0, "a1", team, 1, null, "from " + who, new RemoteUser(who, "sip:" + who + "@example.org", null)));
		RCItem single = new RCItem(Instance.Remote.message("a1", "sip:555@example.org", "Bob", "hello"));
		fill(new RCItem("Recent"), single, new RCItem(toTeam), new RCItem("Contacts"));

		// 34 = 4 given items + 30 numbered company contacts; No Number and Elsewhere are left out.
		assertEquals(34, mAdapter.getCount());
		View header = row(0);
		assertEquals("Recent", text(header, R.id.rc_item_section_name).getText().toString());
		// A header row hides the item part of the layout.
		assertEquals(View.GONE, header.findViewById(R.id.item).getVisibility());
		View message = row(1);
		assertEquals("Bob", text(message, R.id.contact_name).getText().toString());
		assertEquals("hello", text(message, R.id.message_text).getText().toString());
		// A single conversation shows a rounded bitmap avatar; a group without a picture gets an
		// AvatarDrawable.
		assertTrue(((ImageView) message.findViewById(R.id.user_photo_icon)).getDrawable() instanceof RoundedBitmapDrawable);
		message = row(2);
		// Group senders are listed newest first.
		assertEquals("Ben, Ann", text(message, R.id.contact_name).getText().toString());
		assertTrue(((ImageView) message.findViewById(R.id.user_photo_icon)).getDrawable() instanceof AvatarDrawable);
		// The group's own picture, once the server sets it.
		File picture = new File(mActivity.getFilesDir(), "team.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Once the stream's avatar attribute points at the PNG, a freshly rendered group row shows
		// it as a rounded bitmap.
		Instance.Remote.streamAttribute("group:team", "avatar", picture.getPath());
		assertTrue(((ImageView) row(2).findViewById(R.id.user_photo_icon)).getDrawable() instanceof RoundedBitmapDrawable);
		// Contacts start right after the Contacts header at position 3, so Person 00 is at 4 and
		// Person 29 at 33.
		assertEquals("Person 00", name(4).toString());
		assertEquals("Person 29", name(33).toString());
		assertEquals("Contacts", text(row(3), R.id.rc_item_section_name).getText().toString());

		View contact = row(5);
		assertEquals(View.VISIBLE, contact.findViewById(R.id.contact_icon).getVisibility());
		// A message row's view reused for a contact: no message avatar.
		assertEquals(View.GONE, mAdapter.getView(5, row(1), mList).findViewById(R.id.user_photo_icon).getVisibility());
		// Toggling takes the row view and records its position. The check icon then shows both on
		// this view and on a newly rendered row 5, so the adapter keeps the state by position.
		mAdapter.handleCheckStateChanged(contact);
		assertEquals(Arrays.asList(5), new ArrayList<>(mAdapter.getItemsToSend()));
		assertEquals(View.VISIBLE, contact.findViewById(R.id.user_photo_check_icon).getVisibility());
		assertEquals(View.VISIBLE, row(5).findViewById(R.id.user_photo_check_icon).getVisibility());
		// A second toggle on the same row unchecks it.
		mAdapter.handleCheckStateChanged(contact);
		assertTrue(mAdapter.getItemsToSend().isEmpty());
		assertEquals(View.GONE, contact.findViewById(R.id.user_photo_check_icon).getVisibility());
	}

	@Test
	public void searchMatchesEveryWordInNamesOrEntriesAndHighlightsThem() {
		Instance.Remote.addContact(COMPANY, "Bob Smith", "sip:100@example.org");
		Instance.Remote.addContact(COMPANY, "Alice Bobson", "sip:555123@example.org");
		Instance.Remote.addContact(COMPANY, "Carol", "sip:200@example.org");
		fill(new RCItem("Contacts"));
		// Three contacts plus the header.
		assertEquals(4, mAdapter.getCount());

		mAdapter.searchContacts("bob", null);
		// "bob" matches "Bob Smith" and "Alice Bobson", giving header + 2. Alice sorts first, so
		// Bob Smith is at position 2.
		assertEquals(3, mAdapter.getCount());
		CharSequence title = name(2);
		assertEquals("Bob Smith", title.toString());
		StyleSpan[] spans = ((Spanned) title).getSpans(0, title.length(), StyleSpan.class);
		// One bold span over characters 0 to 3, which is the matched "Bob".
		assertEquals(1, spans.length);
		assertEquals(0, ((Spanned) title).getSpanStart(spans[0]));
		assertEquals(3, ((Spanned) title).getSpanEnd(spans[0]));

		// A digit query matches inside Alice's number 555123.
		mAdapter.searchContacts("5123", null);
		assertEquals(2, mAdapter.getCount());
		assertEquals("Alice Bobson", name(1).toString());
		// Every word must match: Alice Bobson has "bob" but no "sm", so only Bob Smith remains.
		mAdapter.searchContacts("bob sm", null);
		assertEquals(2, mAdapter.getCount());
		assertEquals("Bob Smith", name(1).toString());
		mAdapter.searchContacts("zed", null);
		// With no match, only the header is left.
		assertEquals(1, mAdapter.getCount());

		// Checks the header row, then clears the query: clearing empties the selection and
		// restores all four rows.
		mAdapter.handleCheckStateChanged(row(0));
		mAdapter.searchContacts("", null);
		assertTrue(mAdapter.getItemsToSend().isEmpty());
		assertEquals(4, mAdapter.getCount());
		// Without a query, titles are plain text with no spans.
		assertFalse(name(2) instanceof Spanned);

		// Contacts alone, with no header.
		fill();
		// With no items, contacts start at position 0, and Alice comes first by name.
		assertEquals("Alice Bobson", name(0).toString());
	}
}
