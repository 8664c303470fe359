/*
 * Adds a body to Event and lets the stream be set after construction, so an outgoing message can
 * be built first and given its conversation later.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * A text message. A new one (no-arg constructor) is outgoing, dated when it is made; posting it
 * sends it.
 */
public class MessageEvent extends Event {
	@Nullable
	private String mBody;

	public MessageEvent() {
		// Id 0, no account and no stream, direction 2 (outgoing) and no remote users, so
		// getRemoteUserCount() is 0.
		super(0, null, null, 2, null);
	}

	public MessageEvent(long eventId, @Nullable String accountId, @NonNull EventStream stream, int direction,
						@Nullable Map<String, String> attributes, @Nullable String body, @NonNull RemoteUser remoteUser) {
		super(eventId, accountId, stream, direction, attributes, remoteUser);
		mBody = body;
	}

	/**
	 * Replaces the stream given at construction; a message built with the no-argument constructor
	 * has none until this is called.
	 */
	public void setStream(@NonNull EventStream stream) {
		mStream = stream;
	}

	public void setBody(@Nullable String body) {
		mBody = body;
	}

	@Nullable
	public String getBody() {
		return mBody;
	}
}
