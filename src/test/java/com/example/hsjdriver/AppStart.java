/*
 * Boots the app the way a launcher would. It builds the manifest's launch activity, then
 * repeatedly advances the main looper, pauses for background threads and builds whichever activity
 * the app started last. Finally it prints that last screen's class and title.
 */
package com.example.hsjdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, hosted by Robolectric: starts the manifest's launcher activity as the launcher
 * does, follows the screens that it opens for five seconds and prints the one it reaches. Run by
 * the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// Fifty rounds of 100 ms of looper time make the five seconds, and the real 100 ms sleep
		// lets threads that post network replies catch up.
		for (int i = 0; i < 50; i++) {
			if (next != null) {
				// The class comes from the started intent's component, and the intent itself is
				// passed so the screen sees its extras.
				screen = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			next = shadowOf(app).getNextStartedActivity();
		}
		TextView title = (TextView) screen.findViewById(R.id.title);
		// A screen without a title view prints an empty title.
		System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + (title == null ? "" : title.getText()) + "\"");
	}
}
