/*
 * Shows the installed package's version name on one screen: onCreate inflates the layout, then
 * initView reads the version from the package manager and writes it, with its label, into the
 * versionNum text.
 */
package com.example.hsjdriver.activity;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.example.hsjdriver.R;

/**
 * 更多信息：显示当前版本
 */
public class MoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreactivity);
		initView();
	}

	private void initView() {
		TextView versionNum = (TextView) findViewById(R.id.versionNum);
		try {
			// If the lookup throws, only the stack trace is printed and the text keeps whatever
			// the layout gave it.
			versionNum.setText("当前版本：" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
