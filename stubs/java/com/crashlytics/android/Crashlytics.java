// Stand-in for Fabric's Crashlytics (com.crashlytics.sdk.android:crashlytics 2.x), which Maven
// Central does not serve. Its log goes to the Android log instead of a crash report.
package com.crashlytics.android;

public final class Crashlytics {

	private Crashlytics() {
	}

	/** Writes the message to the Android log with the priority and tag. */
	public static void log(int priority, String tag, String msg) {
		android.util.Log.println(priority, tag, msg);
	}
}
