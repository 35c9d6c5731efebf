/*
 * Builds a FileNode tree from a tar stream and copies one named entry from a tar stream into a
 * file. TarExtractTask wraps that copy with a delayed progress dialog, then opens the result on
 * success or shows the error. A TarArchiveInputStream only reads forward, so buildTree consumes
 * its stream to the end. extractEntry therefore needs a stream positioned before the wanted entry,
 * in practice a fresh one.
 */
package pelveno.rarextractor.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import dauroi.common.util.ResourceStrings;
import dauroi.ui.dialog.PasswordDialogs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import pelveno.rarextractor.AndroidExplorer;
import pelveno.rarextractor.R;
import pelveno.rarextractor.model.FileNode;
import pelveno.rarextractor.util.DebugLog;

public class TarUtils {
    /**
     * Unlike RarUtils.buildTree, read errors are logged and rethrown rather than returning a
     * partial tree. Each node here also gets its modification time and sizes.
     */
    public static FileNode buildTree(TarArchiveInputStream tarStream) throws IOException {
        FileNode root = new FileNode();

        Map<String, FileNode> map = new HashMap<String, FileNode>();
        try {
            TarArchiveEntry entry = null;
            while((entry = tarStream.getNextTarEntry()) != null) {
                String fileName = ResourceStrings.normalizePath(entry.getName());
                if(fileName.endsWith("/")) {
                    fileName = fileName.substring(0, fileName.length()-1);
                }

                FileNode node = map.get(fileName);
                if(node == null) {
                    node = new FileNode(fileName);
                    map.put(fileName, node);
                }

                // The entry's own header sets the directory flag, even on a node first created as
                // a parent, so the tar listing has the final say.
                if(entry.isDirectory()) {
                    node.directory = true;
                } else {
                    node.directory = false;
                }

                node.lastModified = entry.getLastModifiedDate().getTime();
                node.uncompressedSize = entry.getSize();
                node.compressedSize = entry.getRealSize();

                List<String> parentNames = ResourceStrings.getParentPaths(fileName);
                // Uses the same parent walk as RarUtils.buildTree: the last parent path takes this
                // node as a child, and each earlier path takes the next one. Contains checks make
                // sure shared parents gain each child only once.
                for(int i=parentNames.size()-1; i>=0; i--) {
                    String parentName = parentNames.get(i);

                    FileNode parentNode = map.get(parentName);
                    if(parentNode == null) {
                        parentNode = new FileNode(parentName);
                        parentNode.directory = true;
                        map.put(parentName, parentNode);
                    }

                    if(i == parentNames.size() - 1) {
                        // Put this node as child of parent node.
                        if(!parentNode.children.contains(node)) {
                            parentNode.children.add(node);
                            node.parent = parentNode;
                        }
                    } else {
                        FileNode childNode = map.get(parentNames.get(i+1));
                        if(childNode == null) {
                            childNode = new FileNode(parentNames.get(i+1));
                            map.put(parentNames.get(i+1), childNode);
                        }

                        if(!parentNode.children.contains(childNode)) {
                            parentNode.children.add(childNode);
                            childNode.parent = parentNode;
                        }
                    }
                }
            }
        } catch(IOException ex) {
            ex.printStackTrace();
            throw ex;
        }

        // Runs only after the whole stream is read, so a node that gained a parent from a later
        // entry is not placed at the top.
        for(FileNode node: map.values()) {
            if(node.parent == null) {
                root.children.add(node);
                node.parent = root;
            }
        }

        return root;
    }

    /**
     * Scans every remaining entry, compares its normalized name exactly with entryName, and writes
     * only a regular file. outputPath is the destination file itself, not a folder. No match
     * writes nothing and raises no error, and a repeated name overwrites the earlier copy. The
     * stream is left open for the caller.
     */
    public static void extractEntry(TarArchiveInputStream tarStream, String entryName, String outputPath) throws IOException {
        TarArchiveEntry entry = null;
        while((entry = tarStream.getNextTarEntry()) != null) {
            String fileName = ResourceStrings.normalizePath(entry.getName());
            if(fileName.equals(entryName) && entry.isFile()) {
                final int BUFFER = 2048;
                int count;
                byte data[] = new byte[BUFFER];

                File f = new File(outputPath);

                FileOutputStream fos = new FileOutputStream(f);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
                try {
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so only this entry's bytes are copied.
                    while ((count = tarStream.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                } finally {
                    // Closing the buffered stream flushes it and closes the FileOutputStream
                    // beneath it, even when a read or write throws.
                    dest.close();
                }
            }
        }
    }

    public static class TarExtractTask extends AsyncTask<Void, Void, Void> {
        private TarArchiveInputStream tarStream;
        private String entryName;
        private String outputPath;
        private ProgressDialog progressDialog;
        private boolean finished = false;
        private boolean success = true;
        private String errorMessage = "";
        private Activity activity;

        public TarExtractTask(Activity activity, TarArchiveInputStream tarStream, String entryName, String outputPath) {
            this.tarStream = tarStream;
            this.entryName = entryName;
            this.outputPath = outputPath;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle(activity.getString(R.string.extracting_text));
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A thrown failure becomes the message shown in the error dialog. A missing entry
                // throws nothing, so the task still reports success.
                TarUtils.extractEntry(tarStream, entryName, outputPath);
            } catch(Exception ex) {
                ex.printStackTrace();
                success = false;
                errorMessage = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Handler handler = new Handler();
            // Shows the dialog only if the copy is still running after 1.5 seconds. onPostExecute
            // sets finished first, so a late runnable skips showing it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!finished) {
                        try {
                            progressDialog.show();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 1500L);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            finished = true;

            try {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            if(!success) {
                PasswordDialogs.createMessageDialog(activity, activity.getString(R.string.error_text), errorMessage).show();
            } else {
                DebugLog.log("Temp extracted file", "temp=".concat(outputPath));

                AndroidExplorer explorer = new AndroidExplorer(activity);
                // Here outputPath is the extracted file itself and is opened directly.
                explorer.openFile(new File(outputPath));
            }
        }
    }
}
