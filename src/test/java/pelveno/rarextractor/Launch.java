package pelveno.rarextractor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pelveno.rarextractor.model.FileItem;

/**
 * The start: does the host's part as Android would and launches MainActivity on the folder -Dstorage names.
 * Run as: mvn -q test -Dtest=Launch -Dstorage=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private static long deadline;

	/** Makes the folder the external storage, grants storage, binds FileService and launches MainActivity. */
	static MainActivity host(File storage) throws Exception {
		// One deadline for the whole test, 60 s after launch; idle fails past it.
		deadline = System.currentTimeMillis() + 60000;
		// Set before MainActivity is created, since it lists the external storage.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		Application application = RuntimeEnvironment.getApplication();
		// Granted before launch so the activity finds the permission already held.
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FileService service = Robolectric.buildService(FileService.class).create().get();
		// Binding to FileService then returns this binder.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, FileService.class), service.onBind(null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list fills asynchronously; this waits for the first items.
		while (activity.fileItems.isEmpty()) {
			idle();
		}
		return activity;
	}

	/** As the tests' device: the host, with an app installed that views and takes any file. */
	static MainActivity launch(File storage) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
		// A viewer for every type, so intents to view or send a file resolve.
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(viewer);
		for (String action : new String[] { Intent.ACTION_VIEW, Intent.ACTION_SEND }) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("file");
			filter.addDataType("*/*");
			shadowOf(application.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		}
		return host(storage);
	}

	/** Runs what is due on the main looper, a frame on, and gives the app's threads time. */
	static void idle() throws InterruptedException {
		assertTrue("timed out", System.currentTimeMillis() < deadline);
		// Moves the looper's clock 20 ms, running delayed posts too; the sleep gives background
		// threads time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Thread.sleep(20);
	}

	/** The message of the alert dialog showing, if one is. */
	static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert was shown or it was dismissed.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	/** The row of the list that shows this name, scrolled to and laid out. */
	static View row(ListView listView, String name) throws InterruptedException {
		for (int position = 0; position < listView.getCount(); position++) {
			if (name.equals(((FileItem) listView.getItemAtPosition(position)).getName())) {
				// setSelection scrolls; the row exists only after layout, hence the idle.
				listView.setSelection(position);
				idle();
				// Children are only the visible rows, counted from the first visible position.
				View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
				if (row != null && name.equals(((TextView) row.findViewById(R.id.nameTextView)).getText().toString())) {
					return row;
				}
				// Layout hasn't caught up yet; try again until idle's deadline.
				return row(listView, name);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Plays the host: builds the BrowseFolderActivity that MainActivity started and lets it list its folder. */
	static BrowseFolderActivity browse(MainActivity main) throws InterruptedException {
		// Robolectric only records the started intent; the browser is built from it.
		Intent request = shadowOf(main).getNextStartedActivity();
		BrowseFolderActivity browser = Robolectric.buildActivity(BrowseFolderActivity.class, request).setup().get();
		while (browser.fileItems.isEmpty()) {
			idle();
		}
		return browser;
	}

	/** Taps the browser's button and hands its result back to MainActivity. */
	static void choose(MainActivity main, BrowseFolderActivity browser) {
		browser.findViewById(R.id.actionButton).performClick();
		// The request intent is passed back so MainActivity can match the result to its request.
		shadowOf(main).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = host(new File(System.getProperty("storage")).getAbsoluteFile());
		System.out.println(activity.pathView.getText());
		for (FileItem item : activity.fileItems) {
			System.out.println(item.getName());
		}
	}
}
