/*
 * Drives MainActivity's compress mode end to end. Each test selects x.txt and dir in a storage
 * folder, opens the folder browser through Launch, fills in a name, type and password, and hands
 * the choice back. Results are checked by extracting with the system tar or 7z commands, and input
 * errors by the toast that is shown.
 */
package pelveno.rarextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File storage;
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		storage = Archives.content(temp.newFolder("storage"));
		main = Launch.launch(storage);
		// The toggle puts the list into compress mode, which every test here relies on.
		main.toggleButton.performClick();
	}

	/** Selects x.txt and dir in compress mode and taps the mode button. */
	private void selectAndCompress() throws Exception {
		Launch.row(main.listView, "x.txt").findViewById(R.id.selectView).performClick();
		Launch.row(main.listView, "dir").findViewById(R.id.selectView).performClick();
		main.modeText.performClick();
	}

	/** Whether tar or 7z extracts the archive, and the selected items stand in it. */
	private boolean holdsSelected(File archive, String password) throws Exception {
		File out = new File(temp.getRoot(), archive.getName() + ".out");
		out.mkdirs();
		// tar.gz archives go to tar and all others to 7z, which is given the password and -y so it
		// does not prompt.
		ProcessBuilder extract = archive.getName().endsWith(".tar.gz")
				? new ProcessBuilder("tar", "-xzf", archive.getPath(), "-C", out.getPath())
				: new ProcessBuilder("7z", "x", archive.getPath(), "-o" + out, "-p" + password, "-y");
		Process process = extract.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// False while the archive is missing or still incomplete, which lets the caller poll.
		return process.waitFor() == 0 && Archives.holdsContent(out);
	}

	private void compress(String name, int type, String password) throws Exception {
		selectAndCompress();
		BrowseFolderActivity browser = Launch.browse(main);
		((EditText) browser.findViewById(R.id.nameEdit)).setText(name);
		((Spinner) browser.findViewById(R.id.typeSpinner)).setSelection(type);
		((EditText) browser.findViewById(R.id.passwordEdit)).setText(password);
		Launch.choose(main, browser);
	}

	@Test
	public void compressesTheSelectedToEachKind() throws Exception {
		String[][] archives = { { "plain.zip", "0", "" }, { "secret.zip", "0", "pw" }, { "packed.tar.gz", "2", "" }, { "packed.7z", "1", "" } };
		for (String[] archive : archives) {
			// Passes the name without its ending, the spinner position and the password:
			// "packed.tar.gz" becomes the name "packed" at position 2.
			compress(archive[0].substring(0, archive[0].indexOf('.')), Integer.parseInt(archive[1]), archive[2]);
			// Compression runs in the background, so this polls until the archive extracts;
			// Launch.idle fails the test once its deadline passes.
			while (!holdsSelected(new File(storage, archive[0]), archive[2])) {
				Launch.idle();
			}
		}
	}

	@Test
	public void refusesAnEmptyName() throws Exception {
		selectAndCompress();
		BrowseFolderActivity browser = Launch.browse(main);
		browser.findViewById(R.id.actionButton).performClick();
		assertEquals(main.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void asksToSelectItems() throws Exception {
		// With nothing selected, tapping the mode button only shows a toast and starts no
		// activity.
		main.modeText.performClick();
		assertEquals(main.getString(R.string.select_item_text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
