package dauroi.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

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
		try {
			Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}
