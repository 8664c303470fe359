/*
 * Implements PushHandler without registering anywhere; register() only writes a debug log line.
 */
package cz.dorvezo.push;

import cz.dorvezo.ali.Log;

/**
 * The push handler used when push notifications are off or unavailable: it registers nowhere.
 */
public class DummyPushHandler implements PushHandler {

	private static final Log LOG = new Log(DummyPushHandler.class);

	@Override
	public void register() {
		// Writes a log line only; no registration is made or refreshed.
		LOG.debug("Push notifications are not available");
	}
}
