/*
 * Holds process-wide state. It initialises the shared ImageLoader once and, through lifecycle
 * callbacks, keeps a list of every activity created and not yet destroyed, which finishAll uses to
 * close them all. steps and success_url are static fields shared between screens.
 */
package com.mellavo.datebaoapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MellavoApplication extends Application {
	/** Today's steps, kept by the step service. */
	public static int steps;
	/** The page SuccessPayActivity shows. */
	public static String success_url;
	/**
	 * Added in onActivityCreated and removed in onActivityDestroyed, so it holds exactly the live
	 * activities.
	 */
	private static final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activities.add(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	public static int getSteps() {
		return steps;
	}

	/** Closes every open activity. */
	public static void finishAll(Activity activity) {
		// Iterates a copy so that removals by onActivityDestroyed cannot change the list mid-loop.
		// The caller is finished last, even if it was not tracked.
		for (Activity a : new ArrayList<Activity>(activities)) {
			a.finish();
		}
		activity.finish();
	}
}
