/*
 * Turns a zip4j archive's flat list of headers into a tree of FileNode objects and extracts single
 * entries, either directly or through ExtractTask on a background thread. buildTree keys every
 * node by its normalized path in one map, so explicit folder entries and folders implied by deeper
 * entries merge into one node. ExtractTask runs extractFile off the UI thread and shows a progress
 * dialog only if the work outlasts 1.5 seconds. It then either shows the error message in a dialog
 * or opens the extracted file from the destination folder.
 */
package pelveno.rarextractor.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import dauroi.common.util.ResourceStrings;
import dauroi.ui.dialog.PasswordDialogs;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;
import pelveno.rarextractor.AndroidExplorer;
import pelveno.rarextractor.R;
import pelveno.rarextractor.model.FileNode;
import pelveno.rarextractor.util.DebugLog;

public class ArchiveExtractor {
	/**
	 * Build File Tree Node of archive
	 * @param archive Archive
	 * @return Root node
	 * @throws ZipException
	 */
	public static FileNode buildTree(ZipFile archive) throws ZipException {
		FileNode rootNode = new FileNode();
		
		// Keys are full paths without a trailing slash; through this map an entry, a folder
		// implied by a deeper entry, and a later explicit folder entry all resolve to the same
		// node.
		HashMap<String, FileNode> nodeMap = new HashMap<String, FileNode>();
		FileNode parent = null;
		
		List<FileHeader> entryList = archive.getFileHeaders();
		for (int i = 0; i < entryList.size(); ++i) {
			FileHeader entry = entryList.get(i);
			String fullPath = ResourceStrings.normalizePath(entry.getFileName());
			
			// Strips the slash that folder entries may carry, so a folder entry and the same
			// folder reached as a parent path share one key.
			if (fullPath.endsWith("/")) {
				fullPath = fullPath.substring(0, fullPath.length() - 1);
			}
			
			// A repeated path reuses its node, and the fields set below are overwritten by the
			// later header.
			FileNode node = nodeMap.get(fullPath);
			if (node == null) {
				node = new FileNode(fullPath);
				nodeMap.put(fullPath, node);
			}
			
			if (entry.isDirectory()) {
				node.directory = true;
			} else {
				node.directory = false;
			}
			node.lastModified = Zip4jUtil.dosToJavaTme(entry.getLastModFileTime());
			node.uncompressedSize = entry.getUncompressedSize();
			node.compressedSize = entry.getCompressedSize();
			
			List<String> parentList = ResourceStrings.getParentPaths(fullPath);
			
			// The loop expects the list ordered outermost first: the last element becomes the
			// node's direct parent, and every other element j becomes the parent of element j+1.
			// For a list [a, a/b] and entry a/b/c.txt, c.txt goes under a/b, then a/b under a.
			for (int j = parentList.size() - 1; j >= 0; --j) {
				String parentPath = parentList.get(j);
				parent = nodeMap.get(parentPath);
				if (parent == null) {
					parent = new FileNode(parentPath);
					// A folder created only because a deeper entry needs it is marked as a
					// directory; if its own header comes later, that header's flag and sizes
					// replace these defaults.
					parent.directory = true;
					nodeMap.put(parentPath, parent);
				}
				if (j == parentList.size() - 1) {
					// The contains check keeps a child from being added twice when several entries
					// share the same folders.
					if (!parent.children.contains(node)) {
						parent.children.add(node);
						node.parent = parent;
					}
				} else {
					FileNode subNode = nodeMap.get(parentList.get(j + 1));
					if (subNode == null) {
						subNode = new FileNode(parentList.get(j + 1));
						nodeMap.put(parentList.get(j + 1), subNode);
					}
					if (!parent.children.contains(subNode)) {
						parent.children.add(subNode);
						subNode.parent = parent;
					}
				}
			}
		}
		// Append all root nodes
		for (FileNode node : nodeMap.values()) {
			// Nodes still without a parent are top level, including entries with no parent paths;
			// their order under the root follows HashMap iteration, not archive order.
			if (node.parent == null) {
				rootNode.children.add(node);
				node.parent = rootNode;
			}
		}
		
		return rootNode;
	}
	
	/**
	 * Extract file from archive
	 * @param archive Archive
	 * @param fileName File
	 * @param destination Destination folder
	 * @return Extract result
	 * @throws ZipException Throw a exception when have any error
	 */
	public static boolean extractFile(ZipFile archive, String fileName, String destination) throws ZipException {
		// Directory entries are not extracted and give false; only file entries are written under
		// destination.
		FileHeader entry = archive.getFileHeader(fileName);
		if (!entry.isDirectory()) {
			archive.extractFile(entry, destination);
			return true;
		}
		return false;
	}
	/**
	 * Use this Async Task for extracting archive file
	 * @param activity Activity
	 * @param archive Archive
	 * @param entryName File
	 * @param destination Destination folder
	 */
	@SuppressWarnings("rawtypes")
	public static class ExtractTask extends AsyncTask {
		private ZipFile archive;
		private String entryName;
		private String destination;
		private ProgressDialog progressDialog;
		private Activity activity;
		/**
		 * Set on the UI thread when the task completes and read by the delayed dialog runnable, so
		 * an extraction that finishes within 1.5 seconds never shows the dialog.
		 */
		private boolean finished = false;
		/**
		 * success and errorMessage carry the background result to onExtractFinished; success
		 * starts true and only an exception clears it.
		 */
		private boolean success = true;
		private String errorMessage = "";
		
		public ExtractTask(Activity activity, ZipFile archive, String entryName, String destination) {
			this.archive = archive;
			this.entryName = entryName;
			this.destination = destination;
			this.progressDialog = new ProgressDialog(activity);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.setTitle(activity.getString(R.string.extracting_text));
			this.progressDialog.setMessage(activity.getString(R.string.please_wait));
			this.activity = activity;
		}
		
		/**
		 * Runs on the worker thread through doInBackground; any exception is caught and recorded
		 * instead of thrown, so the task still completes and reports through onPostExecute.
		 */
		protected Void extract(Void... params) {
			try {
				extractFile(archive, entryName, destination);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				errorMessage = e.getMessage();
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread from onPostExecute. It marks the task finished before the delayed
		 * show can fire and dismisses the dialog if it was shown. It then either shows the error
		 * text or opens destination/entryName, where the entry is expected to have been written.
		 */
		protected void onExtractFinished(Void result) {
			super.onPostExecute(result);
			finished = true;
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!success) {	
				String title = activity.getString(R.string.error_text);
				try {
					PasswordDialogs.createMessageDialog(activity, title, errorMessage).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				DebugLog.log("Temp extracted file", "temp=".concat(destination));
				new AndroidExplorer(activity).openFile(new File(destination.concat("/").concat(entryName)));
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return extract();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onExtractFinished((Void) result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Show the dialog only if extraction is still running after 1.5 seconds
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The Handler is created in onPreExecute, so this runs on the UI thread, the
					// same thread that sets finished.
					if (!finished) {
						try {
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, 1500L);
		}
	}
}
