/*
 * Fixed data folder path under the external storage root, ending with a slash.
 */
package pelveno.rarextractor.util;

import android.os.Environment;

public class StoragePaths {

    public static final String dataDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            .concat("/Android/data/RarZip7ZipTar/");

}
