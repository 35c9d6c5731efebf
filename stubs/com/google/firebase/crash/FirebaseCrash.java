package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting, a service that can't be had here: reports are written to the log.
 */
public class FirebaseCrash {

	public static void report(Throwable throwable) {
		Log.e("FirebaseCrash", "report", throwable);
	}
}
