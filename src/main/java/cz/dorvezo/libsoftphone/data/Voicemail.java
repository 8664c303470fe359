/*
 * A mailbox's counts of new and old messages, held in an immutable Record.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * Voicemail box state.
 */
public class Voicemail {
	public static class Record {
		public final int newMessages;
		public final int oldMessages;

		public Record(int newMessages, int oldMessages) {
			this.newMessages = newMessages;
			this.oldMessages = oldMessages;
		}
	}
}
