/*
 * Lets an applicant photograph a document and submit it with the name and phone number entered on
 * the signup screen. The take-photo button has the camera write to a fixed file on external
 * storage; onActivityResult downsamples it, recompresses it into the same file and shows it.
 * Submit opens a wait dialog through AlertShow, then posts a multipart form from a background
 * thread through uploadSubmit and hands the raw reply to mHandler. photo and photoFile are shared
 * by capture, result handling and submit, and submit is refused until photo is set.
 */
package com.example.hsjdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.hsjdriverapp;
import com.example.hsjdriver.app.locationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class UploadActivity extends Activity {
	/**
	 * Request code matched in onActivityResult.
	 */
	static int Take_Photo = 1;
	private Button TakePhoto;
	private TextView PhotoZone;

	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	Bitmap photo;
	File photoFile;
	AlertDialog.Builder WaitAlert;

	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_activity);
		// A failure during setup is only printed, so the screen keeps whatever was configured
		// before it.
		try {
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showText(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	private void initView() {
		// Starts a location request when the screen opens; its result is not read here.
		locationManager lm = new locationManager();
		lm.requestLocaton();
		// 设置标题
		((TextView) findViewById(R.id.title)).setText("上传证件");
		((ImageView) findViewById(R.id.split)).setVisibility(View.VISIBLE);

		TakePhoto = (Button) findViewById(R.id.TakePhoto);
		TakePhoto.setOnClickListener(new ClickListener());
		// Two layers: press_button fills the button, and take_photo is inset 30 left, 20 top, 30
		// right and 40 bottom.
		LayerDrawable ld = new LayerDrawable(new Drawable[] {
				getResources().getDrawable(R.drawable.press_button),
				getResources().getDrawable(R.drawable.take_photo) });
		ld.setLayerInset(0, 0, 0, 0, 0);
		ld.setLayerInset(1, 30, 20, 30, 40);
		TakePhoto.setBackgroundDrawable(ld);

		PhotoZone = (TextView) findViewById(R.id.PhotoArea);
		PhotoZone.setText("PhotoZone");
		PhotoZone.setBackgroundColor(getResources().getColor(R.color.hui));

		// onClick dispatches by comparing the clicked view, so any ClickListener instance handles
		// any of the three buttons.
		findViewById(R.id.BackButton).setOnClickListener(new ClickListener());
		findViewById(R.id.SubmitButton).setOnClickListener(new ClickListener());

		// Receives the raw reply from the upload thread, null when the upload failed. Every reply
		// closes the wait dialog; state okay then shows the success prompt that leads to login.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				String data = message.getData().getString("data");
				// Dialog is set in AlertShow, which the submit path always calls before starting
				// the thread that posts here.
				Dialog.dismiss();
				try {
					JSONObject json = new JSONObject(data);
					// Only state "okay" counts as success; any other state shows the name or phone
					// toast.
					if (json.getString("state").equals("okay")) {
						WaitAlert
								.setMessage("您的信息已经提交，我们会尽快与您联系并审核")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												startActivity(new Intent(
														UploadActivity.this,
														LoginActivity.class)
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
											}
										}).show();
					} else {
						showText("姓名或手机号码输入不正确！");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showText("系统错误！");
				}
			}
		};
	}

	/**
	 * Wait dialog from AlertShow, closed by mHandler on every reply.
	 */
	AlertDialog Dialog;

	private void AlertShow() {
		WaitAlert = new AlertDialog.Builder(this);
		Dialog = WaitAlert.setMessage("开始上传，请稍候").show();

	}

	/**
	 * Blocks on the network, so it runs only on the submit thread. Null or blank values are left
	 * out of the form, e.g. an empty telenum sends only clienType and name. The file goes in as
	 * part "photo" only when it exists, and the reply body is returned as text.
	 */
	public String uploadSubmit(String url, Map<String, String> param, File file)
			throws Exception {

		HttpPost httpPost = new HttpPost(url);

		MultipartEntity multipartEntity = new MultipartEntity();
		if (param != null && !param.isEmpty()) {
			Iterator<Entry<String, String>> it = param.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				if (entry.getValue() != null
						&& entry.getValue().trim().length() > 0) {
					StringBody body = new StringBody(entry.getValue(), Charset.forName("UTF-8"));
					multipartEntity.addPart(entry.getKey(), body);
				}
			}
		}

		if (file != null && file.exists()) {

			FileBody body = new FileBody(file);
			multipartEntity.addPart("photo", body);
		}

		httpPost.setEntity(multipartEntity);
		HttpClient httpClient = new DefaultHttpClient();

		HttpResponse httpResponse = httpClient.execute(httpPost);
		return EntityUtils.toString(httpResponse.getEntity());
	}

	public class ClickListener implements OnClickListener {
		public void onClick(View view) {
			if (view == TakePhoto) {
				TakePicture();
			}
			if (view == findViewById(R.id.BackButton)) {
				startActivity(new Intent(UploadActivity.this,
						SignupActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			if (view == findViewById(R.id.SubmitButton)) {
				((hsjdriverapp) getApplication()).checkConnection();
				// photo is set only by a successful capture; TakePicture clears it first, so a
				// cancelled retake blocks submit until a new photo is taken.
				if (photo == null) {
					showText("请先拍照");
				} else {
					AlertShow();
					new Thread() {
						public void run() {
							String retSrc = null;
							String baseUrl = AppInfo.baseUrl
									+ "/applyer/insert.json";
							Map<String, String> mapR = new HashMap<String, String>();
							mapR.put("clienType", "Android");
							// Name and phone number are read from SignupActivity.instance.
							mapR.put("name", SignupActivity.instance.nameStr);
							mapR.put("telenum", SignupActivity.instance.telenumStr);
							try {
								retSrc = uploadSubmit(baseUrl, mapR, photoFile);
							} catch (Exception e1) {
								e1.printStackTrace();
							}

							// retSrc stays null if the upload threw, and the handler then shows the
							// failure.
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putString("data", retSrc);
							msg.setData(b);
							mHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		}
	}

	private void TakePicture() {

		if (photo != null && !photo.isRecycled()) {
			photo = null;
		}

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// A fixed directory and name keep only the latest capture: the file is deleted and
			// recreated empty on each attempt, and mkdir creates just this one level.
			String saveDir = Environment.getExternalStorageDirectory()
					+ "/1temp";
			File dir = new File(saveDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			photoFile = new File(saveDir, "temp.jpg");
			photoFile.delete();
			if (!photoFile.exists()) {
				try {
					photoFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					showText("photo_file_isnull");
					return;
				}
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to photoFile through EXTRA_OUTPUT, so the result intent's data is
			// not read.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(intent, Take_Photo);
		} else {
			showText("没有SD卡");
		}
	}

	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Take_Photo && resultCode == RESULT_OK) {
			// 拍照完成后压缩并显示照片
			if (photoFile != null && photoFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();

				// Decodes with a reduced sample size to keep the bitmap small in memory.
				options.inSampleSize = 5;
				photo = BitmapFactory.decodeFile(photoFile.getPath(), options);
				// Rewrites the same file as JPEG at quality 50, so the upload sends the smaller
				// version; try-with-resources closes the stream even on failure.
				try (FileOutputStream out = new FileOutputStream(photoFile)) {
					if (photo.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
						out.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				PhotoZone.setText(null);
				PhotoZone.setBackgroundDrawable(new BitmapDrawable(photo));
				// After a capture the button offers a retake.
				TakePhoto.setText("\n\n重拍");
			} else {
				showText("photo_file_isnull");
			}
		}
	}
}
