/*
 * Stand-in for GeoPoint of the Baidu map SDK, which no registry serves: a point in micro-degrees.
 */
package com.baidu.platform.comapi.basestruct;

public class GeoPoint {

	final int latitudeE6;
	final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
