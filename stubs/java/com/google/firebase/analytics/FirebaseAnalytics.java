// Stand-in for Google's Firebase Analytics (com.google.firebase:firebase-analytics), which Maven
// Central does not serve. The application only switches collection off; this keeps that switch
// and collects nothing.
package com.google.firebase.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

public final class FirebaseAnalytics {

	private static FirebaseAnalytics sInstance;

	private FirebaseAnalytics() {
	}

	@NonNull
	public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
		// The context is ignored here, and the first call creates the single instance that every
		// later call returns.
		if (sInstance == null) sInstance = new FirebaseAnalytics();
		return sInstance;
	}

	/** Switches collection on or off; nothing is ever collected here either way. */
	public void setAnalyticsCollectionEnabled(boolean enabled) {
	}
}
