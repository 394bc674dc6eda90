/*
 * Read-only holder for a traffic item's road name, camera flag, camera URL and incident ID, set
 * once in the constructor and exposed through getters.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import com.google.android.maps.GeoPoint;

public class TWCustomOverlayItem {

	protected String mRoadName = "";
	protected String mCameraURL = "";
	protected String mIncidentID = "";
	protected boolean mIsCamera = false;
	
	/**
	 * Stores the four values exactly as passed, so a null argument replaces the empty-string
	 * default.
	 */
	public TWCustomOverlayItem(GeoPoint point, String title, String snippet, String roadName, boolean isCamera, String cameraURL, String incidentID) {
		mIsCamera = isCamera;
		mCameraURL = cameraURL;
		mRoadName = roadName;
		mIncidentID = incidentID;
	}
	
	public String getCameraURL() {
		return mCameraURL;
	}
	
	public boolean isCamera() {
		return mIsCamera;
	}
	
	public String getRoadName() {
		return mRoadName;
	}
	
	public String getIncidentID() {
		return mIncidentID;
	}
}
