package cz.dorvezo.libsoftphone.event.history;

/**
 * Tells listeners that events of the history changed.
 */
public class ChangedEvents {
}
