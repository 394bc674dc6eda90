/*
 * Holds one location fix (satellite count, speed, accuracy, course, position, altitude, bearing
 * and time) plus a LineTypeIdentifier, and renders it as a JSON object through toString.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import java.util.Date;

public class VehicleObject {

    private int SatelliteCount;
    private float Speed;
    private float GPSAccuracy;
    private float Course;
    private double Latitude;
    private double Longitude;
    private double Altitude;
    private float Bearing;
    private String LineTypeIdentifier;
    private Date DateTime;

    /**
     * Every new object is tagged location-android; setLineTypeIdentifier can overwrite the tag.
     */
    public VehicleObject() {
        this.LineTypeIdentifier = "location-android";
    }

    /**
     * Builds the JSON by hand, with keys that match the capitalised field names. The time is
     * written as the string /Date(n)/, where n is milliseconds since the epoch; one second past
     * the epoch gives /Date(1000)/. DateTime must be set first, or getTime throws a
     * NullPointerException. LineTypeIdentifier is inserted between quotes without escaping, so it
     * must contain no quotes or backslashes if the output is to stay valid JSON.
     */
    @Override
    public String toString() {
        return "{\"SatelliteCount\":" + SatelliteCount + "," +
                "\"Speed\":" + Speed + "," +
                "\"Latitude\":" + Latitude + "," +
                "\"Bearing\":" + Bearing + "," +
                "\"LineTypeIdentifier\":\"" + LineTypeIdentifier + "\"," +
                "\"DateTime\":\"/Date(" + DateTime.getTime() + ")/\"," +
                "\"GPSAccuracy\":" + GPSAccuracy + "," +
                "\"Altitude\":" + Altitude + "," +
                "\"Longitude\":" + Longitude + "," +
                "\"Course\":" + Course + "}";
    }

    public int getSatelliteCount() {
        return SatelliteCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        SatelliteCount = satelliteCount;
    }

    public float getSpeed() {
        return Speed;
    }

    public void setSpeed(float speed) {
        Speed = speed;
    }

    public float getGpsAccuracy() {
        return GPSAccuracy;
    }

    public void setGpsAccuracy(float gpsAccuracy) {
        GPSAccuracy = gpsAccuracy;
    }

    public float getCourse() {
        return Course;
    }

    public void setCourse(float course) {
        this.Course = course;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public double getAltitude() {
        return Altitude;
    }

    public void setAltitude(double altitude) {
        Altitude = altitude;
    }

    public float getBearing() {
        return Bearing;
    }

    public void setBearing(float bearing) {
        Bearing = bearing;
    }

    public String getLineTypeIdentifier() {
        return LineTypeIdentifier;
    }

    public void setLineTypeIdentifier(String lineTypeIdentifier) {
        LineTypeIdentifier = lineTypeIdentifier;
    }

    public Date getDateTime() {
        return DateTime;
    }

    public void setDateTime(Date dateTime) {
        DateTime = dateTime;
    }
}
