/*
 * Stores app settings in one private SharedPreferences file named by CONFIG_FILE, behind typed get
 * and set pairs for boolean, float, String and int keys. The constructor opens the file and a
 * single editor that every setter shares; each setter puts one value and then commits it
 * synchronously before returning. Callers must pass a non-null Context, since otherwise the
 * preference and editor fields stay null and every getter or setter throws NullPointerException.
 */
package com.bravenix.applib.http;

import android.content.Context;
import android.content.SharedPreferences;

abstract public class AbstractServerConfig {
    /**
     * Preference key names. LibConnector reads SERVER_DOMAIN and uses it as the prefix for
     * relative request URLs.
     */
    public static final String SERVER_DOMAIN = "serverDomain";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, computed as an int and then widened to float.
     */
    public final static float DEFAULT_EXPIRE_TIME = 1000 * 60 * 60 * 24;
    public static final String IMAGE_UA = "imageUserAgent";
    public final static String PACKAGE_INFO = "packageInfo";
    public static final String DEFAULT_TAOBAO_PACKAGE = "com.taobao.taobao";
    public static final String TAOBAO_PACKAGE = "taobaoPackage";
    protected static final String CONFIG_FILE = "config";
    
    protected Context mContext;
    protected SharedPreferences mPreference;
    /**
     * One editor is reused for all writes, so a put followed by commit only ever flushes that one
     * change.
     */
    protected SharedPreferences.Editor mEditor;
    
    public AbstractServerConfig(Context context) {
        if (context != null) {
        	mContext = context;
            mPreference = mContext.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
            mEditor = mPreference.edit();
        }
    }
    
    public boolean getBooleanKey(String key){
        // A boolean key that was never written reads as true, not false.
        return getBooleanKey(key, true);
    }
    
    public boolean getBooleanKey(String key, boolean defaultValue){
        return mPreference.getBoolean(key, defaultValue);
    }
    
    public void setBooleanKey(String key, boolean value){
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }
    
    public float getFloatKey(String key){
        return getFloatKey(key, 0.0f);
    }
    
    public float getFloatKey(String key, float defaultValue){
        return mPreference.getFloat(key, defaultValue);
    }
    
    public void setFloatKey(String key, float value){
        mEditor.putFloat(key, value);
        mEditor.commit();
    }
    
    public String getStringKey(String key){
        return getStringKey(key, "");
    }
    
    public String getStringKey(String key, String defaultValue){
        return mPreference.getString(key, defaultValue);
    }
    
    public void setStringKey(String key, String value){
        mEditor.putString(key, value);
        mEditor.commit();
    }
    
    public int getIntKey(String key){
        return getIntKey(key, 0);
    }
    
    public int getIntKey(String key, int defaultValue){
        return mPreference.getInt(key, defaultValue);
    }
    
    public void setIntKey(String key, int value){
        mEditor.putInt(key, value);
        mEditor.commit();
    }

}
