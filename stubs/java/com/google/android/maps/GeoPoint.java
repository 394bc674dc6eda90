// Stand-in for the old Maps add-on's GeoPoint: only named as a parameter type
// (TWCustomOverlayItem), never made or read.
package com.google.android.maps;

public final class GeoPoint {
}
