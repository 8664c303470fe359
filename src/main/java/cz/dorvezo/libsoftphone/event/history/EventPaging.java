package cz.dorvezo.libsoftphone.event.history;

/**
 * Page of a history fetch.
 */
public class EventPaging {
	/** Most events to return; 0 means all. */
	public int limit;
}
