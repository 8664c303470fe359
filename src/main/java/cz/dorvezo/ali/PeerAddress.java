/*
 * Holds the address of a remote party as an immutable string, which get returns as given.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * The address (number or URI) of a remote party.
 */
public class PeerAddress {

	@NonNull
	private final String mAddress;

	public PeerAddress(@NonNull String address) {
		mAddress = address;
	}

	@NonNull
	public String get() {
		return mAddress;
	}
}
