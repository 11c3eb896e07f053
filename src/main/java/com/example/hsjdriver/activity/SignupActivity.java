/*
 * Registers a new driver by checking the name, phone number and password entered in the form, then
 * posting them to the applicant insert endpoint on a worker thread. The thread reports to mHandler
 * with code 1 when the state is "okay", 0 for any other state and 2 when the request or the
 * parsing fails. On success the handler opens the upload screen. The back button returns to the
 * login screen, and each created instance is stored in the static instance field.
 */
package com.example.hsjdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SignupActivity extends Activity {
	private EditText name;
	private EditText telenum;
	private EditText passwd;
	Handler mHandler;
	/**
	 * Points at the most recently created instance; every onCreate reassigns it.
	 */
	public static SignupActivity instance;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * The submit click writes these before the worker thread starts, and the thread then reads
	 * them for the request.
	 */
	public  String nameStr,telenumStr;
	
	/**
	 * Static, so it counts onCreate calls across all instances in the process; only the log line
	 * below uses it.
	 */
	private static int count = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_activity);
        
		instance = this;
		initView();
		Log.i("Signup", this + "\t    count: " + count++);
	}
	
	@Override
	protected void onResume(){
		super.onResume();		
	}
	
	private  void initView(){
		
		// Starts a location request as soon as the form is built, separate from the submit flow.
		new locationManager().requestLocaton();
		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText("新司机报名");
		ImageView iv = (ImageView)findViewById(R.id.split);
		iv.setVisibility(View.INVISIBLE);		
		name = (EditText) findViewById(R.id.name);
		telenum = (EditText) findViewById(R.id.telenum);
		passwd = (EditText) findViewById(R.id.passwd);
		
		Button submitButton = (Button) findViewById(R.id.SubmitButton);	
		submitButton.setOnClickListener(new onClickSubmit());
		Button backButton = (Button) findViewById(R.id.BackButton);	
		backButton.setOnClickListener(new onClickBack());
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case 0:
					((hsjdriverapp) getApplication()).showText("姓名或手机号码或密码输入不正确！");
					break;
				case 1:
					try {
						Bundle bundle = msg.getData();
						String jsonData = bundle.getString("data");
						JSONObject json = new JSONObject(jsonData);
						String retStr = json.getString("state");
						// The worker sends code 1 only when state is "okay", so this check
						// confirms again what the worker already checked on the same JSON.
						if (retStr.equals("okay")){
							// Pauses the UI thread for 300 ms before opening the upload screen.
							Thread.sleep(300);
							// FLAG_ACTIVITY_CLEAR_TOP brings an existing UploadActivity forward
							// and closes the activities above it instead of stacking a second
							// copy.
							startActivity(new Intent(SignupActivity.this, UploadActivity.class).addFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					((hsjdriverapp) getApplication()).showText("系统错误！");
					break;
				}
			}
		};					
	}

	public class onClickSubmit implements View.OnClickListener{

		@Override
		public void onClick(View v) {	
			nameStr = name.getText().toString().trim();
			telenumStr = telenum.getText().toString().trim();

			// Only the phone format and a non-empty name are checked here; the password is read in
			// the worker thread and sent trimmed, whatever it contains.
			if(checkPhoneNum(telenumStr) && !"".equals(nameStr)){
				((hsjdriverapp) getApplication()).checkConnection();
				new Thread(){
					@Override
					public void run(){
						String url= AppInfo.baseUrl+"/applyer/insert.json";
						try{
							HttpPost request=new HttpPost(url);
							// The initial capacity of 2 is only a sizing hint; four pairs are
							// added below.
							List<NameValuePair> params=new ArrayList<NameValuePair>(2);
							params.add(new BasicNameValuePair("clienType","Android"));
							
							params.add(new BasicNameValuePair("name",nameStr));
							params.add(new BasicNameValuePair("telenum",telenumStr));
							params.add(new BasicNameValuePair("passwd",passwd.getText().toString().trim()));
							
							request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
							HttpResponse response = new DefaultHttpClient().execute(request);
							
							String jsonData = EntityUtils.toString(response.getEntity());
							JSONObject json = new JSONObject(jsonData);		
							Message msg=new Message();
							// A reply without a state key throws JSONException, which the catch
							// turns into code 2.
							if(json.getString("state").equals("okay")){
								Bundle bundle=new Bundle();
								bundle.putString("data", jsonData);
								msg.setData(bundle);
								msg.what=1;
							}else{
								msg.what=0;
							}
							mHandler.sendMessage(msg);
						}catch(Exception e){
							e.printStackTrace();
							mHandler.sendEmptyMessage(2);
						}
					}
				}.start();	
		
			}else{
				((hsjdriverapp) getApplication()).showText("姓名或手机号码输入不正确！");
			}
		}
	}
	
	public class onClickBack implements View.OnClickListener{
		@Override
		public void onClick(View v) {	
			startActivity(new Intent(SignupActivity.this, LoginActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}	
	
	/**
     * 验证手机号码合法性
     */
    public boolean checkPhoneNum(String number){
        String telRegex = "[1][0-9]{10}"; // "[1]"代表第1位为数字1，"[0-9]{10}"代表后面是0～9的数字，有10位。
        // Null or empty input returns false before the regex runs.
        if(TextUtils.isEmpty(number)){
            return false;
        }else{
            // matches requires the whole string to fit, e.g. "13800000000" passes, while
            // "1380000000" (ten digits) and "23800000000" fail.
            return number.matches(telRegex);
        }
		
    }

	
}
