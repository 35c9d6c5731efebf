package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner: an empty view that the banner frames hold; no ad is ever filled.
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
		// no ad is ever filled, so the banner takes no room
		setVisibility(GONE);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
