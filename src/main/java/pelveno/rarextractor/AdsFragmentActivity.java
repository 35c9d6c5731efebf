/*
 * Base activity that ties a full-screen interstitial ad to screen navigation and keeps banner ads
 * in step with the activity lifecycle. onCreate restores the ad and data flags, runs the
 * onPrepareData hook and then builds the AdManager with this activity as its callback. A subclass
 * can queue an Intent with setNextScreenIntent, and onInterstitialClosed launches it when the
 * interstitial closes. The flags and the queued intent go into the saved state, so they survive
 * recreation.
 */
package pelveno.rarextractor;

import android.content.Intent;
import android.os.Bundle;

import dauroi.common.BaseActivity;

import pelveno.rarextractor.ads.AdManager;

public abstract class AdsFragmentActivity extends BaseActivity implements AdManager.AdCallback
{
   protected AdManager adsManager;
   protected boolean loadedAds = false;
   protected boolean loadedData = false;
   
   //indicates the interstitial ads was shown
   protected boolean shownAds = false;
   /**
    * Screen to open once the interstitial closes; a requestCode of -1 means it is started without
    * expecting a result.
    */
   private Intent nextScreenIntent = null;
   private int requestCode = -1;
   
   public void setNextScreenIntent(Intent nextScreenIntent, int requestCode) {
      this.nextScreenIntent = nextScreenIntent;
      this.requestCode = requestCode;
   }
   
   public AdManager getAdsManager() {
      return adsManager;
   }
   
   // Do nothing. Subclass need override to work if needed
   protected void onPrepareData() {
      
   }
   
   /**
    * Shows the interstitial at most once, and only after onInterstitialLoaded has fired; returns
    * true if it has been shown by this call or an earlier one.
    */
   protected boolean showAdsIfReady() {
      if(!shownAds && loadedAds && adsManager != null) {
         adsManager.showInterstitial();
         shownAds = true;
      }
      
      return shownAds;
   }

   @Override
   public void onInterstitialLoaded()
   {
      loadedAds = true;
   }

   @Override
   public void onInterstitialClosed()
   {
      shownAds = true;
      
      // The fields are copied and cleared before starting, so a second close callback cannot open
      // the same screen twice.
      if(nextScreenIntent != null && requestCode != -1) {
         Intent intent = new Intent(nextScreenIntent);
         int savedRequestCode = requestCode;
         nextScreenIntent = null;
         requestCode = -1;
         startActivityForResult(intent, savedRequestCode);
      } else if(nextScreenIntent != null) {
         Intent intent = new Intent(nextScreenIntent);
         nextScreenIntent = null;
         requestCode = -1;
         startActivity(intent);
      }
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      if(savedInstanceState != null) {
         loadedAds = savedInstanceState.getBoolean("mLoadedAds");
         loadedData = savedInstanceState.getBoolean("mLoadedData");
         shownAds = savedInstanceState.getBoolean("mShownAds");
         
         requestCode = savedInstanceState.getInt("mRequestCode", -1);
         
         nextScreenIntent = savedInstanceState.getParcelable("mNextScreenIntent");
      }
      
      // Runs before the AdManager is created, so adsManager is still null inside onPrepareData on
      // a fresh instance.
      onPrepareData();
      adsManager = new AdManager(this, this);
   }
   
   @Override
   public void onDestroy() {
      if(adsManager != null) {
         adsManager.destroyBanner();
      }
      
      super.onDestroy();
   }
   
   @Override
   public void onPause() {
      // The banner is paused before super.onPause and resumed after super.onResume.
      if(adsManager != null) {
         adsManager.pauseBanner();
      }
      super.onPause();
   }
   
   @Override
   public void onResume() {
      super.onResume();
      if(adsManager != null) {
         adsManager.resumeBanner();
      }
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      outState.putBoolean("mLoadedAds", loadedAds);
      outState.putBoolean("mLoadedData", loadedData);
      outState.putBoolean("mShownAds", shownAds);
      
      outState.putInt("mRequestCode", requestCode);
      
      if(nextScreenIntent != null) {
         outState.putParcelable("mNextScreenIntent", nextScreenIntent);
      }
   }
}
