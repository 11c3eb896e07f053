/*
 * Screen where the driver enters the ending meter reading for a trip. Confirming through
 * exitbutton0 requests a location and copies a non-blank reading into StartCar's end field and
 * into AppInfo.endKM. It then shows AppInfo.currentAddress as the end address and stores it as
 * AppInfo.endPlace.
 */
package com.example.hsjdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.locationManager;

public class EndNum extends Activity {

	private EditText metrenum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metrenum);
		metrenum = (EditText) findViewById(R.id.metrenum_content_edit);
	}

	/**
	 * A touch that no view consumes closes the screen without saving anything.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		AppInfo.NowPage = "EndNum";
	}
	@Override
	protected void onPause() {
		super.onPause();
		AppInfo.NowPage = "";
	}
	public void GotoState(){
		startActivity(new Intent(this,MainActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	public void exitbutton1(View v) {
		finish();
	}
	
	public void exitbutton0(View v) {
		locationManager lm = new locationManager();
		lm.requestLocaton();
		// Blank input leaves the previous end reading unchanged, but the end address below is
		// still overwritten. The stored text is untrimmed, so surrounding spaces are kept.
		if (!TextUtils.isEmpty(metrenum.getText().toString().trim())) {
			StartCar.endNum.setText(metrenum.getText().toString());
			AppInfo.endKM = metrenum.getText().toString();
		}
		//将当前地址作为结束地址显示出来
		StartCar.starting_endAddress.setText(AppInfo.currentAddress);
		AppInfo.endPlace = AppInfo.currentAddress;
		finish();
	}
}
