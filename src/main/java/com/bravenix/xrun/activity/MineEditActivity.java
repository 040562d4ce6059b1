/*
 * Shows the signed-in user's profile (avatar, nickname, gender, birthday, height and weight) and
 * lets each field be edited. Every edit goes through updateInfo, which posts one key/value pair to
 * the server. Only when the server replies "ok" are the returned fields copied into the shared
 * UserInfo and the views redrawn. The avatar runs through several activity results in turn: camera
 * or album, then the system crop screen, then a Base64 upload. When started from the login flow, a
 * submit button checks that the profile is complete and moves on.
 */
package com.bravenix.xrun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MineEditActivity extends BaseSLActivity implements
View.OnClickListener, UIUtils.IInputDialog {
	private ImageView headerView;
	private TextView nick, sexy, txtBirthday, txtHeight, txtWeight;
	/**
	 * Loaded once in onCreate and changed in place by server replies. loadUserInfo, the dialog
	 * defaults and the submit check all read from this cached copy, not from the text views.
	 */
	private UserInfo user;
	/**
	 * Read from the intent. On submit it picks the next screen, and it is passed on to that
	 * screen.
	 */
	private String action;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Only the exact string "true" turns on login mode. A missing extra or any other value
		// leaves it off.
		String isRetunen = intent.getStringExtra("islogin");
		boolean isLogin = false;
		if(isRetunen!=null&&isRetunen.equals("true")){
			isLogin = true;
		}

		setContentView(R.layout.mine_edit_activity);
		new ActionBarController(getApplicationContext(), getSupportActionBar(),
				ActionBarController.BarConfig.generate("编辑资料", null, !isLogin)).setBackListener(mBackLsn);

		headerView = (ImageView) findViewById(R.id.mine_edit_headerView);
		nick = (TextView) findViewById(R.id.mine_edit_nick);
		sexy = (TextView) findViewById(R.id.mine_edit_sexy);
		txtBirthday = (TextView) findViewById(R.id.mine_edit_birthday);
		txtHeight = (TextView) findViewById(R.id.mine_edit_height);
		txtWeight = (TextView) findViewById(R.id.mine_edit_weight);

		action = getIntent().getStringExtra("action");

		// The submit button exists only in login mode; otherwise edits are saved one at a time as
		// they are made.
		if (isLogin){
			findViewById(R.id.mine_edit_submit).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.mine_edit_submit).setVisibility(View.GONE);
		}
		findViewById(R.id.mine_edit_headerlbl).setOnClickListener(this);
		findViewById(R.id.mine_edit_nicklbl).setOnClickListener(this);
		findViewById(R.id.mine_edit_sexylbl).setOnClickListener(this);
		findViewById(R.id.mine_edit_birthdaylbl).setOnClickListener(this);
		findViewById(R.id.mine_edit_heightlbl).setOnClickListener(this);
		findViewById(R.id.mine_edit_weightlbl).setOnClickListener(this);
		findViewById(R.id.mine_edit_submit).setOnClickListener(this);

		// Must be assigned before loadUserInfo, which dereferences it straight away.
		user = UserInfo.getUser(this);
		loadUserInfo();
	}

	public void loadUserInfo() {
		String profile = user.getProfile();
		OtzLog.i("profile", profile);
		OtzLog.i(user.getParams().toString());
		// The avatar download is skipped for an empty profile string, so the layout's default
		// image stays.
		if (!"".equals(profile)) {
			AsyncImageDownloader.asyncHeader(profile, headerView);
		}
		nick.setText(user.getNickname());
		txtBirthday.setText(user.getRunnerInfo().getBirth());
		// Height and weight are stored as raw strings; the unit suffix is added only for display.
		txtHeight.setText(user.getRunnerInfo().getHeight() + "厘米");
		txtWeight.setText(user.getRunnerInfo().getWeight() + "公斤");
		sexy.setText(user.getRunnerInfo().getGender());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mine_edit_headerlbl:
			popImage();
			break;
		case R.id.mine_edit_nicklbl: {
			AlertDialog dialog = UIUtils.generateInputAlertDialog(MineEditActivity.this,
					"设置昵称", user.getNickname(), this, TYPE_NICK);
			dialog.show();
			break;
		}
		case R.id.mine_edit_sexylbl:
			setSexy();
			break;
		case R.id.mine_edit_heightlbl: {
			AlertDialog d = UIUtils.generateInputAlertDialog(MineEditActivity.this,
					"设置身高", user.getRunnerInfo().getHeight(), this, TYPE_HEIGHT);
			d.show();
			break;
		}
		case R.id.mine_edit_weightlbl: {
			AlertDialog dw = UIUtils.generateInputAlertDialog(MineEditActivity.this,
					"设置体重", user.getRunnerInfo().getWeight(), this, TYPE_WEIGHT);
			dw.show();
			break;
		}
		case R.id.mine_edit_birthdaylbl: {
			AlertDialog db;
			// Stored birthdays use the yyyy-MM-dd format. Calendar.MONTH counts from zero, so one
			// is added; "1988-03-15" opens the picker at 1988, 3, 15. Any parse failure, such as
			// an empty birthday, falls back to 1990-01-01.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal= Calendar.getInstance();  
			try{
			Date d =fmt.parse(user.getRunnerInfo().getBirth());
			cal.setTime(d); 
			db = UIUtils.generateDateAlertDialog(this,
					"设置生日", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, 
					cal.get(Calendar.DAY_OF_MONTH), this, TYPE_BIRTHDAY);
			}catch(Exception e){
				db = UIUtils.generateDateAlertDialog(this,
						"设置生日", 1990, 1, 1, this, TYPE_BIRTHDAY);
			}
			db.show();
			break;
		}
		case R.id.mine_edit_submit:
			// All five cached fields must be non-empty before moving on; values typed into a
			// dialog count only after the server has accepted them.
			if(user.getNickname().equals("")||user.getRunnerInfo().getGender().equals("")
					||user.getRunnerInfo().getHeight().equals("")||
					user.getRunnerInfo().getWeight().equals("")||
					user.getRunnerInfo().getBirth().equals("")){
				Toast.makeText(getApplicationContext(),"请填写全部信息",Toast.LENGTH_SHORT).show();
				break;
			}
			// "run_route" opens the run-finished screen. Any other value, including null, goes to
			// the main activity with the same action.
			if(action!=null && action.equals("run_route")){
				Intent intent = new Intent(getApplicationContext(), RunRouteFinishedActivity.class);
				if(action!=null){
					intent.putExtra("action", action);
				}
				startActivity(intent);
			}
			else{
				UIUtils.startMainActivity(getApplicationContext(), action);
				break;
			}
		default:
			break;
		}
	}

	private void setSexy() {
		final CharSequence[] items = { "男", "女" };
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("设置性别")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The list index picks the gender value that is sent. The label changes
						// only after the server confirms, through updateInfo.
						if (item == 0) {
							updateInfo("gender", "男");
							dialog.dismiss();
						}
						else if (item == 1) {
							updateInfo("gender", "女");
							dialog.dismiss();
						}
					}
				}).create();
		dialog.show();
	}

	private void popImage() {
		final CharSequence[] items = { "拍照上传", "从相册上传", "取消" };
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("添加相片")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent getImageByCamera = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							// Stored in a field because the camera result is handled using this
							// saved URI rather than the returned intent.
							cameraUri = setImageUri();
							getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
							startActivityForResult(getImageByCamera,
									REQUEST_CAMERA);
						}
						else if (item == 1) {
							Intent getImage = new Intent(
									"android.intent.action.GET_CONTENT");
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							// The album picker offers only JPEG content.
							getImage.setType("image/jpeg");
							startActivityForResult(getImage, REQUEST_ALBUM);
						}
						else{
							dialog.dismiss();
						}
					}
				}).create();
		dialog.show();
	}

	/**
	 * The request codes tell results apart in onActivityResult. The TYPE_ codes travel with the
	 * input dialogs and come back in result() to pick the server key.
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_CROP = 2;
	public static final int TYPE_NICK = 0;
	public static final int TYPE_HEIGHT = 1;
	public static final int TYPE_WEIGHT = 2;
	public static final int TYPE_BIRTHDAY = 3;
	private Bitmap thumb = null;
	private Uri cameraUri = null;

	/**
	 * Builds a file in the external storage root named "image" plus the current time in
	 * milliseconds plus ".png", so each capture gets a new name.
	 */
	public Uri setImageUri() {
		Uri imgUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "image" + new Date().getTime()
				+ ".png"));
		return imgUri;
	}

	/**
	 * PNG is lossless, so Bitmap.compress ignores the quality value. Base64.DEFAULT wraps the
	 * output with line breaks.
	 */
	public String bitmaptoString(Bitmap bitmap, int bitmapQuality) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, bitmapQuality, bStream);
		byte[] bytes = bStream.toByteArray();
		String string = Base64.encodeToString(bytes, Base64.DEFAULT);
		return string;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed steps end the avatar chain quietly.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CAMERA:// 拍照
				startPhotoZoom(cameraUri);
				break;
			case REQUEST_ALBUM:// 从相册
				startPhotoZoom(data.getData());
				break;
			case REQUEST_CROP:// 裁剪完成
				// The bitmap arrives inline because startPhotoZoom asks for return-data. It is
				// scaled to a 300x300 thumbnail, shown at once, and then uploaded under the key
				// "header".
				Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
				if (imageBitmap != null) {
					this.thumb = ThumbnailUtils.extractThumbnail(imageBitmap,
							300, 300);
					headerView.setImageBitmap(this.thumb);
					String thumbString = bitmaptoString(thumb, 20);
					// 上传
					updateInfo("header", thumbString);
				}
				break;
			default:
				break;
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Asks for a square crop (aspect 1:1) with 150x150 output. The result comes back as
		// REQUEST_CROP.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	@Override
	public void result(String value, int type) {
		switch(type){
		case TYPE_NICK:
			updateInfo("nickname",value);
			OtzLog.i("nickname",value);
			break;
		case TYPE_HEIGHT:
			updateInfo("height",value);
			break;
		case TYPE_WEIGHT:
			updateInfo("weight",value);
			break;
		case TYPE_BIRTHDAY:
			updateInfo("birthday",value);
			OtzLog.i("birthday",value);
			break;
		}

	}

	@Override
	public void cancel() {
	}

	/**
	 * Each call makes its own connector and request. The JSON body is {"key": key, "value":
	 * value}; the local user and the views change only when the reply arrives.
	 */
	public void updateInfo(String key,String value){
		XrunConnector conn = new XrunConnector(this, ServerConfig.getInstance());
		JSONObject param = new JSONObject();
		try {
			param.put("key", key);
			param.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		conn.doPost("/user/editinfo", param, new ResponseCallback() {

			@Override
			public void resultJsonHandler(JSONObject json) {
				try {
					if (json.getString("status").equals("ok")) {
						Toast.makeText(MineEditActivity.this, "设置成功",
								Toast.LENGTH_SHORT).show();
						JSONObject result = json.getJSONObject("result");
						Iterator<?> iter = result.keys();
						while(iter.hasNext()){
							String key = (String) iter.next();
							// Expects every value in "result" to be a string; each one overwrites
							// the matching field in the cached user.
							String value = (String) result.get(key);
							user.updateInfo(key,value);
						}
						// Redraws all fields from the updated user, so the server's returned
						// values are what appear on screen.
						loadUserInfo();
					}
					else {
						Toast.makeText(MineEditActivity.this, "设置失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void resultHandler(String arg0) {

			}

			@Override
			public void faultHandler(int code) {
				Utils.toastMsgForInternet(code,getApplicationContext());
				// Redraws from the cached user so the views show the last server-accepted values,
				// replacing the avatar thumbnail set before the upload.
				loadUserInfo();
			}

		}, "json");
	}

}
