/*
 * One traffic feed item, held almost entirely as raw strings, with helpers that turn its position
 * into distances and database rows. setPrimaryLatLon splits a "lat,lon" string into the separate
 * lat and lon strings. getDistance later parses those strings and measures against the device
 * position held in CachedData, and compareTo orders entries nearest first on that distance. Two
 * static comparators sort entries by newest update time or by feed and priority rank. An entry can
 * also hold another EntryModel as its linked incident.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import android.content.ContentValues;
import android.location.Location;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import uk.co.weldevan.trafficwalesandroid.common.CachedData;

public class EntryModel implements Comparable<EntryModel> {

    /**
     * Log tag used when building ContentValues fails.
     */
    private static final String TAG = "EntryModel";
    private String mID;
    private String mTitle;
    private String mUpdated;
    private String mFeed;
    private String mDirection;
    private String mQualifier;
    private String mPriority;
    private String mCategory;
    private String mType;
    private String mImpact;
    private String mImpactType;
    private String mMessage;
    private String mMessageEnh;
    private String mReportedOn;
    private String mUpdatedOn;
    private String mRoute;
    private String mRoad;
    private String mPrimary;
    private String mSecondary;
    private String mPrimaryLatLon;
    /**
     * The secondary position is also held as doubles, but nothing here derives them from
     * mSecondaryLatLon; each one is set separately.
     */
    private double mSecondaryLat;
    private double mSecondaryLon;
    private String mSecondaryLatLon;
    private String mValidityStartTime; // The datetime from which this entry is
    // valid
    private String mValidityEndTime; // The datetime that this entry is valid
    // until.
    private String mGeoRSSPoint;
    private String mGeoRSSLine; // Space-separated "lat,lon" pairs
    private String mSummary;
    private String mTrafficWalesID;
    /**
     * Travel time and route distance are kept as strings and never parsed here.
     */
    private String travelTime;
    private String routeDistance;
    private String mPrimaryLat;
    private String mPrimaryLon;
    /**
     * Defaults to false, and only its setter changes it.
     */
    private boolean mIsTrafficIncidentOnly = false;
    /**
     * Shared by every instance through getDate; it expects day/month/year followed by 24-hour
     * hours and minutes, parsed in the device default locale.
     */
    private static SimpleDateFormat mSdf = new SimpleDateFormat(
            "dd/MM/yyyy HH:mm", Locale.getDefault());
    private String mRouteEntryID;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        this.mID = id;
    }

    public String getUpdated() {
        return mUpdated;
    }

    public void setUpdated(String updated) {
        this.mUpdated = updated;
    }

    public String getFeed() {
        return mFeed;
    }

    public void setFeed(String feed) {
        this.mFeed = feed;
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String direction) {
        this.mDirection = direction;
    }

    public String getQualifier() {
        return mQualifier;
    }

    public void setQualifier(String qualifier) {
        this.mQualifier = qualifier;
    }

    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String priority) {
        this.mPriority = priority;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getImpact() {
        return mImpact;
    }

    public void setImpact(String impact) {
        this.mImpact = impact;
    }

    public String getImpactType() {
        return mImpactType;
    }

    public void setImpactType(String impactType) {
        this.mImpactType = impactType;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getMessageEnh() {
        return mMessageEnh;
    }

    public void setMessageEnh(String messageEnh) {
        this.mMessageEnh = messageEnh;
    }

    public String getReportedOn() {
        return mReportedOn;
    }

    public void setReportedOn(String reportedOn) {
        this.mReportedOn = reportedOn;
    }

    public String getUpdatedOn() {
        return mUpdatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.mUpdatedOn = updatedOn;
    }

    public String getRoute() {
        return mRoute;
    }

    public void setRoute(String route) {
        this.mRoute = route;
    }

    public String getRoad() {
        return mRoad;
    }

    public void setRoad(String road) {

        this.mRoad = road;
    }

    public String getPrimary() {
        return mPrimary;
    }

    public void setPrimary(String primary) {
        this.mPrimary = primary;
    }

    public String getSecondary() {
        return mSecondary;
    }

    public void setSecondary(String secondary) {
        this.mSecondary = secondary;
    }

    public String getPrimaryLatLon() {
        return mPrimaryLatLon;
    }

    /**
     * Also fills the separate lat and lon strings: "51.48,-3.18" gives lat "51.48" and lon
     * "-3.18", and any parts after the second are ignored. Errors are swallowed: a null input sets
     * only the combined field, and text with no comma sets lat but leaves lon at its old value.
     */
    public void setPrimaryLatLon(String primaryLatLon) {
        this.mPrimaryLatLon = primaryLatLon;
        try {
            String[] arrayLatLon = primaryLatLon.split(",");
            setPrimaryLat(arrayLatLon[0]);
            setPrimaryLon(arrayLatLon[1]);
        } catch (Exception e) {
        }
    }

    public String getSecondaryLatLon() {
        return mSecondaryLatLon;
    }

    public void setSecondaryLatLon(String secondaryLatLon) {
        this.mSecondaryLatLon = secondaryLatLon;
    }

    public double getSecondaryLat() {
        return mSecondaryLat;
    }

    public void setSecondaryLat(double secondaryLat) {
        this.mSecondaryLat = secondaryLat;
    }

    public double getSecondaryLon() {
        return mSecondaryLon;
    }

    public void setSecondaryLon(double secondaryLon) {
        this.mSecondaryLon = secondaryLon;
    }

    public String getValidityStartTime() {
        return mValidityStartTime;
    }

    public void setValidityStartTime(String validityStartTime) {
        this.mValidityStartTime = validityStartTime;
    }

    public String getValidityEndTime() {
        return mValidityEndTime;
    }

    public void setValidityEndTime(String validityEndTime) {
        this.mValidityEndTime = validityEndTime;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public String getGeoRSSPoint() {
        return mGeoRSSPoint;
    }

    public void setGeoRSSPoint(String georssPoint) {
        this.mGeoRSSPoint = georssPoint;
    }

    public String getGeoRSSLine() {
        return mGeoRSSLine;
    }

    public void setGeoRSSLine(String georssLine) {
        this.mGeoRSSLine = georssLine;
    }

    public String getTrafficWalesID() {
        return mTrafficWalesID;
    }

    public void setTrafficWalesID(String trafficWalesID) {
        this.mTrafficWalesID = trafficWalesID;
    }

    public String getTravelTime() {
        return this.travelTime;
    }

    public void setTravelTime(String travelTime) {
        this.travelTime = travelTime;
    }

    public String getRouteDistance() {
        return this.routeDistance;
    }

    public void setRouteDistance(String routeDistance) {
        this.routeDistance = routeDistance;
    }

    /**
     * Builds a row with the keys trafficid, lat, lon, road and feed, splitting the combined
     * primary position again instead of using the stored lat and lon. On failure it logs and
     * returns whatever was already put, so a null position yields only trafficid and a position
     * without a comma yields trafficid and lat.
     */
    public ContentValues convertToContentValues() {
        ContentValues values = new ContentValues();
        try {
            values.put("trafficid", getID());
            String[] latlon = getPrimaryLatLon().split(",");
            values.put("lat", latlon[0]);
            values.put("lon", latlon[1]);
            values.put("road", getRoad());
            values.put("feed", getFeed());
        } catch (Exception e) {
            Log.e(TAG, "Error creating ContentValues", e);
        }
        return values;
    }

    public String getPrimaryLat() {
        return mPrimaryLat;
    }

    public void setPrimaryLat(String primaryLat) {
        this.mPrimaryLat = primaryLat;
    }

    public String getPrimaryLon() {
        return mPrimaryLon;
    }

    public void setPrimaryLon(String primaryLon) {
        this.mPrimaryLon = primaryLon;
    }

    /**
     * Straight-line distance in metres from the cached device position to the primary position,
     * computed with Location.distanceTo. The primary lat and lon must be set and numeric;
     * otherwise Double.valueOf throws, and the exception reaches the caller.
     */
    public float getDistance() {
        Location currentLocation = new Location("");
        currentLocation.setLatitude(CachedData.getInstance().getCachedLat());
        currentLocation.setLongitude(CachedData.getInstance().getCachedLon());

        Location eventLocation = new Location("");
        eventLocation.setLatitude(Double.valueOf(getPrimaryLat()));
        eventLocation.setLongitude(Double.valueOf(getPrimaryLon()));
        return currentLocation.distanceTo(eventLocation);
    }

    /**
     * Converts metres to kilometres and then to miles using the factor 0.621, truncating the
     * result: 16093 m is 16.093 km, which times 0.621 is about 9.99 and is returned as 9.
     */
    public int getDistanceInMiles() {
        float dist = getDistance() / 1000;
        return (int) (dist * 0.621f);
    }

    /**
     * Orders entries by distance, nearest first. Both distances are recomputed from the cached
     * position on every comparison, so a sort recomputes them many times, and any entry without a
     * numeric primary position makes the sort throw.
     */
    @Override
    public int compareTo(EntryModel another) {
        float anotherDistance = another.getDistance();
        float distance = getDistance();

        if (distance == anotherDistance)
            return 0;
        else if (distance > anotherDistance)
            return 1;
        else
            return -1;
    }

    /**
     * Sorts newest first by comparing the second date to the first. Null entries, and entries
     * whose updatedOn is missing or does not match the shared format, compare as equal to
     * anything.
     */
    public static Comparator<EntryModel> getLastUpdateComparator() {
        return new Comparator<EntryModel>() {

            @Override
            public int compare(EntryModel entry1, EntryModel entry2) {
                if (entry1 != null && entry2 != null) {
                    Date dateEntry1 = getDate(entry1.getUpdatedOn());
                    Date dateEntry2 = getDate(entry2.getUpdatedOn());

                    if (dateEntry1 != null && dateEntry2 != null)
                        return dateEntry2.compareTo(dateEntry1);
                }
                return 0;
            }

        };
    }

    /**
     * Sorts by feed rank in descending order, then by priority rank in descending order within the
     * same feed. For example, RoadUnplanned (7) against Roadworks (6) gives 6 - 7 = -1, so the
     * unplanned entry comes first. Null entries compare as equal; a null feed, or a null priority
     * within one feed, throws.
     */
    public static Comparator<EntryModel> getPriorityComparator() {
        return new Comparator<EntryModel>() {

            @Override
            public int compare(EntryModel entry1, EntryModel entry2) {
                if (entry1 != null && entry2 != null) {
                    int feedEntry1 = getFeedInt(entry1.getFeed());
                    int feedEntry2 = getFeedInt(entry2.getFeed());

                    if (feedEntry1 == feedEntry2) {
                        int priorityEntry1 = getPriorityInt(entry1
                                .getPriority());
                        int priorityEntry2 = getPriorityInt(entry2
                                .getPriority());

                        return priorityEntry2 - priorityEntry1;
                    } else {
                        return feedEntry2 - feedEntry1;
                    }
                }
                return 0;
            }

        };
    }

    /**
     * Maps the known feed names, matched case-sensitively, to ranks 7 down to 1; any other
     * non-null name ranks 0 and so sorts last.
     */
    private static int getFeedInt(String feed) {
        int feedInt = 0;

        if (feed.equals("RoadUnplanned"))
            feedInt = 7;
        else if (feed.equals("Roadworks"))
            feedInt = 6;
        else if (feed.equals("FutureRoadworks"))
            feedInt = 5;
        else if (feed.equals("Planned"))
            feedInt = 4;
        else if (feed.equals("FuturePlanned"))
            feedInt = 3;
        else if (feed.equals("Marker"))
            feedInt = 2;
        else if (feed.equals("CCTV"))
            feedInt = 1;

        return feedInt;
    }

    /**
     * Urgent and Important share rank 6, so they tie within a feed; unknown names rank 0.
     */
    private static int getPriorityInt(String priority) {
        int priorityInt = 0;

        if (priority.equals("Essential"))
            priorityInt = 7;
        else if (priority.equals("Urgent"))
            priorityInt = 6;
        else if (priority.equals("Important"))
            priorityInt = 6;
        else if (priority.equals("Routine"))
            priorityInt = 5;
        else if (priority.equals("Information"))
            priorityInt = 4;
        else if (priority.equals("Marker"))
            priorityInt = 3;
        else if (priority.equals("CCTV"))
            priorityInt = 2;
        else if (priority.equals("FINDONMAP"))
            priorityInt = 1;

        return priorityInt;
    }

    /**
     * Returns null instead of throwing for a null or unparsable string, and the last-update
     * comparator treats that as a tie.
     */
    private static Date getDate(String rawDate) {
        try {
            return mSdf.parse(rawDate);
        } catch (Exception e) {
            return null;
        }

    }

    public boolean isTrafficIncidentOnly() {
        return mIsTrafficIncidentOnly;
    }

    public void setIsTrafficIncidentOnly(boolean mIsTrafficIncidentOnly) {
        this.mIsTrafficIncidentOnly = mIsTrafficIncidentOnly;
    }

    public String getRouteEntryID() {
        return mRouteEntryID;
    }

    public void setRouteEntryID(String routeEntryID) {
        this.mRouteEntryID = routeEntryID;
    }

    /**
     * Another entry linked to this one, with mTrafficIncidentMessage kept alongside it; both are
     * only stored and returned here.
     */
    private EntryModel mTrafficIncident;

    public EntryModel getTrafficIncident() {
        return mTrafficIncident;
    }

    public void setTrafficIncident(EntryModel trafficIncident) {
        this.mTrafficIncident = trafficIncident;
    }

    private String mTrafficIncidentMessage;

    public String getTrafficIncidentMessage() {
        return mTrafficIncidentMessage;
    }

    public void setTrafficIncidentMessage(String trafficIncidentMessage) {
        this.mTrafficIncidentMessage = trafficIncidentMessage;
    }
}
