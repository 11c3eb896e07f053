/*
 * Screen for an accepted order before the trip starts: it shows the customer's phone and call time
 * from AppInfo and lets the driver cancel, enter the odometer reading, call the customer, or start
 * the trip. The start button checks the displayed odometer value, then a background thread posts
 * the order to the server. mHandler gets the outcome on the UI thread and, on success, stores the
 * start time and price in AppInfo and opens StartCar. onResume and onPause make AppInfo.NowPage
 * name this screen only while it is in the foreground.
 */
package com.example.hsjdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import org.json.JSONObject;

/**
 * 接收新订单
 * 
 * 
 */
@SuppressLint("HandlerLeak")
public class NewOrder extends Activity {

	private ImageView image;
	private ImageView coustromCall;
	private TextView num;

	/**
	 * Static, so other classes can update the odometer and address text without a reference to
	 * this activity.
	 */
	public static TextView startNum;
	public static TextView startAddress;

	private RelativeLayout startNum_Layout;
	private Button startButton;

	private String orderId;
	private hsjdriverapp mApp = null;

	Handler mHandler;

	/**
	 * Set in onCreate to the latest created instance, so other classes can call GotoState on it.
	 */
	public static NewOrder instance = null;
	private TextView tv_tittle;
	private TextView cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.neworder);
		instance = this;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this screen as the foreground page; onPause clears it back to an empty string.
		AppInfo.NowPage = "NewOrder";
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppInfo.NowPage = "";
	}

	/**
	 * 完成订单跳转至状态页面
	 */
	public void GotoState() {
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity in the task to the front
		// instead of stacking a new one.
		Intent intent = new Intent(NewOrder.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		this.startActivity(intent);
	}

	/**
	 * 加载界面
	 */
	private void initView() {

		mApp = (hsjdriverapp) this.getApplication();
		mApp.addActivity(this);

		tv_tittle = (TextView) findViewById(R.id.title);
		tv_tittle.setText("\u65b0\u7684\u8ba2\u5355");
		
		cancel = (TextView) findViewById(R.id.address);
		cancel.setText("\u53d6\u6d88");

		// what 0 shows the failure toast; what 1 carries the server's startTime and startPrice,
		// saved to AppInfo before StartCar opens, so later screens can read them.
		mHandler = new Handler() {
			public void handleMessage(Message message) {
				Bundle b;
				switch (message.what) {

				case 0:
					Toast.makeText(getApplicationContext(), "\u521b\u5efa\u8ba2\u5355\u5931\u8d25\uff01",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					b = message.getData();
					AppInfo.startCarTime = b.getString("startTime");
					AppInfo.startPrice = b.getString("startPrice");
					startActivity(new Intent(NewOrder.this, StartCar.class));
					break;
				}
			}
		};
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NewOrder.this, CancelOrder.class);
				startActivity(intent);
			}
		});

		image = (ImageView) findViewById(R.id.split);
		image.setVisibility(View.VISIBLE);

		startNum = (TextView) findViewById(R.id.startNum);
		startAddress = (TextView) findViewById(R.id.startAddress);
		// Only logs when set, because Log rejects a null message.
		if (AppInfo.currentAddress != null) {
			Log.i("startAddress", AppInfo.currentAddress);
		}
		startNum_Layout = (RelativeLayout) findViewById(R.id.startNum_layout);
		startNum_Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Asks for a location update before opening the odometer entry screen.
				new locationManager().requestLocaton();
				Intent intent = new Intent(NewOrder.this, StartBeforeNum.class);
				startActivity(intent);
			}
		});

		num = (TextView) findViewById(R.id.custromNum);
		num.setText(AppInfo.customerPhone);

		TextView customerCallTime = (TextView) findViewById(R.id.contactTime);
		customerCallTime.setText(AppInfo.customerCallTime);

		startButton = (Button) findViewById(R.id.startbutton);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The displayed odometer value is only a gate here: zero or less blocks the
				// request with a toast.
				int openKm = Integer.parseInt(startNum.getText().toString());

				if (openKm <= 0) {
					Toast.makeText(NewOrder.this.getApplicationContext(),
							"\u8bf7\u8f93\u5165\u5f00\u8f66\u524d\u91cc\u7a0b\u8868\u516c\u91cc\u6570\uff01", Toast.LENGTH_SHORT).show();
				} else {

					mApp.checkConnection();

					new Thread() {

						public void run() {
							String url = AppInfo.baseUrl
									+ "/order/updateForDriveBegin.json";
							try {
								HttpPost request = new HttpPost(url);
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

								// The request sends AppInfo.orderId, AppInfo.startPlace and
								// AppInfo.startKM, not the value parsed above.
								nameValuePairs.add(new BasicNameValuePair(
										"orderId", AppInfo.orderId));

								nameValuePairs.add(new BasicNameValuePair(
										"startPlace", AppInfo.startPlace));

								nameValuePairs.add(new BasicNameValuePair(
										"startKM", AppInfo.startKM));
								request.setEntity(new UrlEncodedFormEntity(
										nameValuePairs, "UTF-8"));
								HttpResponse httpResponse = new DefaultHttpClient()
										.execute(request);
								String retSrc = EntityUtils
										.toString(httpResponse.getEntity());

								JSONObject json = new JSONObject(retSrc);
								String startTime = json.getString("startTime");
								String startPrice = json
										.getString("startPrice");

								Message msg = new Message();
								// A start price above zero counts as success. Zero or less, a
								// failed request or a reply without these keys shows the failure
								// toast.
								if (Double.parseDouble(startPrice) > 0) {
									Bundle b = new Bundle();
									b.putString("startTime", startTime);
									b.putString("startPrice", startPrice);
									msg.setData(b);
									msg.what = 1;
									mHandler.sendMessage(msg);
								} else {
									msg.what = 0;
									mHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(0);
							}
						}
					}.start();

				}
			}
		});

		coustromCall = (ImageView) findViewById(R.id.custromcall);
		coustromCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Dials the number currently shown, trimmed, with ACTION_CALL, which places the
				// call directly and needs the CALL_PHONE permission.
				TextView number = (TextView) findViewById(R.id.custromNum);
				String mPerson = number.getText().toString().trim();
				Intent myIntentDial = new Intent(
						Intent.ACTION_CALL, Uri.parse("tel:"
								+ mPerson));
				NewOrder.this.startActivity(myIntentDial);
			}
		});

	}

	/**
	 * 屏蔽返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press shows the toast; the method returns false for all keys and never calls
		// the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(this, "\u60a8\u5df2\u63a5\u5355\uff0c\u8bf7\u5148\u53d6\u6d88\u8ba2\u5355\uff01", Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
