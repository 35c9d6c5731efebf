/*
 * Drives extraction through MainActivity for each archive kind. A test builds archives in the
 * storage folder with Archives, launches the app there, taps an archive's row, picks a target in
 * the browser and waits for the extracted folder or an alert. Each wait polls with Launch.idle,
 * which fails at its deadline, because the work runs off the main thread. The checks cover file
 * contents, passwords, the two RAR progress routes, corrupt input and entries that try to leave
 * the target folder.
 */
package pelveno.rarextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pelveno.rarextractor.Archives.holdsContent;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pelveno.rarextractor.model.FileItem;

@RunWith(RobolectricTestRunner.class)
public class ExtractTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File content;
	private File storage;
	private MainActivity main;

	@Before
	public void makeContent() throws Exception {
		// The files are packed from here, outside storage, so only the archives show up in the
		// app's list.
		content = Archives.content(temp.newFolder("content"));
		storage = temp.newFolder("storage");
	}

	/** Taps Extract on the archive's row and picks a folder (null: the archive's own) in BrowseFolderActivity. */
	private void extract(String archive, String folder, String password) throws Exception {
		Launch.row(main.listView, archive).findViewById(R.id.selectView).performClick();
		BrowseFolderActivity browser = Launch.browse(main);
		if (folder != null) {
			Launch.row(browser.listView, folder).findViewById(R.id.itemLayout).performClick();
			// Tapping a folder row navigates asynchronously, so this waits until the browser's
			// path ends in that folder.
			while (!browser.explorer.getCurrentPath().endsWith(folder)) {
				Launch.idle();
			}
		}
		((EditText) browser.findViewById(R.id.passwordEdit)).setText(password);
		Launch.choose(main, browser);
	}

	private boolean listShows(String name) {
		for (FileItem item : main.fileItems) {
			if (item.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	private void assertExtractedTo(String folder) throws Exception {
		// The output folder is named after the archive without its ending, so "tg.tar.gz" gives
		// "tg", and it shows up in the list once written.
		while (!listShows(folder)) {
			Launch.idle();
		}
		assertTrue(holdsContent(new File(storage, folder)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private int simpleProgressShown() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void extractsEachKindThroughFileService() throws Exception {
		Archives.zip(new File(storage, "plain.zip"), content, null);
		Archives.zip(new File(storage, "aes.zip"), content, "secret");
		Archives.rar(new File(storage, "junrar.rar"), false);
		// The same RAR under two names, one for each RAR route checked below.
		Archives.rar(new File(storage, "p7zip.rar"), false);
		Archives.tar(new File(storage, "t.tar"), content);
		Archives.tar(new File(storage, "tg.tar.gz"), content);
		Archives.tar(new File(storage, "tb.tar.bz2"), content);
		// Written before launch so the app starts with RAR progress on.
		RuntimeEnvironment.getApplication().getSharedPreferences("rateAppPref", Context.MODE_PRIVATE).edit().putBoolean("showUnrarProgress", true).commit();
		main = Launch.launch(storage);

		extract("plain.zip", null, "");
		assertExtractedTo("plain");
		extract("aes.zip", null, "secret");
		assertExtractedTo("aes");
		int simpleProgress = simpleProgressShown();
		extract("junrar.rar", null, "");
		assertExtractedTo("junrar");
		// With RAR progress on, extracting a RAR opens no further ProgressDialog.
		assertEquals(simpleProgress, simpleProgressShown());
		// RAR progress off, in the settings: FileService hands RAR to 7-Zip, with the simple progress dialog
		main.findViewById(R.id.settingsView).performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.showRarProgressCheck)).setChecked(false);
		ShadowDialog.getLatestDialog().dismiss();
		extract("p7zip.rar", null, "");
		assertExtractedTo("p7zip");
		assertEquals(simpleProgress + 1, simpleProgressShown());
		extract("t.tar", null, "");
		assertExtractedTo("t");
		extract("tg.tar.gz", null, "");
		assertExtractedTo("tg");
		extract("tb.tar.bz2", null, "");
		assertExtractedTo("tb");
	}

	private void waitForMessage(int message) throws Exception {
		while (!main.getString(message).equals(Launch.shownMessage())) {
			Launch.idle();
		}
	}

	@Test
	public void reportsAMissingOrWrongPassword() throws Exception {
		Archives.zip(new File(storage, "aes.zip"), content, "secret");
		main = Launch.launch(storage);
		// An empty password on the encrypted zip and then a wrong one each bring their own alert;
		// the first alert is dismissed before the second try.
		extract("aes.zip", null, "");
		waitForMessage(R.string.need_password);
		ShadowDialog.getLatestDialog().dismiss();
		extract("aes.zip", null, "wrong");
		waitForMessage(R.string.password_incorrect);
	}

	@Test
	public void extracts7zAndApkWith7Zip() throws Exception {
		Archives.sevenZip(new File(storage, "s.7z"), content);
		Archives.zip(new File(storage, "app.apk"), content, null);
		// The folders exist beforehand so they appear as rows to pick, and the test then waits on
		// their contents rather than on the list.
		new File(storage, "out7z").mkdir();
		new File(storage, "outapk").mkdir();
		main = Launch.launch(storage);
		extract("s.7z", "out7z", "");
		while (!holdsContent(new File(storage, "out7z"))) {
			Launch.idle();
		}
		extract("app.apk", "outapk", "");
		while (!holdsContent(new File(storage, "outapk"))) {
			Launch.idle();
		}
	}

	@Test
	public void reportsWhatCannotBeExtracted() throws Exception {
		// 1024 'x' bytes are neither a tar nor a 7z, and each kind reports its own message.
		byte[] junk = new byte[1024];
		java.util.Arrays.fill(junk, (byte) 'x');
		java.nio.file.Files.write(new File(storage, "bad.tar").toPath(), junk);
		java.nio.file.Files.write(new File(storage, "bad.7z").toPath(), junk);
		main = Launch.launch(storage);
		extract("bad.tar", null, "");
		waitForMessage(R.string.extract_fail);
		ShadowDialog.getLatestDialog().dismiss();
		extract("bad.7z", null, "");
		waitForMessage(R.string.file_corrupted_not_zip_file);
	}

	@Test
	public void keepsEntriesInsideTheChosenFolder() throws Exception {
		Archives.write(new File(temp.getRoot(), "evil.txt"), "evil");
		// The source "../evil.txt" is temp/evil.txt, read from the content folder. Extracted into
		// storage/escape it would resolve to storage/evil.txt, which must not appear.
		Archives.tar(new File(storage, "escape.tar"), content, List.of("x.txt", "../evil.txt"));
		main = Launch.launch(storage);
		extract("escape.tar", null, "");
		while (!listShows("escape")) {
			Launch.idle();
		}
		assertEquals(Archives.X, Archives.read(new File(storage, "escape/x.txt")));
		assertFalse(new File(storage, "evil.txt").exists());
	}
}
