/*
 * Plain in-memory description of one route option, not a database model. It holds the route
 * number, whether it is the fastest, and the saved journey it belongs to. It also holds summary,
 * advisory, distance and travel-time display strings, the roads used, the traffic entries on it,
 * and delays overall and by compass direction. Values arrive only through the constructor and
 * setters.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import java.util.List;

public class Route {

    private int number;
    private String summary;
    private String advisories;
    private List<String> roadNames;
    private List<EntryModel> traffic;
    private long savedJourneyID;
    private boolean fastest;
    private String distance;
    private String travelTime;
    /**
     * Set apart from advisories; nothing here keeps the flag in step with the text, so callers
     * must set both.
     */
    private boolean hasAdvisories;
    /**
     * Each delay is an int that defaults to 0, so a delay that was never set reads the same as no
     * delay.
     */
    private int delay;
    private int eastDelay;
    private int westDelay;
    private int northDelay;
    private int southDelay;

    /**
     * Sets only the text fields, the number, the flag and the journey id; roadNames and traffic
     * stay null and every delay stays 0 until their setters run.
     */
    public Route(int number, boolean fastest, long savedJourneyID, String summary, String advisories, String distance,
                 String travelTime) {
        this.number = number;
        this.fastest = fastest;
        this.savedJourneyID = savedJourneyID;
        this.summary = summary;
        this.advisories = advisories;
        this.distance = distance;
        this.travelTime = travelTime;

    }

    /**
     * Leaves every field at its default: null references, false flags and zero numbers.
     */
    public Route() {

    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Puts a line break before each occurrence of the exact, case-sensitive word taking. For
     * example, "Via A470 taking 45 mins" becomes "Via A470 " followed by a new line starting
     * "taking 45 mins". Returns null when no summary is set.
     */
    public String getSplitSummary() {
        if (summary != null) {
            return summary.replace("taking", "\ntaking");
        } else return null;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAdvisories() {
        return advisories;
    }

    public void setAdvisories(String advisories) {
        this.advisories = advisories;
    }

    public List<String> getRoadNames() {
        return roadNames;
    }

    public void setRoadNames(List<String> roadNames) {
        this.roadNames = roadNames;
    }

    public List<EntryModel> getTraffic() {
        return traffic;
    }

    public void setTraffic(List<EntryModel> traffic) {
        this.traffic = traffic;
    }

    public long getSavedJourneyID() {
        return savedJourneyID;
    }

    public void setSavedJourneyID(long savedJourneyID) {
        this.savedJourneyID = savedJourneyID;
    }

    public boolean isFastest() {
        return fastest;
    }

    public void setFastest(boolean fastest) {
        this.fastest = fastest;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(String travelTime) {
        this.travelTime = travelTime;
    }

    public boolean hasAdvisories() {
        return hasAdvisories;
    }

    public void setHasAdvisories(boolean hasAdvisories) {
        this.hasAdvisories = hasAdvisories;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getEastDelay() {
        return eastDelay;
    }

    public void setEastDelay(int eastDelay) {
        this.eastDelay = eastDelay;
    }

    public int getWestDelay() {
        return westDelay;
    }

    public void setWestDelay(int westDelay) {
        this.westDelay = westDelay;
    }

    public int getNorthDelay() {
        return northDelay;
    }

    public void setNorthDelay(int northDelay) {
        this.northDelay = northDelay;
    }

    public int getSouthDelay() {
        return southDelay;
    }

    public void setSouthDelay(int southDelay) {
        this.southDelay = southDelay;
    }
}
