/*
 * Application object created once per process. It builds the map manager at startup, offers a
 * short toast helper and a connectivity check that only warns, and keeps a list of activities that
 * register themselves. exit finishes each of those activities and then ends the process.
 */
package com.example.hsjdriver.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;

import java.util.LinkedList;
import java.util.List;

public class hsjdriverapp extends Application {

	private BMapManager mBMapMan = null;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		mBMapMan = new BMapManager(this);
	}

	public BMapManager getmBMapMan() {
		return mBMapMan;
	}

	public void showText(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 检查网络连接
	 */
	public void checkConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Having no active network and having one that is not connected both count as offline.
		if (info == null || !info.isConnected()) {
			showText("网络不可用，请检查网络设置！");
		}
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 关闭所有页面并结束进程
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// The process is killed right after the finish calls, so the app ends even while those
		// activities are still unwinding.
		Process.killProcess(Process.myPid());
	}
}
