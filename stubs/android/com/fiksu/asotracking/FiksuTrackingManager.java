// Stand-in for the Fiksu install tracking service (ads): nothing is tracked or sent.
package com.fiksu.asotracking;

import android.app.Application;

public class FiksuTrackingManager {

	private FiksuTrackingManager() {
	}

	public static void initialize(Application application) {
	}
}
