/*
 * Robolectric tests for the splash screen and the tab host of the main screen. The first test
 * moves the main looper clock in two steps to pin down when the splash hands over to the login
 * screen. The second test relies on ShadowEmbeddedActivity to make getParent return the host. It
 * clicks each tab bar entry in turn. After each click it checks three things: the
 * LocalActivityManager's current activity, that this activity's decor view is the one the
 * ViewFlipper shows, and the title text.
 */
package com.example.hsjdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.hsjdriver.activity.LoadingActivity;
import com.example.hsjdriver.activity.LoginActivity;
import com.example.hsjdriver.activity.MainActivity;
import com.example.hsjdriver.activity.MoreActivity;
import com.example.hsjdriver.activity.MyOrder;
import com.example.hsjdriver.activity.PriceMenu;
import com.example.hsjdriver.activity.StateActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchAndMainTest extends AppTestBase {

	@Test
	public void launchWithoutSavedLoginOpensLoginAfterSplash() {
		Activity loading = Robolectric.setupActivity(LoadingActivity.class);
		// idleFor runs only the tasks due within 1900 ms. The null check that follows therefore
		// shows that the splash waits longer than that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(loading).peekNextStartedActivity());
		// The extra 100 ms bounds the handover to at most 2000 ms after launch. Together with the
		// previous check, the delay lies in (1900, 2000] ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		untilStarted(LoginActivity.class);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void mainScreenEmbedsStateAndEachTabBringsItsScreenForward() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.homeview_control);
		// The embedded screen is reached through its static field, because the host never hands
		// the test a reference to it.
		StateActivity state = StateActivity.instance;
		// This holds only because ShadowEmbeddedActivity reads the real mParent field. Plain
		// Robolectric would return null here.
		assertSame(main, state.getParent());
		// The state screen is already shown before any tab is clicked.
		assertSame(state.getWindow().getDecorView(), flipper.getCurrentView());

		// These three arrays are matched by index. The last tab comes back to StateActivity, and
		// its null title means the title is not checked for that tab.
		int[] tabs = { R.id.tabbar_my_drivers, R.id.tabbar_price, R.id.tabbar_share, R.id.tabbar_search_drivers };
		Class<?>[] screens = { MyOrder.class, PriceMenu.class, MoreActivity.class, StateActivity.class };
		String[] titles = { "我的订单", "价格表", "更多信息", null };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// This is the activity the host most recently brought forward through its
			// LocalActivityManager.
			Activity shown = main.getLocalActivityManager().getCurrentActivity();
			assertEquals(screens[i], shown.getClass());
			assertSame(shown.getWindow().getDecorView(), flipper.getCurrentView());
			if (titles[i] != null) {
				assertEquals(titles[i], ((TextView) main.findViewById(R.id.title)).getText().toString());
			}
		}
	}
}
