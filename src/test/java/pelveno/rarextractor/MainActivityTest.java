/*
 * Drives MainActivity through Robolectric as a user would, over a temporary storage folder rebuilt
 * before each test. Each test launches the activity, then taps rows, clicks toolbar views and
 * answers dialogs. It then checks the listed names, the path text, the files on disk and the
 * intents the activity started. The helpers all read the shared main field, so a test must set it
 * with Launch.launch before calling any of them. The wait helpers poll with Launch.idle until the
 * list shows the expected state, because a folder's listing does not appear synchronously after a
 * tap.
 */
package pelveno.rarextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dauroi.common.AboutActivity;
import dauroi.common.OtherAppActivity;

import pelveno.rarextractor.model.FileItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so no file made by one test
	 * is seen by another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The root folder that every test launches MainActivity on.
	 */
	private File storage;
	private MainActivity main;

	/**
	 * Builds a fixed tree: a subfolder with one file, a plain text file, a dot-file and a zip. The
	 * visible names then sort as "..", a.zip, notes.txt, sub, which the list assertions rely on.
	 */
	@Before
	public void makeStorage() throws Exception {
		storage = temp.newFolder("storage");
		Archives.write(new File(storage, "sub/inner.txt"), "inner");
		Archives.write(new File(storage, "notes.txt"), "notes");
		// The dot-file is listed only while the show-hidden setting is on.
		Archives.write(new File(storage, ".hidden"), "hidden");
		Archives.zip(new File(storage, "a.zip"), Archives.content(temp.newFolder("content")), null);
	}

	/**
	 * Keeps the order of main.fileItems, so an equality check covers both which rows are shown and
	 * their order.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (FileItem item : main.fileItems) {
			names.add(item.getName());
		}
		return names;
	}

	/**
	 * Clicks the itemLayout inside the row, not the row itself, because that inner view is what
	 * the swipe gesture slides and what carries the tap.
	 */
	private void tap(String name) throws Exception {
		Launch.row(main.listView, name).findViewById(R.id.itemLayout).performClick();
	}

	/**
	 * Three conditions are needed: the path text can change before the list is reloaded, so the
	 * first row must also be the ".." entry pointing at the folder's parent. For storage/sub, that
	 * means the path text reads ".../storage/sub" and the first item's file is storage. At storage
	 * itself, the first item is the temporary root.
	 */
	private void waitForFolder(File folder) throws Exception {
		while (!main.pathView.getText().toString().equals(folder.getPath()) || main.fileItems.isEmpty()
				|| !main.fileItems.get(0).getFile().equals(folder.getParentFile())) {
			Launch.idle();
		}
	}

	/**
	 * The same loop serves both for a row that should appear (shown true) and for one that should
	 * vanish (shown false).
	 */
	private void waitForRow(String name, boolean shown) throws Exception {
		while (names().contains(name) != shown) {
			Launch.idle();
		}
	}

	/**
	 * Covers the three ways back up: the ".." row, the back key and the home view. Each must land
	 * on storage again.
	 */
	@Test
	public void browsesFolders() throws Exception {
		main = Launch.launch(storage);
		assertEquals(storage.getPath(), main.pathView.getText().toString());
		assertEquals(List.of("..", "a.zip", "notes.txt", "sub"), names());
		// Only archive rows show the selectView label with the extract text; a plain file's
		// selectView is GONE.
		TextView extract = (TextView) Launch.row(main.listView, "a.zip").findViewById(R.id.selectView);
		assertEquals(View.VISIBLE, extract.getVisibility());
		assertEquals(main.getString(R.string.extract_text), extract.getText().toString());
		assertEquals(View.GONE, Launch.row(main.listView, "notes.txt").findViewById(R.id.selectView).getVisibility());

		tap("sub");
		waitForFolder(new File(storage, "sub"));
		assertEquals(List.of("..", "inner.txt"), names());
		tap("..");
		waitForFolder(storage);
		tap("sub");
		waitForFolder(new File(storage, "sub"));
		main.onBackPressed();
		waitForFolder(storage);
		tap("sub");
		waitForFolder(new File(storage, "sub"));
		main.findViewById(R.id.homeView).performClick();
		waitForFolder(storage);
		// what LoadFilesTask hands on for an empty root folder
		main.onLoaded(new ArrayList<FileItem>());
		assertEquals(List.of(), names());
	}

	/**
	 * The filter is applied as the text is set, with no wait. "NOTE" still matches notes.txt, so
	 * matching ignores case. The ".." row is dropped while searching, and closing the search
	 * brings the full listing back.
	 */
	@Test
	public void searchesByName() throws Exception {
		main = Launch.launch(storage);
		main.findViewById(R.id.searchView).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.searchLayout).getVisibility());
		((EditText) main.findViewById(R.id.searchEditText)).setText("NOTE");
		assertEquals(List.of("notes.txt"), names());
		main.findViewById(R.id.closeSearchView).performClick();
		assertEquals(List.of("..", "a.zip", "notes.txt", "sub"), names());
	}

	/**
	 * Toggling the checkbox in the settings dialog relists at once. It is left checked at the end
	 * so the second launch can show that the choice outlives the activity and is reflected in the
	 * dialog.
	 */
	@Test
	public void showsHiddenFilesAsSet() throws Exception {
		main = Launch.launch(storage);
		main.findViewById(R.id.settingsView).performClick();
		CheckBox showHidden = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.showHiddenFilesCheck);
		showHidden.setChecked(true);
		assertTrue(names().contains(".hidden"));
		showHidden.setChecked(false);
		assertFalse(names().contains(".hidden"));
		showHidden.setChecked(true);

		main = Launch.launch(storage);
		assertTrue(names().contains(".hidden"));
		main.findViewById(R.id.settingsView).performClick();
		assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.showHiddenFilesCheck)).isChecked());
	}

	/** Swipes the row towards its actions, as a finger would. */
	private View swipe(String name) throws Exception {
		View row = Launch.row(main.listView, name);
		long time = SystemClock.uptimeMillis();
		float y = row.getHeight() / 2f;
		// The finger goes down 10 px from the right edge and moves 50 px, then 190 px in total, to
		// the left. That is well past the touch slop, so the move is taken as a swipe, and lifting
		// there leaves the surface translated to a negative x.
		row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, row.getWidth() - 60, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, row.getWidth() - 200, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, row.getWidth() - 200, y, 0));
		assertTrue(row.findViewById(R.id.itemLayout).getTranslationX() < 0);
		return row;
	}

	/**
	 * Only dialogs with an input field get text, so null suits plain confirmations. One idle after
	 * the positive button is enough for the callers, which check the disk right after.
	 */
	private void answer(String text) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.inputText)).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
	}

	@Test
	public void swipeActionsWork() throws Exception {
		main = Launch.launch(storage);
		// Compress opens a folder browser; the typed name "one" becomes one.zip in the current
		// folder. The archive is then read back with zip4j to confirm that notes.txt went in.
		swipe("notes.txt").findViewById(R.id.compress).performClick();
		BrowseFolderActivity browser = Launch.browse(main);
		((EditText) browser.findViewById(R.id.nameEdit)).setText("one");
		Launch.choose(main, browser);
		waitForRow("one.zip", true);
		net.lingala.zip4j.core.ZipFile zip = new net.lingala.zip4j.core.ZipFile(new File(storage, "one.zip"));
		assertNotNull(zip.getFileHeader("notes.txt"));

		swipe("notes.txt").findViewById(R.id.edit).performClick();
		// The rename dialog opens prefilled with the current name.
		assertEquals("notes.txt", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputText)).getText().toString());
		answer("renamed.txt");
		assertEquals("notes", Archives.read(new File(storage, "renamed.txt")));
		assertTrue(names().contains("renamed.txt"));

		swipe("renamed.txt").findViewById(R.id.trash).performClick();
		answer(null);
		assertFalse(new File(storage, "renamed.txt").exists());
		assertFalse(names().contains("renamed.txt"));

		swipe("a.zip").findViewById(R.id.share).performClick();
		// Share starts a chooser that wraps the real send intent; the wrapped intent carries the
		// file's uri as its stream.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(storage, "a.zip")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * A long click, unlike a tap, selects the row and brings up the copy and paste bar.
	 */
	private void select(String name) throws Exception {
		Launch.row(main.listView, name).findViewById(R.id.itemLayout).performLongClick();
	}

	/**
	 * Copy leaves the source in place, while cut removes it once pasted. The new folder is made
	 * while the cut is pending, which must not drop the selection. Deleting the last selection
	 * hides the bar again.
	 */
	@Test
	public void copiesMovesAndDeletesTheSelected() throws Exception {
		main = Launch.launch(storage);
		select("notes.txt");
		assertEquals(View.VISIBLE, main.findViewById(R.id.copyPasteLayout).getVisibility());
		main.findViewById(R.id.copyButton).performClick();
		tap("sub");
		waitForFolder(new File(storage, "sub"));
		main.findViewById(R.id.pasteButton).performClick();
		waitForRow("notes.txt", true);
		assertEquals("notes", Archives.read(new File(storage, "sub/notes.txt")));
		assertTrue(new File(storage, "notes.txt").exists());

		select("inner.txt");
		main.findViewById(R.id.cutButton).performClick();
		main.findViewById(R.id.newFolderView).performClick();
		answer("made");
		assertTrue(new File(storage, "sub/made").isDirectory());
		assertTrue(names().contains("made"));
		tap("made");
		waitForFolder(new File(storage, "sub/made"));
		main.findViewById(R.id.pasteButton).performClick();
		waitForRow("inner.txt", true);
		assertFalse(new File(storage, "sub/inner.txt").exists());
		assertEquals("inner", Archives.read(new File(storage, "sub/made/inner.txt")));

		select("inner.txt");
		main.findViewById(R.id.deleteButton).performClick();
		answer(null);
		waitForRow("inner.txt", false);
		assertFalse(new File(storage, "sub/made/inner.txt").exists());
		assertEquals(View.GONE, main.findViewById(R.id.copyPasteLayout).getVisibility());
	}

	/**
	 * Copying sub into itself must copy only what existed before the paste. The result is
	 * sub/sub/inner.txt with no sub/sub/sub, so the copy does not descend into its own output.
	 */
	@Test
	public void pastesAFolderIntoItselfOnce() throws Exception {
		main = Launch.launch(storage);
		select("sub");
		main.findViewById(R.id.copyButton).performClick();
		tap("sub");
		waitForFolder(new File(storage, "sub"));
		main.findViewById(R.id.pasteButton).performClick();
		waitForRow("sub", true);
		assertEquals("inner", Archives.read(new File(storage, "sub/sub/inner.txt")));
		assertFalse(new File(storage, "sub/sub/sub").exists());
	}

	/**
	 * A file that is not an archive is handed to a viewer app as ACTION_VIEW on its file uri.
	 */
	@Test
	public void opensAPlainFileInItsViewer() throws Exception {
		main = Launch.launch(storage);
		tap("notes.txt");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(storage, "notes.txt")), view.getData());
	}

	/**
	 * Works only for activities whose content view is a single TextView.
	 */
	private static String shownText(Activity activity) {
		return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/**
	 * The guide shows on the first launch and never again. The counter behind the rating prompt
	 * outlives each relaunch. Trace: exit 1 uses the first launch, and exits 2 to 4 each relaunch,
	 * see no message and finish. Exit 5 shows rate_app_msg, and the activity stays open.
	 */
	@Test
	public void showsAboutOtherAppsGuideAndRating() throws Exception {
		main = Launch.launch(storage);
		assertEquals(main.getString(R.string.simple_guide), Launch.shownMessage());
		ShadowDialog.getLatestDialog().dismiss();
		main.findViewById(R.id.aboutView).performClick();
		Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("RAR Extractor 1.0", shownText(about));
		main.findViewById(R.id.otherAppView).performClick();
		Activity otherApps = Robolectric.buildActivity(OtherAppActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(main.getString(R.string.other_apps), shownText(otherApps));

		// the rating prompt comes on the fifth exit, the guide only on the first start
		for (int exit = 1; exit <= 5; exit++) {
			if (exit > 1) {
				main = Launch.launch(storage);
				assertNull(Launch.shownMessage());
			}
			main.findViewById(R.id.exitView).performClick();
			assertEquals(exit == 5 ? main.getString(R.string.rate_app_msg) : null, Launch.shownMessage());
			assertEquals(exit != 5, main.isFinishing());
		}
	}
}
