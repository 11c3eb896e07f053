/*
 * Stand-in for BDLocation of the Baidu location SDK, which no registry serves: one fix of the
 * device and its address.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final Location fix;
	private final String address;

	BDLocation(Location fix, String address) {
		this.fix = fix;
		this.address = address;
	}

	public double getLatitude() {
		return fix.getLatitude();
	}

	public double getLongitude() {
		return fix.getLongitude();
	}

	public float getRadius() {
		return fix.getAccuracy();
	}

	public float getDerect() {
		return fix.getBearing();
	}

	public String getAddrStr() {
		return address;
	}
}
