package dauroi.common;

import android.os.Bundle;
import android.widget.TextView;

import pelveno.rarextractor.R;

/**
 * Stand-in for the maker's "other apps" promotion page, an ad service that can't be had here:
 * a screen with its title and nothing to promote.
 */
public class OtherAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView titleView = new TextView(this);
		titleView.setText(R.string.other_apps);
		setContentView(titleView);
	}
}
