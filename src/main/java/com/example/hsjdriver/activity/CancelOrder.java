/*
 * Lets the driver cancel the current order with a reason and reports the cancellation to the
 * server. exitbutton0 checks that a reason was given, builds not_str and posts orderId and the
 * reason on a background thread. The result comes back to mHandler on the main thread as what=1 or
 * what=0. On what=1 the main screen is brought forward, StateActivity is told the new state if it
 * exists, and this screen closes. AppInfo.NowPage holds "CancelOrder" only while the screen is
 * resumed.
 */
package com.example.hsjdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.hsjdriverapp;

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

public class CancelOrder extends Activity {
	private EditText cancelEdit;
	private CheckBox checkbox;
	/**
	 * The reason text is written on the UI thread in exitbutton0 before the worker thread starts,
	 * and then read by that thread.
	 */
	String not_str;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancelorder);
		cancelEdit = (EditText) findViewById(R.id.cancel_content_edit);
		checkbox = (CheckBox) this.findViewById(R.id.notContact);
		// The handler is created on the main thread so its messages run there, which lets the
		// worker thread trigger UI changes. exitbutton0 relies on this assignment having happened.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
					// a new copy.
					CancelOrder.this.startActivity(new Intent(CancelOrder.this,
							MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					if(StateActivity.instance!=null){
						StateActivity.instance.pushLocation(StateActivity.onCall);// 订单取消成功，将状态推送至服务器
					}
					finish();
					break;
				case 0:
					Toast.makeText(getApplicationContext(), "订单取消失败！", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			};
		};
	}
	Handler mHandler;
	
	
	@Override
	protected void onResume() {
		super.onResume();
		AppInfo.NowPage = "CancelOrder";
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
	
	/**
	 * A touch that no view consumes closes the screen without cancelling anything.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void exitbutton1(View v) {
		finish();
	}
	
	public void exitbutton0(View v) {
		
		hsjdriverapp mApp = (hsjdriverapp) CancelOrder.this.getApplication();
		mApp.checkConnection();
		// A reason is required: either the checkbox or non-blank text. If the box is checked, the
		// typed text is appended straight after the fixed phrase with no separator, so checking it
		// and typing "late" sends the phrase immediately followed by "late".
		if(!checkbox.isChecked()&&"".equals(cancelEdit.getText().toString().trim())){
			Toast.makeText(this, "请选择取消理由或者输入其他理由！", Toast.LENGTH_SHORT).show();
		}else {
			if(checkbox.isChecked()){
				not_str = "无法联系上客户"+cancelEdit.getText().toString().trim();
			}else{
				not_str = cancelEdit.getText().toString().trim();
			}
			new Thread() {
				@Override
				public void run() {
					String baseUrl = AppInfo.baseUrl + "/order/updateForDriveCancel.json";
					try {
						HttpPost request = new HttpPost(baseUrl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("orderId", AppInfo.orderId));
						nameValuePairs.add(new BasicNameValuePair("cancelReson", not_str));
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						HttpResponse httpResponse = new DefaultHttpClient().execute(request);
						String retSrc = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jObject = new JSONObject(retSrc);
						// getString throws if the success key is missing, which lands in the catch
						// block and reports failure.
						String isCancel = jObject.getString("success");
						Message msg = new Message();
						// Only the exact string "true" counts as success; anything else, or a
						// network or JSON error, posts what=0 and shows the failure toast.
						if (isCancel.equals("true")) {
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
}
