/*
 * Binds the five keys of each row map to the order row's text views by position, so key i fills
 * view i; for example, "totalFree" fills order_totalFree.
 */
package com.example.hsjdriver.app;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.example.hsjdriver.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 我的订单列表的适配器
 */
public class orderAdapter extends SimpleAdapter {

	public orderAdapter(Context context, ArrayList<Map<String, Object>> data) {
		super(context, data, R.layout.orderlist, new String[] { "order_num",
				"totalFree", "start_place", "end_place", "dateTime" }, new int[] {
				R.id.order_num, R.id.order_totalFree, R.id.start_place,
				R.id.end_place, R.id.order_dateTime });
	}
}
