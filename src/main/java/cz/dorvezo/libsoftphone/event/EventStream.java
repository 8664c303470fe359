/*
 * Names one conversation by its key and keeps its per-conversation settings and the time up to
 * which it has been read. Streams are obtained through Instance.Events, either by key or, for a
 * single party, by a key built from that party's address.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;

import java.util.HashMap;
import java.util.Map;

/**
 * A conversation: the events with one party (a single stream) or a group. Its attributes are
 * the per-conversation settings "notification", "notify" and "vibrate" (none set means the
 * defaults) and a group's "avatar" file.
 */
public class EventStream {
	@NonNull
	public final String key;
	private final Map<String, String> mAttributes = new HashMap<>();
	/**
	 * Starts at time zero, so every event counts as unread until a later time is set.
	 */
	private Timestamp mLastSeen = Timestamp.fromMicroseconds(0);

	public EventStream(@NonNull String key) {
		this.key = key;
	}

	/** Events newer than this are unread. */
	@NonNull
	public Timestamp getLastSeenTimestamp() {
		return mLastSeen;
	}

	public void setLastSeenTimestamp(@NonNull Timestamp timestamp) {
		mLastSeen = timestamp;
	}

	@Nullable
	public String getAttribute(@NonNull String name) {
		return mAttributes.get(name);
	}

	/** Set by the library, e.g. when the conversation is muted ("notify" 0). */
	public void setAttribute(@NonNull String name, @Nullable String value) {
		// A null value is stored, and getAttribute then returns null, just as for a name that was
		// never set.
		mAttributes.put(name, value);
	}

	/** @return the group avatar file, or null */
	@Nullable
	public String getAvatarPath() {
		return getAttribute("avatar");
	}

	/**
	 * @return the single-party stream of that party's address; when there is none yet, a new one
	 * if create is true, else null
	 */
	public static EventStream getSingle(@NonNull StreamParty party, boolean create) {
		String uri = party.getCurrentTransportUri();
		return Instance.Events.getStream("single:" + StreamParty.userPart(uri == null ? "" : uri), create);
	}

	@Nullable
	public static EventStream load(@NonNull String streamKey) {
		// Never creates a stream: an unknown key gives null.
		return Instance.Events.getStream(streamKey, false);
	}
}
