// Stand-in for Google Play services' maps Marker: a marker on a GoogleMap, with a unique id.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final String mId;
	private final GoogleMap mMap;
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final float mAlpha;
	private boolean mVisible = true;

	/**
	 * Made by GoogleMap.addMarker from the options as they are then.
	 */
	public Marker(String id, MarkerOptions options, GoogleMap map) {
		mId = id;
		mMap = map;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mAlpha = options.mAlpha;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public float getAlpha() {
		return mAlpha;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	/**
	 * Takes the marker off its map; removing it again does nothing.
	 */
	public void remove() {
		mMap.getMarkers().remove(this);
	}

	/**
	 * Asks the map's info window adapter for the window, as a renderer would before drawing it.
	 */
	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
		if (adapter != null && adapter.getInfoWindow(this) == null) {
			adapter.getInfoContents(this);
		}
	}

	public void hideInfoWindow() {
	}

	// Getters for a test reading what was set.

	public LatLng getPosition() {
		return mPosition;
	}
}
