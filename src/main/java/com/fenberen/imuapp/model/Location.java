/*
 * A plain holder for a latitude and longitude pair in degrees.
 */
package com.fenberen.imuapp.model;

/**
 * 所在地位（经纬度）
 */
public class Location {

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
