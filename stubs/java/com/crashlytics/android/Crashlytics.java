// Stand-in for the Crashlytics crash reporter: sends nothing; crashes go to the usual handler.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	public static void start(Context context) {
		Log.d(TAG, "Crash reports are not sent");
	}
}
