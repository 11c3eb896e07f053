/*
 * Process-wide static state that every screen shares: the server base address, whether the driver
 * has an order, and the current order's fields. One screen writes these before starting the next,
 * which reads them back.
 */
package com.example.hsjdriver.app;

/**
 * 全局信息：服务器地址和当前订单
 */
public class AppInfo {

	/**
	 * The server that every screen posts to. It points at the stand-in server of stubs/ on this
	 * machine.
	 */
	public static String baseUrl = "http://localhost:8088";

	public static boolean hasOrder = false;

	public static String customerPhone;
	public static String customerCallTime;
	public static String orderId;
	public static String startPrice;
	public static String startKM;
	public static String startPlace;
	public static String startCarTime;
	public static String endPlace;
	public static String endKM;
	public static String currentAddress;

	/**
	 * Names the order page in the foreground, "" when none is.
	 */
	public static String NowPage = "";
}
