package uk.co.weldevan.trafficwalesandroid.common;

import uk.co.weldevan.trafficwalesandroid.models.FeedModel;

/**
 * Process-wide holder for the last loaded feed, location and road markers, so screens can share
 * them without reloading.
 */
public class CachedData {
	
	private static CachedData sInstance;
	
	// Cached feed
	private FeedModel mFeedModel;
	/**
	 * Kept apart from mFeedModel because the constructor already installs an empty FeedModel, so a
	 * null check cannot tell loaded data from the placeholder.
	 */
	private boolean modelSet = false;
	
	// Cached location
	private Double mCachedLat;
	private Double mCachedLon;
	
	// Cached Current road / major and minor markers
	private String mCurrentRoad;
	private String mMajorMarker;
	private String mMinorMarker;
	
	// Cached current location description
	private String mCachedCurrentLocation;
	
	public CachedData() {
		
		mFeedModel = new FeedModel();
		
	}
	
	/**
	 * Lazy singleton with no locking; callers are expected to use it from a single thread, or two
	 * instances could be created.
	 */
	public static CachedData getInstance() {
		
		if (sInstance == null) {
			sInstance = new CachedData();
		}
		
		return sInstance;
		
	}
	
	/**
	 * Returns the cached FeedModel object.
	 * Holding the Feed Model in this singleton
	 * saves us loading the data every time we need it,
	 * however this data can only be guaranteed to be
	 * cached when isModelSet() returns true.
	 * @return FeedModel A cached copy of the feed data.
	 */
	public FeedModel getFeedModel() {
		return mFeedModel;
	}

	/**
	 * Set the Feed Model cache.
	 * @param fm The FeedModel.
	 */
	public void setFeedModel(FeedModel fm) {
		this.mFeedModel = fm;
		// Once set, the flag stays true for the life of the process, even when fm is null.
		modelSet = true;
	}
	
	public void setCachedLatLon(double lat, double lon) {
		
		mCachedLat = lat;
		mCachedLon = lon;
		
	}

	public Double getCachedLat() {
		
		if (mCachedLat != null) {
			return mCachedLat;
		} else {
			return Constants.DEFAULT_LAT;
		}
		
	}

	public Double getCachedLon() {
		
		if (mCachedLon != null) {
			return mCachedLon;
		} else {
			return Constants.DEFAULT_LON;
		}
		
	}
	
	public boolean validCachedLocation() {
		
		// Lat and lon getters fall back to DEFAULT_LAT/DEFAULT_LON (0.0), so a location that was
		// never set reads as 0.0 and fails here; the null checks never trip.
		if (getCachedLat() != null && getCachedLat() != 0.0 && getCachedLon() != null && getCachedLon() != 0.0)
			return true;
		else 
			return false;
		
	}

	public String getCurrentRoad() {
		return mCurrentRoad;
	}

	public void setCurrentRoad(String mCurrentRoad) {
		this.mCurrentRoad = mCurrentRoad;
	}

	public String getMajorMarker() {
		return mMajorMarker;
	}

	public void setMajorMarker(String mMajorMarker) {
		this.mMajorMarker = mMajorMarker;
	}

	public String getMinorMarker() {
		return mMinorMarker;
	}

	public void setMinorMarker(String mMinorMarker) {
		this.mMinorMarker = mMinorMarker;
	}

	public String getCachedCurrentLocation() {
		return mCachedCurrentLocation;
	}

	public void setCachedCurrentLocation(String mCachedCurrentLocation) {
		this.mCachedCurrentLocation = mCachedCurrentLocation;
	}

	/**
	 * Return true if the FeedModel is set.
	 * @return true if the Feed data has been set to the FeedModel
	 */
	public boolean isModelSet() {
		return modelSet;
	}

}
