/*
 * Shows the app name and the installed version name in one TextView built in code, with no layout
 * file.
 */
package dauroi.common;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import pelveno.rarextractor.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays empty if the lookup fails, leaving just the name.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView textView = new TextView(this);
		textView.setText(getString(R.string.app_name) + " " + version);
		setContentView(textView);
	}
}
