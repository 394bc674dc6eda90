/*
 * Provides location helpers. These cover update-interval constants, formatting a location as a
 * latitude/longitude string, and choosing between cached GPS and network fixes.
 * cacheLastKnownLocation uses isBetterLocation to pick the better of the two last known fixes and
 * stores it in CachedData, falling back to fixed London coordinates when neither exists.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;

public class LocationUtils {
    /**
     * Request code passed when asking the user to resolve a location connection failure.
     */
    final public static int                 CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    // Update frequency in seconds
    final public static int                 UPDATE_INTERVAL_IN_SECONDS            = 5;
    // Update frequency in milliseconds
    final public static long                UPDATE_INTERVAL_IN_MILLISECONDS       = LocationUtils.MILLISECONDS_PER_SECOND
                                                                                           * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    final public static int                 FAST_CEILING_IN_SECONDS               = 1;
    // A fast frequency ceiling in milliseconds
    final public static long                FAST_INTERVAL_CEILING_IN_MILLISECONDS = LocationUtils.MILLISECONDS_PER_SECOND
                                                                                           * FAST_CEILING_IN_SECONDS;
    /**
     * Although declared below them, this compile-time constant is already set when the interval
     * fields use it, giving 5 * 1000 = 5000 ms and 1 * 1000 = 1000 ms.
     */
    final public static int                 MILLISECONDS_PER_SECOND               = 1000;
    /**
     * Two minutes in milliseconds (120000), the age gap beyond which the time of a fix alone
     * decides isBetterLocation.
     */
    final private static int                TWO_MINUTES                           = 1000 * 60 * 2;
    /**
     * A distinct empty String instance, so callers should compare with equals, not ==.
     */
    final public static String              EMPTY_STRING                          = new String();
    // London Lat Lng
    final private static double              LONDON_LAT                            = 51.5171;
    /**
     * Fallback position stored when neither provider has a last known fix.
     */
    final private static double              LONDON_LON                            = -0.1062;

    /**
     * Get the latitude and longitude from the Location object returned by
     * Location Services.
     * 
     * @param currentLocation
     *            A Location object containing the current location
     * @return The latitude and longitude of the current location, or an empty
     *         string if no location is available.
     */
    public static String getLatLng(Context context, Location currentLocation) {
        // If the location is valid
        if (currentLocation != null) {
            // Return the latitude and longitude as strings
            return context.getString(R.string.latitude_longitude, currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            // Otherwise, return the empty string
            return EMPTY_STRING;
        }
    }

    public static void cacheLastKnownLocation(Context c)
    {
    	// Without fine location permission nothing is read and the cached position is left as it
    	// was.
    	if (ContextCompat.checkSelfPermission(c, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    	{
	    	LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	    	Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	
	    	// With both fixes present, isBetterLocation picks one; otherwise whichever fix exists
	    	// is used, and London is used when neither does.
	    	if ((gpsLocation != null) && (networkLocation != null))
	    	{
	    		if (LocationUtils.isBetterLocation(gpsLocation, networkLocation)) CachedData.getInstance().setCachedLatLon(gpsLocation.getLatitude(), gpsLocation.getLongitude());
	    		else CachedData.getInstance().setCachedLatLon(networkLocation.getLatitude(), networkLocation.getLongitude());
	    	}
	    	else if (gpsLocation != null) CachedData.getInstance().setCachedLatLon(gpsLocation.getLatitude(), gpsLocation.getLongitude());
	    	else if (networkLocation != null) CachedData.getInstance().setCachedLatLon(networkLocation.getLatitude(), networkLocation.getLongitude());
	    	else CachedData.getInstance().setCachedLatLon(LONDON_LAT, LONDON_LON);
    	}
    }
    
	/**
	 * Returns true when location should replace currentBestLocation. A fix more than two minutes
	 * newer always wins and one more than two minutes older always loses. Between those, accuracy
	 * decides, where a larger accuracy value means a wider error radius.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		if (currentBestLocation == null) return true;

	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer              = timeDelta > 0;

	    if      (isSignificantlyNewer) return true;
	    else if (isSignificantlyOlder) return false;

	    // The difference is truncated to whole metres. For example, a new 50 m fix against an old
	    // 30 m one gives 20, so the new fix is less accurate but within the 200 m limit.
	    int     accuracyDelta         = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate        = accuracyDelta >   0       ;
	    boolean isMoreAccurate        = accuracyDelta <   0       ;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200       ;
	    boolean isFromSameProvider    = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness and accuracy
	    if      (isMoreAccurate)                       return true;
	    else if (isNewer && !isLessAccurate)           return true;
	    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
	    
	    // Continuing that example, a newer fix 20 m worse is accepted only when it comes from the
	    // same provider; from a different provider, or with a gap over 200 m, it is rejected.
	    return false;
	}

	/**
	 * Two null providers count as the same, and a null never matches a non-null name.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null)
	    {
	    	return provider2 == null;
	    }
	    else
	    {
	    	return provider1.equals(provider2);
	    }
    }
}
