/*
 * Checks two broadcast receivers. A connectivity change reloads the ad banner only when a network
 * is active. A package-added broadcast moves PackageInstallReceiver's static pendingPackage into
 * its static installedPackages set. Both tests launch MainActivity on an empty temporary folder.
 */
package pelveno.rarextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aReconnectionReloadsTheBanner() throws Exception {
		MainActivity main = Launch.launch(temp.newFolder("storage"));
		// The banner is the first child of the ads frame. The first loop waits until the load at
		// launch has settled with the banner GONE.
		View banner = ((ViewGroup) main.findViewById(R.id.bigdAdsLayout)).getChildAt(0);
		while (banner.getVisibility() != View.GONE) {
			Launch.idle();
		}
		// INVISIBLE serves as a marker: any reload ends with the banner GONE again, so a banner
		// still INVISIBLE proves no reload happened.
		banner.setVisibility(View.INVISIBLE);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the broadcast must not reload the banner. Ten idle rounds give a
		// reload the chance to run before the check.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		for (int i = 0; i < 10; i++) {
			Launch.idle();
		}
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// A connected Wi-Fi network makes the same broadcast reload, and the loop ends only once
		// the banner is back to GONE.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// the banner loads again, and the stand-in ads service has nothing to show
		while (banner.getVisibility() != View.GONE) {
			Launch.idle();
		}
	}

	@Test
	public void recordsAnInstalledPackage() throws Exception {
		MainActivity main = Launch.launch(temp.newFolder("storage"));
		// The receiver matches the added package against this static field. After a match, the
		// field is cleared and the package is recorded.
		PackageInstallReceiver.pendingPackage = "com.example.app";
		// the host delivers it: Robolectric registers manifest receivers by their actions alone, without the package scheme
		new PackageInstallReceiver().onReceive(main, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
		assertTrue(PackageInstallReceiver.installedPackages.contains("com.example.app"));
		assertNull(PackageInstallReceiver.pendingPackage);
	}
}
