/*
 * Loads the price table from the server and shows each entry in a list as a row with a time range
 * and a price. initView builds the handler, the list and the adapter, shows a spinner dialog, then
 * starts a worker thread that posts to the price query endpoint. The thread passes the raw
 * priceList string back to the handler, which hides the dialog, parses the JSON array into row
 * maps and binds the adapter. mPriceList is shared by the adapter and the handler, so the rows
 * added to it are what the list displays.
 */
package com.example.hsjdriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.hsjdriverapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PriceMenu  extends Activity {
	
	/**
	 * Created in initView on the main thread, so handleMessage runs on the UI thread even though
	 * the messages come from the worker thread.
	 */
	Handler mHandler;
	private ListView listview;
	private ArrayList<Map<String, Object>> mPriceList;
	hsjdriverapp mApp;
	SimpleAdapter adapter;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.pricemenu);  
		initView();
    }
	
	private void initView(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// Hidden for both result codes; showWaiting creates mWaitDialog before the worker
				// thread starts, so it exists when any message arrives.
				mWaitDialog.hide();
				switch(msg.what){
				case 0:
					Toast.makeText(getApplicationContext(), "系统错误！",Toast.LENGTH_SHORT).show();
					break;
				
				case 1:
					Bundle bundle = msg.getData();
					String data = bundle.getString("data");
					try {
						JSONArray mPriceArray = new JSONArray(data);
						int num = mPriceArray.length();
						for(int k = 0; k<num; k++){
						JSONObject jsonObj = mPriceArray.getJSONObject(k);
						String startTime = jsonObj.getString("startTime");
						String endTime = jsonObj.getString("endTime");
						// Keeps the first five characters of each time, e.g. startTime "08:00:00"
						// and endTime "22:00:00" give "08:00-22:00"; a shorter string throws and
						// falls to the catch below.
						String time = startTime.substring(0, 5)+"-"+endTime.substring(0, 5);
						// A basicPrice of "5" becomes "5元".
						String price = jsonObj.getString("basicPrice")+"元";
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("time", time);
						map.put("price", price);
						mPriceList.add(map);
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "系统错误！",Toast.LENGTH_SHORT).show();
					} 
					// The adapter was built over mPriceList, so binding it here, after the loop,
					// displays every row added above.
					listview.setAdapter(adapter);
					
					break;
				}
			}
		};
        //获取ListView对象  
        listview = (ListView) findViewById(R.id.price_listview);    
        //新建List  
        mPriceList = new ArrayList<Map<String, Object>>();    
        //新建适配器  
        String [] from ={"time","price"};    
        int [] to = {R.id.price_time,R.id.price_num};    
        // Maps each row's "time" and "price" keys, in order, to the price_time and price_num views
        // of the row layout.
        adapter = new SimpleAdapter(this,mPriceList,R.layout.pricelistview,from,to);  
        
        // Type 2 is the only value showWaiting acts on; the dialog must be shown before the thread
        // starts because the handler hides it when the result arrives.
        showWaiting(2,"数据载入中，请稍候...");  
		new Thread(){
			@Override
			public void run(){
				// Posts an empty form body; the reply must be a JSON object whose priceList field
				// holds the array as a string.
				String url= AppInfo.baseUrl+"/price/queryAll.json";
				try{
					HttpPost request=new HttpPost(url);
					List<NameValuePair> params=new ArrayList<NameValuePair>();
					request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
					HttpResponse response= new DefaultHttpClient().execute(request);
					JSONObject json= new JSONObject(EntityUtils.toString(response.getEntity()));
					String retSrc=json.getString("priceList");
					Message msg= new Message();
					// An empty priceList string, a missing key or a failed request sends code 0.
					if(TextUtils.isEmpty(retSrc)){
						msg.what=0;
						mHandler.sendMessage(msg);
					}else{
						Bundle bundle=new Bundle();
						bundle.putString("data", retSrc);
						msg.setData(bundle);
						msg.what=1;
						mHandler.sendMessage(msg);
					}
					
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			}
		}.start();
        
        
	}
    
	protected ProgressDialog mWaitDialog;
	protected boolean isWaitingCanceled = false;
    /**
     * Creates the dialog on the first call and reuses it on later calls; any type other than 2
     * does nothing.
     */
    public void showWaiting(int type, String message)   
    {   
        if(type==2){      
            if(mWaitDialog==null){   
                mWaitDialog = new ProgressDialog(PriceMenu.this);   
            }   
            mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {   
                @Override
                public void onCancel(DialogInterface dialog)   
                {   
                    // setCancelable(true) below lets the user cancel the spinner, which sets this
                    // flag; the dismiss listener clears it again.
                    isWaitingCanceled = true;   
                }   
            });   
            mWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {   
                @Override  
                public void onDismiss(DialogInterface dialog)   
                {   
                    isWaitingCanceled = false;   
                }   
            });   
            isWaitingCanceled = false;   
            mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);   
            mWaitDialog.setMessage(message);   
            mWaitDialog.setCancelable(true);   
            mWaitDialog.show();   
        }   
    }   
}
