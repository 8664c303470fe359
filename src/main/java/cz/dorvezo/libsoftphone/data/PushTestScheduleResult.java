/*
 * Two outcomes only: the test push was scheduled, or it was not.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * Outcome of asking the server to send a test push.
 */
public enum PushTestScheduleResult {
	Success, Failed
}
