/*
 * Builds a promotional banner view from a layout and fills it asynchronously. startLoading runs a
 * BigAdsLoadTask, which uses getInstalledApps and containsPackage to skip apps already on the
 * device. The task then sets the text fields, icon and click handling, and calls logClick on a
 * tap. The installed-app list is cached in a static field shared by all banners.
 * clearInstalledApps drops it so the next load rescans, and addPackageName appends to it while it
 * exists.
 */
package pelveno.rarextractor.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import pelveno.rarextractor.R;
import pelveno.rarextractor.util.DebugLog;

public class BigAdsBanner {
	Context context;
	View bannerView;
	TextView nameText;
	TextView firstDetailText;
	TextView secondDetailText;
	ImageView iconView;

	static List<ApplicationInfo> installedApps;

	public BigAdsBanner(Context context) {
		this.context = context;

		bannerView = LayoutInflater.from(context).inflate(R.layout.bigd_ads_banner, null);
		iconView = (ImageView) bannerView.findViewById(R.id.appIcon);
		nameText = (TextView) bannerView.findViewById(R.id.nameView);
		firstDetailText = (TextView) bannerView.findViewById(R.id.firstDetailView);
		secondDetailText = (TextView) bannerView.findViewById(R.id.secondDetailView);
	}

	/**
	 * Keeps apps that are updated system apps or lack the system flag, so preinstalled packages
	 * are left out of the list.
	 */
	public static List<ApplicationInfo> getInstalledApps(Context context) {
		List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		List<ApplicationInfo> nonsystemApps = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : installedApps) {
			if((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				nonsystemApps.add(info);
			} else if((info.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
				nonsystemApps.add(info);
			}
		}

		DebugLog.log("BigAdsHelper", "getInstalledApps, count=" + nonsystemApps.size());
		return nonsystemApps;
	}

	public static void clearInstalledApps() {
		if(installedApps != null) {
			installedApps.clear();
		}
		installedApps = null;
	}

	/**
	 * Adds a stub entry carrying only the package name, so a package installed after the scan also
	 * counts as installed. It does nothing before the first scan has filled the list.
	 */
	public static void addPackageName(String pkg) {
		if(installedApps != null) {
			ApplicationInfo app = new ApplicationInfo();
			app.packageName = pkg;

			installedApps.add(app);
		}
	}

	/**
	 * Matches by substring: returns true when packageName contains any listed package name. A
	 * store link ending in id=com.example.app therefore matches an installed com.example.app.
	 */
	final boolean containsPackage(List<ApplicationInfo> all, String packageName) {
		for(ApplicationInfo app : all) {
			if(packageName.contains(app.packageName)) {
				return true;
			}
		}

		return false;
	}

	final void logClick(String name) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "home");
		FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public void attachTo(ViewGroup parent) {
		parent.removeView(bannerView);
		parent.addView(bannerView);
	}

	public boolean isVisible() {
		return bannerView.getVisibility() == View.VISIBLE;
	}

	public void startLoading() {
		BigAdsLoadTask task = new BigAdsLoadTask(this);
		// Runs on the shared thread pool rather than the serial executor that execute uses on
		// newer platforms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
}
