/*
 * Robolectric tests of the driver's working screens. They cover MainActivity with its
 * StateActivity, which posts status and position to the update path, and the call history that
 * creates an order. They also cover NewOrder, StartCar, the reading dialogs, CancelOrder and
 * OrderDetail. Screens hand the order over through AppInfo's statics, so tests set those fields
 * before opening a screen on its own. Every test starts from onDuty, which leaves the first update
 * already received.
 */
package com.example.hsjdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hsjdriver.activity.CancelOrder;
import com.example.hsjdriver.activity.EndNum;
import com.example.hsjdriver.activity.HistoryContact;
import com.example.hsjdriver.activity.LoginActivity;
import com.example.hsjdriver.activity.MainActivity;
import com.example.hsjdriver.activity.NewOrder;
import com.example.hsjdriver.activity.OrderDetail;
import com.example.hsjdriver.activity.StartBeforeNum;
import com.example.hsjdriver.activity.StartCar;
import com.example.hsjdriver.activity.StateActivity;
import com.example.hsjdriver.app.AppInfo;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class DutyOrderTest extends AppTestBase {

	private static final String UPDATE = "/driver/update.json";
	private static final String PLACE = "上海市黄浦区人民广场";

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private StateActivity state;

	/** The main screen of a logged-in driver whose device has a fix, its address and an id. */
	private void onDuty() {
		// The saved uid is what later requests send as driverId.
		app.getSharedPreferences("HSJDriver", Context.MODE_PRIVATE).edit().putString("uid", "7").commit();
		// This last-known GPS fix, at longitude 121.4737 and latitude 31.2304, is what the first
		// update reports.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		server.reply(UPDATE, "{\"success\":\"true\"}");
		main = Robolectric.setupActivity(MainActivity.class);
		state = StateActivity.instance;
		// The device id and the geocoder result are set after the screen is up, so only later
		// requests and lookups carry them; request 1 is never checked for deviceID.
		shadowOf((TelephonyManager) state.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev1");
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, PLACE);
		// Reaches the state screen's location client and its geocoder by field name, so that any
		// reverse lookup returns PLACE.
		Object client = ReflectionHelpers.getField(state, "mLocationClient");
		shadowOf((Geocoder) ReflectionHelpers.getField(client, "geocoder")).setFromLocation(List.of(address));
		// Waiting here makes the first update a precondition of every test, so later request
		// indexes start at 2.
		request(UPDATE, 1);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the reading dialog that the app started. */
	private Activity readingDialog(Class<? extends Activity> type) {
		// The started intent is consumed and used to build the dialog, so the dialog under test is
		// the one that the click opened.
		return Robolectric.buildActivity(type, untilStarted(type)).setup().get();
	}

	/** Enters the reading in the dialog and confirms it. */
	private void enterReading(Activity dialog, String km) {
		((EditText) dialog.findViewById(R.id.metrenum_content_edit)).setText(km);
		dialog.findViewById(R.id.exitBtn0).performClick();
	}

	@Test
	public void dutyStatePushesEachFixAndTogglesDuty() {
		onDuty();
		TestServer.Request sent = server.to(UPDATE).get(0);
		assertEquals("7", sent.form.get("driverId"));
		assertEquals("onCall", sent.form.get("status"));
		// pointX carries the longitude and pointY the latitude.
		assertEquals("121.4737", sent.form.get("pointX"));
		assertEquals("31.2304", sent.form.get("pointY"));
		until(() -> text(state, R.id.driver_state).equals("上班中"));
		View alter = state.findViewById(R.id.AlterState);
		assertEquals(R.drawable.off_job, shadowOf(alter.getBackground()).getCreatedFromResId());

		alter.performClick();
		sent = request(UPDATE, 2);
		assertEquals("offJob", sent.form.get("status"));
		assertEquals("dev1", sent.form.get("deviceID"));
		until(() -> text(state, R.id.driver_state).equals("已下班"));
		assertEquals(R.drawable.on_call, shadowOf(alter.getBackground()).getCreatedFromResId());

		// Five seconds of looper time bring at least one more periodic update, and it reports the
		// new offJob status.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("offJob", request(UPDATE, 3).form.get("status"));
	}

	@Test
	public void dutyStateRefreshesAcceptsAndIsKickedOff() throws Exception {
		onDuty();
		TextView title = (TextView) main.findViewById(R.id.title);
		// Clearing the title first shows that the refresh click is what writes the yyyy-MM-dd
		// HH:mm timestamp.
		title.setText("");
		View refresh = main.findViewById(R.id.stateRefresh);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		refresh.performClick();
		assertTrue(title.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		request(UPDATE, 2);

		state.findViewById(R.id.acceptButton).performClick();
		untilStarted(HistoryContact.class);

		// A success value of "no" fails the toggle with a toast, and accepting afterwards is
		// refused with the off-duty message.
		server.reply(UPDATE, "{\"success\":\"no\"}");
		state.findViewById(R.id.AlterState).performClick();
		request(UPDATE, 3);
		untilToast("更改状态失败！");
		state.findViewById(R.id.acceptButton).performClick();
		untilToast("当前状态是下班，请选择上班之后，再接单！");

		Robolectric.setupActivity(NewOrder.class);
		server.reply(UPDATE, "{\"success\":\"kickoff\"}");
		state.findViewById(R.id.AlterState).performClick();
		// kickoff sends the app back to MainActivity and shows a dialog whose custom view holds
		// the message in its first child; confirming it opens LoginActivity.
		untilStarted(MainActivity.class);
		AlertDialog kicked = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup message = (ViewGroup) shadowOf(kicked).getView();
		assertEquals("您已被踢下线", ((TextView) message.getChildAt(0)).getText().toString());
		kicked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		untilStarted(LoginActivity.class);

		// No update follows the kickoff. The count stays at 4 (initial, refresh, failed toggle,
		// kickoff toggle) through fifteen seconds of looper time and a real pause for any thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		Thread.sleep(300);
		assertEquals(4, server.to(UPDATE).size());
	}

	@Test
	public void callHistoryTurnsATappedCallIntoAnOrder() {
		onDuty();
		RoboCursor calls = new RoboCursor();
		calls.setColumnNames(List.of(CallLog.Calls.NUMBER, CallLog.Calls.DATE));
		// 1765765800000 ms must show as 2025-12-15 10:30 and 0 as 1970-01-01 08:00, so the rows
		// are formatted eight hours ahead of UTC.
		calls.setResults(new Object[][] { { "13911112222", 1765765800000L }, { "13800001111", 0L } });
		shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
		HistoryContact history = Robolectric.setupActivity(HistoryContact.class);
		assertEquals("date desc", calls.sortOrder);
		ListView list = (ListView) history.findViewById(R.id.listview);
		// Idling lets the list lay out its rows so that getChildAt finds them.
		shadowOf(Looper.getMainLooper()).idle();
		View first = list.getChildAt(0);
		assertEquals("13911112222", ((TextView) first.findViewById(R.id.contactnumber)).getText().toString());
		assertEquals("2025-12-15 10:30", ((TextView) first.findViewById(R.id.contactdate)).getText().toString());
		assertEquals("1970-01-01 08:00",
				((TextView) list.getChildAt(1).findViewById(R.id.contactdate)).getText().toString());

		// An orderId of -1 is reported as a failed creation.
		server.reply("/order/create.json", "{\"orderId\":\"-1\"}");
		// Tapping a row posts the driverId together with that row's formatted call time and
		// number.
		list.performItemClick(first, 0, 0);
		TestServer.Request sent = request("/order/create.json", 1);
		assertEquals("7", sent.form.get("driverId"));
		assertEquals("2025-12-15 10:30", sent.form.get("callInTime"));
		assertEquals("13911112222", sent.form.get("customerMobile"));
		untilToast("创建订单失败！");

		server.reply("/order/create.json", "{\"orderId\":\"5\"}");
		list.performItemClick(first, 0, 0);
		untilStarted(NewOrder.class);
		assertEquals("5", AppInfo.orderId);
		// A created order also switches the duty status to atWork.
		assertEquals("atWork", request(UPDATE, 2).form.get("status"));
	}

	@Test
	public void newOrderTakesTheStartReadingAndStartsDriving() {
		onDuty();
		// NewOrder reads the customer and order from AppInfo, so these are set before it opens.
		AppInfo.customerPhone = "13911112222";
		AppInfo.customerCallTime = "2025-12-15 10:30";
		AppInfo.orderId = "5";
		NewOrder order = Robolectric.setupActivity(NewOrder.class);
		assertEquals("13911112222", text(order, R.id.custromNum));
		assertEquals("2025-12-15 10:30", text(order, R.id.contactTime));
		order.findViewById(R.id.startbutton).performClick();
		untilToast("请输入开车前里程表公里数！");

		order.findViewById(R.id.startNum_layout).performClick();
		Activity dialog = readingDialog(StartBeforeNum.class);
		// The same dialog takes three entries. 999999 is refused and the field keeps 0. 1200 is
		// accepted and also fills the start address from the geocoder. A blank entry changes
		// nothing.
		enterReading(dialog, "999999");
		untilToast("输入公里数应小于999999");
		assertEquals("0", text(order, R.id.startNum));
		enterReading(dialog, "1200");
		enterReading(dialog, " ");
		assertEquals("1200", text(order, R.id.startNum));
		assertEquals(PLACE, text(order, R.id.startAddress));
		assertTrue(dialog.isFinishing());

		// A reply without startTime and startPrice counts as a failure.
		server.reply("/order/updateForDriveBegin.json", "{}");
		order.findViewById(R.id.startbutton).performClick();
		untilToast("创建订单失败！");

		server.reply("/order/updateForDriveBegin.json", "{\"startTime\":\"2025-12-15 10:40:00.0\",\"startPrice\":\"39.5\"}");
		order.findViewById(R.id.startbutton).performClick();
		// This is request 2 because the {} reply above used request 1.
		TestServer.Request sent = request("/order/updateForDriveBegin.json", 2);
		assertEquals("5", sent.form.get("orderId"));
		assertEquals(PLACE, sent.form.get("startPlace"));
		assertEquals("1200", sent.form.get("startKM"));
		untilStarted(StartCar.class);
		assertEquals("39.5", AppInfo.startPrice);

		order.findViewById(R.id.custromcall).performClick();
		Intent call = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13911112222", call.getDataString());
		// Back is refused while an order is taken, and the screen stays open.
		order.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		untilToast("您已接单，请先取消订单！");
		assertFalse(order.isFinishing());
	}

	@Test
	public void cancelOrderPostsTheReason() {
		onDuty();
		AppInfo.orderId = "5";
		// On NewOrder, the view with id address is what opens CancelOrder.
		Robolectric.setupActivity(NewOrder.class).findViewById(R.id.address).performClick();
		Activity cancel = Robolectric.buildActivity(CancelOrder.class, untilStarted(CancelOrder.class)).setup().get();
		cancel.findViewById(R.id.exitBtn0).performClick();
		untilToast("请选择取消理由或者输入其他理由！");

		((CheckBox) cancel.findViewById(R.id.notContact)).setChecked(true);
		((EditText) cancel.findViewById(R.id.cancel_content_edit)).setText("电话关机");
		server.reply("/order/updateForDriveCancel.json", "{\"success\":\"false\"}");
		cancel.findViewById(R.id.exitBtn0).performClick();
		TestServer.Request sent = request("/order/updateForDriveCancel.json", 1);
		assertEquals("5", sent.form.get("orderId"));
		// The posted reason is the text tied to the checked notContact box followed directly by
		// the typed text, with no separator.
		assertEquals("无法联系上客户电话关机", sent.form.get("cancelReson"));
		untilToast("订单取消失败！");

		server.reply("/order/updateForDriveCancel.json", "{\"success\":\"true\"}");
		cancel.findViewById(R.id.exitBtn0).performClick();
		untilStarted(MainActivity.class);
		// A successful cancel returns to MainActivity and puts the driver back to onCall.
		assertEquals("onCall", request(UPDATE, 2).form.get("status"));
		assertTrue(cancel.isFinishing());
	}

	@Test
	public void drivingTakesTheEndReadingAndShowsTheTotals() {
		onDuty();
		// StartCar reads the start reading and price from AppInfo and shows the price with 元
		// appended.
		AppInfo.startKM = "1200";
		AppInfo.startPrice = "39";
		AppInfo.orderId = "5";
		StartCar car = Robolectric.setupActivity(StartCar.class);
		assertEquals("39元", text(car, R.id.starting_price));
		car.findViewById(R.id.endNum_layout).performClick();
		Activity dialog = readingDialog(EndNum.class);
		// An end reading of 1200 equals the start, and ending is refused; the end reading must
		// exceed the start.
		enterReading(dialog, "1200");
		assertEquals(PLACE, text(car, R.id.starting_endAddress));
		car.findViewById(R.id.endbutton).performClick();
		untilToast("结束公里数要大于开车前公里数！");

		enterReading(dialog, "1235");
		server.reply("/order/updateForDriveEnd.json", "{}");
		car.findViewById(R.id.endbutton).performClick();
		untilToast("系统错误!");

		// The totals come from the reply, not from the readings, and pass unchanged to OrderDetail
		// in the data bundle; here 35 also happens to equal 1235 minus 1200.
		server.reply("/order/updateForDriveEnd.json", "{\"totalKM\":\"35\",\"totalFee\":\"139\"}");
		car.findViewById(R.id.endbutton).performClick();
		TestServer.Request sent = request("/order/updateForDriveEnd.json", 2);
		assertEquals("5", sent.form.get("orderId"));
		assertEquals(PLACE, sent.form.get("endPlace"));
		assertEquals("1235", sent.form.get("endKM"));
		Bundle totals = untilStarted(OrderDetail.class).getBundleExtra("data");
		assertEquals("35", totals.getString("totalKM"));
		assertEquals("139", totals.getString("totalFee"));
	}

	@Test
	public void orderDetailShowsTheTotalsAndGoesBackToWork() {
		onDuty();
		// OrderDetail takes the totals from its intent's data bundle and the rest of the order
		// from AppInfo.
		AppInfo.startPrice = "39";
		AppInfo.startPlace = PLACE;
		AppInfo.endPlace = "虹桥机场";
		AppInfo.startCarTime = "2025-12-15 10:40";
		Bundle totals = new Bundle();
		totals.putString("totalKM", "35");
		totals.putString("totalFee", "139");
		OrderDetail detail = Robolectric.buildActivity(OrderDetail.class,
				new Intent(app, OrderDetail.class).putExtra("data", totals)).setup().get();
		// Kilometres get 公里 appended and the start price gets 元, while the fee is shown as sent.
		assertEquals("35公里", text(detail, R.id.totalKM));
		assertEquals("139", text(detail, R.id.totalFee));
		assertEquals("39元", text(detail, R.id.startPrice));
		assertEquals(PLACE, text(detail, R.id.startPlace));
		assertEquals("虹桥机场", text(detail, R.id.endPlace));
		assertEquals("2025-12-15 10:40", text(detail, R.id.startCarTime));

		// Continuing work puts the driver back on call and returns to MainActivity; the back key
		// is refused with a toast.
		detail.findViewById(R.id.continuework).performClick();
		assertEquals("onCall", request(UPDATE, 2).form.get("status"));
		untilStarted(MainActivity.class);
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		untilToast("请选择继续工作！");
		assertFalse(detail.isFinishing());
	}
}
