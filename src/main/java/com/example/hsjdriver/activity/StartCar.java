/*
 * Shows an order in progress and ends the trip. The start reading, customer phone, start price and
 * start time all come from AppInfo. Tapping the end-reading row requests a location and opens
 * EndNum. The end button compares the start reading with the endNum view and, if the end is
 * greater, posts the order id, end place and end reading from AppInfo to the drive-end endpoint on
 * a worker thread. The handler turns a reply with totalKM into an OrderDetail launch and anything
 * else into an error toast, and the back key only shows a toast while this screen is shown.
 */
package com.example.hsjdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class StartCar extends Activity {
	 
     private TextView tv_tittle;
     private ImageView image;
     private TextView starting_startKM;
     private TextView phoneNum;
     private TextView starting_startPrice;
     private TextView starting_startTime;
     private RelativeLayout endNum_Layout;
     /**
      * Public static view references that are reassigned on each onCreate, so they always point at
      * the latest instance's views.
      */
     public static TextView starting_endAddress;
     public static TextView endNum;
    
     private hsjdriverapp mApp = null;
     private Button endButton;
     Handler mHandler;
     /**
      * Holds the most recent instance, set in onCreate.
      */
     public static StartCar instance = null;
     @Override  
     protected void onCreate(Bundle savedInstanceState) {  
          super.onCreate(savedInstanceState);  
          setContentView(R.layout.startcar); 
          instance=this;
          initView();
          
     }
     
     @Override  
     protected void onResume() {  
          super.onResume();  
          // Marks this page as current while resumed; onPause clears it to an empty string.
          AppInfo.NowPage="StartCar";
     }
     
     @Override  
     protected void onPause() {  
          super.onPause();  
          AppInfo.NowPage="";
     } 
    
     public void GotoState(){
     	startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
     }
     
     private void initView(){
     
 		mHandler = new Handler(){
 			@Override
 			public void handleMessage(Message msg){
 				switch(msg.what){
 				case 0:
 					Toast.makeText(getApplicationContext(), "系统错误!",Toast.LENGTH_SHORT).show();
 					break;
 				case 1:
 			        Bundle b = msg.getData();
 			        // The whole bundle, holding totalKM and totalFee, is passed as one Bundle
 			        // extra named "data".
 			        startActivity(new Intent(StartCar.this, OrderDetail.class).putExtra("data", b));
 					break;
 				}
 			}
 		};
         mApp = (hsjdriverapp) getApplication();  
         // Registers this activity with the application object through addActivity.
         mApp.addActivity(this);
         tv_tittle=(TextView)findViewById(R.id.title);//textview
         tv_tittle.setText("新的订单");
         image=(ImageView)findViewById(R.id.split);//imageview
         image.setVisibility(View.INVISIBLE);
         starting_startKM=(TextView)findViewById(R.id.starting_startNum);
         phoneNum=(TextView)findViewById(R.id.starting_phoneNum);
         starting_startPrice=(TextView)findViewById(R.id.starting_price);
         starting_startTime=(TextView)findViewById(R.id.starting_time);
         starting_endAddress=(TextView)findViewById(R.id.starting_endAddress);
         starting_startKM.setText(AppInfo.startKM);    
         phoneNum.setText(AppInfo.customerPhone);
         // A startPrice of "30" is shown as "30元".
         starting_startPrice.setText(AppInfo.startPrice+"元");
         starting_startTime.setText(AppInfo.startCarTime);
         endNum=(TextView)findViewById(R.id.endNum);
         endNum_Layout=(RelativeLayout)findViewById(R.id.endNum_layout);
         endNum_Layout.setOnClickListener(new View.OnClickListener(){
        	 @Override
        	 public void onClick(View v){
        		 locationManager lm = new locationManager();
        		 lm.requestLocaton();
								Intent intent = new Intent(
										StartCar.this,
										EndNum.class);
								
								startActivity(intent);
        	 }
         });
         endButton=(Button)findViewById(R.id.endbutton);
         endButton.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v){
    				// Both readings are parsed as integers and the end must be strictly greater: a
    				// start of 1000 with an end of 1000 gives the toast, while an end of 1050
    				// sends the request.
    				if(Integer.parseInt(AppInfo.startKM)>=Integer.parseInt(endNum.getText().toString())){
						Toast.makeText(getApplicationContext(), "结束公里数要大于开车前公里数！",
								Toast.LENGTH_SHORT).show();

					}else{
						mApp.checkConnection();
						new Thread(){
							@Override
							public void run(){
								String url= AppInfo.baseUrl+"/order/updateForDriveEnd.json";
								try{
									HttpPost request=new HttpPost(url);
									List<NameValuePair> params=new ArrayList<NameValuePair>();
									// The request body uses AppInfo.endKM and AppInfo.endPlace,
									// not the text of the endNum view checked above.
									params.add(new BasicNameValuePair("orderId",AppInfo.orderId));
									params.add(new BasicNameValuePair("endPlace",AppInfo.endPlace));
									params.add(new BasicNameValuePair("endKM",AppInfo.endKM));
									
									
									request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
									HttpResponse response= new DefaultHttpClient().execute(request);
									String jsonData = EntityUtils.toString(response.getEntity());
									JSONObject json = new JSONObject(jsonData);							
									String totalKM = json.getString("totalKM");
									String totalFee = json.getString("totalFee");
									Message msg= new Message();
									// A missing totalKM or totalFee key or a failed request throws,
									// and the catch sends code 0.
									if(!TextUtils.isEmpty(totalKM)){
										Bundle bundle = new Bundle();
										bundle.putString("totalKM", totalKM);
										bundle.putString("totalFee", totalFee);
										msg.setData(bundle);
										msg.what=1;
										mHandler.sendMessage(msg);
									}else{
										msg.what=0;
										mHandler.sendMessage(msg);
									}
								}catch(Exception e){
									e.printStackTrace();
									mHandler.sendEmptyMessage(0);
								}		
							}									
						}.start();
					}
    			}
         });
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key shows the toast.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(this, "您正在开车，不能后退！", Toast.LENGTH_SHORT).show();
		}
		// Returns false for every key without calling super.onKeyDown, so Activity's default
		// key-down handling is skipped for all keys.
		return false;
	}
	

}
