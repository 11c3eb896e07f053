/*
 * Hosts the tab screens StateActivity, MyOrder, PriceMenu and MoreActivity inside one ViewFlipper,
 * using the ActivityGroup's LocalActivityManager, and switches them from a RadioGroup tab bar.
 * viewFlipper and mLocalActivityManager are static so that switchActivity can be static, so
 * initView must set them before any switch. onCreate starts the More screen and then the State
 * screen, so both windows exist and State is shown. Pressing Back twice within two seconds pushes
 * a final location and exits through the application object.
 */
package com.example.hsjdriver.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.hsjdriverapp;

import java.text.SimpleDateFormat;

public class MainActivity extends ActivityGroup {
	private static ViewFlipper viewFlipper;
	private static LocalActivityManager mLocalActivityManager;
	public TextView tv_tittle;
	private ImageView image;
	public TextView address;
	public TextView stateRefresh;
	String date;
	Time localTime;
	private SimpleDateFormat sDateFormat;
	/**
	 * Tab now shown (0 state, 1 orders, 2 prices, 3 more); starts at 0 to match the toState call
	 * in onCreate, and lets a tab that is already current skip the switch.
	 */
	int index = 0;
	
	private hsjdriverapp mApp = null;
	/**
	 * Starting at 0 makes the first Back press always show the toast, because the current time
	 * minus 0 is far more than 2000.
	 */
	private long clickTime = 0; // 记录第一次点击的时间
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("2MainActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		// toMore runs before toState, so the More window is already in the flipper while State
		// ends up displayed.
		toMore();
		toState();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		mApp = (hsjdriverapp) this.getApplication();
		// Registered with the application so that exit can reach it; onDestroy removes it again.
		mApp.addActivity(this);
		rgManager = (RadioGroup) findViewById(R.id.radioGroup);
		setRadioButtons(rgManager);
		
		tv_tittle = (TextView) findViewById(R.id.title);
		address = (TextView) findViewById(R.id.address);
		stateRefresh = (TextView) findViewById(R.id.stateRefresh);
		image = (ImageView) findViewById(R.id.split);
		viewFlipper = ((ViewFlipper) findViewById(R.id.homeview_control));
		mLocalActivityManager = getLocalActivityManager();
		// Clears any children from the layout, so the flipper holds only windows added by
		// switchActivity.
		if (viewFlipper != null)
			viewFlipper.removeAllViews();
		
		// 时间
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
		// hh is a 12-hour hour with no AM/PM marker.
		date = sDateFormat.format(new java.util.Date());
		// Set once here; toState shows this time in 24-hour form, so the title does not advance
		// when the tab is shown again.
		localTime = new Time("Asia/Shanghai");
		localTime.setToNow();
	}

	/**
	 * 选择ViewFlipper子视图
	 * 
	 * @param tag
	 * @param intent
	 */
	public static void switchActivity(String tag, Intent intent) {
		// Reusing a tag lets LocalActivityManager hand back the window of a screen that is already
		// running, whose decor view may already sit in the flipper.
		Window w = mLocalActivityManager.startActivity(tag, intent);
		View view = w.getDecorView();
		try {
			viewFlipper.addView(view);
			int index = viewFlipper.indexOfChild(view);
			viewFlipper.setDisplayedChild(index);

		} catch (Exception e) {
			int index = viewFlipper.indexOfChild(view);
			viewFlipper.setDisplayedChild(index);
		}

	}

	private void toState() {
		image.setVisibility(View.INVISIBLE);
		address.setVisibility(View.INVISIBLE);
		stateRefresh.setVisibility(View.VISIBLE);
		
		tv_tittle.setText(localTime.format("%Y-%m-%d %H:%M"));
		stateRefresh.setText("更新");
		switchActivity("toState", new Intent(this, StateActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}
	
	private void toMyOrder() {
		image.setVisibility(View.INVISIBLE);
		address.setVisibility(View.INVISIBLE);
		stateRefresh.setVisibility(View.INVISIBLE);
		switchActivity("toMyOrder", new Intent(this, MyOrder.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}
	private void toPrice() {
		image.setVisibility(View.INVISIBLE);
		address.setVisibility(View.INVISIBLE);
		stateRefresh.setVisibility(View.INVISIBLE);
		// Sets the city text while the view stays hidden.
		address.setText("上海");
		switchActivity("toPrice", new Intent(this, PriceMenu.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	private void toMore() {
		image.setVisibility(View.INVISIBLE);
		address.setVisibility(View.INVISIBLE);
		stateRefresh.setVisibility(View.INVISIBLE);
		switchActivity("toMore", new Intent(this, MoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	private RadioGroup rgManager;

	private void setRadioButtons(RadioGroup radioGroup) {
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tabbar_search_drivers:
					// Switches only when another tab was shown, so tapping the current tab does
					// nothing.
					if (index != 0) {
						Log.i("2MainActivity", "toState()");
						toState();
						index = 0;
					}
					break;
				case R.id.tabbar_my_drivers:
					if (index != 1) {
						toMyOrder();
						tv_tittle.setText("我的订单");
						index = 1;
					}
					break;
				case R.id.tabbar_price:
					if (index != 2) {
						tv_tittle.setText("价格表");
						toPrice();
						index = 2;
					}
					break;
				case R.id.tabbar_share:
					if (index != 3) {
						tv_tittle.setText("更多信息");
						toMore();
						index = 3;
					}
					break;
				}
				((RadioButton) group.getChildAt(index)).setChecked(true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApp.removeActivity(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, a second press 1500 ms after the first exits, while one 2500 ms later
			// shows the toast again and restarts the window.
			if (System.currentTimeMillis() - clickTime > 2000) {
				Toast.makeText(this, "再按一次退出应用！", Toast.LENGTH_SHORT).show();
				clickTime = System.currentTimeMillis();
			} else {
				// Sends a last pushLocation with null before the application closes its
				// activities.
				StateActivity.instance.pushLocation(null);
				Log.i("2state", "mainExit");
				mApp.exit();
			}

		}
		return false;
	}

}
