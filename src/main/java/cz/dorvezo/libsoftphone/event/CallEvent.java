/*
 * A call entry in the event stream. The type is fixed at construction. Result and duration both
 * start at 0, which marks a running call, until setResult fills them in at the end.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * A call. Type 0 is a cellular call the library tracks, 1 a SIP call. The result is 0 while the
 * call runs, then 1 answered, 2 missed, 3 rejected or 4 failed; the duration counts seconds from
 * the answer to the end.
 */
public class CallEvent extends Event {
	private final int mType;
	private int mResult;
	private int mDuration;

	public CallEvent(long eventId, @Nullable String accountId, @NonNull EventStream stream, int direction, int type,
					 @Nullable Map<String, String> attributes, @NonNull RemoteUser remoteUser) {
		super(eventId, accountId, stream, direction, attributes, remoteUser);
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public int getResult() {
		return mResult;
	}

	public int getDuration() {
		return mDuration;
	}

	/** Set by the library when the call ends. */
	public void setResult(int result, int duration) {
		mResult = result;
		mDuration = duration;
	}

	/** @return the first remote party, or null if there is none. */
	@Nullable
	public RemoteUser getRemoteUser() {
		// Only the first party is returned; getRemoteUser(int) reaches the others when a call has
		// several.
		return getRemoteUserCount() == 0 ? null : getRemoteUser(0);
	}
}
