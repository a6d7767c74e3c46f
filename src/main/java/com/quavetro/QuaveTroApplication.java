/*
 * Starts the Urban Airship SDK once per process, in Application.onCreate, before any activity is
 * created.
 */
package com.quavetro;

import android.app.Application;

import com.urbanairship.UAirship;

public class QuaveTroApplication extends Application {
	/** Name of the shared preferences that hold favorites and counters. */
	public static final String PREFERENCES = "QuaveTroPreferences";

	@Override
	public void onCreate() {
		super.onCreate();
		UAirship.takeOff(this);
	}
}
