/*
 * Shows the driver's order history as a paged list with pull-to-refresh and a tap-to-load-more
 * footer. addItem posts the driver id and a page offset from a background thread, and mHandler
 * receives the reply's order array on the UI thread. There the rows are appended to mOrderList, or
 * replace it after a refresh. itemNum, isReflesh, isFirst and isRemove are shared by the refresh
 * listener, the footer click and the handler. Together they decide which page is requested and
 * whether the footer is shown, and each successful reply rebuilds the list adapter from
 * mOrderList.
 */
package com.example.hsjdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.RefreshLayout;
import com.example.hsjdriver.app.hsjdriverapp;
import com.example.hsjdriver.app.orderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单
 * 
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak", "InflateParams" })
public class MyOrder extends Activity {

	// Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
	// the first press always shows it.
	private long clickTime = 0;
	SharedPreferences preferences;
	Handler mHandler;
	ListView listView;
	SimpleAdapter adapter;
	private hsjdriverapp mApp = null;

	RelativeLayout footerView;
	private ProgressBar moreProgressBar;
	private TextView moreText;
	// Page size sent as "size"; a reply with fewer rows than this is taken as the last page.
	private int onceNum = 10;
	// Zero-based page index; the request offset is itemNum * onceNum.
	private int itemNum = 0;

	// Set by pull-to-refresh so that the next successful reply clears mOrderList before adding
	// rows, instead of appending.
	private boolean isReflesh = false;
	// True while the footer is detached, so a later full page knows to attach it again.
	private boolean isRemove = false;
	// True until the footer has been attached for the first time; the footer click also clears it.
	private boolean isFirst = true;

	private RefreshLayout lv_driver;

	// Backing rows for the list; each map holds the string values order_num, totalFree,
	// start_place, end_place and dateTime.
	private ArrayList<Map<String, Object>> mOrderList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currentorder);
		initView();
	}

	/**
	 * 初始化控件
	 */
	public void initView() {

		mApp = (hsjdriverapp) this.getApplication();
		mApp.addActivity(this);

		preferences = this.getSharedPreferences("HSJDriver",
				MODE_PRIVATE);

		// 刷新控件加载
		lv_driver = (RefreshLayout) findViewById(R.id.refreshable_view1);
		// Stays hidden until the first reply; both handler cases make it visible.
		lv_driver.setVisibility(View.INVISIBLE);
		// A refresh restarts paging at page 0 and refetches, marking the reply as a replacement
		// for the current rows.
		lv_driver.setOnRefreshListener(new RefreshLayout.onRefreshListener() {
			public void onRefresh() {
				try {
					Thread.sleep(1000);
					lv_driver.finishRefreshing();
					itemNum = 0;
					addItem();
					isReflesh = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 0);

		// Handler created here on the UI thread; what 0 means the request failed, and what 1
		// carries the order array as a JSON string under "data".
		mHandler = new Handler() {
			public void handleMessage(Message message) {
				Bundle b;
				switch (message.what) {

				// Failure only resets the footer and reveals the list; the rows already shown are
				// kept.
				case 0:
					Toast.makeText(getApplicationContext(), "\u7cfb\u7edf\u9519\u8bef\uff01",
							Toast.LENGTH_SHORT).show();
					moreProgressBar.setVisibility(View.GONE);
					moreText.setText("\u66f4\u591a");
					lv_driver.setVisibility(View.VISIBLE);
					break;
				case 1:
					b = message.getData();
					String msg = b.getString("data");

					try {
						JSONArray jsonArray = new JSONArray(msg);

						moreProgressBar.setVisibility(View.GONE);
						moreText.setText("\u66f4\u591a");

						if (isReflesh) {
							mOrderList.clear();
							isReflesh = false;
						}

						// Example with onceNum 10: a reply of 7 rows removes the footer, while a
						// reply of 10 keeps or re-adds it so another page can be requested.
						if (jsonArray.length() < onceNum) {

							listView.removeFooterView(footerView);
							isRemove = true;

						} else {
							if (isFirst) {
								listView.addFooterView(footerView);
								isFirst = false;
							}

							if (isRemove) {
								listView.addFooterView(footerView);
								isRemove = false;
							}
						}

						for (int i = 0; i < jsonArray.length(); i++) {

							JSONObject jsonObject = jsonArray.getJSONObject(i);

							String order_totalFree = null;
							String start_place = null;
							String end_place = null;

							// Cancelled orders show a label with the cancel time in start_place
							// and leave end_place null; other orders show the fee with start and
							// end places.
							String status = jsonObject.getString("status");
							if (status.equals("cancel")) {

								order_totalFree = "\u5df2\u53d6\u6d88";
								String cancelTime = jsonObject
										.getString("lastUpdateTime");
								// Drops the last five characters of the timestamp. A string
								// shorter than five throws, and the catch below ends the loop:
								// rows added so far stay and the list is still rebound.
								start_place = "\u53d6\u6d88\u65f6\u95f4\uff1a"
										+ cancelTime.substring(0,
												cancelTime.length() - 5);

							} else {

								order_totalFree = "\u5b9e\u6536"
										+ jsonObject.getString("totalFee") + "\u5143";
								start_place = jsonObject
										.getString("startPlace");
								end_place = jsonObject.getString("endPlace");

							}

							String time = jsonObject.getString("createTime");

							Map<String, Object> item = new HashMap<String, Object>();
							item.put("order_num", ((itemNum * onceNum) + i + 1)
									+ "");
							item.put("totalFree", order_totalFree);
							item.put("start_place", start_place);
							item.put("end_place", end_place);
							item.put("dateTime",
									time.substring(0, time.length() - 5));
							mOrderList.add(item);

						}

						// Renumbers every row in descending order, so with 12 rows the first shows
						// "12" and the last "1".
						for (int i = 0; i < mOrderList.size(); i++) {
							mOrderList.get(i).put("order_num",
									(mOrderList.size() - i) + "");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					lv_driver.setVisibility(View.VISIBLE);
					// A new orderAdapter over mOrderList is set on every successful reply.
					orderAdapter oa = new orderAdapter(MyOrder.this, mOrderList);
					listView.setAdapter(oa);
					break;
				}
			}
		};

		listView = (ListView) findViewById(R.id.myorder);
		mOrderList = new ArrayList<Map<String, Object>>();

		adapter = new SimpleAdapter(this, mOrderList, R.layout.orderlist,
				new String[] { "totalFree", "start_place", "end_place",
						"dateTime" }, new int[] { R.id.order_totalFree,
						R.id.start_place, R.id.end_place, R.id.order_dateTime });

		View view = LayoutInflater.from(this).inflate(R.layout.list_footview,
				null);
		footerView = (RelativeLayout) view.findViewById(R.id.list_footview);
		moreProgressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
		moreText = (TextView) view.findViewById(R.id.text_view);
		// Shows the loading state and requests the next page; the reply is appended because
		// isReflesh stays false.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moreProgressBar.setVisibility(View.VISIBLE);
				moreText.setText("\u6b63\u5728\u52a0\u8f7d...");
				itemNum++;
				isFirst = false;
				addItem();
			}
		});

		addItem();
	}

	/**
	 * 数据刷新加载
	 */
	private void addItem() {
		// Runs the request off the UI thread, and results return only through mHandler messages.
		new Thread() {
			public void run() {
				String url = AppInfo.baseUrl + "/order/queryForDriver.json";
				try {
					HttpPost request = new HttpPost(url);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("driverId",
							preferences.getString("uid", "")));
					// Offset of the page; for example, itemNum 2 with onceNum 10 sends start "20"
					// and size "10".
					nameValuePairs.add(new BasicNameValuePair("start",
							itemNum * onceNum + ""));
					nameValuePairs
							.add(new BasicNameValuePair("size", onceNum + ""));

					request.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse httpResponse = new DefaultHttpClient()
							.execute(request);

					String retSrc = EntityUtils
							.toString(httpResponse.getEntity());
					JSONObject json = new JSONObject(retSrc);
					retSrc = json.getString("orderList");
					Message msg = new Message();

					// An empty string for "orderList", a network or a parse failure gives the error
					// toast.
					if (TextUtils.isEmpty(retSrc)) {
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
					mHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	// Within 2000 ms of the last toast no new toast appears; for example, a second press 1500 ms
	// later shows nothing. It returns false for every key and never calls the superclass handler.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - clickTime) > 2000) {
				Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u5e94\u7528\uff01", Toast.LENGTH_SHORT).show();
				clickTime = System.currentTimeMillis();
			}
		}

		return false;
	}
}
