package dauroi.core.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stand-in for the maker's image cache of the ads service: a cache folder, a file name for a url, and a download.
 */
public class ImageCacheUtils {
	public static final String cacheDir = System.getProperty("java.io.tmpdir");

	public static String toFileName(String url) {
		return url.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static void download(String url, String path) throws IOException {
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
