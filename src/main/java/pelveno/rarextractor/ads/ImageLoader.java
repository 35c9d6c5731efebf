/*
 * Loads an image into an ImageView with Glide, choosing the source from the path's prefix: a web
 * URL, a drawable resource id, an asset file or a local file path.
 */
package pelveno.rarextractor.ads;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public class ImageLoader {
	public static void load(Context context, ImageView imageView, String imagePath) {
		// Null and one-character paths are ignored, leaving the view unchanged.
		if(imagePath == null || imagePath.length() <= 1) {
			return;
		}

		if(imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
			Glide.with(context).load(imagePath).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(imageView);
		} else if(imagePath.startsWith("drawable://")) {
			try {
				int resId = Integer.parseInt(imagePath.substring("drawable://".length()));
				Glide.with(context).load(resId).crossFade().into(imageView);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else if(imagePath.startsWith("assets://")) {
			String fileName = imagePath.substring("assets://".length());
			Glide.with(context).load(Uri.parse("file:///android_asset/".concat(fileName))).crossFade().into(imageView);
		} else {
			Glide.with(context).load(new File(imagePath)).crossFade().into(imageView);
		}
	}
}
