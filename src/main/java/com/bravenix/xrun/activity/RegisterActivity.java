/*
 * Runs a three-step sign-up flow inside one activity. The "type" extra picks which section of a
 * shared layout is shown, and each submit button starts this same activity again with the next
 * step's type. The first step lets the user pick a profile photo from the camera or a content
 * picker. onActivityResult receives the photo, crops it to a 300x300 thumbnail and shows it in the
 * header image. The last step keeps sex and birthday in fields, binds the height and weight
 * inputs, and then opens the main screen.
 */
package com.bravenix.xrun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.utils.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RegisterActivity extends BaseSLActivity implements View.OnClickListener {
	private EditText username_txt;
	private EditText nick_txt;
	private EditText password_txt1;
	private EditText password_txt2;
	private Bitmap thumb = null;
	private ImageView image;
	/**
	 * Values for the "type" extra: checkcode and extrainfo pick steps two and three, and any other
	 * value, including initial, falls through to the first step.
	 */
	public static String initial = "initial";
	public static String checkcode = "checkcode";
	public static String extrainfo = "extrainfo";
	private EditText height_txt;
	private EditText kg_txt;
	private String birthday_txt = null;
	private String sexy = null;
	/**
	 * Request codes passed to startActivityForResult and compared in onActivityResult; they are
	 * separate from the resultCode constant RESULT_OK.
	 */
	private static final int RESULT_OK_CAMERA = 0;
	private static final int RESULT_OK_ALBUM = 1;
	private EditText echeckcode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		// A "type" extra is required, because it is dereferenced right away by the equals calls
		// below.
		String type  = getIntent().getStringExtra("type");
		ActionBarController action = new ActionBarController(
				getApplicationContext(), getSupportActionBar(),
				ActionBarController.BarConfig.generate("注册", null));
		action.setBackListener(mBackLsn);

		// One layout holds all three steps; show only the one for this type
		if (type.equals(checkcode)) {
			action.setTitle("填写验证码");
			findViewById(R.id.register_step1).setVisibility(View.GONE);
			findViewById(R.id.register_step3).setVisibility(View.GONE);
			findViewById(R.id.checkcode_submit).setOnClickListener(this);
			echeckcode = (EditText) findViewById(R.id.checkcode_input);
		} else if(type.equals(extrainfo)){
			action.setTitle("完善个人信息");
			findViewById(R.id.register_step1).setVisibility(View.GONE);
			findViewById(R.id.register_step2).setVisibility(View.GONE);
			findViewById(R.id.button_extra_submit).setOnClickListener(this);
			RadioGroup sexy_g = (RadioGroup)findViewById(R.id.reg_sexy_g);
			// The listener fires only on later changes, so sexy is set here to match the
			// pre-checked button.
			sexy_g.check(R.id.reg_female);
			sexy = "female";
			sexy_g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int id) {
					if(id==R.id.reg_male){
						sexy = "male";
					}else{
						sexy = "female";
					}
					OtzLog.i("sexy", sexy);
				}
			});
			height_txt = (EditText)findViewById(R.id.reg_height);
			kg_txt = (EditText)findViewById(R.id.reg_kg);
			DatePicker date = (DatePicker)findViewById(R.id.reg_birthday);
			// Set here to match the init date, because the listener runs only when the user
			// changes it.
			birthday_txt = "1990-01-01";
			// DatePicker months are zero-based
			date.init(1990, 0, 1, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker arg0, int y, int m, int d ) {
					// The month is zero-based, so picking March 5, 2000 gives m=2 and the string
					// "2000-03-05".
					birthday_txt = String.format("%04d-%02d-%02d", y, m+1, d);
					OtzLog.i("birthday", birthday_txt );
				}
			});
		}  else {
			findViewById(R.id.register_step2).setVisibility(View.GONE);
			findViewById(R.id.register_step3).setVisibility(View.GONE);
			findViewById(R.id.button_submit).setOnClickListener(this);
			findViewById(R.id.image_header).setOnClickListener(this);
			username_txt = (EditText) findViewById(R.id.reg_username);
			nick_txt = (EditText) findViewById(R.id.reg_nick);
			password_txt1 = (EditText) findViewById(R.id.reg_pwd1);
			password_txt2 = (EditText) findViewById(R.id.reg_pwd2);
			image   = (ImageView) findViewById(R.id.image_header);
		}

	}

	@Override
	public void onClick(View arg0) {
		// Each step starts a new RegisterActivity without finishing this one, so earlier steps
		// stay on the back stack.
		switch (arg0.getId()) {
		case R.id.image_header:
			popImage();
			break;
		case R.id.button_submit:
			if (thumb != null)
				bitmaptoString(thumb, 20);
			Intent register2_incheckcode = new Intent(this,
					RegisterActivity.class);
			register2_incheckcode.putExtra("type", checkcode);
			startActivity(register2_incheckcode);
			break;
		case R.id.checkcode_submit:
			Intent register3 = new Intent(this, RegisterActivity.class);
			register3.putExtra("type", RegisterActivity.extrainfo);
			startActivity(register3);
			break;
		case R.id.button_extra_submit:
			UIUtils.startMainActivity(getApplicationContext());
			break;
		}

	}



	private void popImage() {
		// The dialog's item index drives the branch below: 0 is the camera, 1 is the album, and
		// anything else just dismisses.
		final CharSequence[] items = { "拍照上传", "从相册上传", "取消" };
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle("添加相片")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {

							Intent getImageByCamera = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							startActivityForResult(getImageByCamera,
									RESULT_OK_CAMERA);
						} else if (item == 1) {

							Intent getImage = new Intent(
									Intent.ACTION_GET_CONTENT);
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							getImage.setType("image/jpeg");
							startActivityForResult(getImage, RESULT_OK_ALBUM);
						} else {
							dialog.dismiss();
						}
					}
				}).create();
		dlg.show();
	}
	
	public String bitmaptoString(Bitmap bitmap, int bitmapQuality) {
		String string = null;
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// PNG is lossless, so Android's compress ignores the quality argument for this format.
		bitmap.compress(Bitmap.CompressFormat.PNG, bitmapQuality, bStream);
		byte[] bytes = bStream.toByteArray();
		// Base64.DEFAULT wraps the output with line breaks, so the string holds newlines.
		string = Base64.encodeToString(bytes, Base64.DEFAULT);
		return string;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns a different resultCode and leaves the current thumbnail
		// unchanged.
		if (resultCode == RESULT_OK) {
			Bitmap b = null;
			if (requestCode == RESULT_OK_CAMERA) {

				// Without an output URI, the camera returns only a small preview bitmap in the
				// "data" extra.
				b = (Bitmap) data.getExtras().get("data");
			} else {
				InputStream input = null;
				try {
					input = getContentResolver().openInputStream(data.getData());
					// decodeStream returns null for data it cannot decode, and that case is
					// skipped by the null check below.
					b = BitmapFactory.decodeStream(input);
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				
			}
			if (b != null) {
				// Scales and centre-crops to exactly 300x300, so non-square photos lose their
				// edges. The image view exists here because the picker can only be opened from the
				// first step.
				thumb = ThumbnailUtils.extractThumbnail(b, 300, 300);
				image.setImageBitmap(thumb);
			}
		}
	}
}
