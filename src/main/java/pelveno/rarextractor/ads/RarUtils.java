/*
 * Builds a browsable tree of FileNode objects from a RAR archive's entry names. It extracts single
 * entries into an output folder after checking that the target stays inside it. RarExtractTask
 * runs that extraction in the background with a delayed progress dialog. On success the task opens
 * the extracted file with AndroidExplorer; on failure it shows the error message in a dialog.
 */
package pelveno.rarextractor.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import dauroi.common.util.ResourceStrings;
import dauroi.ui.dialog.PasswordDialogs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pelveno.rarextractor.AndroidExplorer;
import pelveno.rarextractor.R;
import pelveno.rarextractor.model.FileNode;
import pelveno.rarextractor.util.DebugLog;

import talmevex.study.unrar.RarFile;

public class RarUtils {
    /**
     * Returns an unnamed root whose children are the top-level nodes. If reading the entries
     * throws, the tree built so far is returned.
     */
    public static FileNode buildTree(RarFile rar) {
        FileNode root = new FileNode();

        try {
            // Keys are normalized paths without a trailing slash. A directory listed as a/ and the
            // parent path a derived from a/b.txt therefore share one node.
            Map<String, FileNode> map = new HashMap<String, FileNode>();
            for(String fileName: rar.entries()) {
                String normalizedName = ResourceStrings.normalizePath(fileName);
                if(normalizedName.endsWith("/")) {
                    normalizedName = normalizedName.substring(0, normalizedName.length()-1);
                }

                FileNode node = map.get(normalizedName);
                if(node == null) {
                    node = new FileNode(normalizedName);
                    // The directory flag is set only when a node is created, so whichever role
                    // first creates a path decides it. An entry seen first as a file stays a file
                    // even if later paths use it as a parent.
                    node.directory = false;
                    map.put(normalizedName, node);
                }

                // Add all parents to the map.
                List<String> parentPaths = ResourceStrings.getParentPaths(normalizedName);
                // Walks the parent list from last to first, treating the last element as the
                // entry's direct parent and linking each element i+1 under element i. For
                // a/b/c.txt with parents [a, a/b], c.txt goes under a/b and a/b goes under a. The
                // contains checks keep shared parents from gaining a child twice.
                for(int i=parentPaths.size() - 1; i>=0; i--) {
                    String parentPath = parentPaths.get(i);

                    FileNode parentNode = map.get(parentPath);
                    if(parentNode == null) {
                        parentNode = new FileNode(parentPath);
                        parentNode.directory = true;
                        map.put(parentPath, parentNode);
                    }

                    if(i == parentPaths.size() - 1) {
                        // Add this node to children of current parent.
                        if(!parentNode.children.contains(node)) {
                            parentNode.children.add(node);
                            node.parent = parentNode;
                        }
                    } else {
                        FileNode childNode = map.get(parentPaths.get(i+1));
                        if(childNode == null) {
                            childNode = new FileNode(parentPaths.get(i+1));
                            map.put(parentPaths.get(i+1), childNode);
                        }

                        if(!parentNode.children.contains(childNode)) {
                            parentNode.children.add(childNode);
                            childNode.parent = parentNode;
                        }
                    }
                }
            }

            // Now look for node that has no parent.
            for(FileNode node: map.values()) {
                if(node.parent == null) {
                    root.children.add(node);
                    node.parent = root;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return root;
    }

    /**
     * Resolves both paths canonically, so .. segments and symlinks are followed before comparing.
     * With output /sdcard/out, entry a/b.txt gives /sdcard/out/a/b.txt and passes, while ../x
     * gives /sdcard/x and fails. The trailing separator in the prefix stops /sdcard/outside from
     * counting as inside /sdcard/out.
     */
    private static boolean isWithinFolder(String outputPath, String entry) throws IOException {
        File base = new File(outputPath).getCanonicalFile();
        File target = new File(base, entry).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath.concat(File.separator);
        return target.getPath().equals(basePath) || target.getPath().startsWith(prefix);
    }

    /**
     * Returns false both for an entry that would land outside outputPath and for any extraction
     * error, which is only logged.
     */
    public static boolean extractEntry(RarFile rar, String entry, String outputPath) {
        try {
            if(!isWithinFolder(outputPath, entry)) {
                return false;
            }
            rar.extractEntry(entry, outputPath);
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public static class RarExtractTask extends AsyncTask<Void, Void, Void> {
        private RarFile rarFile;
        private String entryName;
        private String outputPath;
        private ProgressDialog progressDialog;
        private boolean finished = false;
        private boolean success = true;
        private String errorMessage = "";
        private Activity activity;

        public RarExtractTask(Activity activity, RarFile rarFile, String entryName, String outputPath) {
            this.rarFile = rarFile;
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
                // Either check failing becomes an IOException whose message is shown to the user
                // in onPostExecute.
                if(!isWithinFolder(outputPath, entryName)) {
                    throw new IOException("Invalid entry name: ".concat(entryName));
                }
                if(!RarUtils.extractEntry(rarFile, entryName, outputPath)) {
                    throw new IOException(activity.getString(R.string.extract_fail));
                }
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
            // The dialog appears only if extraction is still running 1.5 seconds after it starts,
            // so quick extractions never flash it. The Handler is bound to the main thread because
            // onPreExecute runs there.
            Handler handler = new Handler();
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
            // Marked finished before dismissing, so a still-pending show runnable does nothing.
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
                AndroidExplorer explorer = new AndroidExplorer(activity);
                // Here outputPath is treated as a folder, so the file opened is
                // outputPath/entryName.
                String extractedFileName = outputPath.concat("/").concat(entryName);
                DebugLog.log("FileUtils.ExtractRarFileEntryTask", "temp file path=".concat(extractedFileName)
                        + ", out filepath=".concat(outputPath)
                        + ", entry = ".concat(entryName));
                explorer.openFile(new File(extractedFileName));
            }
        }
    }
}
