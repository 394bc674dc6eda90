/*
 * ActiveAndroid table row pairing a date string with an uploaded-data count.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DataUpload")
public class DataUpload extends Model {
    /**
     * Unique with REPLACE, so saving a second row with the same date string overwrites the earlier
     * row instead of failing.
     */
    @Column(name = "date", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    private String date;

    @Column(name = "dataUploaded")
    private long dataUploaded;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDataUploaded() {
        return dataUploaded;
    }

    public void setDataUploaded(long dataUploaded) {
        this.dataUploaded = dataUploaded;
    }
}
