/*
 * Base of the Robolectric tests. Each test gets a fresh TestServer, and the helpers wait for what
 * the app does on its own threads: a request reaching the server, a toast, or a started activity.
 * They do this by draining the main looper until the condition holds or five seconds of wall time
 * pass.
 */
package com.example.hsjdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.hsjdriver.activity.StateActivity;
import com.example.hsjdriver.app.AppInfo;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected TestServer server;

	@Before
	public void startServer() throws Exception {
		server = new TestServer();
		// These statics outlive a single test, so they are reset to keep an earlier test's screen
		// from being seen.
		StateActivity.instance = null;
		AppInfo.NowPage = "";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's threads post their replies. */
	protected void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		// A condition that already holds returns without idling; otherwise the 10 ms sleep between
		// idles gives worker threads time to post their results.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the n-th request (from 1) to path and returns it. */
	protected TestServer.Request request(String path, int n) {
		until(() -> server.to(path).size() >= n);
		// n counts from 1, so request(path, 2) returns index 1 of that path's list.
		return server.to(path).get(n - 1);
	}

	protected void untilToast(String text) {
		// Only the newest toast is compared, so a matching toast that a later one replaced never
		// satisfies this.
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the next activity that the app starts and checks its class. */
	protected Intent untilStarted(Class<? extends Activity> expected) {
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent, so the next call waits for a later start
		// instead of seeing this one again.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
