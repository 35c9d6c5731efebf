package dauroi.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Copies each file, or folder with all it holds, into the target folder; false when any of it failed.
	 */
	public static boolean copy(File[] sources, File targetFolder) {
		// Keeps going past a failed source so one bad item doesn't stop the rest; the result only
		// says that something failed.
		boolean copied = true;
		for (File source : sources) {
			try {
				copy(source, new File(targetFolder, source.getName()));
			} catch (IOException e) {
				e.printStackTrace();
				copied = false;
			}
		}
		return copied;
	}

	/**
	 * A file copied onto itself is skipped, since opening the target for writing would empty the
	 * source before it is read.
	 */
	private static void copy(File source, File target) throws IOException {
		if (source.isDirectory()) {
			// listed before the copy is made, so a folder pasted into itself is copied once
			File[] children = source.listFiles();
			target.mkdirs();
			// listFiles gives null when the folder can't be listed; the target folder is then left
			// empty.
			if (children != null) {
				for (File child : children) {
					copy(child, new File(target, child.getName()));
				}
			}
		} else if (!source.equals(target)) {
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean delete(File file) {
		// Children go first because File.delete fails on a folder that still holds anything; null
		// from listFiles means a plain file.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * The bytes of a file, or of every file under a folder.
	 */
	public static long sizeOf(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		// Null means a plain file or a path that can't be listed; a missing file counts as 0
		// bytes.
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += sizeOf(child.getPath());
		}
		return size;
	}
}
