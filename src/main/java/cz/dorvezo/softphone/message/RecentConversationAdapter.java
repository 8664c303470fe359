/*
 * Backs a list that mixes non-contact rows (section headers and recent message conversations) with
 * contact rows fetched page by page from a ContactSource. setItems stores the list, copies its
 * header and message rows into mNonContactItems and loads the first page of contacts. getCount
 * reports those rows plus the source's full contact count under mContactFilter, so getItem fetches
 * more contacts when asked for a position past the loaded rows. addAll rebuilds mRCItemList with
 * the non-contact rows first, then every contact fetched so far. searchContacts turns text into an
 * index query, and reload restricts the filter to the matched ids. getView binds a recycled holder
 * by row type and shows a check icon for positions that handleCheckStateChanged toggled into
 * mItemsToSend.
 */
package cz.dorvezo.softphone.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.softphone.contact.AvatarBitmapFetcher;
import cz.dorvezo.softphone.contact.BitmapHolder;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.contact.PhotoInfo;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.RCItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.softphone.widget.MultiImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class RecentConversationAdapter extends BaseAdapter {


	/**
	 * Extra contacts fetched beyond the requested position, so scrolling a few more rows does not
	 * query again.
	 */
	private static final int PREFETCH_SIZE = 10;
	private ArrayList<RCItem> mRCItemList;

	@Nullable
	private  ContactSource mContactSource;

	@Nullable
	ArrayList<String> mSearchIds;

	/**
	 * Header and message rows from the last non-empty setItems. addAll and reload always put them
	 * first; an empty or null list leaves the previous copy.
	 */
	private ArrayList<RCItem> mNonContactItems;
	private String mSearchString;

	/**
	 * Every contact fetched so far, in alphabetical order. Its size is the offset for the next
	 * fetch.
	 */
	ArrayList<Contact> mContacts = new ArrayList<>();
	private LayoutInflater mInflater;
	/**
	 * Holds row positions, not items; reload clears it, since positions then refer to the new
	 * rows. setItems does not.
	 */
	private HashSet<Integer> mItemsToSend = new HashSet<>();
	/**
	 * When ids is null there is no id restriction. An empty array means a search matched nothing,
	 * and getCount then counts no contacts.
	 */
	private ContactQuery mContactFilter = new ContactQuery();

	OnRCItemClicked mOnRCItemClicked;

	public void setRCItemList(ArrayList<RCItem> rcItemList) {
		mRCItemList = rcItemList;
	}

	public RecentConversationAdapter(ArrayList<RCItem> rcItemList, Activity context, @Nullable  ContactSource source) {
		mRCItemList = rcItemList;
		mInflater = LayoutInflater.from(context);
		mContactSource = source;
	}

	public ContactQuery getContactFilter() {
		return mContactFilter;
	}

	public void setOnRCItemClicked(OnRCItemClicked onMenuItemClicked) {
		mOnRCItemClicked = onMenuItemClicked;
	}

	public HashSet<Integer> getItemsToSend() {
		return mItemsToSend;
	}

	public void setSearchString(String searchString) {
		mSearchString = searchString;
	}

	public interface OnRCItemClicked {
		void onRCItemClicked(@NonNull RCItem rcItem, @NonNull View convertView, int position);
	}

	public void setItems(ArrayList<RCItem> items) {
		mRCItemList = items;
		setNonContactItems(items);
		// The current row count is passed as the position to cover, so the first page reaches past
		// the existing rows.
		loadContacts(mRCItemList.size());
	}

	private void setNonContactItems(ArrayList<RCItem> rcItems) {
		if (rcItems == null || rcItems.size() == 0)
			return;
		mNonContactItems = new ArrayList<>();
		for (int i = 0; i < mRCItemList.size(); i++) {
			// keep headers and messages
			if (mRCItemList.get(i).getRCItemType() == RCItem.TYPE_HEADER || mRCItemList.get(i).getRCItemType() == RCItem.TYPE_MESSAGE)
				mNonContactItems.add(mRCItemList.get(i));
		}
	}

	public void addAll(Collection<? extends Contact> contacts) {
		// Without a list, fetched contacts are dropped and not added to mContacts.
		if (mRCItemList == null)
			return;
		mContacts.addAll(contacts);

		// The shared list is rebuilt, not appended to. For example, 2 headers and 3 messages plus
		// 10 fetched contacts give 15 rows, with contacts starting at position 5.
		mRCItemList.clear();
		if (mNonContactItems != null)
			mRCItemList.addAll(mNonContactItems);


		for (int i=0; i < mContacts.size(); i++) {
			mRCItemList.add(new RCItem(mContacts.get(i)));
		}
	}


	@Override
	public int getCount() {
		if (mContactSource == null) //message mode
			return getNonContactItemsSize();

		if (mContactFilter.ids != null && mContactFilter.ids.length <= 0) //search
			return getNonContactItemsSize();

		// The count includes contacts not yet fetched, so the list may ask for positions beyond
		// mRCItemList, and getItem fills that gap.
		return Instance.Contacts.getCount(mContactSource, mContactFilter) + getNonContactItemsSize();
	}

	private int getNonContactItemsSize() {
		return mNonContactItems == null ? 0 : mNonContactItems.size();
	}

	private void loadContacts(int originalSize) {
		if (mContactSource == null)
			return;

		/*
		 * Number of contacts to fetch so that the requested position is covered,
		 * plus a prefetch margin.
		 */
		final int numberOfElements = originalSize - mContacts.size() + PREFETCH_SIZE + getNonContactItemsSize();

		// Set on every fetch so that only contacts with phone numbers are fetched, the same filter
		// getCount uses.
		mContactFilter.onlyWithPhoneNumbers = true;

		final ArrayList<Contact> buffer = new ArrayList<>(numberOfElements);

		final ContactIterator it = Instance.Contacts.iterateAlphabetically(
				mContactSource,
				mContactFilter,
				mContacts.size(),
				numberOfElements);
		while (it.hasNext())
			buffer.add(new Contact(it.next()));
		// An empty page leaves the list unchanged.
		if (!buffer.isEmpty())
			addAll(buffer);
	}

	public void reload(@Nullable String[] contactIds, @Nullable ContactSource source, @Nullable String searchString, @Nullable ArrayList<String> searchIds) {
		mSearchIds = searchIds;
		mSearchString = searchString;
		mContactSource = source;
		mContactFilter.ids = contactIds;
		mContactFilter.onlyWithPhoneNumbers = true;
		// Contacts are dropped here and mContacts is replaced. They are fetched again through
		// getItem when notifyDataSetChanged makes the list ask for rows.
		mRCItemList.clear();
		// Checked positions would now refer to other rows.
		mItemsToSend.clear();

		//Keep the non contact items like section headers in the list.
		if (getNonContactItemsSize() > 0)
			mRCItemList.addAll(mNonContactItems);
		mContacts = new ArrayList<>();
		notifyDataSetChanged();
	}

	/**
	 * Filter contacts.
	 *
	 * @param text  search text, cannot be null.
	 * @param limit maximum number of matches, or null.
	 */
	public void searchContacts(@NonNull String text, Integer limit) {

		String[] idArray = null;
		ArrayList<String> ids = null;
		final IndexMatch[] searchMatches;

		if (!TextUtils.isEmpty(text)) {

			// Every space-separated word must match, through an AND of ORs. For "jo sm", both "jo"
			// and "sm" must each be a display-name prefix or occur inside the contact entries.
			final String[] parts = text.split(" ");
			final IndexQuery.And and = new IndexQuery.And();
			{
				// Reads mContactSource.value, so a source must be set before searching with
				// non-empty text.
				and.add(new IndexQuery.Exact("source", mContactSource.value));

				for (String s : parts) {
					final IndexQuery.Or or = new IndexQuery.Or();
					or.add(new IndexQuery.Prefix("displayName", s));
					or.add(new IndexQuery.Wildcard("contactEntries", "*" + s + "*"));
					and.add(or);
				}
			}

			// A null limit is passed as 0.
			searchMatches = Instance.Contacts.search(and, limit == null ? 0 : limit, true, text);

			idArray = new String[searchMatches.length];
			ids = new ArrayList<>(searchMatches.length);
			for (int i = 0; i < searchMatches.length; i++) {
				idArray[i] = searchMatches[i].document.id;
				ids.add(searchMatches[i].document.id);
			}
		}

		// Empty text leaves both the id array and the id list null, so reload lifts the id
		// restriction and all contacts show again.
		reload(idArray, mContactSource, text, ids);
	}

	@Override
	public RCItem getItem(int position) {
		// The position is passed as the size to cover, so the fetch reaches past it by the
		// prefetch margin.
		if (position >= mRCItemList.size()) //was the object loaded?
			loadContacts(position);
		return mRCItemList.get(position);
	}


	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view gets a holder as its tag, while a recycled view reuses its tag. The holder's
		// position is updated because it may have served another row.
		final View view = convertView == null ? initView(parent, position) : convertView;

		final RCItemViewHolder holder = (RCItemViewHolder) view.getTag();
		final RCItem item = getItem(position);
		holder.position = position;
		if (item == null) {
			return view;
		}
		switch (item.getRCItemType()) {

			case RCItem.TYPE_MESSAGE:
				setMessageEvent(holder, item);
				// The listener captures this bind's item and position; rebinding the view replaces
				// it.
				holder.itemView.setOnClickListener(v -> {
					if (mOnRCItemClicked != null)
						mOnRCItemClicked.onRCItemClicked(item, view, position);
				});
				break;
			case RCItem.TYPE_CONTACT:
				setContact(holder, item);
				holder.itemView.setOnClickListener(v -> {
					if (mOnRCItemClicked != null) mOnRCItemClicked.onRCItemClicked(item, view, position);
				});
				break;
			// A header hides the item body and shows only the section name; it then falls through
			// to the empty default.
			case RCItem.TYPE_HEADER:
				holder.itemView.setVisibility(View.GONE);
				holder.headerView.setText(item.getHeaderText());
				holder.headerView.setVisibility(View.VISIBLE);
			default:
				break;
		}

		// Check state is looked up by position, so it follows the row index and not the item.
		if (mItemsToSend.contains(position)) {
			holder.mCheckIcon.setVisibility(View.VISIBLE);
			holder.contactImageView.setVisibility(View.INVISIBLE);
		} else {
			holder.mCheckIcon.setVisibility(View.INVISIBLE);
			// Only message rows show this avatar; contact rows keep it hidden.
			holder.contactImageView.setVisibility(item.getRCItemType() == RCItem.TYPE_MESSAGE ? View.VISIBLE : View.GONE);
		}

		// Tapping the avatar area fires the same callback as the row, for every row type.
		holder.mUserPhotoContainer.setOnClickListener(v -> {
			if (mOnRCItemClicked != null) mOnRCItemClicked.onRCItemClicked(item, view, position);
		});

		return view;
	}

	private void setContact(RCItemViewHolder holder, RCItem item) {
		holder.mIconView.setVisibility(View.VISIBLE);
		holder.contactImageView.setVisibility(View.GONE);

		final Contact contact = item.getContact();
		if (contact == null) {
			return;
		}

		holder.itemView.setVisibility(View.VISIBLE);
		holder.headerView.setVisibility(View.GONE);

		// The name is highlighted only for contacts that are among the current search matches.
		if (!TextUtils.isEmpty(mSearchString) && mSearchIds != null && mSearchIds.size() > 0 && contact.getContactId() != null
				&& mSearchIds.contains(contact.getContactId().id)) {
			CharSequence title = Utils.highlightSearchString(mSearchString, contact.getDisplayName());
			holder.contactName.setText(title);
		} else {
			holder.contactName.setText(contact.getDisplayName());
		}
		holder.messageText.setVisibility(View.GONE);
		if (contact.getContactId() == null) {
			setDefaultDrawable(contact, holder);
			return;
		}

		// The default avatar is drawn first. When a photo file exists, the holder and photo info
		// are then handed to AvatarBitmapFetcher.
		setDefaultDrawable(contact, holder);
		holder.contactId = contact.getContactId();
		File photoPath = contact.getPhotoPath();
		if (photoPath != null) {
			final PhotoInfo photoInfo = new PhotoInfo(contact.getContactId(), photoPath);
			AvatarBitmapFetcher.getInstance().sendFetchContactBitmapMessage(photoInfo, holder);
		}
	}

	private void setDefaultDrawable(Contact contact, RCItemViewHolder holder) {
		final Drawable iconDrawable = DrawableUtil.getDefaultAvatarForContact(contact);
		setIconDrawable(holder, iconDrawable);
	}

	private static void setIconDrawable(final RCItemViewHolder holder,
	                                    final Drawable drawable) {
		holder.mIconView.setImageDrawable(drawable);
		holder.mIconView.setVisibility(View.VISIBLE);
	}

	private void setMessageEvent(RCItemViewHolder holder, RCItem item) {
		holder.mIconView.setVisibility(View.GONE);
		holder.contactImageView.setVisibility(View.VISIBLE);
		final MessageEvent messageEvent = item.getMessageEvent();

		holder.itemView.setVisibility(View.VISIBLE);
		holder.headerView.setVisibility(View.GONE);

		holder.messageText.setText(MessageUtil.getMessageText(messageEvent));

		final EventStream stream = messageEvent.getStream();
		final String userName = MessageUtil.getChatName(stream);
		holder.contactName.setText(userName);

		final boolean isGroup = MessageUtil.isGroup(stream);

		// The group avatar file is decoded on every bind. If it is missing or unreadable, a
		// default group image built from the chat name is shown.
		if (isGroup) {
			String avatarPath = stream.getAvatarPath();
			Bitmap bitmap = null;
			if (!TextUtils.isEmpty(avatarPath)) {
				bitmap = BitmapFactory.decodeFile(avatarPath);
			}

			if (bitmap != null) {
				holder.contactImageView.setImageDrawable(AvatarDrawable.getDrawableFromBitmap(bitmap));
			} else {
				holder.contactImageView.setImageDrawable(AvatarDrawable.getDefaultGroupImage(userName, userName));
			}
		} else {
			// A one-to-one stream is given directly to the MultiImageView.
			holder.contactImageView.setImageDrawable(stream);
		}
	}

	public void handleCheckStateChanged(View v) {
		handleCheckStateChanged((RCItemViewHolder) v.getTag());
	}

	/**
	 * Toggles the holder's position in mItemsToSend and switches the icons to match: while
	 * checked, the check replaces the avatar.
	 */
	public void handleCheckStateChanged(RCItemViewHolder holder) {
		if (mItemsToSend.contains(holder.position)) {
			holder.mCheckIcon.setVisibility(View.GONE);
			holder.contactImageView.setVisibility(View.VISIBLE);
			mItemsToSend.remove(holder.position);
		} else {
			holder.mCheckIcon.setVisibility(View.VISIBLE);
			holder.contactImageView.setVisibility(View.INVISIBLE);
			mItemsToSend.add(holder.position);
		}
	}


	private View initView(ViewGroup parent, int position) {
		final View view = mInflater.inflate(R.layout.recent_conversation_item, parent, false);
		final RCItemViewHolder holder = new RCItemViewHolder();
		holder.headerView = view.findViewById(R.id.rc_item_section_name);
		holder.contactImageView = view.findViewById(R.id.user_photo_icon);

		holder.contactName = view.findViewById(R.id.contact_name);
		holder.messageText = view.findViewById(R.id.message_text);
		holder.itemView = view.findViewById(R.id.item);
		holder.mIconView = view.findViewById(R.id.contact_icon);
		holder.mUserPhotoContainer = view.findViewById(R.id.contact_icon_layout);
		holder.mCheckIcon = view.findViewById(R.id.user_photo_check_icon);
		// Set when the view is inflated; getView overwrites it on every bind.
		holder.position = position;
		view.setTag(holder);
		return view;
	}

	private static class RCItemViewHolder extends BitmapHolder {
		TextView headerView;
		MultiImageView contactImageView;
		TextView contactName;
		TextView messageText;
		RelativeLayout itemView;
		View mUserPhotoContainer;
		ImageView mCheckIcon;
		/**
		 * Row the holder is currently bound to, used as the key in mItemsToSend.
		 */
		private int position;
	}
}
