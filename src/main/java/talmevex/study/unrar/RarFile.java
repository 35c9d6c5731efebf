/*
 * Opens a RAR archive through junrar and extracts it. The constructor keeps one Archive open until
 * close; entries lists file names, extractFile writes every entry under a folder, and extractEntry
 * writes one entry. Names are put into '/' form, and each target is checked to stay inside the
 * output folder before anything is written. stopExtracting, called from another thread, makes
 * extractFile return false between entries.
 */
package talmevex.study.unrar;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A RAR archive (RAR 1.5 to 4.x, with passwords), read with junrar.
 */
public class RarFile {
	private static final byte[] SIGNATURE = { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07 };

	private final Archive archive;
	private volatile boolean stopped = false;

	public RarFile(String path, String password) throws IOException {
		try {
			// An empty password is passed as null, the same as no password.
			archive = new Archive(new File(path), password == null || password.length() == 0 ? null : password);
		} catch (RarException e) {
			throw new IOException(e);
		}
	}

	public static boolean isRarFile(String path) {
		byte[] head = new byte[SIGNATURE.length];
		try {
			InputStream in = new FileInputStream(path);
			try {
				// A file shorter than the signature, or one that cannot be opened, counts as not
				// RAR.
				return in.read(head) == head.length && Arrays.equals(head, SIGNATURE);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Whether the archive, or any entry in it, is encrypted.
	 */
	public static boolean nativeIsNeedPassword(String path) {
		try {
			Archive archive = new Archive(new File(path));
			try {
				if (archive.isEncrypted()) {
					return true;
				}
				for (FileHeader header : archive.getFileHeaders()) {
					if (header.isEncrypted()) {
						return true;
					}
				}
			} finally {
				archive.close();
			}
		} catch (Exception e) {
			// Any failure to open or read the archive, such as a corrupt file, is printed and
			// gives false.
			e.printStackTrace();
		}
		return false;
	}

	private static String nameOf(FileHeader header) {
		return header.getFileName().replace('\\', '/');
	}

	/**
	 * The names of the archive's file entries, with '/' between folders, not its folder entries.
	 */
	public List<String> entries() {
		List<String> names = new ArrayList<String>();
		for (FileHeader header : archive.getFileHeaders()) {
			if (!header.isDirectory()) {
				names.add(nameOf(header));
			}
		}
		return names;
	}

	/**
	 * Writes every entry under outFolder, reporting the progress as it goes; false on an error or when stopped.
	 */
	public boolean extractFile(String outFolder) {
		// Cleared at each start, so only a stop made during this run counts. It is checked between
		// entries, so the entry being written always finishes first.
		stopped = false;
		try {
			File base = new File(outFolder).getCanonicalFile();
			long total = 0;
			for (FileHeader header : archive.getFileHeaders()) {
				// The sum of all unpacked sizes is the base for the overall percent. With 300
				// bytes in all, a first 100-byte file reports 0 and then 33.
				total += header.getFullUnpackSize();
			}
			long done = 0;
			for (FileHeader header : archive.getFileHeaders()) {
				if (stopped) {
					return false;
				}
				String name = nameOf(header);
				File target = targetInside(base, name);
				if (target == null) {
					// Entries whose path would leave the folder are skipped without an error.
					continue;
				}
				if (header.isDirectory()) {
					target.mkdirs();
					continue;
				}
				updateExtractingProgressCallbackFromNative(name, 0, total > 0 ? (int) (done * 100 / total) : 0);
				write(header, target);
				done += header.getFullUnpackSize();
				updateExtractingProgressCallbackFromNative(name, 100, total > 0 ? (int) (done * 100 / total) : 100);
			}
			return !stopped;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes one entry to outFolder/entry, if that stays inside outFolder.
	 */
	public void extractEntry(String entry, String outFolder) throws IOException {
		for (FileHeader header : archive.getFileHeaders()) {
			if (nameOf(header).equals(entry)) {
				File target = targetInside(new File(outFolder).getCanonicalFile(), entry);
				if (target == null) {
					throw new IOException("Outside the folder: " + entry);
				}
				write(header, target);
				return;
			}
		}
		throw new IOException("Not found: " + entry);
	}

	/**
	 * Where the entry name lies under base, or null when it would leave base.
	 */
	private static File targetInside(File base, String name) throws IOException {
		File target = new File(base, name).getCanonicalFile();
		// Canonical paths resolve '..' first: with base /out, "../evil.txt" becomes /evil.txt and
		// is refused. The added separator stops /outside from passing as a path inside /out.
		return target.getPath().startsWith(base.getPath() + File.separator) ? target : null;
	}

	private void write(FileHeader header, File target) throws IOException {
		target.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(target);
		try {
			archive.extractFile(header, out);
		} catch (RarException e) {
			throw new IOException(e);
		} finally {
			out.close();
		}
	}

	public void stopExtracting() {
		stopped = true;
	}

	/**
	 * Closes the archive's file.
	 */
	public void close() throws IOException {
		archive.close();
	}

	/**
	 * Does nothing here; a subclass can override it to receive the reports.
	 */
	protected void updateExtractingProgressCallbackFromNative(String entryName, int entryPercent, int totalPercent) {
	}
}
