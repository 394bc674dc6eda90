// Stand-in for geocoderplus' Address: a geocoded address record.
package com.bricolsoftconsulting.geocoderplus;

/**
 * A plain holder of an address's formatted text, locality and coordinates.
 */
public class Address {

	private String mFormattedAddress;
	private String mLocality;
	private double mLatitude;
	private double mLongitude;

	public Address() {
	}

	public String getFormattedAddress() {
		return mFormattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		mFormattedAddress = formattedAddress;
	}

	public String getLocality() {
		return mLocality;
	}

	public void setLocality(String locality) {
		mLocality = locality;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
}
