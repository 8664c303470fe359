/*
 * Holds one call or message in the history: who took part, which account and stream it belongs to,
 * its direction and any extra attributes. MessageEvent and others in this package set the
 * package-private fields directly. The timestamp is taken from the wall clock when the object is
 * built, not passed in. getAccountName looks the account up in the registration settings on every
 * call.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An entry of the event history (a call or a message) in one stream. Direction 1 is incoming,
 * 2 outgoing.
 */
public class Event {
	/** Values the library attaches for this session only, e.g. "notifyUser" or "readElsewhere". */
	public final Map<String, Object> transients = new HashMap<>();

	/**
	 * Package-private fields, so subclasses in this package can change them after construction, as
	 * MessageEvent.setStream does with mStream.
	 */
	long mEventId;
	@Nullable
	String mAccountId;
	EventStream mStream;
	Timestamp mTimestamp;
	int mDirection;
	@NonNull
	RemoteUser[] mRemoteUsers;
	@NonNull
	private final Map<String, String> mAttributes;

	Event(long eventId, @Nullable String accountId, @Nullable EventStream stream, int direction,
		  @Nullable Map<String, String> attributes, @NonNull RemoteUser... remoteUsers) {
		mEventId = eventId;
		mAccountId = accountId;
		mStream = stream;
		mDirection = direction;
		// A null map becomes an immutable empty map, so getAttribute never needs a null check; a
		// map that is passed in is held as given.
		mAttributes = attributes == null ? Collections.emptyMap() : attributes;
		mRemoteUsers = remoteUsers;
		// Milliseconds are scaled to microseconds, e.g. 1700000000123 ms becomes 1700000000123000
		// µs, so the precision stays at whole milliseconds.
		mTimestamp = Timestamp.fromMicroseconds(System.currentTimeMillis() * 1000);
	}

	public long getEventId() {
		return mEventId;
	}

	@Nullable
	public String getAccountId() {
		return mAccountId;
	}

	/** @return the account's title, else its id, else "". */
	@NonNull
	public String getAccountName() {
		// The account is looked up only when there is an id.
		AccountXml account = mAccountId == null ? null : Instance.Registration.getAccount(mAccountId);
		String title = account == null ? null : account.getString("title");
		// An empty title counts as missing, so the id is used instead.
		if (title != null && !title.isEmpty()) return title;
		return mAccountId == null ? "" : mAccountId;
	}

	public EventStream getStream() {
		return mStream;
	}

	public String getStreamKey() {
		return mStream == null ? null : mStream.key;
	}

	public Timestamp getTimestamp() {
		return mTimestamp;
	}

	public int getDirection() {
		return mDirection;
	}

	public int getRemoteUserCount() {
		return mRemoteUsers.length;
	}

	public RemoteUser getRemoteUser(int index) {
		// The index must lie below getRemoteUserCount(), or the array access throws
		// ArrayIndexOutOfBoundsException.
		return mRemoteUsers[index];
	}

	/** @return a header of the event, e.g. "Diversion", or null. */
	@Nullable
	public String getAttribute(@NonNull String name) {
		return mAttributes.get(name);
	}
}
