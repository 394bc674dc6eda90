/*
 * Plain data holder for one traffic camera: its position, its camera address and two pairs of
 * description texts, each stored exactly as set with no parsing or checks.
 */
package uk.co.weldevan.trafficwalesandroid.models;

public class CCTV {
	/**
	 * Coordinates are kept as strings just as given; nothing here converts or validates them.
	 */
	private String lat;
	private String lon;
	private String camUrl;
	private String camDesc;
	/**
	 * The Wl fields sit alongside the plain description fields as a second text variant.
	 */
	private String camDescWl;
	private String camSharingDesc;
	private String camSharingDescWl;
	
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}
	public String getCamUrl() {
		return camUrl;
	}
	public void setCamUrl(String camUrl) {
		this.camUrl = camUrl;
	}
	public String getCamDesc() {
		return camDesc;
	}
	public void setCamDesc(String camDesc) {
		this.camDesc = camDesc;
	}
	public String getCamDescWl() {
		return camDescWl;
	}
	public void setCamDescWl(String camDescWl) {
		this.camDescWl = camDescWl;
	}
	public String getCamSharingDesc() {
		return camSharingDesc;
	}
	public void setCamSharingDesc(String camSharingDesc) {
		this.camSharingDesc = camSharingDesc;
	}
	public String getCamSharingDescWl() {
		return camSharingDescWl;
	}
	public void setCamSharingDescWl(String camSharingDescWl) {
		this.camSharingDescWl = camSharingDescWl;
	}
}
