/*
 * Builds Apache HttpGet requests for the traffic feeds. Both public methods share the private
 * builder, which adds a cache-busting query, fixed headers, a language code, the device ID and the
 * o and d flags; the route variant then adds four coordinate headers to that request.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.content.Context;
import android.provider.Settings;

import org.apache.http.client.methods.HttpGet;

public class URLHelper {



	/**
	 * Coordinates go out as the given strings, with no parsing or range check.
	 */
	public static HttpGet getTrafficAndRouteFeed(Context context, Boolean oFlag, boolean dFlag, String fromLatString, String fromLongString, String toLatString, String toLongString){
		HttpGet trafficFeedHTTPGet = getTrafficFeedHTTPGet(context, "http://traffic-feed.example/mobileroute4.aspx", oFlag, dFlag);
		trafficFeedHTTPGet.setHeader("fromlat", fromLatString);
		trafficFeedHTTPGet.setHeader("fromlon", fromLongString);
		trafficFeedHTTPGet.setHeader("tolat", toLatString);
		trafficFeedHTTPGet.setHeader("tolon", toLongString);
		return trafficFeedHTTPGet;
		
	}
	/**
	 * This returns the HTTPGet required to collect the latest traffic feed
	 * @return
	 */
	public static HttpGet getTrafficFeedHTTPGet(Context context, Boolean oFlag, boolean dFlag){
		return getTrafficFeedHTTPGet(context, "http://traffic-feed.example/mobilegeorss3.aspx", oFlag, dFlag);
	}
	
	private static HttpGet getTrafficFeedHTTPGet(Context context, String urlBase, Boolean oFlag, boolean dFlag){
		// Appending the current time in milliseconds makes each URL differ from the last, so a
		// cache between app and server does not return an old feed.
		String uniqueURLString = urlBase + "?cacheBuster=" + String.valueOf(System.currentTimeMillis());
		HttpGet trafficFeedHTTPGet = new HttpGet(uniqueURLString);
		// Language defaults to w; only a locale equal to en switches it to e.
		String langString = "w";
		if(PreferencesHelper.getCurrentLocale(context).equals("en"))
			langString = "e";
		trafficFeedHTTPGet.addHeader("Referer", "Android_TW");
		trafficFeedHTTPGet.setHeader("tllat", "60");
		trafficFeedHTTPGet.setHeader("tllon", "-10");
		trafficFeedHTTPGet.setHeader("brlat", "40");
		trafficFeedHTTPGet.setHeader("brlon", "10");
		trafficFeedHTTPGet.setHeader("z", "20");
		trafficFeedHTTPGet.setHeader("rp", "1");
		trafficFeedHTTPGet.setHeader("ru", "1");
		trafficFeedHTTPGet.setHeader("rw", "1");
		trafficFeedHTTPGet.setHeader("fw", "0");
		trafficFeedHTTPGet.setHeader("fp", "1");
		trafficFeedHTTPGet.setHeader("v", "1.0.0");
		trafficFeedHTTPGet.setHeader("lang", langString);
		// Identifies the device by its Settings.Secure ANDROID_ID.
		trafficFeedHTTPGet.setHeader("uid", Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID));
		trafficFeedHTTPGet.setHeader("m", "Android");
		// A null oFlag leaves the o header out; true sends f, false sends s.
		if(oFlag != null){
			if(oFlag){
				trafficFeedHTTPGet.setHeader("o", "f");	
			}else{
				trafficFeedHTTPGet.setHeader("o", "s");	
			}
		}
		// The mapping is inverted: true sends d=0, false sends d=1.
		if(dFlag){
			trafficFeedHTTPGet.setHeader("d", "0");		
		}else{
			trafficFeedHTTPGet.setHeader("d", "1");		
		}
		return trafficFeedHTTPGet;
	}
}
