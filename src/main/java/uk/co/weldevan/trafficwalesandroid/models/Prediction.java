/*
 * Stores one journey-time prediction as an ActiveAndroid row: a predictionId, a dateTime kept as
 * raw text and an integer journeyTime.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Prediction")
public class Prediction extends Model {

    /**
     * Not unique, unlike the column of the same name in PredictionTime, so many rows may carry one
     * predictionId.
     */
    @Column(name = "predictionId")
    private String predictionId;
    @Column(name = "dateTime")
    private String dateTime;
    @Column(name = "journeyTime")
    private int journeyTime;

    public String getPredictionId() {
        return predictionId;
    }

    public void setPredictionId(String predictionId) {
        this.predictionId = predictionId;
    }

    public Prediction() {
        super();
    }

    /**
     * Shows the raw dateTime string, or null if it is unset.
     */
    @Override
    public String toString() {
        return dateTime;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getJourneyTime() {
        return journeyTime;
    }

    public void setJourneyTime(int journeyTime) {
        this.journeyTime = journeyTime;
    }


}
