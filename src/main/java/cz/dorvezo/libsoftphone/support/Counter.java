/*
 * Counts how many of the reported outcomes were successes.
 */
package cz.dorvezo.libsoftphone.support;

/**
 * Counts the successful ones among a series of operations.
 */
class Counter {
	/** How many counted operations succeeded. */
	int success;

	void count(boolean succeeded) {
		if (succeeded) success++;
	}
}
