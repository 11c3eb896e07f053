/*
 * Stand-in for MyLocationOverlay of the Baidu map SDK, which no registry serves: keeps the
 * location, compass switch and marker it is given.
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class MyLocationOverlay {

	final MapView mapView;
	LocationData data;
	boolean compass = false;
	Drawable marker;

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public void enableCompass() {
		compass = true;
	}

	protected boolean dispatchTap() {
		return false;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
