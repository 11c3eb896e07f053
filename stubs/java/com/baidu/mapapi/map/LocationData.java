/*
 * Stand-in for LocationData of the Baidu map SDK, which no registry serves.
 */
package com.baidu.mapapi.map;

public class LocationData {

	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;
}
