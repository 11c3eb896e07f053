/*
 * Lists the phone's call log, newest first, and creates a new order for whichever call the driver
 * taps. initView sets up the widgets, date format, preferences and mHandler, and must run before
 * initListView, which uses contentResolver and sfd. A tap stores the number and formatted time in
 * AppInfo and posts them with the driver's uid on a background thread. mHandler then either stores
 * the returned orderId, notifies StateActivity and opens NewOrder, or shows a failure toast.
 */
package com.example.hsjdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.hsjdriverapp;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 获取历史通话记录
 *
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class HistoryContact extends Activity implements
		AdapterView.OnItemClickListener {
	
	// Set at the end of onCreate and never cleared in this class, so it can still point to a
	// finished screen.
	public static HistoryContact instance;
	
	private ListView listview;
	private TextView title;
	private ImageView image;
	private SimpleDateFormat sfd;
	private Cursor cursor = null;
	private ArrayList<Map<String, Object>> mRecordList;
	private ContentResolver contentResolver;

	// Scratch fields that are overwritten for each row while initListView walks the cursor.
	private Date date;
	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historycontact);
		initView();
		initListView();
		instance = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppInfo.NowPage = "HistoryContact";
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppInfo.NowPage = "";
	}

	public void GotoState() {
		startActivity(new Intent(this, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	private void initView() {
		// The uid stored in this file is sent as driverId. If it is missing, an empty string is
		// sent.
		preferences = getSharedPreferences("HSJDriver", MODE_PRIVATE);
		title = (TextView) findViewById(R.id.title);
		title.setText("历史通话");
		image = (ImageView) findViewById(R.id.split);
		image.setVisibility(View.INVISIBLE);
		listview = (ListView) findViewById(R.id.listview);
		// Times are formatted in UTC+8 whatever the device zone, to the minute. A call at epoch 0
		// shows as 1970-01-01 08:00, and this same string is later sent as callInTime.
		sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sfd.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		contentResolver = this.getContentResolver();
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if(StateActivity.instance!=null){
						StateActivity.instance.pushLocation(StateActivity.atWork);// 订单创建成功，将状态推送至服务器
					}
					// The orderId travels in the message Bundle because the worker thread produced
					// it.
					AppInfo.orderId = msg.getData().getString("orderId");
					startActivity(new Intent(HistoryContact.this, NewOrder.class));
					finish();
					break;
				case 0:
					Toast.makeText(getApplicationContext(), "创建订单失败！", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			};
		};
	}
	
	private void initListView() {
		try {
			// If the cursor is null, the method returns through the finally block before any
			// adapter is attached, so the list stays empty and mRecordList stays null.
			cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null,"date desc");// 按时间倒序排列历史记录
			if (cursor == null) {
				return;
			}
			mRecordList = new ArrayList<Map<String, Object>>();
			while (cursor.moveToNext()) {
				Map<String, Object> item = new HashMap<String, Object>();
				// DATE holds epoch milliseconds. java.sql.Date extends java.util.Date, so sfd
				// formats it directly.
				date = new java.sql.Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
				// 通话时间
				number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));// 通话号码
				item.put("number", number);
				item.put("date", sfd.format(date));
				mRecordList.add(item);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The two key names map, in order, to the two TextViews of each row layout.
		SimpleAdapter adapter = new SimpleAdapter(this, mRecordList,
				R.layout.listview, new String[] { "number", "date" },
				new int[] { R.id.contactnumber, R.id.contactdate });
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	TextView cusNumber;
	TextView time;
	Handler mHandler;
	SharedPreferences preferences;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Values are read back from the tapped row's views, not from mRecordList, so the
		// displayed, formatted strings are what gets stored and sent.
		cusNumber = (TextView) view.findViewById(R.id.contactnumber);
		AppInfo.customerPhone = cusNumber.getText().toString();
		time = (TextView) view.findViewById(R.id.contactdate);
		AppInfo.customerCallTime = time.getText().toString();
		hsjdriverapp mApp = (hsjdriverapp) HistoryContact.this.getApplication();
		mApp.checkConnection();
		// Nothing disables the list while a request is running, so each tap sends its own create
		// request.
		new Thread() {
			@Override
			public void run() {
				String baseUrl = AppInfo.baseUrl + "/order/create.json";
				try {
					HttpPost request = new HttpPost(baseUrl);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("driverId", preferences.getString("uid", "")));
					nameValuePairs.add(new BasicNameValuePair("callInTime", AppInfo.customerCallTime));
					nameValuePairs.add(new BasicNameValuePair("customerMobile", AppInfo.customerPhone));
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse httpResponse = new DefaultHttpClient().execute(request);
					String retSrc = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jObject = new JSONObject(retSrc);
					// A missing orderId key throws here and ends in the failure toast.
					String orderId = jObject.getString("orderId");
					Message msg = new Message();
					// orderId must parse as an int, and 0 or more means the order was created. A
					// non-numeric value or a failed request shows the failure toast.
					if (Integer.parseInt(orderId) >= 0) {
						msg.what = 1;
						Bundle b = new Bundle();
						b.putString("orderId", orderId);
						msg.setData(b);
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
