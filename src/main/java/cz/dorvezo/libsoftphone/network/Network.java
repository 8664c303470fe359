/*
 * Lists the kinds of network; None is the only value.
 */
package cz.dorvezo.libsoftphone.network;

/**
 * The kind of network the device is on.
 */
public enum Network {
	None
}
