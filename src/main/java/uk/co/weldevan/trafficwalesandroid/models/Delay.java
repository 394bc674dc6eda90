/*
 * ActiveAndroid table of road delays, one row per delayId, holding journey timings, average speed,
 * three description fields, impact and type strings and an update time. It is also Serializable,
 * so whole instances can go wherever Java serialization is used.
 */
package uk.co.weldevan.trafficwalesandroid.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "Delay")
public class Delay extends Model implements Serializable{
	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class
	 * fields.
	 */
	private static final long serialVersionUID = 4729109698617997649L;
	
	/**
	 * Unique with REPLACE: saving a delay whose delayId already exists replaces that row, so
	 * importing the same delays again updates them rather than duplicating them.
	 */
	@Column(name="delayId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	private String delayId;
	
	@Column(name="reference")
	private String reference;
	
	/**
	 * The three time columns are stored as plain ints with no unit conversion, and nothing here
	 * enforces any relation between travel, free-flow and delay time.
	 */
	@Column(name="travelTime")
	private int travelTime;
	@Column(name="freeFlowTime")
	private int freeFlowTime;
	@Column(name="delayTime")
	private int delayTime;
	@Column(name="avgSpeed")
	private float avgSpeed;
	
	@Column(name="description")
	private String description;
	@Column(name="descriptionEng")
	private String descriptionEng;
	@Column(name="descriptionWel")
	private String descriptionWel;
	@Column(name="impactOnTraffic")
	private String impactOnTraffic;
	@Column(name="abnormalTrafficType")
	private String abnormalTrafficType;
	
	@Column(name="updatedOn")
	private Date updatedOn;
	
	/**
	 * Returns only the delayId, so anything that prints a Delay directly shows its ID, or null
	 * when the ID is unset.
	 */
	public String toString() {
		return this.delayId;
	}
	
	public String getDelayId() {
		return delayId;
	}
	public void setDelayId(String delayId) {
		this.delayId = delayId;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public int getTravelTime() {
		return travelTime;
	}
	public void setTravelTime(int travelTime) {
		this.travelTime = travelTime;
	}
	public int getFreeFlowTime() {
		return freeFlowTime;
	}
	public void setFreeFlowTime(int freeFlowTime) {
		this.freeFlowTime = freeFlowTime;
	}
	public int getDelayTime() {
		return delayTime;
	}
	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}
	public float getAvgSpeed() {
		return avgSpeed;
	}
	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescriptionEng() {
		return descriptionEng;
	}
	public void setDescriptionEng(String descriptionEng) {
		this.descriptionEng = descriptionEng;
	}
	public String getDescriptionWel() {
		return descriptionWel;
	}
	public void setDescriptionWel(String descriptionWel) {
		this.descriptionWel = descriptionWel;
	}
	public String getImpactOnTraffic() {
		return impactOnTraffic;
	}
	public void setImpactOnTraffic(String impactOnTraffic) {
		this.impactOnTraffic = impactOnTraffic;
	}
	public String getAbnormalTrafficType() {
		return abnormalTrafficType;
	}
	public void setAbnormalTrafficType(String abnormalTrafficType) {
		this.abnormalTrafficType = abnormalTrafficType;
	}
	public Date getUpdatedOn() {
		return updatedOn;
	}
	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}
}
