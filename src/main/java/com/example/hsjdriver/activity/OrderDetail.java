/*
 * Shows the summary of a finished trip: the customer phone, start time, start price and places
 * from AppInfo, plus the total fee and distance passed in the launching Intent. The continue
 * button calls StateActivity.instance.pushLocation(StateActivity.onCall) when that instance
 * exists, then brings MainActivity back to the front. GotoState does the same move without that
 * call. AppInfo.NowPage names this screen only while it is resumed.
 */
package com.example.hsjdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.hsjdriverapp;

/**
 * 订单详情
 * 
 * 
 */
public class OrderDetail extends Activity {

	private TextView customerPhone;
	private TextView startCarTime;
	private TextView startPrice;
	private TextView startPlace;
	private TextView endPlace;
	private TextView totalFee;
	private TextView totalKM;
	private Button continueWork;
	private Button endWork;
	private ImageView image;
	
	private TextView tv_tittle;
	
	private hsjdriverapp mApp = null;
	/**
	 * Assigned after initView, so it stays unset if initView throws, for example when the "data"
	 * extra is absent.
	 */
	public static OrderDetail instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderdetail);
		initView();
		instance = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this screen as the foreground page; onPause resets it to an empty string.
		AppInfo.NowPage = "OrderDetail";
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
		Intent intent = new Intent(OrderDetail.this, MainActivity.class);
		// Reuses an existing MainActivity in the task by moving it to the front rather than
		// creating another.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		this.startActivity(intent);
	}

	/**
	 * 加载页面
	 */
	private void initView() {

		mApp = (hsjdriverapp) this.getApplication();
		mApp.addActivity(this);
		
		tv_tittle = (TextView) findViewById(R.id.title);
		tv_tittle.setText("\u8ba2\u5355\u8be6\u60c5");

		image = (ImageView) findViewById(R.id.split);
		image.setVisibility(View.INVISIBLE);

		customerPhone = (TextView) findViewById(R.id.customerPhone);
		customerPhone.setText(AppInfo.customerPhone);

		startCarTime = (TextView) findViewById(R.id.startCarTime);
		// startCarTime and startPrice are the values NewOrder's handler stored after a successful
		// start request.
		startCarTime.setText(AppInfo.startCarTime);

		startPrice = (TextView) findViewById(R.id.startPrice);
		startPrice.setText(AppInfo.startPrice + "\u5143");

		startPlace = (TextView) findViewById(R.id.startPlace);
		startPlace.setText(AppInfo.startPlace);

		endPlace = (TextView) findViewById(R.id.endPlace);
		endPlace.setText(AppInfo.endPlace);

		totalFee = (TextView) findViewById(R.id.totalFee);

		totalKM = (TextView) findViewById(R.id.totalKM);

		// The launching Intent must carry a Bundle under "data" with "totalFee" and "totalKM";
		// without the Bundle, the getString calls below fail on null.
		Bundle b = getIntent().getBundleExtra("data");

		totalFee.setText(b.getString("totalFee"));
		totalKM.setText(b.getString("totalKM") + "\u516c\u91cc");

		continueWork = (Button) findViewById(R.id.continuework);
		continueWork.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The state push is skipped when no StateActivity has registered an instance.
				if (StateActivity.instance != null) {
					StateActivity.instance
							.pushLocation(StateActivity.onCall);
				}
				Intent intent = new Intent(OrderDetail.this,
						MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

	}

	/**
	 * 屏蔽手机返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key only shows a toast here; the method returns false for every key without
		// calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(OrderDetail.this, "\u8bf7\u9009\u62e9\u7ee7\u7eed\u5de5\u4f5c\uff01", Toast.LENGTH_SHORT)
					.show();
		}
		return false;
	}
}
