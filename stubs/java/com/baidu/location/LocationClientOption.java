/*
 * Stand-in for LocationClientOption of the Baidu location SDK, which no registry serves. The
 * coordinate type and the cache switch are taken and not used: fixes keep the device's own
 * coordinates.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps = false;
	String addrType = "";
	int scanSpan = 0;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
	}
}
