/*
 * Login screen that fills its fields from the "HSJDriver" preferences, checks the phone number and
 * password locally, then posts them to the login endpoint from a background thread. The reply
 * comes back through mHandler on the main thread, which repeats LoadingActivity's decisions. An
 * accepted login that is not already online saves the credentials and uid, sets the AppInfo order
 * fields and opens MainActivity, NewOrder or StartCar. Unlike the splash path, failures only show
 * a toast and leave this screen open so the driver can retry. The apply button opens
 * SignupActivity.
 */
package com.example.hsjdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.hsjdriverapp;
import com.example.hsjdriver.app.locationManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class LoginActivity extends Activity {

	private EditText userName;
	private EditText password;
	private TextView title;
	private ImageView image;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	// Copied from the fields when Login is clicked; the worker thread and the handler read these
	// rather than the EditTexts, so an edit after clicking does not change what gets saved.
	private String user;
	private String pass;
	
	// Assigned at the end of initView, before any click listener can start a request that posts to
	// it.
	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		initView();
	}

	private void initView() {
		locationManager lm = new locationManager();
		lm.requestLocaton();
		preferences = this.getSharedPreferences("HSJDriver", Context.MODE_PRIVATE);

		title = (TextView) findViewById(R.id.title);
		title.setText("登 录");

		image = (ImageView) findViewById(R.id.split);
		image.setVisibility(View.INVISIBLE);

		userName = (EditText) findViewById(R.id.userName);
		// Fills the fields from the last successful login, or with empty strings if there has been
		// none.
		userName.setText(preferences.getString("username", ""));

		password = (EditText) findViewById(R.id.password);
		password.setText(preferences.getString("password", ""));
		
		Button LoginButton = (Button) this.findViewById(R.id.LoginButton);
		Button ApplyButton = (Button) this.findViewById(R.id.ApplyButton);
		LoginButton.setOnClickListener(new onClickLogin());
		ApplyButton.setOnClickListener(new onClickApply());
		
		// Uses the same codes as LoadingActivity: 0 rejected, 1 the JSON reply under "data", 2 an
		// exception. Here each failure only shows a toast.
		mHandler = new Handler() {
			public void handleMessage(Message msg) { // define in the main
														// thread
				switch (msg.what) {
				case 0:
					Toast.makeText(LoginActivity.this.getApplicationContext(), "您的帐号或者密码不正确！",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					String retSrc = msg.getData().getString("data");
					JSONObject jsonobject;
					try {
						jsonobject = new JSONObject(retSrc);

						String uid = jsonobject.getString("driverId");
						String passed = jsonobject.getString("passLogin");
						if (passed.equals("true")) {
							String onLine = jsonobject.getString("onLine");
							// An "onLine" reply shows a toast and keeps this screen open; nothing
							// is saved.
							if (onLine.equals("onLine")) {
								Toast.makeText(LoginActivity.this.getApplicationContext(), "不能重复登录！",
										Toast.LENGTH_SHORT).show();
							} else {
								// The screen is finished before the session is saved and the next
								// screen opened; the calls below still run.
								LoginActivity.this.finish();
								editor = preferences.edit();
								editor.putString("isLogin", "true");
								editor.putString("username", user);
								editor.putString("password", pass);
								editor.putString("uid", uid);
								editor.commit();
								String hasOrder = jsonobject.getString("hasOrder");
								if (hasOrder.equals("no")) {
									LoginActivity.this.startActivity(new Intent(
											LoginActivity.this, MainActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
									// Restarts location requests on a StateActivity that is
									// already running; the null check covers the case where none
									// has been created yet.
									if(StateActivity.instance != null)
									StateActivity.instance.requestLocaton();
								} else {
									AppInfo.hasOrder = true;
									JSONObject orderInfo = jsonobject
											.getJSONObject("order");
									String status = orderInfo.getString("status");
									Log.i("2login", status);
                                    AppInfo.customerPhone = orderInfo
											.getString("custormerMobile");
									// Cuts five trailing characters only from values longer than
									// five, e.g. 24 characters leave 19.
									if(orderInfo
											.getString("callInTime").length() > 5) {
									AppInfo.customerCallTime = orderInfo
											.getString("callInTime").substring(0,
													orderInfo.getString("callInTime").length()-5);
									}
									AppInfo.orderId = orderInfo.getString("orderId");
									AppInfo.startPrice = orderInfo.getString("startPrice");
									AppInfo.startKM = orderInfo.getString("startKM");
									// Unlike the splash path, NewOrder is opened with
									// REORDER_TO_FRONT. Any status other than these three opens no
									// screen, even though this one is already finishing.
									if (status.equals("created")) {
										LoginActivity.this.startActivity(new Intent(
												LoginActivity.this, NewOrder.class)
												.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
									} else if (status.equals("success")) {
										LoginActivity.this.startActivity(new Intent(
												LoginActivity.this, MainActivity.class)
												.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
									} else if (status.equals("driving")) {// startCar
										AppInfo.startPlace = orderInfo.getString("startPlace");
										// startTime is cut by five characters with no length
										// check, unlike callInTime above.
										AppInfo.startCarTime = orderInfo.getString("startTime").substring(0, orderInfo.getString("startTime").length()-5);
										LoginActivity.this.startActivity(new Intent(
												LoginActivity.this, StartCar.class)
												.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
									}
								}
							}
						}
					} catch (JSONException e) {
						// A JSON failure is only printed and the driver sees no message.
						e.printStackTrace();
					}
					break;
				case 2:
					Toast.makeText(LoginActivity.this.getApplicationContext(), "系统错误！",
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		};
	}
	public class onClickLogin implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// Values are trimmed, so spaces around the phone number or password are neither
        	// checked nor sent.
        	user = userName.getText().toString().trim();
    		pass = password.getText().toString().trim();
        	// For example "13912345678" with any non-empty password starts a request, while
        	// "12912345678" fails on its second digit and only shows a toast.
        	if (checkPhoneNum(user) && ! "".equals(pass)) {
            	hsjdriverapp mApp = (hsjdriverapp) getApplication();
    			mApp.checkConnection();
    			new Thread() {
    				public void run() {
    					String url = AppInfo.baseUrl + "/user/login.json";
    					try {
    						HttpPost request = new HttpPost(url);
    						// 3 is just a starting capacity for the three form fields.
    						List<NameValuePair> params = new ArrayList<NameValuePair>(3);
    						params.add(new BasicNameValuePair("userName", user));
    						params.add(new BasicNameValuePair("password", pass));
    						params.add(new BasicNameValuePair("clienType", "Android"));
    						request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    						HttpResponse response = new DefaultHttpClient()
    								.execute(request);
    						String retSrc = EntityUtils.toString(response.getEntity());
    						JSONObject jsonobject = new JSONObject(retSrc);
    						String isLogin = jsonobject.getString("passLogin");
    						Message msg = new Message();
    						if (isLogin.equals("false")) {
								msg.what = 0;
								mHandler.sendMessage(msg);
							} else {
								Bundle b = new Bundle();
								b.putString("data", retSrc);
								msg.setData(b);
								msg.what = 1;
								mHandler.sendMessage(msg);
							}
    					} catch (Exception e) {
    						e.printStackTrace();
    						// Any failure in the request or in parsing shows up as the generic
    						// system-error toast.
    						mHandler.sendEmptyMessage(2);
    					}
    				}
    			}.start();
            } else {
				Toast.makeText(LoginActivity.this.getApplicationContext(), "账号或密码输入不正确！", Toast.LENGTH_SHORT).show();
			}
        }
	}
	public class onClickApply implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// Opens registration; this screen is not finished, so Back returns to it.
        	LoginActivity.this.startActivity(new Intent(LoginActivity.this,SignupActivity.class)
        	  .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }
	/**
	 * 验证手机格式
	 */
	public boolean checkPhoneNum(String telString) {
		String telRegex = "[1][358]\\d{9}";// "[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		// Empty or null input returns false before matches is called. matches must cover the whole
		// string, so exactly 11 digits pass and "139123456789" (12 digits) fails.
		if (TextUtils.isEmpty(telString))
			return false;
		else
			return telString.matches(telRegex);
	}
}
