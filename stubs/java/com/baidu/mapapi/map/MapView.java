/*
 * Stand-in for MapView of the Baidu map SDK, which no registry serves. The map renderer is not
 * rebuilt: this is a plain View that keeps its controller and overlays.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final MapController controller = new MapController();
	private final List<MyLocationOverlay> overlays = new ArrayList<MyLocationOverlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<MyLocationOverlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	public void onResume() {
	}

	public void destroy() {
	}
}
