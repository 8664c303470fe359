/*
 * Captures the call stack once, at construction, and names one frame of it; up moves to the
 * caller's frame over the same captured stack without capturing again.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * A code location: the place where it was created, or a frame further up the call stack.
 */
public class Location {

	private final StackTraceElement[] mStack;
	/** Index into mStack; 1 is the code that called the constructor. */
	private final int mFrame;

	public Location() {
		// Frame 0 is this constructor itself, so frame 1 is the code that created the location.
		this(new Throwable().getStackTrace(), 1);
	}

	private Location(@NonNull StackTraceElement[] stack, int frame) {
		mStack = stack;
		mFrame = frame;
	}

	/** @return the location one stack frame up, i.e. the caller of this location. */
	@NonNull
	public Location up() {
		return new Location(mStack, mFrame + 1);
	}

	@NonNull
	@Override
	public String toString() {
		// Stepping up past the outermost frame gives a placeholder text instead of an index error.
		return mFrame < mStack.length ? mStack[mFrame].toString() : "unknown location";
	}
}
