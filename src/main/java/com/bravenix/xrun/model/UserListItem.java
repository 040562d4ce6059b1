/*
 * A serializable list row for one user. It can be built from explicit values, from the current
 * UserInfo, or from a JSON object. Its public key constants name the JSON fields, and
 * UserInfo.updateInfo matches on the same constants.
 */
package com.bravenix.xrun.model;

import com.bravenix.xrun.utils.UIUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class UserListItem implements Serializable {

	/**
	 * Fixed at 1L, so objects stored under this value stay readable only while the serialized
	 * fields match.
	 */
	private static final long serialVersionUID = 1L;
	public static final String USER_NAME_KEY = "username";
	public static final String NICK_NAME_KEY = "nickname";
	public static final String HEADER_KEY = "header";
	public static final String MARKED_KEY = "marked";
	public static final String MALE_KEY = "gender";
    public static final String FANS_COUNT_KEY = "fancount";
    public static final String MARK_COUNT_KEY = "markcount";
    public static final String NOTICE_COUNT_KEY = "notifycount";
	private String username;
	private String nickname;
	private String header;
	private boolean marked;
	private boolean male;
	private int fansCount;
	private int markCount;
	private int notifyCount;
	
	/**
	 * The short form sets male to false and all three counts to 0.
	 */
	public UserListItem(String username,String nickname,String header,boolean marked){
		this.username = username;
		this.nickname = nickname;
		this.header = header;
		this.marked = marked;
		this.male = false;
		this.fansCount = 0;
		this.markCount = 0;
		this.notifyCount = 0;
	}
	
	public UserListItem(String username, String nickname, String header, boolean marked, boolean male,
                        int fansCount, int markCount, int notifyCount) {
		this.username = username;
		this.nickname = nickname;
		this.header = header;
		this.marked = marked;
		this.male = male;
        this.fansCount = fansCount;
        this.markCount = markCount;
        this.notifyCount = notifyCount;

	}

	/**
	 * The username takes UserInfo's "openid@platform" form. male is true only when the stored
	 * gender string is exactly "男"; an empty gender, as after clear(), gives false. marked is
	 * always false here.
	 */
	public UserListItem(UserInfo userInfo){
		username = userInfo.getUsername();
		nickname = userInfo.getNickname();
		header = userInfo.getProfile();
		marked = false;
		male = userInfo.getRunnerInfo().getGender().equals("男");
        fansCount = userInfo.getFanCount();
        markCount = userInfo.getMarkCount();
        notifyCount = userInfo.getNotifyCount();
	}
	
	/**
	 * Every field goes through a UIUtils helper keyed by the constants. Note that "gender" is read
	 * here as a boolean, whereas UserInfo keeps gender as a string.
	 */
	public UserListItem(JSONObject userItem){
		username = UIUtils.getStringFromJson(userItem, USER_NAME_KEY);
        nickname = UIUtils.getStringFromJson(userItem, NICK_NAME_KEY);
        header = UIUtils.getStringFromJson(userItem, HEADER_KEY);
        marked = UIUtils.getBooleanFromJson(userItem, MARKED_KEY);
        male = UIUtils.getBooleanFromJson(userItem, MALE_KEY);
        fansCount = UIUtils.getIntFromJson(userItem, FANS_COUNT_KEY);
        markCount = UIUtils.getIntFromJson(userItem, MARK_COUNT_KEY);
        notifyCount = UIUtils.getIntFromJson(userItem, NOTICE_COUNT_KEY);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public boolean isMale() {
		return male;
	}

	public void setMale(boolean male) {
		this.male = male;
	}

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public int getMarkCount() {
        return markCount;
    }

    public void setMarkCount(int markCount) {
        this.markCount = markCount;
    }

    public int getNotifyCount() {
        return notifyCount;
    }

    public void setNotifyCount(int notifyCount) {
        this.notifyCount = notifyCount;
    }
}
