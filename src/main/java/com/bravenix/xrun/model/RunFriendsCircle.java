/*
 * Builds one running-group entry from a JSON object, reading several fields under one of two key
 * names so the same model can be filled from payloads that name things differently. The embedded
 * user is read from a nested "userinfo" object when present, or else from the same top-level
 * object. After construction every value is held in a plain field with a getter and setter; no
 * field is derived from another.
 */
package com.bravenix.xrun.model;

import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RunFriendsCircle {
	/**
	 * Filled from "tourid", then "tour_id", and set to "" when neither key is present.
	 */
	private String mTourId;
	
	/**
	 * 自己报名的跑团id
	 */
	private String myFollowTourId;
	private String mTourImage;
	private String mTourName;
	private int mFollowerNum;
	private int mCommentNum;
	/**
	 * Boxed Long, filled from "lasttime" by Utils.getLongValue.
	 */
	private Long mLastTime;
	
	/**
	 * 标识是否已经报名，如果报了名是有ID
	 */
	private boolean mFollowed;
	
	//里程、时间、配速，次数，谁最少跑过路线
	private String distance;
	private String routeLess;
	private int time;
	private String speed;
	private int times;
	
	private UserListItem userItem;


	public RunFriendsCircle() {
		super();
	}
	
	/**
	 * Each fallback chain checks keys in a fixed order, and the first key present wins. For
	 * example, {"tour_id":"7","name":"A"} gives id "7" and name "A". When no key in a chain is
	 * present, the field becomes "" rather than null.
	 */
	public RunFriendsCircle(JSONObject json) {
        if (json.has("tourid")) {
            setmTourId(Utils.getStringValue(json, "tourid"));            
        }else if(json.has("tour_id")){
            setmTourId(Utils.getStringValue(json, "tour_id"));            
        }else{
        	setmTourId("");
        }
        if (json.has("tourname")) {
            setmTourName(Utils.getStringValue(json, "tourname"));
        }else if(json.has("name")){
        	setmTourName(Utils.getStringValue(json, "name"));
        }else
        {
        	setmTourName("");
        }
        if (json.has("tourimage")) {
            setmTourImage(Utils.getStringValue(json, "tourimage"));
        }else if(json.has("thumb")){
        	setmTourImage(Utils.getStringValue(json, "thumb"));
        }else{
        	setmTourImage("");
        }
        // These keys are read without a has() check, so the value used when a key is absent is
        // whatever the Utils helpers return.
        setDistance(Utils.getStringValue(json, "distance"));
        setTime(Utils.getIntValue(json, "time"));
        setSpeed(Utils.getStringValue(json, "speed"));
        setmLastTime(Utils.getLongValue(json, "lasttime"));
        setTimes(Utils.getIntValue(json, "times"));
        setRouteLess(Utils.getStringValue(json, "routeless"));

        // If "userinfo" is present but is not a JSON object, getJSONObject throws, the exception
        // is swallowed and userItem stays null. Without "userinfo", UserListItem reads "username",
        // "nickname" and the other user keys from the group object itself.
        UserListItem user = null ;
        if(json.has("userinfo")){
        	try{
        		user = new UserListItem(json.getJSONObject("userinfo"));
        	}catch(JSONException e){	        		
        	}
        }else {
        	user = new UserListItem(json);
        }
        setUserItem(user);


        setmFollowed(UIUtils.getBooleanFromJson(json, "followed"));
        setMyFollowTourId(Utils.getStringValue(json, "followedid"));
        
        // The follower count prefers "follow" over "follownum": {"follow":3,"follownum":5} gives
        // 3. The comment count works the same way with "comments" before "commentnum".
        if (json.has("follow")) {
            setmFollowerNum(Utils.getIntValue(json, "follow"));            
        }else{
        	setmFollowerNum(Utils.getIntValue(json, "follownum"));
        }        
        if (json.has("comments")) {
        	setmCommentNum(Utils.getIntValue(json, "comments"));
        }else{
        	setmCommentNum(Utils.getIntValue(json, "commentnum"));
        }        
	}

	public String getmTourId() {
		return mTourId;
	}

	public void setmTourId(String mTourId) {
		this.mTourId = mTourId;
	}
	
	public String getMyFollowTourId() {
		return myFollowTourId;
	}

	public void setMyFollowTourId(String mTourId) {
		this.myFollowTourId = mTourId;
	}

	public String getmTourImage() {
		return mTourImage;
	}

	public void setmTourImage(String mTourImage) {
		this.mTourImage = mTourImage;
	}

	public String getmTourName() {
		return mTourName;
	}

	public void setmTourName(String mTourName) {
		this.mTourName = mTourName;
	}

	public int getmFollowerNum() {
		return mFollowerNum;
	}

	public void setmFollowerNum(int mFollowerNum) {
		this.mFollowerNum = mFollowerNum;
	}

	public int getmCommentNum() {
		return mCommentNum;
	}

	public void setmCommentNum(int mCommentNum) {
		this.mCommentNum = mCommentNum;
	}

	public Long getmLastTime() {
		return mLastTime;
	}

	public void setmLastTime(Long mLastTime) {
		this.mLastTime = mLastTime;
	}

	public boolean ismFollowed() {
		return mFollowed;
	}

	public void setmFollowed(boolean mFollowed) {
		this.mFollowed = mFollowed;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public String getRouteLess() {
		return routeLess;
	}

	public void setRouteLess(String routeLess) {
		this.routeLess = routeLess;
	}

	public UserListItem getUserItem() {
		return userItem;
	}

	public void setUserItem(UserListItem userItem) {
		this.userItem = userItem;
	}
}
