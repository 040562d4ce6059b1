package com.bravenix.xrun.model;

/**
 * One row of the distance rank. distance is the server's text as sent; own marks the session
 * user's row, marked whether the session user marks this user.
 */
public class RankListItem {
	private String username = "";
	private String nickname = "";
	private String header = "";
	private String distance = "";
	private boolean own;
	private boolean marked;

	public RankListItem() {
	}

	public RankListItem(String username, String nickname, String header, String distance, boolean own, boolean marked) {
		this.username = username;
		this.nickname = nickname;
		this.header = header;
		this.distance = distance;
		this.own = own;
		this.marked = marked;
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public String getHeader() {
		return header;
	}

	public String getDistance() {
		return distance;
	}
}
