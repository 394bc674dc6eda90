package uk.co.weldevan.trafficwalesandroid.utils;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import uk.co.weldevan.trafficwalesandroid.models.EntryModel;

public class PolylineHelper {

    private static final String TAG = PolylineHelper.class.getSimpleName();

    /**
     * Builds the line of a closed road from the entry's GeoRSS line, space-separated "lat,lon"
     * pairs. Pairs that do not parse are skipped; null when no point is left. Drawn black, so it
     * stands apart from the blue and red route lines.
     */
    public static PolylineOptions createPolylineOptions(EntryModel entry) {
        String line = entry.getGeoRSSLine();
        if (TextUtils.isEmpty(line)) {
            return null;
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        int points = 0;
        for (String pair : line.trim().split(" ")) {
            String[] latLon = pair.split(",");
            if (latLon.length != 2) {
                continue;
            }
            try {
                polylineOptions.add(new LatLng(Double.parseDouble(latLon[0].trim()),
                        Double.parseDouble(latLon[1].trim())));
                points++;
            } catch (NumberFormatException e) {
                Log.e(TAG, "Bad point: " + pair, e);
            }
        }

        if (points == 0) {
            return null;
        }

        polylineOptions.color(Color.BLACK);
        return polylineOptions;
    }
}
