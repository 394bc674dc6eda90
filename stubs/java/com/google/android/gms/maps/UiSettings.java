// Stand-in for Google Play services' maps UiSettings: keeps the map controls' settings.
package com.google.android.gms.maps;

public final class UiSettings {

	boolean mZoomControlsEnabled = true;
	boolean mZoomGesturesEnabled = true;
	boolean mCompassEnabled = true;
	boolean mMyLocationButtonEnabled = true;
	boolean mTiltGesturesEnabled = true;
	boolean mRotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		mTiltGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}
}
