/*
 * Starts the app the way the launcher would and lets the splash screen hand over to MainActivity.
 * It then waits until the home list has rows and prints the text of every visible TextView on that
 * screen, in tree order.
 */
package com.mellavo.datebaoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The start command (mvn -q test -Dtest=AppStart): brings the app up to Home and prints that screen. */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Runs the main looper two seconds ahead so that the splash screen has started its next
		// screen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		final Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((RecyclerView) main.findViewById(R.id.home_recycler_pindan)).getChildCount() > 0;
			}
		});
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view's whole subtree is skipped; text fields and buttons are TextViews, so
		// their text prints too.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
