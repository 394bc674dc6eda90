/*
 * Collects parsed EntryModel items for one feed. Every added entry goes into an ordered list and
 * into a map keyed by its ID, while route entries go into one of two maps, fastest or shortest,
 * keyed by the numeric part of their ID. getRoute reads a route map back in numeric key order, and
 * getRouteLine turns the geometry of the entry keyed "0" into Location points. getFilteredEntries
 * picks out the entries whose feed type is switched on in the user preferences, and clear empties
 * the list and all three maps.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class FeedModel {

    private ArrayList<EntryModel> mEntries = new ArrayList<EntryModel>();
    private String mMapPointIntlCode;

    /**
     * Keyed by entry ID, so a repeated ID keeps only the latest entry here, while the list keeps
     * both.
     */
    private HashMap<String, EntryModel> mEntriesHash = new HashMap<String, EntryModel>();
    private HashMap<String, EntryModel> mFastestRouteHash = new HashMap<String, EntryModel>();
    private HashMap<String, EntryModel> mShortestRouteHash = new HashMap<String, EntryModel>();

    public void clear() {
        mEntries.clear();
        mEntriesHash.clear();

        mFastestRouteHash.clear();
        mShortestRouteHash.clear();
    }

    public String getMapPointIntlCode() {
        return mMapPointIntlCode;
    }

    public void setMapPointIntlCode(String mapPointIntlCode) {
        this.mMapPointIntlCode = mapPointIntlCode;
    }

    public ArrayList<EntryModel> getEntries() {
        return mEntries;
    }

    /**
     * Only Roadworks and FutureRoadworks (roadworks setting), RoadUnplanned (incidents setting)
     * and FuturePlanned (events setting) can pass; every other feed, such as Planned, Marker or
     * CCTV, is always left out. A null feed throws.
     */
    public ArrayList<EntryModel> getFilteredEntries(Context context) {
        ArrayList<EntryModel> entries = new ArrayList<EntryModel>();

        final boolean incidents = PreferencesHelper.getTrafficAlertsIncidents(context);
        final boolean roadworks = PreferencesHelper.getTrafficAlertsRoadworks(context);
        final boolean events = PreferencesHelper.getTrafficAlertsEvents(context);

        final Iterator<EntryModel> it = mEntries.iterator();
        while (it.hasNext()) {

            final EntryModel entry = it.next();

            if ((entry.getFeed().equals("Roadworks") && roadworks)
                    || (entry.getFeed().equals("FutureRoadworks") && roadworks)
                    || (entry.getFeed().equals("RoadUnplanned") && incidents)
                    || (entry.getFeed().equals("FuturePlanned") && events)) {
                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * Null entries are skipped without notice.
     */
    public void addEntry(EntryModel entry) {
        if (entry != null) {
            mEntries.add(entry);
            mEntriesHash.put(entry.getID(), entry);
        }
    }

    public HashMap<String, EntryModel> getEntriesHash() {
        return mEntriesHash;
    }

    /**
     * The ID prefix picks the map and is removed to form the key: "RF12" goes to fastest as "12",
     * "RS3" goes to shortest as "3", and any other ID loses its first character, so "R5" goes to
     * fastest as "5". A null ID throws, and an empty ID throws in substring.
     */
    public void addRouteEntry(EntryModel entry) {
        if (entry != null) {
            String entryID = entry.getID();

            if (entryID.startsWith("RF")) {
                String IDs = entryID.substring(2, entryID.length());
                mFastestRouteHash.put(IDs, entry);
            } else if (entryID.startsWith("RS")) {
                String IDs = entryID.substring(2, entryID.length());
                mShortestRouteHash.put(IDs, entry);
            } else {
                String IDs = entryID.substring(1, entryID.length());
                mFastestRouteHash.put(IDs, entry);
            }
        }
    }

    /**
     * Same as getRouteEntriesHash(true).
     */
    public HashMap<String, EntryModel> getRouteEntriesHash() {
        return mFastestRouteHash;
    }

    public HashMap<String, EntryModel> getRouteEntriesHash(boolean fastest) {
        return fastest ? mFastestRouteHash : mShortestRouteHash;
    }

    public ArrayList<EntryModel> getRoute() {
        ArrayList<EntryModel> route = new ArrayList<EntryModel>();

        // A TreeSet of Integers sorts the keys numerically, so "10" follows "2", which plain
        // string order would reverse. Every key must parse as an int, or parseInt throws.
        TreeSet<Integer> routeIDs = new TreeSet<Integer>();
        Set<String> mKeys = mFastestRouteHash.keySet();

        for (String key : mKeys) {
            routeIDs.add(Integer.parseInt(key));
        }

        for (Integer key : routeIDs) {
            Log.d(FeedModel.class.getSimpleName(), "Key: " + key);
            route.add(mFastestRouteHash.get(key.toString()));
        }

        return route;
    }

    /**
     * Same numeric ordering as getRoute(), applied to the map chosen by fastest.
     */
    public ArrayList<EntryModel> getRoute(boolean fastest) {
        HashMap<String, EntryModel> hashRouteMap = fastest ? mFastestRouteHash : mShortestRouteHash;
        ArrayList<EntryModel> route = new ArrayList<EntryModel>();

        TreeSet<Integer> routeIDs = new TreeSet<Integer>();
        Set<String> mKeys = hashRouteMap.keySet();

        for (String key : mKeys) {
            routeIDs.add(Integer.parseInt(key));
        }

        for (Integer key : routeIDs) {
            route.add(hashRouteMap.get(key.toString()));
            Log.d(FeedModel.class.getSimpleName(), "Key: " + key);
        }

        return route;
    }

    /**
     * The entry keyed "0" carries the whole line as space-separated "lat,lon" pairs. If that entry
     * is missing, the list comes back empty; if a pair is malformed, the error is logged and the
     * points read before it are returned.
     */
    public ArrayList<Location> getRouteLine() {
        final ArrayList<Location> routeLine = new ArrayList<Location>();

        try {
            final String lines[] = mFastestRouteHash.get("0").getGeoRSSLine().split(" ");
            for (int i = 0; i < lines.length; i++) {
                Location location = new Location("");
                String latLon[] = lines[i].split(",");
                location.setLatitude(Double.valueOf(latLon[0]));
                location.setLongitude(Double.valueOf(latLon[1]));
                routeLine.add(location);
            }
        } catch (Exception e) {
            Log.e(FeedModel.class.getSimpleName(), "Error:", e);
        }

        return routeLine;
    }

    public ArrayList<Location> getRouteLine(boolean fastest) {
        HashMap<String, EntryModel> hashRouteMap =
                fastest ? mFastestRouteHash : mShortestRouteHash;

        final ArrayList<Location> routeLine = new ArrayList<Location>();

        try {
            final String lines[] = hashRouteMap.get("0").getGeoRSSLine().split(" ");
            for (int i = 0; i < lines.length; i++) {
                Location location = new Location("");
                String latLon[] = lines[i].split(",");
                location.setLatitude(Double.valueOf(latLon[0]));
                location.setLongitude(Double.valueOf(latLon[1]));
                routeLine.add(location);
            }
        } catch (Exception e) {
            Log.e(FeedModel.class.getSimpleName(), "Error:", e);
        }

        return routeLine;
    }
}
