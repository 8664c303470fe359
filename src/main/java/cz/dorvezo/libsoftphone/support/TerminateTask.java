/*
 * execute() passes onTerminated to Instance.terminate as the completion callback; cancel() calls
 * the same method with null in its place. Subclasses override onTerminated to act once the library
 * has stopped.
 */
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Shuts the library down: live calls are hung up and accounts unregistered, then
 * {@link #onTerminated()} is called on the main thread. Until then {@link #cancel()} stops it.
 */
public class TerminateTask {

	public void execute() {
		Instance.terminate(this::onTerminated);
	}

	/** Called when the library has stopped; the process may end after it. */
	protected void onTerminated() {
	}

	public void cancel() {
		Instance.terminate(null);
	}
}
