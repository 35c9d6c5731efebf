/*
 * Tests ViewCompressedFileActivity on zip, password zip, rar, locked rar and tar.gz archives
 * placed in storage. Each test taps an archive in MainActivity and builds the viewer from the
 * intent MainActivity started, as the host would. It then waits for the entry names, browses and
 * searches them, and opens an entry in a viewer app. Extract hands the viewer's result back to
 * MainActivity, which unpacks the archive beside itself. Each archive holds x.txt and dir/y.txt.
 */
package pelveno.rarextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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

import pelveno.rarextractor.model.SortEntry;

import talmevex.study.unrar.RarFile;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File storage;
	private MainActivity main;
	private ViewCompressedFileActivity viewer;
	private ListView entries;

	/**
	 * Both zips come from the same content, and aes.zip is locked with "secret". For the rars, the
	 * second argument true makes locked.rar, the one whose test is asked for a password.
	 */
	@Before
	public void launch() throws Exception {
		File content = Archives.content(temp.newFolder("content"));
		storage = temp.newFolder("storage");
		Archives.zip(new File(storage, "plain.zip"), content, null);
		Archives.zip(new File(storage, "aes.zip"), content, "secret");
		Archives.rar(new File(storage, "r.rar"), false);
		Archives.rar(new File(storage, "locked.rar"), true);
		Archives.tar(new File(storage, "t.tar.gz"), content);
		main = Launch.launch(storage);
	}

	/** Taps the archive's row, and plays the host: builds the viewer MainActivity started. */
	private void view(String archive) throws Exception {
		Launch.row(main.listView, archive).findViewById(R.id.itemLayout).performClick();
		// Updates the shared viewer and entries fields, so a second call switches the helpers to
		// the new archive.
		viewer = Robolectric.buildActivity(ViewCompressedFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		entries = (ListView) viewer.findViewById(R.id.listView);
	}

	/**
	 * Keeps only the last path part, so the entry "dir/y.txt" shows as "y.txt", in the list's
	 * order.
	 */
	private List<String> shown() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < entries.getCount(); i++) {
			names.add(new File(((SortEntry) entries.getItemAtPosition(i)).node.name).getName());
		}
		return names;
	}

	private void waitFor(List<String> names) throws Exception {
		while (!shown().equals(names)) {
			Launch.idle();
		}
	}

	/**
	 * Clicks by position with no view; a name not shown gives position -1.
	 */
	private void tap(String name) {
		entries.performItemClick(null, shown().indexOf(name), 0);
	}

	/** What the viewer app was started on, once the entry is extracted. */
	private String opened() throws Exception {
		Intent view = null;
		while (view == null) {
			Launch.idle();
			view = shadowOf(viewer).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return Archives.read(new File(view.getData().getPath()));
	}

	/** Taps Extract in the viewer and hands its result back to MainActivity. */
	private void extract() {
		viewer.findViewById(R.id.extractView).performClick();
		shadowOf(main).receiveResult(viewer.getIntent(), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
	}

	@Test
	public void showsOpensAndExtractsAZip() throws Exception {
		view("plain.zip");
		waitFor(List.of("dir", "x.txt"));
		// The path text shows only the archive's name at the root, and no ".." row is listed
		// there.
		assertEquals("plain.zip", viewer.pathView.getText().toString());
		tap("dir");
		waitFor(List.of("..", "y.txt"));
		tap("..");
		waitFor(List.of("dir", "x.txt"));
		tap("dir");
		waitFor(List.of("..", "y.txt"));
		viewer.onBackPressed();
		waitFor(List.of("dir", "x.txt"));

		viewer.findViewById(R.id.searchView).performClick();
		((EditText) viewer.findViewById(R.id.searchEditText)).setText("X");
		assertEquals(List.of("x.txt"), shown());
		viewer.findViewById(R.id.closeSearchView).performClick();
		assertEquals(List.of("dir", "x.txt"), shown());

		tap("x.txt");
		assertEquals(Archives.X, opened());

		extract();
		// The archive is unpacked into a folder named after it without the extension: plain.zip
		// goes to storage/plain.
		while (!Archives.holdsContent(new File(storage, "plain"))) {
			Launch.idle();
		}
	}

	/**
	 * Waits for an alert that has an input field, since other alerts have none, then types the
	 * password and confirms.
	 */
	private void answerPassword(String password) throws Exception {
		while (ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputText) == null) {
			Launch.idle();
		}
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputText)).setText(password);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void asksForTheZipPassword() throws Exception {
		view("aes.zip");
		answerPassword("secret");
		waitFor(List.of("dir", "x.txt"));
		extract();
		while (!Archives.holdsContent(new File(storage, "aes"))) {
			Launch.idle();
		}
	}

	@Test
	public void showsAndOpensRarAndTarEntries() throws Exception {
		view("r.rar");
		waitFor(List.of("dir", "x.txt"));
		tap("dir");
		waitFor(List.of("..", "y.txt"));
		tap("y.txt");
		assertEquals(Archives.Y, opened());
		view("t.tar.gz");
		waitFor(List.of("dir", "x.txt"));
		tap("x.txt");
		assertEquals(Archives.X, opened());

		File out = temp.newFolder("out");
		// Extracts every entry directly with a null password. The y.txt in the out folder's dir
		// subfolder proves that entry names keep their folder path.
		RarFile rar = new RarFile(new File(storage, "r.rar").getPath(), null);
		for (String name : rar.entries()) {
			rar.extractEntry(name, out.getPath());
		}
		assertEquals(Archives.Y, Archives.read(new File(out, "dir/y.txt")));
	}

	/**
	 * With the wrong password the entries are still listed, but opening one fails. The viewer
	 * shows extract_fail and starts no activity.
	 */
	@Test
	public void reportsARarEntryThatFailsToExtract() throws Exception {
		view("locked.rar");
		answerPassword("wrong");
		waitFor(List.of("dir", "x.txt"));
		tap("x.txt");
		while (!viewer.getString(R.string.extract_fail).equals(Launch.shownMessage())) {
			Launch.idle();
		}
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}
}
