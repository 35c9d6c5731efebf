package dauroi.common.util;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pelveno.rarextractor.model.FileItem;

public class ResourceStrings {

	private static final String[] ARCHIVE_ENDINGS = { ".zip", ".7z", ".iso", ".bin", ".img", ".mbn", ".rar", ".apk", ".tar", ".tar.gz", ".tar.bz2" };

	/**
	 * The uri of a drawable, in the form ImageLoader.load reads.
	 */
	public static String drawableUri(int resId) {
		return "drawable://" + resId;
	}

	public static boolean isArchive(FileItem item) {
		String name = item.getName().toLowerCase();
		for (String ending : ARCHIVE_ENDINGS) {
			if (name.endsWith(ending)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes a viewer app's icon as a PNG into the cache folder and returns its path.
	 */
	public static String cacheIcon(Activity activity, Bitmap icon, String ext) {
		File file = new File(activity.getCacheDir(), ext + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				icon.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An archive entry's name with '/' as its separator (RAR entries made on Windows use '\').
	 */
	public static String normalizePath(String name) {
		return name.replace('\\', '/');
	}

	/**
	 * The ancestors of "a/b/c" as ["a", "a/b"], outermost first.
	 */
	public static List<String> getParentPaths(String path) {
		List<String> parents = new ArrayList<String>();
		for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
			parents.add(path.substring(0, i));
		}
		return parents;
	}
}
