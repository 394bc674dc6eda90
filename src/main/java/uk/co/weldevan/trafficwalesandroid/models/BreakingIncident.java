package uk.co.weldevan.trafficwalesandroid.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of the breaking news feed. Parcelable so the home screen can hand the list to the
 * breaking news screen.
 */
public class BreakingIncident implements Parcelable {

    private String mTitle;
    private String mDescription;
    private String mLink;
    /**
     * 1 severe, 2 moderate, 3 slight; 0 when the title names no severity.
     */
    private int mSeverity;

    public BreakingIncident() {
    }

    private BreakingIncident(Parcel in) {
        // Read in the order writeToParcel writes.
        mTitle = in.readString();
        mDescription = in.readString();
        mLink = in.readString();
        mSeverity = in.readInt();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public void setSeverity(int severity) {
        this.mSeverity = severity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mLink);
        dest.writeInt(mSeverity);
    }

    public static final Parcelable.Creator<BreakingIncident> CREATOR = new Parcelable.Creator<BreakingIncident>() {
        @Override
        public BreakingIncident createFromParcel(Parcel in) {
            return new BreakingIncident(in);
        }

        @Override
        public BreakingIncident[] newArray(int size) {
            return new BreakingIncident[size];
        }
    };
}
