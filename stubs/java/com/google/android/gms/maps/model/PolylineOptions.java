// Stand-in for Google Play services' maps PolylineOptions: a line to add, of
// which only the colour is kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

	private int mColor;

	public PolylineOptions() {
	}

	public PolylineOptions add(LatLng point) {
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		return this;
	}

	// Getters for a test reading what was drawn.

	public int getColor() {
		return mColor;
	}
}
