/*
 * Keeps the logged-in user's account data in one process-wide instance backed by the private
 * SharedPreferences file "user_config". The constructor loads the persisted strings and flags.
 * Setters for credentials, profile, device and notice settings write through at once with
 * commit(). Counts, the contact flag, the session flag, RunnerInfo and RunSummary live only in
 * memory and start empty on every load. clear() resets the login fields. getParams packs the
 * fields into a request body, and updateInfo routes single key/value updates, named by the
 * UserListItem key constants, to the right setter.
 */
package com.bravenix.xrun.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravenix.applib.utils.OtzLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private String openid;
	private String platForm;           
	private String nickname;
	private String accessToken;
	private String expires;
	private String profile;
	private String refreshToken;
    private String loginTime;
    private boolean isSessionOK;
    private int markCount;
    private int notifyCount;
    private int fanCount;
    private boolean isContact;
    private RunnerInfo runnerInfo;
    private RunSummary runSummary;
    private boolean isFirstSaveRoute;
    private String deviceId;
    private String phoneNumber;
    private boolean showNotice;
	
	/**
	 * Created lazily by the first getUser call and then reused for the life of the process.
	 */
	private static UserInfo g_info = null;
	
	/**
	 * Not synchronized. Only the first caller's context is used; later calls ignore the argument.
	 * This is why getUser(null) works only after a call with a real Context has already built the
	 * instance.
	 */
	public static UserInfo getUser(Context context){
		if(g_info != null)
			return g_info;
		g_info = new UserInfo(context);
		return g_info;
	}
	
	private Context mContext;
	private SharedPreferences mPreference;
	/**
	 * A single editor is shared by all persisting setters, and each of those setters calls
	 * commit() straight away.
	 */
	private SharedPreferences.Editor mEditor;
	private static final String CONFIG_FILE = "user_config";
	
	private UserInfo(Context context){
		mContext = context;
		mPreference = mContext.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
		mEditor = mPreference.edit();
        initUserInfo();
        // Runner details and run totals are not read from preferences, so they always start empty
        // or zero after construction.
        runnerInfo = new RunnerInfo();
        runSummary = new RunSummary();
	}
	
	private void initUserInfo(){
	
		platForm = mPreference.getString("platform", "");
		openid = mPreference.getString("openid", "");
		nickname = mPreference.getString("username", "");
		accessToken = mPreference.getString("accessToken", "");
		expires = mPreference.getString("expires", "");
		profile = mPreference.getString("profile", "");
		refreshToken = mPreference.getString("refreshToken", "");	
        loginTime = mPreference.getString("loginTime", "");
        isFirstSaveRoute = mPreference.getBoolean("isFirstSaveRoute", false);
        deviceId = mPreference.getString("deviceId", "");
        phoneNumber = mPreference.getString("phoneNumber", "");
        // The notice flag defaults to true when nothing is stored; every other string defaults to
        // "".
        showNotice = mPreference.getBoolean("showNotice", true);
		// The session flag is never persisted, so each fresh instance starts as not OK.
		setSessionOK(false);
	}
	
	/**
	 * Resets only the credential and profile fields, both in memory and in preferences. deviceId,
	 * phoneNumber, isFirstSaveRoute, showNotice and the counts survive.
	 */
	public void clear(){
		setAccessToken("");
		setExpires("");
		setOpenid("");
		setPlatForm("");	
		setNickname("");		
		setProfile("");
		setRefreshToken("");
        setLoginTime("");
		setRunnerInfo(new RunnerInfo());
		setRunSummary(new RunSummary());
	}
	
	public boolean isLogin(){
		// Login needs both openid and platform to be non-empty. For example, openid "123" with
		// platform "" gives false.
		return !TextUtils.isEmpty(openid) && !TextUtils.isEmpty(platForm);
    }
	public boolean isValidUserInfo(){
	   	// Platform "Xrun" is valid on its own; any other platform needs both a nickname and an
	   	// openid.
	   	return  platForm.equals("Xrun") ||
	   			(!TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(openid));
	}
	
	public void setProfile(String profile){
		this.profile = profile;
		mEditor.putString("profile", profile);
		mEditor.commit();
	}
	
	public String getProfile(){
		return profile;
	}
	
	public String getNickname(){
		return nickname;
	}
	
	public void setNickname(String userName){
		this.nickname = userName;
		mEditor.putString("username", userName);
		mEditor.commit();
	}
	
	/**
	 * userName字段生成规则
	 * @return
	 */
	public String getUsername(){
		// For openid "123" and platform "Weibo", this returns "123@Weibo", while getIMName returns
		// "123_Weibo".
		return openid+"@"+platForm;
	}
	
	public String getIMName(){
		return String.format("%s_%s", openid, platForm);
	}
	
	public String getPlatForm(){
		return platForm;
	}
	
	public void setPlatForm(String platform){
		this.platForm = platform;
		mEditor.putString("platform", platform);
		mEditor.commit();
	}
	
	public String getOpenid(){
		return openid;
	}
	
	public void setOpenid(String openid){
		this.openid = openid;
		mEditor.putString("openid", openid);
		mEditor.commit();
	}
	
	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
		mEditor.putString("expires", expires);
		mEditor.commit();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		mEditor.putString("accessToken", accessToken);
		mEditor.commit();
	}
	
	/**
	 * Builds the request body from the in-memory fields. The profile value is sent twice, under
	 * "profile" and "header". Gender is added only when runnerInfo is non-null. If a put throws,
	 * the error is logged and the object built so far is returned.
	 */
	public JSONObject getParams(){
		JSONObject param = new JSONObject();
		try {
			param.put("username",nickname);
			param.put("platForm",platForm);
			param.put("accessToken",accessToken);
			param.put("expires",expires);
			param.put("openid",openid);
			param.put("profile", profile);
			param.put("deviceId",deviceId);
			param.put("phoneNum",phoneNumber);
			if (runnerInfo != null)
			    param.put("gender", runnerInfo.getGender());
			param.put("header", profile);

		} catch (JSONException e) {
			OtzLog.e("userParam", e.toString());
			e.printStackTrace();
		}
		return param;
	}
	
	/**
	 * Non-static inner class; all four fields start as "", which isFullInfo treats as not filled
	 * in.
	 */
	public class  RunnerInfo {
		private String gender;
		private String height;
		private String weight;
		private String birth;
		
		public RunnerInfo(){
			gender = "";//男 ，女
			height = "";
			weight = "";
			birth = "";
		}
		
		public String getHeight() {
			return height;
		}
		public void setHeight(String height) {
			this.height = height;
		}
		public String getGender() {
			return gender;
		}
		public void setGender(String gender) {
			this.gender = gender;
		}
		public String getWeight() {
			return weight;
		}
		public void setWeight(String weight) {
			this.weight = weight;
		}
		public String getBirth() {
			return birth;
		}
		public void setBirth(String birth) {
			this.birth = birth;
		}
        
        /**
         * 判断资料是否填写完整
         * @return
         */
        public Boolean isFullInfo()
        {
            // Returns false as soon as any one of the four fields is the empty string.
            if(gender.equals("") || height.equals("") || weight.equals("") || birth.equals(""))
            {
                return false;
            }
            else {
                return true;
            }
         
        }
	}

	public RunnerInfo getRunnerInfo() {
		return runnerInfo;
	}

	public void setRunnerInfo(RunnerInfo runnerInfo) {
		this.runnerInfo = runnerInfo;
	}
	

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
		mEditor.putString("refreshToken", refreshToken);
		mEditor.commit();
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		 mEditor.putString("loginTime", loginTime);
     	 mEditor.commit();
		this.loginTime = loginTime;
	}
	
	/**
	 * Unknown keys are silently ignored. "birth" and "birthday" both set the birth date. The three
	 * counts go through Integer.parseInt, so a non-numeric value throws NumberFormatException.
	 * "iscontact" uses Boolean.parseBoolean, so anything but "true" (ignoring case) gives false.
	 * Runner fields changed here are not persisted.
	 */
	public void updateInfo(String key,String value){
		if (key.equals("gender"))
			this.getRunnerInfo().setGender(value);
		else if (key.equals("height"))
			this.getRunnerInfo().setHeight(value);
		else if (key.equals("weight"))
			this.getRunnerInfo().setWeight(value);
		else if (key.equals("birth")||key.equals("birthday"))
			this.getRunnerInfo().setBirth(value);
		else if (key.equals(UserListItem.HEADER_KEY))
			this.setProfile(value);
		else if (key.equals(UserListItem.NICK_NAME_KEY))
			this.setNickname(value);
        else if (key.equals(UserListItem.MARK_COUNT_KEY))
            this.setMarkCount(Integer.parseInt(value));
        else if (key.equals(UserListItem.NOTICE_COUNT_KEY))
            this.setNotifyCount(Integer.parseInt(value));
        else if (key.equals(UserListItem.FANS_COUNT_KEY))
            this.setFanCount(Integer.parseInt(value));
        else if (key.equals("iscontact"))
            this.setContact(Boolean.parseBoolean(value));
	}

	public RunSummary getRunSummary() {
		return runSummary;
	}

	public void setRunSummary(RunSummary runSummary) {
		this.runSummary = runSummary;
	}

	/**
	 * In-memory run totals that start at 0.0 on every construction and reset when clear() replaces
	 * the instance.
	 */
	public class RunSummary{
		private double distance;
		private double cost;
		private double spendtime;
		
		public RunSummary(){
			setDistance(0.0);
			setCost(0.0);
			setSpendtime(0.0);
		}
		
		public double getDistance() {
			return distance;
		}
		public void setDistance(double distance) {
			this.distance = distance;
		}
		public double getCost() {
			return cost;
		}
		public void setCost(double cost) {
			this.cost = cost;
		}
		public double getSpendtime() {
			return spendtime;
		}
		public void setSpendtime(double spendtime) {
			this.spendtime = spendtime;
		}
		
		public void updateSummary(String key,String value){
			// Values go through Double.parseDouble, so a non-numeric value throws. An unrecognised
			// key is only logged.
			if(key.equals("distance"))
				this.setDistance(Double.parseDouble(value));
			else if (key.equals("spendtime"))
				this.setSpendtime(Double.parseDouble(value));
			else if(key.equals("cost"))
				this.setCost(Double.parseDouble(value));
			else 
            {
				OtzLog.e("wrong key",key);
            }
		}
        /**
         * Packs the three totals under the same keys that updateSummary accepts.
         */
        public JSONObject getParams()
        {
            JSONObject param = new JSONObject();
            try {
                param.put("distance", this.getDistance());
                param.put("spendtime", this.getSpendtime());
                param.put("cost", this.getCost());
            } catch (JSONException e) {
                e.printStackTrace();
                OtzLog.e(e.toString());
            }
            return param;
          
        }
		
	}

	public boolean isSessionOK() {
		return isSessionOK;
	}

	public void setSessionOK(boolean isSessionOK) {
		this.isSessionOK = isSessionOK;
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

    public int getFanCount() {
        return fanCount;
    }

    public void setFanCount(int fanCount) {
        this.fanCount = fanCount;
    }

	public boolean isContact() {
		return isContact;
	}

	public void setContact(boolean isContact) {
		this.isContact = isContact;
	}

	public boolean isFirstSaveRoute() {
		return isFirstSaveRoute;
	}

	/**
	 * Persisted like the credential fields, but clear() does not reset it.
	 */
	public void setFirstSaveRoute(boolean isFirstSaveRoute) {
		this.isFirstSaveRoute = isFirstSaveRoute;
		mEditor.putBoolean("isFirstSaveRoute", isFirstSaveRoute);
		mEditor.commit();
	}

	public void setDeviceId(String deviceId){
		this.deviceId = deviceId;
		mEditor.putString("deviceId",deviceId);
		mEditor.commit();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setPhoneNumber(String phoneNumber){
		this.phoneNumber = phoneNumber;
		mEditor.putString("phoneNumber",phoneNumber);
		mEditor.commit();
	}

	public String getPhoneNumber(){
		return this.phoneNumber;
	}

	public boolean isShowNotice() {
		return showNotice;
	}

	public void setShowNotice(boolean showNotice) {
		this.showNotice = showNotice;
		mEditor.putBoolean("showNotice",showNotice);
		mEditor.commit();
	}
}
