// Stand-in for Google Play services' FusedLocationProviderClient: the last known fix from
// android.location.LocationManager, delivered through a Task.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {

	private final Context mContext;

	FusedLocationProviderClient(Context context) {
		mContext = context;
	}

	public Task<Location> getLastLocation() {
		return new Task<Location>(LocationServices.getLastKnownLocation(mContext));
	}
}
