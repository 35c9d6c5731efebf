/*
 * Handles broadcasts that carry a data uri: its scheme-specific part, e.g. "com.example" from
 * "package:com.example", is appended to the static installedPackages list, duplicates included,
 * and handed to BigAdsBanner.
 */
package pelveno.rarextractor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import pelveno.rarextractor.ads.BigAdsBanner;

public class PackageInstallReceiver extends BroadcastReceiver {
	// the promoted app whose store page the user opened last
	public static String pendingPackage;
	public static final List<String> installedPackages = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() == null) {
			return;
		}
		String packageName = intent.getData().getSchemeSpecificPart();
		installedPackages.add(packageName);
		BigAdsBanner.addPackageName(packageName);
		// Clears the pending store visit once that app arrives.
		if (packageName.equals(pendingPackage)) {
			pendingPackage = null;
		}
	}
}
