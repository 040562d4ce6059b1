/*
 * Static helpers used across the app: toast messages, tour requests whose JSON replies are sent to
 * an ILoadTourCallback, calorie and time formatting, bitmap encoding, thumbnail URL building, safe
 * JSON field reads, a coordinate region check, and product-link launching. The thumbnail suffix
 * map is shared static state, so initialThumb must run before getThumb or makeThumbUrl. The three
 * tour loaders build a parameter object, issue a GET through XrunConnector and pass either the
 * "result" object or an error code to the callback. startItemUrl decides which of the startXxx
 * launchers opens an Item.
 */
package com.bravenix.xrun.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.applib.utils.PackageUtils;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.activity.TaokeActivity;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.map.ILoadTourCallback;
import com.bravenix.xrun.map.InChina;
import com.bravenix.xrun.model.Event;
import com.bravenix.xrun.model.Item;
import com.bravenix.xrun.model.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	/**
	 * Only the codes -1 and -2 show a toast; any other code is just logged. The tour loaders below
	 * report -2 when a reply cannot be parsed.
	 */
	public static void toastMsgForInternet(int errorCode,Context context)
	{
		OtzLog.d("error", String.valueOf(errorCode));
		switch(errorCode)
		{
		case - 1:
			Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();				
			break;
		case - 2:
			Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			break;
		}
				
	}
	
	public static void toastMsg(int id,Context context)
	{
		Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
	}

	public static void toastMsg(String str,Context context)
	{
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Joins the varargs fields with commas, so ("a","b") sends "a,b" and no fields sends "". The
	 * reply is read in resultJsonHandler: status "ok" passes the "result" object to onLoadSucess,
	 * any other status passes the run_info_fail resource id, and a missing key passes -2.
	 */
	public static void loadRecommendTour(String tourID, final ILoadTourCallback callback, String... fields) {
		XrunConnector conn = new XrunConnector(null, ServerConfig.getInstance());
		JSONObject param = new JSONObject();
		try {
			param.put("tour_id", tourID);
			param.put("isrecommend", true);
			String f = "";
			for (int i = 0; i < fields.length; i++) {
				f = f + fields[i];
				if (i < fields.length - 1)
					f += ",";
			}
			param.put("fields", f);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Only resultJsonHandler acts on the reply; resultHandler is left empty, so a plain-string
		// reply produces no callback.
		conn.doGet("/tour/get", param, new ResponseCallback() {

			@Override
			public void faultHandler(int err) {
				callback.onLoadFailed(err);
			}

			@Override
			public void resultHandler(String result) {

			}
			
			@Override
			public void resultJsonHandler(JSONObject result) {
				try {
					if (result.getString("status").equals("ok")) {
						JSONObject info = result.getJSONObject("result");
						callback.onLoadSucess(info);
					} else {
						callback.onLoadFailed(R.string.run_info_fail);
					}
				} catch (JSONException e) {
					callback.onLoadFailed(-2);
					e.printStackTrace();
				}
				
			}
			
		}, "json");
	}
	
	/**
	 * Same request and callback flow as loadRecommendTour, except that no isrecommend flag is
	 * sent.
	 */
	public static void loadTour(String tourID, final ILoadTourCallback callback, String... fields) {
		XrunConnector conn = new XrunConnector(null, ServerConfig.getInstance());
		JSONObject param = new JSONObject();
		try {
			param.put("tour_id", tourID);
			String f = "";
			for (int i = 0; i < fields.length; i++) {
				f = f + fields[i];
				if (i < fields.length - 1)
					f += ",";
			}
			param.put("fields", f);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		conn.doGet("/tour/get", param, new ResponseCallback() {

			@Override
			public void faultHandler(int err) {
				callback.onLoadFailed(err);
			}

			@Override
			public void resultHandler(String result) {

			}
			
			@Override
			public void resultJsonHandler(JSONObject result) {
				try {
					if (result.getString("status").equals("ok")) {
						JSONObject info = result.getJSONObject("result");
						callback.onLoadSucess(info);
					} else {
						callback.onLoadFailed(R.string.run_info_fail);
					}
				} catch (JSONException e) {
					callback.onLoadFailed(-2);
					e.printStackTrace();
				}
				
			}
			
		}, "json");
	}

	public static void loadTourDetail(String tourID, final ILoadTourCallback callback) {
		loadTourDetail(tourID,false,callback);
	}

	/**
	 * Unlike loadRecommendTour, isrecommend is sent here as the string "true" or "false", not as a
	 * JSON boolean, and no field list is sent.
	 */
	public static void loadTourDetail(String tourID,boolean isRecomend, final ILoadTourCallback callback) {
		XrunConnector conn = new XrunConnector(null, ServerConfig.getInstance());
		JSONObject param = new JSONObject();
		try {
			param.put("tour_id", tourID);
			if(isRecomend)
				param.put("isrecommend", "true");
			else
				param.put("isrecommend", "false");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		conn.doGet("/tour/detail", param, new ResponseCallback() {

			@Override
			public void faultHandler(int err) {
				callback.onLoadFailed(err);
			}

			@Override
			public void resultHandler(String result) {

			}
			
			@Override
			public void resultJsonHandler(JSONObject result) {
				try {
					if (result.getString("status").equals("ok")) {
						JSONObject info = result.getJSONObject("result");
						callback.onLoadSucess(info);
					} else {
						callback.onLoadFailed(R.string.run_info_fail);
					}
				} catch (JSONException e) {
					callback.onLoadFailed(-2);
					e.printStackTrace();
				}
				
			}
			
		}, "json");
	}
	
	/**
	 * Returns 60 whenever the stored user, the runner info or the weight text is missing or not an
	 * integer, because every exception is swallowed.
	 */
	public static int getWeight(Context context) {
		int weight = 60;
		
		UserInfo u = UserInfo.getUser(context);
		try {
			weight = Integer.parseInt(u.getRunnerInfo().getWeight());
		} catch (Exception e) {
			
		}
		
		return weight;
	}
	
	/**
	 * Returns 0 if speed or time is zero, which also avoids dividing by zero in 400/minuteSpeed.
	 * Example: weight 60, speed 2, time 3600 gives minuteSpeed 120, k = 30/(400/120) = 9.0, and 60
	 * × 1.0 × 9.0 = 540.
	 */
	public static double calculateCost(int weight, float speed, int runningTime) {
		double calcalorie =0.0;
		if (speed != 0  && runningTime != 0) {
			float minuteSpeed = speed * 60;
			float k = 30.0f/(400/minuteSpeed);
			calcalorie = weight * 1.0 * (runningTime * 1.0 / 3600) * k;
		} 
		return calcalorie;
	}

	/**
	 * PNG is lossless, so Android ignores bitmapQuality here. Base64.DEFAULT inserts line breaks
	 * into long output.
	 */
	public static String bitmaptoString(Bitmap bitmap, int bitmapQuality) {
		// 将Bitmap转换成字符串
		String string = null;
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, bitmapQuality, bStream);
		byte[] bytes = bStream.toByteArray();
		string = Base64.encodeToString(bytes, Base64.DEFAULT);
		try {
			bStream.close();
		} catch (Exception e) {
			//ignore;

		}
		return string;
	}

	public static String timestampToStr(long t) {
		return timestampToStr(t,null);
	}

	/**
	 * A null or empty formatStr falls back to the full date-time pattern. An invalid pattern
	 * throws inside the try block and yields "".
	 */
	public static String timestampToStr(long t, String formatStr) {
		String result = "";
		String pattern = TextUtils.isEmpty(formatStr) ? "yyyy-MM-dd HH:mm:ss" : formatStr;
		try {
			DateFormat fmt2 =new SimpleDateFormat(pattern);
			Date d = new Date(t);
			result = fmt2.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Chooses the largest whole unit: a difference of 90 minutes gives 5400000/3600000 = 1, so the
	 * hour suffix is used. A future t gives a negative minute count, and a null t fails on
	 * unboxing, so "" is returned.
	 */
	public static String pastTimeToStr(Long t){
		String pastTime = "";
		try{
			Long now = System.currentTimeMillis();
			long minute = 60*1000;
			long hour = 60*minute;
			long day =  24*hour;
			OtzLog.d(String.valueOf(now));
			OtzLog.d(String.valueOf(t));
			
			if ((now-t)/day > 0) {
				pastTime = String.format("%d%s", (now-t)/day, "天前");
			} else if ((now-t)/hour > 0) {
				pastTime = String.format("%d%s", (now-t)/hour, "小时前");
			} else {
				pastTime = String.format("%d%s", (now-t)/minute, "分钟前");
			}

		}catch(Exception e){
			OtzLog.d(e.toString());
		}
		return pastTime;
	}
	
	public static String pastTimeToDayStr(Long t){
		String pastTime = "";
		try{
			DateFormat fmt =new SimpleDateFormat("HH点mm分");
			Date d = new Date(t);
			String hourStr = fmt.format(d);
			 
			// Setting HOUR_OF_DAY to 24 on the lenient Calendar rolls it to the coming midnight,
			// so a whole-day difference of 0 means today and 1 means yesterday. Example: 23:00
			// yesterday is 25 hours before that midnight, and 25/24 = 1.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 24);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			Long now = cal.getTimeInMillis();
			long day =  24 * 60 * 60 * 1000;
			
			if ((now-t)/day > 1) {
				DateFormat fmt2 =new SimpleDateFormat("dd/MM月");
				pastTime = fmt2.format(d) + "  " + hourStr;
			}else if ((now-t)/day > 0) {
				pastTime = "昨天"+ "  " + hourStr;;
			} else {
				pastTime = "今天"+ "  " + hourStr;;
			}
			
		}catch(Exception e){
			OtzLog.d(e.toString());
		}
		return pastTime;
	}
	
	/**
	 * Example: 3725 gives h = 1, m = (3725 − 3600)/60 = 2 and sec = 5, which prints "1小时2分5秒".
	 */
	public static String secondToDuration(int s) {
		
		String d = "";
		if (s < 60 ) {
			d = String.format("%d%s", s, "秒");
		} else if (s < 60 * 60) {
		
			int m = s / 60;
			int sec = s % 60;
			d = String.format("%d%s%d%s", m, "分",  sec,"秒");
			
		} else { 
			int h = s / 3600;
			int m = (s - h * 3600) / 60;
			int sec = s % 60;
			
			d = String.format("%d%s%d%s%d%s", h, "小时", m, "分", sec, "秒");
		}
		
		return d;
	}
	
	/**
	 * Uses the same arithmetic as secondToDuration, but once the value reaches an hour only hours
	 * and minutes are printed, so 3725 gives "1h2′".
	 */
	public static String secondToDurationEng(int s) {
		
		String d = "";
		if (s < 60 ) {
			d = String.format("%d%s", s, "″");
		} else if (s < 60 * 60) {
		
			int m = s / 60;
			int sec = s % 60;
			d = String.format("%d%s%d%s", m, "′",  sec,"″");
			
		} else { 
			int h = s / 3600;
			int m = (s - h * 3600) / 60;

			d = String.format("%d%s%d%s", h, "h", m, "′");
		}
		
		return d;
	}

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Compression must happen before the recycle below, because a recycled bitmap cannot be
		// compressed.
		bmp.compress(Bitmap.CompressFormat.PNG, 50, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Expects Object.toString-style text, so "com.a.FooActivity@1b2c" gives "FooActivity". If
	 * there is no '@', end is -1 and substring throws.
	 */
	public static String getUIName(String name) {
		int start = name.lastIndexOf(".");
		int end = name.indexOf("@");
		
		return name.substring(start + 1, end);
	}

    /**
     * Starts empty and is only filled by initialThumb. Before that call getThumb returns null, and
     * string concatenation then appends "null".
     */
    public static Map<Integer,String> thumbEnds = new HashMap<Integer,String>();
	public final static int THUMB_1 = 1;
	public final static int THUMB_2 = 2;
    public final static int THUMB_3 = 3;
	public final static int THUMB_4 = 4;

	public static void initialThumb(Context context) {
		// Picks the larger suffix set when the screen is at least 720 pixels wide. Each call
		// overwrites the same four keys.
		if (UIUtils.getScreenWidth(context) >= 720) {
			thumbEnds.put(THUMB_1, "720x399.jpg");
			thumbEnds.put(THUMB_2, "720x1024q50.jpg");
            thumbEnds.put(THUMB_3, "720x730.jpg");
			thumbEnds.put(THUMB_4, "250x166.jpg");
		} else {
			thumbEnds.put(THUMB_1, "540x300.jpg");
			thumbEnds.put(THUMB_2, "540x768q50.jpg");
            thumbEnds.put(THUMB_3, "540x547.jpg");
			thumbEnds.put(THUMB_4, "182x124.jpg");
		}
	}

	/**
	 * Any unknown tag falls back to the THUMB_1 suffix.
	 */
	public static String getThumb(final int tag) {
		if (thumbEnds.containsKey(tag))
			return thumbEnds.get(tag);
		
		return thumbEnds.get(THUMB_1);
	}
	
	public static String makeThumbUrl(String url) {
        return makeThumbUrl(url, THUMB_1);
	}
	
	public static String makeThumbUrl(String url, final int thumb) {
		if (url.startsWith("http://")) {
			if (url.endsWith(".jpg")) {
				return url;
			} else {
				return url + getThumb(thumb);
			}
		} else {
			String r = ServerConfig.getInstance().getStringKey("thumb_prefix") + url;
			if (r.endsWith(".jpg")) {
				return r;
			} else {
				return r + getThumb(thumb);
			}
		}
	}

	/**
	 * Unlike the int overload, relative paths always get thumb and ".jpg" appended, with no ".jpg"
	 * check, and absolute URLs are returned untouched.
	 */
	public static String makeThumbUrl(String url, String thumb) {
		if (url.startsWith("http://")) {
				return url;
		} else {
			String r = ServerConfig.getInstance().getStringKey("thumb_prefix") + url + thumb + ".jpg";
			return r;

		}
	}
	
	/**
	 * These getters return 0, 0L or "" when the field is missing or has the wrong type, so callers
	 * cannot tell a missing field from a real zero.
	 */
	public static double getDoubleValue(final JSONObject json, final String field) {
		double d = 0.0;
		try {
			d = json.getDouble(field);
		} catch (JSONException e) {
			//ignore
		}
		
		return d;
	}
	
	public static int getIntValue(final JSONObject json, final String field) {
		int d = 0;
		try {
			d = json.getInt(field);
		} catch (JSONException e) {
			//ignore
		}
		
		return d;
	}
	
	public static Long getLongValue(final JSONObject json, final String field) {
		Long d = 0L;
		try {
			d = json.getLong(field);
		} catch (JSONException e) {
			//ignore
		}
		
		return d;
	}
	
	public static String getStringValue(final JSONObject json, final String field) {
		String d = "";
		try {
			d = json.getString(field);
		} catch (JSONException e) {
			//ignore
		}
		
		return d;
	}
	
	public static void isInChina(final Context context, final LatLng l, final InChina.IResult result) {
		// A point inside the inner latitude/longitude box is answered true at once. A point
		// outside the outer box is answered false. Points between the two boxes are resolved
		// asynchronously by InChina.query through the same result callback.
		if (l.latitude > 5 && l.latitude < 53 && l.longitude > 73 && l.longitude < 135) {
			if (l.latitude > 22 && l.latitude < 41 && l.longitude > 98 && l.longitude < 120) {
				result.inChina(true);
				return;
			}
			 new InChina(context).query(l, result);
		} else {
			result.inChina(false);
		}

	}

	/**
	 * Writes each byte as two lowercase hex characters, high nibble first, so 0x3F becomes "3f"
	 * and a 16-byte MD5 digest becomes 32 characters.
	 */
	private static String getFormattedText(final byte[] bytes) {
		int len = bytes.length;
		StringBuilder buf = new StringBuilder(len * 2);
		for (int j = 0; j < len; j++) {
			buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
			buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
		}
		return buf.toString();
	}

	//由用户名生成 MD5 十六进制密码
	public static String makeEmPassword(final String username) {
		// Hashes the UTF-8 bytes of the username with "_xrun" appended. The result is null only if
		// UTF-8 or MD5 is unavailable.
		String s = null;
		MessageDigest md;
		final String message = String.format("%s_xrun", username);
		byte[] bytesOfMessage;
		try {
			bytesOfMessage = message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}

		try {
			md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytesOfMessage);

			s = getFormattedText(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return s;

	}

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String checkDistance(final String dis) {
		try {
			// Captures the number in front of the 公里 suffix, so "5.2公里" gives "5.2". A bare "公里"
			// matches with an empty group and returns "". Text without the suffix returns "-1".
			Pattern p = Pattern.compile("([0-9]*(\\.?)[0-9]*)公里");
			Matcher m = p.matcher(dis);
			if (m.find()) {
				return m.group(1);
			}
		} catch (Exception e){
			//ignore
		}
		return "-1";
	}
	
	/****************
	 * 
	 * 发起添加QQ群流程。
	 * @return 返回true表示呼起手Q成功，返回false表示呼起失败
	 ******************/
	public static boolean joinQQGroup(final Activity activity) {
		// Any exception from startActivity, for example when no installed app handles this scheme,
		// makes the method return false.
		Intent intent = new Intent();
		String key = "Km74neYM01g1CTK58b5jIFZw7s1rb15p";
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
		try {
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			// 未安装手Q或安装的版本不支持
			return false;
		}
	}
	
	public static String getSDPath(final Context context){ 
	    File sdDir = null; 
	    // Uses the external storage root when it is mounted and the app's cache directory
	    // otherwise. Either way the result ends with "/".
	    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
	    if(sdCardExist)   
	    {                               
	      sdDir = Environment.getExternalStorageDirectory();//获取根目录
	    }else{
	    	sdDir = context.getCacheDir();
	    }
	    OtzLog.d(sdDir.toString());
	    return (sdDir.toString()+"/"); 
	 } 
	
	public static void zipFile(Context context, String outPath, String srcPath, String txtPath) {
		try {
			// Writes two entries, the source file first and the text file second, each named by
			// its full path string. Any I/O error is printed and not reported to the caller.
			ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(
					outPath));
			File file = new File(srcPath);
			ZipEntry zipEntry = new ZipEntry(srcPath);
	        FileInputStream inputStream = new FileInputStream(file);
	      	outZip.putNextEntry(zipEntry);
	      
	        int len;
	      	byte[] buffer = new byte[4069];
	      	
	      	while((len = inputStream.read(buffer)) != -1) {
	      		outZip.write(buffer, 0, len);
	      	}
	      	outZip.closeEntry();
	      
	      	byte[] buffer2 = new byte[4069];
			File file2 = new File(txtPath);
			ZipEntry zipEntry2 = new ZipEntry(txtPath);
			FileInputStream inputStream2 = new FileInputStream(file2);
			outZip.putNextEntry(zipEntry2);
			while((len = inputStream2.read(buffer2)) != -1) {
				outZip.write(buffer2, 0, len);
			}
			outZip.closeEntry();
				
			outZip.finish();
			outZip.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static String makeAppTaobaoUrlById(String id)
	{
		return String.format("taobao://item.taobao.com/item.htm?id=%s", id);
	}

	public static String makeTaobaoUrlById(String id)
	{
		return String.format("http://item.taobao.com/item.htm?id=%s", id);
	}

	public static void startItemUrl(Context context, Item item){

		// The minimum supported version comes from server config, with 92 used when the key is
		// absent.
		boolean isTaobaoInstalled = PackageUtils.isTaobaoAppInstalled(context,ServerConfig.getInstance(context));
		int tbVersion = PackageUtils.getTaobaoVersion(context,ServerConfig.getInstance(context));
		int spttbVersion = (int)ServerConfig.getInstance(context).getFloatKey("taobaoSupportVersion",92.0f);
		boolean isSupportVersion = tbVersion >= spttbVersion;

		try{
			MobclickAgent.onEvent(context, Event.EVENT_GOTO_TAOBAO);

		}catch (Exception e){
			e.printStackTrace();
		}

		// Branch order matters. A non-empty link other than the literal "null" wins, then an
		// installed app at a supported version gets the web URL, then an older installed app gets
		// the custom-scheme URL with an in-app fallback, and finally the item page opens inside
		// the app.
		if(!TextUtils.isEmpty(item.getTaoke()) && !item.getTaoke().equals("null"))//使用淘客链接
		{
			startTaokeUrl(context,item.getTaoke(),item.getItemId());
		}else  if(isTaobaoInstalled && isSupportVersion)//本地安装手淘
		{
			try {
				startTaobaoByUrl(context,Utils.makeTaobaoUrlById(item.getItemId()));
			}catch (Exception ex)
			{
				ex.printStackTrace();
				Toast.makeText(context,R.string.goto_taobao_failure,Toast.LENGTH_SHORT).show();
			}
		}else if(isTaobaoInstalled)//旧版本手淘
		{
			try {
				startTaobaoByUrl(context, makeAppTaobaoUrlById(item.getItemId()));
			}catch (Exception ex)
			{
				ex.printStackTrace();
				startIntentByUrl(context,Utils.makeTaobaoUrlById(item.getItemId()));
			}
		}else//无手淘时在应用内打开
		{
			startIntentByUrl(context,Utils.makeTaobaoUrlById(item.getItemId()));
		}

	}

	/**
	 * The link and the item id are both passed to TaokeActivity as intent extras. The analytics
	 * event is only recorded after the activity has been started.
	 */
	public static void startTaokeUrl(Context context, String url,String item_id){

		Intent intent=new Intent();
		intent.setClass(context, TaokeActivity.class);
		intent.putExtra("taoke_link", url);
		intent.putExtra("item_id", item_id);

		context.startActivity(intent);

		try{
			MobclickAgent.onEvent(context, Event.EVENT_USE_TAOKE);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reuses TaokeActivity for plain web URLs, but sends no item_id extra.
	 */
	public static void startIntentByUrl(Context context, String url){

		Intent intent=new Intent();
		intent.setClass(context, TaokeActivity.class);
		intent.putExtra("taoke_link", url);

		context.startActivity(intent);
	}



	/**
	 * Always returns true. If no activity in the pinned package can handle the URL, startActivity
	 * throws instead, which startItemUrl catches. FLAG_ACTIVITY_NEW_TASK lets the intent start
	 * from a non-Activity context.
	 */
	public static boolean startTaobaoByUrl(Context context, String itemUrl)
	{
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(itemUrl));
		intent.setPackage("com.taobao.taobao");
		context.startActivity(intent);
		return true;
	}

}
