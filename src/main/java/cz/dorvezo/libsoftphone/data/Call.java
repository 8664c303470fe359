/*
 * Plain data types for a call: its state, its hold state and its audio status. State sorts its
 * values into running and over, and marks which of the ended ones are failures.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

/**
 * Call states and the media facts of a call.
 */
public class Call {

	public enum State {
		Trying, Established, Busy, Terminated, Error, Unauthorized,
		IncomingTrying, IncomingRinging, IncomingIgnored, IncomingMissed, IncomingRejected,
		IncomingAnsweredElsewhere, IncomingForwarded;

		/** @return true when the call is over. */
		public boolean isTerminal() {
			// Only the states listed here are running, IncomingIgnored among them; any state not
			// listed, such as IncomingMissed or Terminated, counts as over.
			switch (this) {
				case Trying:
				case Established:
				case IncomingTrying:
				case IncomingRinging:
				case IncomingIgnored:
					return false;
				default:
					return true;
			}
		}

		/** @return true when the call ended because it failed. */
		public boolean isFailed() {
			// Only these three count as failures; Terminated and the other incoming endings are
			// over without having failed.
			return this == Busy || this == Error || this == Unauthorized;
		}
	}

	public enum HoldState {
		None, Held
	}

	/** Hold of the call; local is the hold this side asked for. */
	public static class HoldStates {
		@NonNull
		public final HoldState local;

		public HoldStates(@NonNull HoldState local) {
			this.local = local;
		}
	}

	public static class MediaStatus {
		@NonNull
		public final Audio audio;

		public MediaStatus(@NonNull Audio audio) {
			this.audio = audio;
		}

		/** Audio in each direction, with the RTP payload number in use. */
		public static class Audio {
			public final boolean incomingActive;
			public final boolean outgoingActive;
			@NonNull
			public final String incomingPayloadNumber;
			@NonNull
			public final String outgoingPayloadNumber;

			public Audio(boolean incomingActive, boolean outgoingActive, @NonNull String incomingPayloadNumber, @NonNull String outgoingPayloadNumber) {
				this.incomingActive = incomingActive;
				this.outgoingActive = outgoingActive;
				this.incomingPayloadNumber = incomingPayloadNumber;
				this.outgoingPayloadNumber = outgoingPayloadNumber;
			}
		}
	}

	/** The media wanted when answering: video received, video sent. */
	public static class DesiredMedia {
		public DesiredMedia(boolean videoIncoming, boolean videoOutgoing) {
		}
	}
}
