/*
 * Empty Activity subclass used as a common base; adds no behaviour.
 */
package dauroi.common;

import android.app.Activity;

public class BaseActivity extends Activity {
}
