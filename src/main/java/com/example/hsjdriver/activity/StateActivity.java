/*
 * Shows the driver's duty state over a map that follows the device's position, and reports that
 * state and position to the server. onCreate builds the views in initView, then starts periodic
 * location fixes in initMapView. Each fix received by BDLocationListenerImpl updates the shared
 * mLocData and calls pushLocation, which sends status and coordinates from a background thread in
 * connectServer. The reply returns as a Message code to mHandler, which updates the state button
 * and label on the UI thread, or on a kickoff reply sends the open page back and shows a dialog
 * leading to login. initView must run first because it creates mLocationClient, mLocData and
 * mHandler.
 */
package com.example.hsjdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.hsjdriverapp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Runs as a child activity: initView casts getParent() to MainActivity and borrows its title and
 * refresh views, so it fails when started on its own.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class StateActivity extends Activity {

	// Set in initView so other screens can reach the live instance.
	public static StateActivity instance = null;

	// These are the values sent as the status form field; status is compared to them with ==, so
	// every assignment to status in this class uses these fields.
	public static String onCall = "onCall";
	public static String atWork = "atWork";
	public static String offJob = "offJob";

	private MainActivity mParent;

	private TextView tv_tittle;
	private TextView DriverState;

	private ImageView RelocateBtn;
	private TextView stateRefresh;
	private Button alterState;
	private Button acceptButton;

	private Time localTime;

	protected hsjdriverapp mApp;

	private String status;

	private Handler mHandler;

	private String address;

	// Codes that connectServer posts to mHandler; the kickoff code 3 is written as a literal in
	// both places.
	private final int errorMsg = 0;
	private final int onCallMsg = 1;
	private final int offJobMsg = 2;

	private SharedPreferences preferences;
	private String date;
	private SimpleDateFormat sDateFormat;

	public MapView mMapView = null;
	private int scanSpan = 5000;

	// Last fix received; it stays null until the first callback, and RelocateBtn does nothing
	// until then.
	private BDLocation location;

	private BMapManager mMapManager = null;

	private LocationData mLocData;
	private MyLocationOverlay myLocationOverlay = null;
	private MapController mMapController = null;
	private LocationClient mLocationClient = null;
	private boolean isRequest = false;// 是否手动触发请求定位
	private boolean isFirstLoc = true;// 是否首次定位

	private void showText(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (hsjdriverapp) getApplication();
		setContentView(R.layout.state_activity);
		mMapManager = mApp.getmBMapMan();
		initView();
		// Must follow initView, which creates the mLocationClient and mLocData that this
		// configures and hands to the overlay.
		initMapView();
	}

	private void initView() {
		Log.i("2stateActivity", "initView");
		StateActivity.instance = this;
		preferences = this.getSharedPreferences("HSJDriver",
				Context.MODE_PRIVATE);
		mLocationClient = new LocationClient(mApp);
		mLocData = new LocationData();

		// getParent() is null when the activity is not embedded, which makes the next line throw.
		mParent = (MainActivity) getParent();
		tv_tittle = mParent.tv_tittle;

		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		localTime = new Time("Asia/Shanghai");
		localTime.setToNow();
		DriverState = (TextView) findViewById(R.id.driver_state);

		stateRefresh = mParent.stateRefresh;
		stateRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				requestLocaton();
			}
		});

		// Starts as on duty locally, but the button and label change only after the server
		// confirms an update.
		status = onCall;
		if (AppInfo.hasOrder) {
			AppInfo.hasOrder = false;
		}
		alterState = (Button) findViewById(R.id.AlterState);
		alterState.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles onCall and offJob; pushLocation(null) keeps the new value and sends it
				// with the last known coordinates, e.g. onCall becomes offJob, and a success reply
				// shows the on_call drawable and the off-duty label.
				status = (status == onCall) ? offJob : onCall;
				mApp.checkConnection();
				pushLocation(null);
			}
		});

		acceptButton = (Button) findViewById(R.id.acceptButton);
		acceptButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only the off-duty state blocks opening the order screen.
				if (status == offJob) {
					Toast.makeText(getApplicationContext(), "当前状态是下班，请选择上班之后，再接单！", Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(StateActivity.this,
							HistoryContact.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		});

		// Created on the UI thread, so handleMessage runs there while the worker thread only posts
		// Messages; it must exist before the first location fix triggers connectServer.
		mHandler = new Handler() {
			public void handleMessage(Message message) {

				switch (message.what) {
				case errorMsg:
					showText("更改状态失败！");
					break;
				case onCallMsg:
					// The button shows the opposite action, so on duty shows the off_job image.
					alterState.setBackgroundResource(R.drawable.off_job);
					DriverState.setText("上班中");
					break;
				case offJobMsg:
					alterState.setBackgroundResource(R.drawable.on_call);
					DriverState.setText("已下班");
					break;
				// Kickoff reply from the server.
				case 3:
					AlertShow();
				}
			}
		};

	}

	// Builds a centered layout holding one TextView at text size 20, used as the dialog body in
	// AlertShow.
	public LinearLayout MakeLayout(String title) {
		LinearLayout layout = new LinearLayout(this);
		TextView tv = new TextView(this);
		tv.setText(title);
		tv.setTextSize(20);
		layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER);

		return layout;
	}

	// Sends whichever page AppInfo.NowPage names back to its state screen through that page's
	// static instance; CancelOrder and StartBeforeNum use NewOrder's instance, and EndNum uses
	// StartCar's.
	private void AlertShow() {
		if (AppInfo.NowPage.equals("HistoryContact"))
			HistoryContact.instance.GotoState();
		if (AppInfo.NowPage.equals("NewOrder"))
			NewOrder.instance.GotoState();
		if (AppInfo.NowPage.equals("StartCar"))
			StartCar.instance.GotoState();
		if (AppInfo.NowPage.equals("OrderDetail"))
			OrderDetail.instance.GotoState();
		if (AppInfo.NowPage.equals("CancelOrder"))
			NewOrder.instance.GotoState();
		if (AppInfo.NowPage.equals("StartBeforeNum"))
			NewOrder.instance.GotoState();
		if (AppInfo.NowPage.equals("EndNum"))
			StartCar.instance.GotoState();
		new AlertDialog.Builder(this)
				.setView(MakeLayout("您已被踢下线"))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(StateActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				}).show();
		// Stops the fixes, which ends the onReceiveLocation to pushLocation loop after a kickoff.
		mLocationClient.stop();
	}

	// A null argument keeps the current status; any other value replaces it before sending.
	public void pushLocation(String statusParam) {
		Log.i("1pushLocation", "");
		if (statusParam != null) {
			status = statusParam;
		}
		connectServer();
	}

	private void connectServer() {
		new Thread() {
			@Override
			public void run() {

				String baseUrl = AppInfo.baseUrl + "/driver/update.json";

				HttpPost httpRequest = null;
				try {
					httpRequest = new HttpPost(baseUrl);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("clienType", "Android"));
					String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
							.getDeviceId();
					params.add(new BasicNameValuePair("deviceID", deviceId));
					// The driver id comes from the stored uid preference and is sent empty when
					// none is stored.
					params.add(new BasicNameValuePair("driverId", preferences
							.getString("uid", "")));
					params.add(new BasicNameValuePair("status", status));
					// pointX carries longitude and pointY carries latitude from the latest fix.
					params.add(new BasicNameValuePair("pointX",
							mLocData.longitude + ""));
					params.add(new BasicNameValuePair("pointY",
							mLocData.latitude + ""));
					// 添加请求参数到请求对象
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					// 发送请求
					HttpResponse httpResponse = new DefaultHttpClient()
							.execute(httpRequest);
					// 获得响应信息
					String retSrc = EntityUtils
							.toString(httpResponse.getEntity());

					// status is read when the reply arrives, so success gives offJobMsg or
					// onCallMsg for the current value; "kickoff" gives 3; anything else gives
					// errorMsg.
					Message msg = new Message();
					// 判断状态更新是否成功
					String success = new JSONObject(retSrc).getString("success");
					if (success.equals("true")) {
						msg.what = (status == offJob) ? offJobMsg : onCallMsg;
					} else {
						msg.what = (success.equals("kickoff")) ? 3 : errorMsg;
					}
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void initMapView() {
		mMapView = (MapView) findViewById(R.id.mapView);

		mMapController = mMapView.getController();
		mMapController.setZoom(15);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Address type "all" lets the listener read getAddrStr for the address field.
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(scanSpan);
		option.disableCache(false);
		mLocationClient.setLocOption(option);
		// The listener is registered before start so the first fix reaches it.
		mLocationClient.registerLocationListener(new BDLocationListenerImpl());
		mLocationClient.start();

		// The overlay shares the mLocData object; the listener mutates it, re-sets it and
		// refreshes the map.
		myLocationOverlay = new LocationOverlay(mMapView);

		myLocationOverlay.setData(mLocData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		mMapView.refresh();

		RelocateBtn = (ImageView) findViewById(R.id.RelocateBtn);
		RelocateBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 尚未获得定位结果时不移动地图
				if (location == null)
					return;
				// GeoPoint takes integer microdegrees, so a latitude of 31.2 becomes 31200000.
				mMapController
						.animateTo(new GeoPoint(
								(int) (location.getLatitude() * 1E6), (int) (location
										.getLongitude() * 1E6)));
			}
		});
	}

	// Sets isRequest so the next fix recenters the map, and writes the current time in the parent
	// title as year-month-day hour:minute.
	public void requestLocaton() {
		isRequest = true;
		localTime = new Time("Asia/Shanghai");
		localTime.setToNow();
		tv_tittle.setText(localTime.format("%Y-%m-%d %H:%M"));
		mLocationClient.start();
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		}
		// Stores the address from the previous fix, not the one just requested, because the new
		// result arrives later in the listener; it is null before any fix.
		AppInfo.currentAddress = address;
	}

	@Override
	protected void onResume() {
		// Exceptions while resuming the map, or in super.onResume, are only printed.
		try {
			if (mMapView != null) {
				mMapView.onResume();
				mMapView.setVisibility(View.VISIBLE);
			}
			super.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (mMapView != null)
			mMapView.destroy();
		// Stopping the client keeps the listener from pushing updates after the activity is gone.
		mLocationClient.stop();
		super.onDestroy();
	}

	public class BDLocationListenerImpl implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			StateActivity.this.location = location;
			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
			address = location.getAddrStr();
			myLocationOverlay.setData(mLocData);
			mMapView.refresh();
			// Only the first fix and a fix after a manual refresh move the map; later periodic
			// fixes leave the view where the user put it.
			if (isFirstLoc || isRequest) {
				mMapController
						.animateTo(new GeoPoint(
								(int) (location.getLatitude() * 1E6), (int) (location
										.getLongitude() * 1E6)));
				isRequest = false;
			}
			isFirstLoc = false;
			pushLocation(null);
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	// The overrides only delegate to MyLocationOverlay.
	private class LocationOverlay extends MyLocationOverlay {

		public LocationOverlay(MapView mapView) {
			super(mapView);
		}

		protected boolean dispatchTap() {
			return super.dispatchTap();
		}

		public void setMarker(Drawable marker) {
			super.setMarker(marker);
		}
	}

	private long clickTime = 0L;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A first back press shows a toast and records the time; a second press within 2000 ms
			// exits through mApp.exit(). Every key returns false.
			if ((System.currentTimeMillis() - clickTime) > 2000) {
				Toast.makeText(this, "再按一次退出应用！", Toast.LENGTH_SHORT).show();
				clickTime = System.currentTimeMillis();
			} else {
				mApp.exit();
			}
		}
		return false;
	}
}
