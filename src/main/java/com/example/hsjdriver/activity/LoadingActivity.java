/*
 * Shows a splash screen for two seconds, then sends the driver to LoginActivity or logs in again
 * with the credentials saved in the "HSJDriver" preferences. The repeat login runs on a background
 * thread and posts the server reply to mHandler, which runs on the main thread and picks the next
 * screen. A rejected login or an error goes back to LoginActivity. Otherwise the handler saves the
 * session, copies any order details into AppInfo's static fields and opens MainActivity, NewOrder
 * or StartCar. preferences, user and pass are filled inside the delayed runnable before the thread
 * starts, and the handler depends on that order.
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
import android.util.Log;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.hsjdriverapp;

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
public class LoadingActivity extends Activity {

	// Delay in milliseconds before the stored-login check runs.
	private final int SPLASH_DISPLAY_LENGHT = 2000; // 延迟2秒
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	// Filled from preferences in the delayed runnable; the login thread sends these and the
	// handler writes them back after a successful reply.
	String user;
	String pass;
	Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		// Built before the delayed runnable is posted, so it exists when the worker thread sends.
		// what=0 means the credentials were rejected, 1 carries the raw JSON reply under "data",
		// and 2 means the request or its parsing threw.
		mHandler = new Handler() {
			public void handleMessage(Message msg) { // define in the main
														// thread
				switch (msg.what) {
				case 0:
					Toast.makeText(LoadingActivity.this.getApplicationContext(), "您的帐号或者密码不正确！",
							Toast.LENGTH_SHORT).show();
					LoadingActivity.this.startActivity(new Intent(LoadingActivity.this,
							LoginActivity.class));
					break;
				case 1:
					// Only the reply string crosses threads, so it is parsed again here.
					String retSrc = msg.getData().getString("data");
					JSONObject jsonobject;
					try {
						jsonobject = new JSONObject(retSrc);

						String uid = jsonobject.getString("driverId");
						String passed = jsonobject.getString("passLogin");
						// The thread sends 1 for any passLogin other than "false", so a value such
						// as "yes" reaches this branch and then does nothing.
						if (passed.equals("true")) {
							// finish only marks this screen to close, so the startActivity calls
							// below still run, and the splash is not left behind them.
							LoadingActivity.this.finish();

							String onLine = jsonobject.getString("onLine");
							// An "onLine" value stops the login: nothing is saved and the driver
							// goes back to LoginActivity.
							if (onLine.equals("onLine")) {
								Toast.makeText(LoadingActivity.this.getApplicationContext(), "不能重复登录！",
										Toast.LENGTH_SHORT).show();
								LoadingActivity.this.startActivity(new Intent(
										LoadingActivity.this, LoginActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
							} else {
								// Saving isLogin="true" makes the next launch take the automatic
								// path again; uid comes from the reply's driverId.
								editor = preferences.edit();
								editor.putString("isLogin", "true");
								editor.putString("username", user);
								editor.putString("password", pass);
								editor.putString("uid", uid);
								editor.commit();
								String hasOrder = jsonobject.getString("hasOrder");
								if (hasOrder.equals("no")) {
									LoadingActivity.this.startActivity(new Intent(
											LoadingActivity.this, MainActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
								} else {
									// These AppInfo fields are static and shared with the order
									// screens opened below.
									AppInfo.hasOrder = true;
									JSONObject orderInfo = jsonobject
											.getJSONObject("order");
									String status = orderInfo.getString("status");
									Log.i("driver loading", orderInfo.getString("orderId")+"\t "+orderInfo.getString("callInTime").length());
                                    AppInfo.customerPhone = orderInfo
											.getString("custormerMobile");
									// The last five characters are cut only when the value is
									// longer than five, e.g. 24 characters keep the first 19;
									// otherwise customerCallTime keeps whatever value it had.
									if(orderInfo
											.getString("callInTime").length() > 5) {
									AppInfo.customerCallTime = orderInfo
											.getString("callInTime").substring(0,
													orderInfo.getString("callInTime").length()-5);
									}
									AppInfo.orderId = orderInfo.getString("orderId");
									AppInfo.startPrice = orderInfo.getString("startPrice");
									AppInfo.startKM = orderInfo.getString("startKM");
									// A status other than created, success or driving starts no
									// screen.
									if (status.equals("created")) {
										LoadingActivity.this.startActivity(new Intent(
												LoadingActivity.this, NewOrder.class));
									} else if (status.equals("success")) {
										LoadingActivity.this.startActivity(new Intent(
												LoadingActivity.this, MainActivity.class));
									} else if (status.equals("driving")) {// startCar
										AppInfo.startPlace = orderInfo.getString("startPlace");
										// startTime is cut by five characters here with no length
										// check.
										AppInfo.startCarTime = orderInfo.getString("startTime").substring(0, orderInfo.getString("startTime").length()-5);
										LoadingActivity.this.startActivity(new Intent(
												LoadingActivity.this, StartCar.class)
												.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
									}
								}
							}
						}
					} catch (JSONException e) {
						// Bad JSON or a missing key is only printed, and no screen is opened from
						// that point on.
						e.printStackTrace();
					}
					break;
				case 2:
					Toast.makeText(LoadingActivity.this.getApplicationContext(), "系统错误！",
							Toast.LENGTH_SHORT).show();
					LoadingActivity.this.startActivity(new Intent(LoadingActivity.this,
							LoginActivity.class));
					break;

				default:
					break;
				}
			}
		};
		// A plain Handler created on the main thread, so the runnable also runs there after the
		// delay.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				hsjdriverapp mApp = (hsjdriverapp) LoadingActivity.this.getApplication();
				mApp.checkConnection();
				preferences = LoadingActivity.this.getApplicationContext()
						.getSharedPreferences("HSJDriver", Context.MODE_PRIVATE);
				// The defaults are empty strings, so only an explicit "true" from an earlier login
				// leads to the automatic path.
				String isLogin = preferences.getString("isLogin", "");
				user = preferences.getString("username", "");
				pass = preferences.getString("password", "");

				if (isLogin.equals("true")) {
					// The request runs off the main thread, and results come back only through
					// mHandler.
					new Thread() {
						public void run() {
							String url = AppInfo.baseUrl + "/user/login.json";
							try {
								HttpPost request = new HttpPost(url);
								List<NameValuePair> params = new ArrayList<NameValuePair>(2);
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
								// Only the exact string "false" counts as a rejection; any other
								// value forwards the whole reply.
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
								// Network failures, a body that is not JSON and a missing
								// passLogin all end here as message 2.
								mHandler.sendEmptyMessage(2);
							}
						}
					}.start();
				} else {
					// No saved login, so the splash is replaced by the login screen.
					LoadingActivity.this.startActivity(new Intent(LoadingActivity.this,
							LoginActivity.class));
					LoadingActivity.this.finish();
				}

			}
		}, SPLASH_DISPLAY_LENGHT);
	}
}
