/*
 * Stand-in for BMapManager of the Baidu map SDK, which no registry serves. The map engine is not
 * rebuilt: this only stands where the application keeps its manager.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}
}
