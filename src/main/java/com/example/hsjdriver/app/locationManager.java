/*
 * Forwards a location request to the running StateActivity and does nothing when no instance
 * exists.
 */
package com.example.hsjdriver.app;

import com.example.hsjdriver.activity.StateActivity;

/**
 * 请求一次定位：交给正在运行的状态页面，它把地址写入 AppInfo.currentAddress
 */
public class locationManager {

	public void requestLocaton() {
		if (StateActivity.instance != null) {
			StateActivity.instance.requestLocaton();
		}
	}
}
