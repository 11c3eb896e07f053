/*
 * A screen where the driver enters the odometer reading before starting. Confirming copies the
 * reading and the current address into NewOrder's static views and into AppInfo, then closes the
 * screen. AppInfo.NowPage names this page only while it is resumed.
 */
package com.example.hsjdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.hsjdriver.R;
import com.example.hsjdriver.app.AppInfo;
import com.example.hsjdriver.app.locationManager;

public class StartBeforeNum extends Activity {
	
	private EditText metrenum;
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.metrenum);  
        metrenum = (EditText)findViewById(R.id.metrenum_content_edit);
    }
	
    @Override   
    public boolean onTouchEvent(MotionEvent event){   
        finish();   
        return true;   
    } 
	@Override  
    protected void onResume() {  
        super.onResume();
        AppInfo.NowPage="StartBeforeNum";
    }
    
    @Override  
    protected void onPause() {  
         super.onPause();
         AppInfo.NowPage="";
    } 
   
    public void GotoState(){
    	startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
    
    public void exitbutton1(View v){
    	finish();
    }
    
    public void exitbutton0(View v){
    	locationManager Lm=new locationManager();
    	Lm.requestLocaton();
    	String kmText =metrenum.getText().toString();
    	// A blank entry skips the reading, but the start address below is still recorded.
    	if(TextUtils.isEmpty(kmText.trim())){
    	}else{
    		// The limit is inclusive: 999999 is rejected with a toast, while 999998 is saved.
    		if(Integer.parseInt(kmText)>=999999){
        		Toast.makeText(getApplicationContext(), "输入公里数应小于999999", Toast.LENGTH_SHORT).show();
    		}else{
    	        NewOrder.startNum.setText(kmText);
    	        AppInfo.startKM =kmText;
    		}
    	}
    	// Writes into NewOrder's static view, so NewOrder must already have assigned startAddress.
    	NewOrder.startAddress.setText(AppInfo.currentAddress);
    	AppInfo.startPlace = AppInfo.currentAddress;
    	finish();
    }
}
