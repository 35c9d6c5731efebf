/*
 * Tests FileService without the UI by sending it numbered Messages with Bundle data and collecting
 * its replies on the main looper. Each test gets a freshly created and bound service, with Launch
 * having set up storage and the time limit. waitForReply takes one reply of a given code at a
 * time, so tests read progress and results in order while Launch.idle lets the service's threads
 * run. Big random files slow the work enough for a cancel to arrive midway.
 */
package pelveno.rarextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** FileService on its own, as MainActivity talks to it: messages in, replies to a messenger. */
@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final List<Message> replies = new ArrayList<Message>();
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the Message passed in is recycled once handleMessage returns.
			replies.add(Message.obtain(msg));
		}
	});
	private FileService fileService;
	private Messenger service;

	@Before
	public void bind() throws Exception {
		Launch.launch(temp.newFolder("storage"));
		fileService = Robolectric.buildService(FileService.class).create().get();
		service = new Messenger(fileService.onBind(null));
		// Each test starts after this empty 107 message has been sent.
		send(107, new Bundle());
	}

	private void send(int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		msg.replyTo = replyTo;
		service.send(msg);
	}

	private Message waitForReply(int what) throws Exception {
		while (true) {
			for (Message reply : replies) {
				if (reply.what == what) {
					// Removed so a later wait does not see it again; returning straight away keeps
					// the removal from disturbing the loop.
					replies.remove(reply);
					return reply;
				}
			}
			Launch.idle();
		}
	}

	@Test
	public void checksWhetherARarNeedsAPassword() throws Exception {
		Bundle data = new Bundle();
		data.putString("filePath", Archives.rar(temp.newFile("locked.rar"), true).getPath());
		// A 101 carrying filePath is answered by a 104 whose needPassword follows the entries'
		// encrypted mark.
		send(101, data);
		assertTrue(waitForReply(104).getData().getBoolean("needPassword"));
		data.putString("filePath", Archives.rar(temp.newFile("open.rar"), false).getPath());
		send(101, data);
		assertFalse(waitForReply(104).getData().getBoolean("needPassword"));
	}

	/** Files of random bytes, slow enough to pack that a cancel comes in time. */
	private ArrayList<String> bigFiles(File folder, int count) throws Exception {
		byte[] data = new byte[1 << 20];
		// A fixed seed gives the same 1 MiB of random bytes on every run, and random data barely
		// compresses, so 20 files make 20 MiB of real work.
		new Random(1).nextBytes(data);
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			File file = new File(folder, "f" + i);
			java.nio.file.Files.write(file.toPath(), data);
			paths.add(file.getPath());
		}
		return paths;
	}

	@Test
	public void cancelsAnExtraction() throws Exception {
		File source = temp.newFolder("source");
		List<String> files = new ArrayList<String>();
		for (String path : bigFiles(source, 20)) {
			files.add(new File(path).getName());
		}
		File tar = Archives.tar(new File(temp.getRoot(), "big.tar"), source, files);
		File out = new File(temp.getRoot(), "out");
		Bundle data = new Bundle();
		data.putString("filePath", tar.getPath());
		data.putString("extractedFolder", out.getPath());
		// A 100 with filePath and extractedFolder starts an extraction. Once f0 exists, a 105
		// cancels it, and a 102 reply marks the end.
		send(100, data);
		while (!new File(out, "f0").exists()) {
			Launch.idle();
		}
		send(105, new Bundle());
		waitForReply(102);
		assertTrue(out.list().length < files.size());
	}

	@Test
	public void cancelsACompression() throws Exception {
		ArrayList<String> files = bigFiles(temp.newFolder("source"), 20);
		File zip = new File(temp.getRoot(), "big.zip");
		send(108, compressRequest(files, zip));
		while (!zip.exists()) {
			Launch.idle();
		}
		send(109, new Bundle());
		// the last progress comes when the compression stops
		while (waitForReply(103).getData().getInt("totalProgress") < 100) {
		}
		// The entries written before the stop stay in the zip, fewer than the 20 files sent.
		assertTrue(new ZipFile(zip).getFileHeaders().size() < files.size());
	}

	private Bundle compressRequest(ArrayList<String> files, File zip) {
		Bundle data = new Bundle();
		data.putStringArrayList("filePath", files);
		data.putString("extractedFolder", zip.getPath());
		data.putInt("zipType", 2);
		return data;
	}

	@Test
	public void compressesInTheForegroundUnderTheCommonFolder() throws Exception {
		File source = temp.newFolder("source");
		Archives.write(new File(source, "ab/x.txt"), Archives.X);
		Archives.write(new File(source, "ac/x.txt"), Archives.X);
		File zip = new File(temp.getRoot(), "two.zip");
		// Entries keep their paths below the common folder source, so source/ab/x.txt is stored as
		// ab/x.txt.
		send(108, compressRequest(new ArrayList<String>(List.of(source + "/ab/x.txt", source + "/ac/x.txt")), zip));
		while (waitForReply(103).getData().getInt("totalProgress") < 100) {
		}
		// A non-zero id means the service ran the compression in the foreground with a
		// notification.
		assertTrue(shadowOf(fileService).getLastForegroundNotificationId() != 0);
		File out = temp.newFolder("out");
		new ZipFile(zip).extractAll(out.getPath());
		assertEquals(Archives.X + Archives.X, Archives.read(new File(out, "ab/x.txt")) + Archives.read(new File(out, "ac/x.txt")));
	}

	@Test
	public void warnsOfTheRunningCompressionAfterA7ZipExtraction() throws Exception {
		File zip = new File(temp.getRoot(), "big.zip");
		// 40 big files keep the compression running while the RAR requests below arrive.
		send(108, compressRequest(bigFiles(temp.newFolder("source"), 40), zip));
		while (!zip.exists()) {
			Launch.idle();
		}
		// FileService hands a RAR to 7-Zip while its progress is off
		Bundle data = new Bundle();
		data.putString("filePath", Archives.rar(temp.newFile("r.rar"), false).getPath());
		data.putString("extractedFolder", temp.newFolder("out").getPath());
		int toasts = ShadowToast.shownToastCount();
		for (int i = 1; i <= 2; i++) {
			send(100, data);
			// Each of the two RAR requests is answered at once with 1003 and adds one toast, so
			// the count is toasts + 1 after the first and toasts + 2 after the second.
			assertEquals(1003, waitForReply(102).getData().getInt("resultCheckPassword"));
			assertEquals(toasts + i, ShadowToast.shownToastCount());
		}
		// Old replies are dropped so the loop below reads only progress sent after the cancel.
		replies.clear();
		send(109, new Bundle());
		while (waitForReply(103).getData().getInt("totalProgress") < 100) {
		}
	}
}
