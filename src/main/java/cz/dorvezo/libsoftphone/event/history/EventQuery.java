/*
 * Holds the fields that filter a history fetch. Any field left at 0 or null does not restrict the
 * result.
 */
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Filter of a history fetch. A mask has bit {@code 1 << (value - 1)} set for each value it
 * accepts (direction 1 incoming is 1, 2 outgoing is 2); 0 accepts all. Null fields accept all.
 */
public class EventQuery {
	/**
	 * E.g. 1 gives incoming only, 2 outgoing only, and 3 or 0 both.
	 */
	public int directionMask;
	@Nullable
	public Class<? extends Event> eventType;
	@Nullable
	public String streamKey;
	/** Only events strictly newer than this. */
	@Nullable
	public Timestamp newerThan;
}
