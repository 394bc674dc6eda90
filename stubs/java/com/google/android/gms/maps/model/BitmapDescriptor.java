// Stand-in for Google Play services' maps BitmapDescriptor: a marker image, a drawable resource or
// a default marker of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
