/*
 * Pairs the events a fetch found with the streams they belong to. Both arrays are stored as given.
 */
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * What a history fetch found, newest first.
 */
public class EventFetchResult {
	@NonNull
	public final Event[] events;
	@NonNull
	public final EventStream[] streams;

	public EventFetchResult(@NonNull Event[] events, @NonNull EventStream[] streams) {
		this.events = events;
		this.streams = streams;
	}
}
