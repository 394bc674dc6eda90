/*
 * Saves a unique predictionId as an ActiveAndroid row in the PredictionTime table and pairs it
 * with an in-memory list of predictions.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "PredictionTime")
public class PredictionTime extends Model {

    /**
     * REPLACE on conflict means that saving a second object with the same predictionId overwrites
     * the existing row.
     */
    @Column(name = "predictionId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private String predictionId;

    /**
     * Has no Column annotation, so it is never stored or loaded with the row; on a queried object
     * it stays null until setPredictions is called.
     */
    private List<Prediction> predictions;

    public PredictionTime() {
        super();
    }

    @Override
    public String toString() {
        if (predictionId != null) {
            return predictionId;
        } else return super.toString();
    }

    public String getPredictionId() {
        return predictionId;
    }

    public void setPredictionId(String predictionId) {
        this.predictionId = predictionId;
    }

    public List<Prediction> getPredictionsList() {
        return predictions;
    }

    public void setPredictions(List<Prediction> predictions) {
        this.predictions = predictions;
    }

}
