package com.bravenix.xrun.model;

/**
 * One route of the home list (/route/home): distance in metres, cost as an int, modify time in ms,
 * picUrl the street picture's absolute URL.
 */
public class Route {
	private boolean recommend;
	private String tourId;
	private String name;
	private Long modifyTimeStamp = 0L;
	private double distance;
	private int cost;
	private String picUrl;
	private String location;

	public boolean isRecommend() {
		return recommend;
	}

	public void setRecommend(boolean recommend) {
		this.recommend = recommend;
	}

	public String getTourId() {
		return tourId;
	}

	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getModifyTimeStamp() {
		return modifyTimeStamp;
	}

	public void setModifyTimeStamp(Long modifyTimeStamp) {
		this.modifyTimeStamp = modifyTimeStamp;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
