package cz.dorvezo.push;

/**
 * Registers the application for push notifications on its platform. Implementations are
 * thread-safe.
 */
public interface PushHandler {

	/** Registers for push notifications, or refreshes the registration. */
	void register();
}
