package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads, an ad service that can't be had here: no ad is ever filled.
 */
public class MobileAds {

	public static void initialize(Context context, String applicationId) {
	}
}
