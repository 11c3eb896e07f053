/*
 * Robolectric tests of the order list, price list, more and exit behaviour, run against
 * TestServer. Each test first sets the canned JSON for a path, then launches the activity. It then
 * checks the form fields the app sent and waits for the rendered rows or a toast. The setup stores
 * a logged-in uid before every test. The helpers build order replies, read a row by having the
 * adapter bind a fresh view, and inject raw touch events for the pull-to-refresh gesture.
 */
package com.example.hsjdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hsjdriver.activity.MainActivity;
import com.example.hsjdriver.activity.MoreActivity;
import com.example.hsjdriver.activity.MyOrder;
import com.example.hsjdriver.activity.NewOrder;
import com.example.hsjdriver.activity.PriceMenu;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends AppTestBase {

	private static final String ORDERS = "/order/queryForDriver.json";
	private static final String PRICES = "/price/queryAll.json";

	@Before
	public void loggedIn() {
		// The uid "7" stored here is what the order request later carries as driverId. commit
		// writes synchronously, so the value exists before any activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("HSJDriver", Context.MODE_PRIVATE).edit()
				.putString("uid", "7").commit();
	}

	/** A reply with count orders, the newest one cancelled. */
	private static String orders(int count) {
		// Worked example: orders(3) yields three order objects. The first has status cancel and
		// the other two have status success. The comma is skipped only before the first one.
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < count; i++) {
			list.append(i == 0 ? "" : ",").append("{\"status\":\"").append(i == 0 ? "cancel" : "success")
					.append("\",\"createTime\":\"2025-12-15 10:30:00.0\",\"lastUpdateTime\":\"2025-12-15 10:35:00.0\","
							+ "\"totalFee\":\"139\",\"startPlace\":\"人民广场\",\"endPlace\":\"虹桥机场\"}");
		}
		return "{\"orderList\":[" + list + "]}";
	}

	private static String cell(ListView list, int row, int id) {
		// Passing a null convertView makes the adapter inflate and bind a new row on each call.
		// The row's text can therefore be read without laying out the ListView.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void drag(View view, int action, float y) {
		// A single-pointer event at x 100. Only y varies between calls, and the difference between
		// DOWN and MOVE (10 to 400, so 390 px) is the pull distance.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
	}

	@Test
	public void myOrdersLoadsPagesAndRefreshesOnPull() {
		server.reply(ORDERS, orders(10));
		MyOrder page = Robolectric.setupActivity(MyOrder.class);
		// The first page asks for start 0 with size 10, for driver 7.
		TestServer.Request sent = request(ORDERS, 1);
		assertEquals("7", sent.form.get("driverId"));
		assertEquals("0", sent.form.get("start"));
		assertEquals("10", sent.form.get("size"));
		ListView list = (ListView) page.findViewById(R.id.myorder);
		// A count of 11 is ten rows plus the footer. A ListView with a footer wraps its adapter,
		// so the count includes the footer.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		assertEquals(1, list.getFooterViewsCount());
		// Rows are numbered downward from the total, so the first order in the reply is numbered
		// 10. Because it is cancelled, it shows the cancel label and uses lastUpdateTime cut to
		// minutes in place of the start place.
		assertEquals("10", cell(list, 0, R.id.order_num));
		assertEquals("已取消", cell(list, 0, R.id.order_totalFree));
		assertEquals("取消时间：2025-12-15 10:35", cell(list, 0, R.id.start_place));
		assertEquals("9", cell(list, 1, R.id.order_num));
		assertEquals("实收139元", cell(list, 1, R.id.order_totalFree));
		assertEquals("人民广场", cell(list, 1, R.id.start_place));
		assertEquals("虹桥机场", cell(list, 1, R.id.end_place));
		assertEquals("2025-12-15 10:30", cell(list, 1, R.id.order_dateTime));

		server.reply(ORDERS, orders(3));
		// Clicking the footer asks for the next page at start 10. That page returns only 3 orders,
		// fewer than the page size. Afterwards the footer is gone and the numbering restarts from
		// the new total, 13.
		page.findViewById(R.id.list_footview).performClick();
		assertEquals("10", request(ORDERS, 2).form.get("start"));
		until(() -> list.getAdapter().getCount() == 13);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("13", cell(list, 0, R.id.order_num));

		server.reply(ORDERS, orders(2));
		TextView header = (TextView) page.findViewById(R.id.description);
		// Pressing at y 10 and moving to 400 passes the release threshold. Lifting then refreshes
		// from start 0. The 2 orders returned replace the list, with no footer since 2 is under
		// the page size. Finally the header goes back to its idle text.
		drag(list, MotionEvent.ACTION_DOWN, 10);
		drag(list, MotionEvent.ACTION_MOVE, 400);
		assertEquals("释放立即刷新", header.getText().toString());
		drag(list, MotionEvent.ACTION_UP, 400);
		assertEquals("正在刷新…", header.getText().toString());
		assertEquals("0", request(ORDERS, 3).form.get("start"));
		until(() -> list.getAdapter().getCount() == 2);
		assertEquals("下拉可以刷新", header.getText().toString());
	}

	@Test
	public void pricesShowEachRowAfterTheWaitingDialog() {
		server.reply(PRICES, "{\"priceList\":[{\"startTime\":\"08:00:00\",\"endTime\":\"18:00:00\",\"basicPrice\":39},"
				+ "{\"startTime\":\"18:00:00\",\"endTime\":\"22:00:00\",\"basicPrice\":59}]}");
		PriceMenu prices = Robolectric.setupActivity(PriceMenu.class);
		// The dialog is captured right after launch, so it is the one shown while prices load. It
		// must be dismissed once the rows appear.
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) prices.findViewById(R.id.price_listview);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The times are cut to hours and minutes, and the price gets its currency suffix.
		assertEquals("08:00-18:00", cell(list, 0, R.id.price_time));
		assertEquals("39元", cell(list, 0, R.id.price_num));
		assertEquals("18:00-22:00", cell(list, 1, R.id.price_time));
		assertFalse(waiting.isShowing());
	}

	@Test
	public void emptyOrBadListsShowASystemError() {
		// Two cases are tried here: a list field that is an empty string, and one that is missing
		// entirely. Both must lead to the same error toast.
		for (String orders : new String[] { "{\"orderList\":\"\"}", "{}" }) {
			// Resetting the toasts each round means a toast left over from the previous round
			// cannot satisfy the wait.
			ShadowToast.reset();
			server.reply(ORDERS, orders);
			MyOrder page = Robolectric.setupActivity(MyOrder.class);
			untilToast("系统错误！");
			// The list area stays visible even though loading failed.
			assertEquals(View.VISIBLE, page.findViewById(R.id.refreshable_view1).getVisibility());
		}

		for (String prices : new String[] { "{\"priceList\":\"\"}", "{}" }) {
			ShadowToast.reset();
			server.reply(PRICES, prices);
			Robolectric.setupActivity(PriceMenu.class);
			ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
			untilToast("系统错误！");
			// The waiting dialog is closed on the error path too, not only after a successful
			// load.
			assertFalse(waiting.isShowing());
		}
	}

	@Test
	public void moreShowsTheVersion() {
		Activity more = Robolectric.setupActivity(MoreActivity.class);
		assertEquals("当前版本：1.0", ((TextView) more.findViewById(R.id.versionNum)).getText().toString());
	}

	@Test
	public void backTwiceOnTheMainScreenPushesTheStatusAndExits() {
		server.reply("/driver/update.json", "{\"success\":\"true\"}");
		// NewOrder is started first so the test can check that exiting finishes it as well as the
		// main screen.
		Activity order = Robolectric.setupActivity(NewOrder.class);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// onKeyDown is called directly, and no clock time passes between the two presses. The
		// second press therefore falls inside whatever window the activity allows.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出应用！", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// The first press only shows the toast: nothing is sent and the process stays alive.
		assertTrue(server.to("/driver/update.json").isEmpty());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The second press sends status onCall to the driver update path. Only then does it kill
		// the process and finish the activities.
		assertEquals("onCall", request("/driver/update.json", 1).form.get("status"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(order.isFinishing());
		assertTrue(main.isFinishing());
	}
}
