/*
 * Turns a place name into Address objects. It builds a request URL from the name and the locale's
 * language, fetches it with 30-second connect and read timeouts, and parses the JSON answer. A
 * non-200 HTTP status, a service status other than OK or ZERO_RESULTS, and a malformed answer all
 * end as IOException, so callers handle one checked failure type.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.content.Context;
import android.util.Log;

import com.bricolsoftconsulting.geocoderplus.Address;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a place name into addresses through the geocoding web service. Blocking: call it off the
 * main thread.
 */
public class MyGeocoder {

    private static final String TAG = MyGeocoder.class.getSimpleName();

    private static final String GEOCODE_URL = "http://geocoder.example/geocode/json";
    /**
     * Kept as a JsonPrimitive because JsonArray.contains compares elements with equals, so a plain
     * String would never match.
     */
    private static final JsonPrimitive LOCALITY = new JsonPrimitive("locality");

    private Context mContext;
    private Locale mLocale;

    public MyGeocoder(Context context, Locale locale) {
        mContext = context;
        mLocale = locale;
    }

    /**
     * Returns at most maxResults addresses, best match first, or an empty list when the service
     * finds nothing. Throws IOException when the request fails or the service reports an error.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        // Both values are URL-encoded, so for example "Cardiff Bay" is sent as
        // address=Cardiff+Bay.
        String url = GEOCODE_URL + "?address=" + URLEncoder.encode(locationName, "UTF-8")
                + "&language=" + URLEncoder.encode(mLocale.getLanguage(), "UTF-8");
        Log.d(TAG, "getFromLocationName() - " + url);

        HttpResponse response = HttpUtils.getHttpClient(mContext, 30, 30).execute(new HttpGet(url));
        int statusCode = response.getStatusLine().getStatusCode();
        // The entity is read fully before the status is checked, so the body is consumed on an
        // error status too.
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        if (statusCode != 200) {
            throw new IOException("Geocoder HTTP status " + statusCode);
        }

        ArrayList<Address> addresses = new ArrayList<Address>();
        try {
            JsonObject root = new JsonParser().parse(body).getAsJsonObject();
            // A missing "status" member gives a null here and an unchecked exception on
            // getAsString, which the catch below turns into IOException.
            String status = root.get("status").getAsString();
            if ("ZERO_RESULTS".equals(status)) {
                return addresses;
            }
            if (!"OK".equals(status)) {
                // This IOException is checked, so it passes the RuntimeException catch unchanged.
                throw new IOException("Geocoder status " + status);
            }

            JsonArray results = root.getAsJsonArray("results");
            // Stops at maxResults even when the service returned more. With maxResults of 0 or
            // less the list stays empty.
            for (int i = 0; i < results.size() && addresses.size() < maxResults; i++) {
                JsonObject result = results.get(i).getAsJsonObject();
                Address address = new Address();
                address.setFormattedAddress(result.get("formatted_address").getAsString());
                // The locality is the component typed "locality", when there is one.
                JsonArray components = result.getAsJsonArray("address_components");
                // A result without components keeps a null locality. Only the first component
                // typed locality is used.
                if (components != null) {
                    for (JsonElement component : components) {
                        JsonObject c = component.getAsJsonObject();
                        if (c.getAsJsonArray("types").contains(LOCALITY)) {
                            address.setLocality(c.get("long_name").getAsString());
                            break;
                        }
                    }
                }
                // Missing geometry or lat/lng members lead to unchecked exceptions, and so to
                // IOException, rather than a partly filled address.
                JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
                address.setLatitude(location.get("lat").getAsDouble());
                address.setLongitude(location.get("lng").getAsDouble());
                addresses.add(address);
            }
        } catch (RuntimeException e) {
            // Gson reports a malformed or unexpected answer with unchecked exceptions.
            throw new IOException("Bad geocoder answer", e);
        }

        return addresses;
    }
}
