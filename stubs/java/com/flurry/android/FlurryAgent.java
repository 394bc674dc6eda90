// Stand-in for the Flurry analytics agent: sends nothing; it logs what it is told.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "Session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "Session ended");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "Event: " + eventId);
	}
}
