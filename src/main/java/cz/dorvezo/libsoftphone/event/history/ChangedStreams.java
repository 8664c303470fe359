package cz.dorvezo.libsoftphone.event.history;

/**
 * Tells listeners that streams of the history changed.
 */
public class ChangedStreams {
}
