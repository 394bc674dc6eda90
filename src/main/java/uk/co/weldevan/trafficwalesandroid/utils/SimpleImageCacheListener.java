/*
 * Callbacks fired after each queued image is handled and whenever the queue empties.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

public interface SimpleImageCacheListener {
	public void onSimpleImageCacheImageDownloaded(String url);
	public void onSimpleImageCacheComplete();
}
