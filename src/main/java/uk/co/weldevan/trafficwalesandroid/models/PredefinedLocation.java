/*
 * Holds one predefined road location as an ActiveAndroid row in the PredefinedLocation table, with
 * English and Welsh names, a road name, a direction and a type. It also holds two end points, each
 * made of a latitude, a longitude and English and Welsh descriptions. Callers fill it through the
 * setters and store it through the inherited Model methods, with locationId as the unique key. It
 * is Serializable, so an instance can be passed whole between components.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "PredefinedLocation")
public class PredefinedLocation extends Model implements Serializable {

    /**
     * Fixed serial version, so serialized copies stay readable across builds while the field
     * layout stays compatible; change it only when the serialized form must break.
     */
    private static final long serialVersionUID = -214977143839121048L;

    /**
     * Unique column with REPLACE on conflict: saving a location whose locationId already exists
     * overwrites the stored row instead of failing, so loading the same list again updates rows
     * rather than duplicating them.
     */
    @Column(name = "locationId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private String locationId;
    @Column(name = "roadName")
    private String roadName;
    @Column(name = "nameEng")
    private String nameEng;
    @Column(name = "nameWel")
    private String nameWel;
    @Column(name = "direction")
    private String direction;
    @Column(name = "type")
    private String type;
    /**
     * The to and from groups each describe one end point. Coordinates default to 0.0 when unset,
     * so an unset point looks the same as one at 0,0.
     */
    @Column(name = "toLat")
    private double toLat;
    @Column(name = "toLng")
    private double toLng;
    @Column(name = "toDescriptionEng")
    private String toDescriptionEng;
    @Column(name = "toDescriptionWel")
    private String toDescriptionWel;
    @Column(name = "fromLat")
    private double fromLat;
    @Column(name = "fromLng")
    private double fromLng;
    @Column(name = "fromDescriptionEng")
    private String fromDescriptionEng;
    @Column(name = "fromDescriptionWel")
    private String fromDescriptionWel;

    /**
     * ActiveAndroid creates instances through this public no-argument constructor when it loads
     * rows.
     */
    public PredefinedLocation() {
        super();
    }

    /**
     * Returns only the English name, so anything that shows the object through toString shows that
     * name; returns null if it was never set.
     */
    @Override
    public String toString() {
        return nameEng;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public String getNameEng() {
        return nameEng;
    }

    public void setNameEng(String nameEng) {
        this.nameEng = nameEng;
    }

    public String getNameWel() {
        return nameWel;
    }

    public void setNameWel(String nameWel) {
        this.nameWel = nameWel;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getToLat() {
        return toLat;
    }

    public void setToLat(double toLat) {
        this.toLat = toLat;
    }

    public double getToLng() {
        return toLng;
    }

    public void setToLng(double toLng) {
        this.toLng = toLng;
    }

    public String getToDescriptionEng() {
        return toDescriptionEng;
    }

    public void setToDescriptionEng(String toDescriptionEng) {
        this.toDescriptionEng = toDescriptionEng;
    }

    public String getToDescriptionWel() {
        return toDescriptionWel;
    }

    public void setToDescriptionWel(String toDescriptionWel) {
        this.toDescriptionWel = toDescriptionWel;
    }

    public double getFromLat() {
        return fromLat;
    }

    public void setFromLat(double fromLat) {
        this.fromLat = fromLat;
    }

    public double getFromLng() {
        return fromLng;
    }

    public void setFromLng(double fromLng) {
        this.fromLng = fromLng;
    }

    public String getFromDescriptionEng() {
        return fromDescriptionEng;
    }

    public void setFromDescriptionEng(String fromDescriptionEng) {
        this.fromDescriptionEng = fromDescriptionEng;
    }

    public String getFromDescriptionWel() {
        return fromDescriptionWel;
    }

    public void setFromDescriptionWel(String fromDescriptionWel) {
        this.fromDescriptionWel = fromDescriptionWel;
    }
}
