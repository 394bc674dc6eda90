// Stand-in for Google Play services' maps CameraUpdate: a camera move, to a point and zoom or to
// fit bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final CameraPosition mPosition;

	CameraUpdate(LatLng target, float zoom) {
		mPosition = new CameraPosition(target, zoom);
	}

	/**
	 * Centres on the bounds at the largest whole zoom at which their span fits one 256-pixel tile
	 * (the padding has no view size to act on here).
	 */
	CameraUpdate(LatLngBounds bounds, int padding) {
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		double span = Math.max(ne.longitude - sw.longitude, (ne.latitude - sw.latitude) * 2);
		float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.max(0, Math.floor(Math.log(360 / span) / Math.log(2))));
		mPosition = new CameraPosition(centre, zoom);
	}

	CameraPosition getPosition() {
		return mPosition;
	}
}
