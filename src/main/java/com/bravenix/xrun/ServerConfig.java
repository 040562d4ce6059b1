/*
 * Supplies the app's server settings as a string lookup for the shared AbstractServerConfig base:
 * the constructor fills a private map with fixed keys, and getStringKey reads from that map. Two
 * lazily created instances exist, one built without a Context and one with the Context of its
 * first caller, and both hold the same entries. The other public constants are key names or
 * default values for other code to use.
 */
package com.bravenix.xrun;

import android.content.Context;

import com.bravenix.applib.http.AbstractServerConfig;

import java.util.HashMap;

/**
 * 服务器设置
 * 
 */
public class ServerConfig extends AbstractServerConfig {
	
	private static ServerConfig g_config;

	private static ServerConfig g_ctxConfig;
	
	public final static String TAOBAO_SUPPORT_VERSION = "taobaoSupportVersion";
	
	public final static String GOOGLE_SV_URL = "google_sv_url";

	/**
	 * One comma-separated string of URL prefixes; a reader must split it on commas to get the
	 * individual prefixes.
	 */
	public final static String DEFAULT_TAOKE_PREFIX = "http://a.m.tmall.com/i,"
			+ "http://a.m.taobao.com/i,taobao://a.m.taobao.com/i,itaobao://a.m.taobao.com/i,itaobao://a.m.tmall.com/i,"
			+ "http://item.tmall.com/item.htm,http://detail.tmall.com/item.htm,http://detail.m.tmall.com/item.htm,http://item.taobao.com/item.htm,"
			+ "itaobao://a.waptest.taobao.com/i,itaobao://a.wapa.taobao.com/i,itaobao://a.waptest.tmall.com/i,itaobao://a.wapa.tmall.com/i,"
			+ "taobao://a.waptest.taobao.com/i,taobao://a.wapa.taobao.com/i,taobao://a.waptest.tmall.com/i,taobao://a.wapa.tmall.com/i," 
			+ "http://a.m.tmall.com/,http://a.m.taobao.com/,http://h5.m.taobao.com/";

	public final static String DEFAULT_TAOBAO_SUBFIX = "click_sb_v1_manual";

	public final static String DEFAULT_TAOBAO_DOWNLOAD = "http://m.taobao.com/channel/act/sale/tbdl1.html?";
	
	public final static float DEFAULT_TAOBAO_SUPPORT_VERSION = 92.0f;
	
	public final static String THUMB_PREFIX = "thumb_prefix";

	public static ServerConfig getInstance() {
		if (g_config == null) {
			g_config = new ServerConfig(null);
		}
		return g_config;
	}

	/**
	 * Only the first call's Context is kept; later calls return that same instance and ignore
	 * their argument.
	 */
	public static ServerConfig getInstance(Context ctx) {
		if (g_ctxConfig == null) {
			g_ctxConfig = new ServerConfig(ctx);
		}
		return g_ctxConfig;
	}

	private HashMap<String, String> mConfigurations = new HashMap<String, String>();

	public ServerConfig(Context context) {
		super(context);
		mConfigurations.put("serverDomain",
				"http://server.example");
		mConfigurations.put(THUMB_PREFIX,
				"http://server.example/thumb/");
		mConfigurations.put(GOOGLE_SV_URL,"http://server.example/html/googlesv.html");
		mConfigurations.put("packageInfo", "com.bravenix.xrun");
	}

	@Override
	public String getStringKey(String key) {
		// Returns null for any key not put in the constructor, such as TAOBAO_SUPPORT_VERSION,
		// which has a name constant but no entry.
		return mConfigurations.get(key);
	}
}
