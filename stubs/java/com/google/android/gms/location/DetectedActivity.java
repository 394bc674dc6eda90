// Stand-in for Google Play services' DetectedActivity: the activity types the app compares with.
package com.google.android.gms.location;

public class DetectedActivity {

	public static final int IN_VEHICLE = 0;
	public static final int UNKNOWN = 4;
}
