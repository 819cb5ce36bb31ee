/*
 * Tracks every activity the process creates through lifecycle callbacks registered in onCreate,
 * and lets other code end them all through the static instance. exit finishes each tracked
 * activity, and each one leaves the list when its onActivityDestroyed fires.
 */
package com.JALRONEX.tools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ExitApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static ExitApplication instance;

	/* 打开着的Activity */
	private final List<Activity> activityList = new ArrayList<Activity>();

	public static ExitApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activityList.add(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				activityList.remove(activity);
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

	/**
	 * 结束所有打开的Activity，退出游戏
	 */
	public void exit() {
		// Iterates over a copy because finishing an activity can lead to onActivityDestroyed
		// removing it from activityList, which would disturb iteration over the live list.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
	}

}
