/*
 * Wraps one interstitial ad and one smart banner behind a small API for the app's screens. The
 * constructor initializes the ads SDK and sets up the interstitial with a listener. That listener
 * reloads the interstitial after each close and forwards load and close events to the AdCallback.
 * The constructor then starts loading the banner. Callers place the banner with reattachBanner and
 * forward lifecycle events through pauseBanner, resumeBanner and destroyBanner. showInterstitial
 * only shows an ad that has finished loading.
 */
package pelveno.rarextractor.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdManager {
	private InterstitialAd interstitialAd;
	private AdView bannerView;
	public interface AdCallback {
		void onInterstitialClosed();
		void onInterstitialLoaded();
	}

	private AdCallback callback;

	private int retryCount = 0;
	private int maxRetries = 7;

	public AdManager(Context context, final AdCallback callback) {
		this.callback = callback;
		// Any failure during setup is only logged, so interstitialAd or bannerView may stay null.
		// The banner methods check for null, and showInterstitial relies on its catch to return
		// false.
		try {
			MobileAds.initialize(context.getApplicationContext(), "YOUR_ADMOB_APP_ID");
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					// Requests the next interstitial before notifying the caller, so a new one is
					// already loading when showInterstitial is called again.
					loadInterstitial();

					if(AdManager.this.callback != null) {
						AdManager.this.callback.onInterstitialClosed();
					}
				}

				@Override
				public void onAdLoaded() {
					if(AdManager.this.callback != null) {
						AdManager.this.callback.onInterstitialLoaded();
					}
				}
			});
			loadInterstitial();

			bannerView = new AdView(context);
			bannerView.setAdSize(AdSize.SMART_BANNER);
			bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			bannerView.loadAd(new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)        // Emulator
					.build());

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadInterstitial() {
		try {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)        // Emulator
					.build();

			interstitialAd.loadAd(adRequest);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void pauseBanner() {
		if(bannerView != null) {
			bannerView.pause();
		}
	}

	public void reattachBanner(ViewGroup parent) {
		if(parent != null && bannerView != null) {
			parent.removeView(bannerView);
			parent.addView(bannerView);
		}
	}

	public void resumeBanner() {
		if(bannerView != null) {
			bannerView.resume();
		}
	}

	public void destroyBanner() {
		if(bannerView != null) {
			bannerView.destroy();
		}
	}

	public boolean showInterstitial() {
		try {
			if(interstitialAd.isLoaded()) {
				interstitialAd.show();
				return true;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
}
