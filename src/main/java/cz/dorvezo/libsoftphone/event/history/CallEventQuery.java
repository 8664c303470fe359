/*
 * Sets eventType to CallEvent in its constructor, so a fetch with this query returns only calls,
 * which resultMask can narrow further.
 */
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Filter of call events; resultMask works like the direction mask (2 is missed).
 */
public class CallEventQuery extends EventQuery {
	public int resultMask;

	public CallEventQuery() {
		eventType = CallEvent.class;
	}
}
