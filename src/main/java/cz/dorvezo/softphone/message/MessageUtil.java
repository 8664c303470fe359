/*
 * Reads message events and stream participants from Instance.Events and posts new messages. Stream
 * names come from getParticipants, which scans every event of the stream, so getChatName and
 * isGroup each run a full query. The unread count runs one query per stream, each bounded by that
 * stream's last-seen time.
 */
package cz.dorvezo.softphone.message;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading and sending messages of the event history.
 */
public class MessageUtil {

	/**
	 * Transient of a message carrying a file: its path (String).
	 */
	public static final String ATTACHMENT = "attachment";

	/**
	 * @return the unread incoming messages of all streams, those of streamKey's stream first
	 */
	public static UnreadMessagesInfo getUnreadMessagesCount(String streamKey) {
		List<MessageEvent> unread = new ArrayList<>();
		int conversations = 0;
		List<EventStream> streams = new ArrayList<>();
		for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
			// Moving the matching stream to the front puts its unread messages at the head of the
			// list. A null or unknown key leaves the fetch order unchanged.
			if (stream.key.equals(streamKey)) streams.add(0, stream);
			else streams.add(stream);
		}
		for (EventStream stream : streams) {
			EventQuery query = new EventQuery();
			query.directionMask = 1;
			query.eventType = MessageEvent.class;
			query.streamKey = stream.key;
			// The lower bound is one microsecond after the last-seen time; for example, last seen
			// at 5000000 gives newerThan 5000001. Direction mask 1 restricts the query to that
			// direction.
			query.newerThan = Timestamp.fromMicroseconds(stream.getLastSeenTimestamp().toMicroseconds() + 1);
			Event[] events = Instance.Events.fetch(query).events;
			// Only streams with at least one unread message count, so the count can be lower than
			// the number of streams.
			if (events.length > 0) conversations++;
			for (Event event : events) unread.add((MessageEvent) event);
		}
		return new UnreadMessagesInfo(unread, conversations);
	}

	/**
	 * @return the name of the event's remote party, else its address, else ""
	 */
	@NonNull
	public static String getEventAddress(Event event) {
		if (event.getRemoteUserCount() == 0) return "";
		RemoteUser user = event.getRemoteUser(0);
		// Only the first remote user is consulted. An empty display name falls back to the
		// transport URI.
		if (!TextUtils.isEmpty(user.getDisplayName())) return user.getDisplayName();
		return user.getTransportUri() == null ? "" : user.getTransportUri();
	}

	/**
	 * @return the remote parties of the stream's events, one for each address, newest first
	 */
	@NonNull
	public static List<RemoteUser> getParticipants(EventStream stream) {
		EventQuery query = new EventQuery();
		query.streamKey = stream.key;
		Map<String, RemoteUser> users = new LinkedHashMap<>();
		for (Event event : Instance.Events.fetch(query).events) {
			for (int i = 0; i < event.getRemoteUserCount(); i++) {
				RemoteUser user = event.getRemoteUser(i);
				// Keyed by transport URI, or by display name when the URI is null. LinkedHashMap
				// keeps the order of first appearance, and the first user seen for a key wins.
				String key = user.getTransportUri() != null ? user.getTransportUri() : user.getDisplayName();
				if (!users.containsKey(key)) users.put(key, user);
			}
		}
		return new ArrayList<>(users.values());
	}

	/**
	 * @return the participants' names joined by commas, or the stream key when none is known
	 */
	public static String getChatName(EventStream stream) {
		List<String> names = new ArrayList<>();
		for (RemoteUser user : getParticipants(stream)) {
			names.add(TextUtils.isEmpty(user.getDisplayName()) ? String.valueOf(user.getTransportUri()) : user.getDisplayName());
		}
		return names.isEmpty() ? stream.key : TextUtils.join(", ", names);
	}

	/**
	 * @return a notification line: the text, after the sender's name when useAppName is set
	 * (the title then names the app, not the conversation)
	 */
	public static String getMessage(MessageEvent msg, boolean useAppName) {
		String text = getMessageText(msg).toString();
		// For example, text "hi" with useAppName set becomes "<sender>: hi", with the sender taken
		// from getEventAddress.
		return useAppName ? getEventAddress(msg) + ": " + text : text;
	}

	/**
	 * @return the body, or the attached file's name when the body is empty
	 */
	public static CharSequence getMessageText(MessageEvent msg) {
		if (!TextUtils.isEmpty(msg.getBody())) return msg.getBody();
		Object attachment = msg.transients.get(ATTACHMENT);
		// Only the file name of the stored path is shown: "/a/b/photo.jpg" gives "photo.jpg". A
		// message with neither body nor attachment gives "".
		return attachment == null ? "" : new File(attachment.toString()).getName();
	}

	public static boolean isGroup(EventStream stream) {
		// More than one distinct key makes a group; the check costs a full fetch of the stream's
		// events.
		return getParticipants(stream).size() > 1;
	}

	/**
	 * Sends the message into the stream.
	 */
	public static void postMessage(MessageEvent event, EventStream stream) {
		// The stream is attached before post, so the event carries it when handed to
		// Instance.Events.
		event.setStream(stream);
		Instance.Events.post(event);
	}
}
