/*
 * Lets a user browse a compressed archive as a folder tree, search names in the current folder,
 * open single file entries, and return the archive to the caller for extraction. onCreate wires
 * the views and starts DetectArchiveTask, which inspects the file and asks for a password when one
 * is needed. It then runs OpenArchiveTask, which builds a FileNode tree with the reader for the
 * detected type and sets rootNode and currentNode. loadDirectory turns currentNode's children into
 * SortEntry rows that fill both allEntries and visibleEntries, and filterByName narrows
 * visibleEntries from allEntries. Item clicks and Back swap currentNode and reload it, keeping
 * scroll offsets per folder name in savedPositions, and the zip or rar reader kept by
 * OpenArchiveTask is reused when a single file entry is extracted.
 */
package pelveno.rarextractor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import pelveno.rarextractor.ads.ArchiveExtractor;
import pelveno.rarextractor.ads.RarUtils;
import pelveno.rarextractor.ads.TarUtils;
import pelveno.rarextractor.adapter.EntryAdapter;
import pelveno.rarextractor.model.FileMetadata;
import pelveno.rarextractor.model.FileNode;
import pelveno.rarextractor.model.ItemListPosition;
import pelveno.rarextractor.model.SortEntry;
import pelveno.rarextractor.util.StoragePaths;

import dauroi.ui.dialog.PasswordDialogs;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import dauroi.common.util.ResourceStrings;

import talmevex.study.unrar.RarFile;

public class ViewCompressedFileActivity extends AdsFragmentActivity implements AdapterView.OnItemClickListener {
	

	private String archiveName;
	private String archivePath;
	private FileNode rootNode;
	protected View closeSearchView;
	protected EditText searchEditText;
	protected View searchLayout;
	protected ListView listView;
	private EntryAdapter adapter;
	private List<SortEntry> visibleEntries;
	/**
	 * Keyed by folder node name. A click stores the position of the folder being left only if none
	 * is stored yet, and loadDirectory(true) removes it once it has been restored.
	 */
	private HashMap<String, ItemListPosition> savedPositions = new HashMap<String, ItemListPosition>();
	/**
	 * Folder whose children are listed; null until OpenArchiveTask has built the tree.
	 */
	private FileNode currentNode;
	/**
	 * When true, a file entry is extracted even if its type lookup gives no label; it is reset to
	 * false after each extraction attempt.
	 */
	private boolean forceExtract = false;
	protected TextView pathView;
	protected View searchView;
	private static final String TAG = ViewCompressedFileActivity.class.getSimpleName();
	private ZipFile zipArchive;
	private RarFile rarFile;
	/**
	 * Set by DetectArchiveTask. If inspection throws, it is replaced by a default ArchiveInfo, so
	 * the tasks can read its fields without a null check.
	 */
	private FileService.ArchiveInfo archiveInfo;
	/**
	 * Unfiltered rows of the current folder. The adapter holds visibleEntries itself, so both
	 * lists are changed in place and never reassigned.
	 */
	private List<SortEntry> allEntries;
	private TextView titleView;

	 /**
	  * Matches case-insensitively on the last path segment only. For example, the query "Read"
	  * against node "docs/README.txt" compares with "readme.txt" and keeps it. An empty query
	  * keeps every entry.
	  */
	 private void filterByName(String query) {
        visibleEntries.clear();
        for (SortEntry e : allEntries) {
            String name = new File(e.node.name).getName();
            if (name.toLowerCase().contains(query.toLowerCase())) {
                visibleEntries.add(e);
            }
        }
        adapter.notifyDataSetChanged();
    }
	
	/**
	 * Splits the rows into folders and files, sorts each group by SortEntry's natural order, and
	 * writes them back into the same list, so folders always come before files.
	 */
	private void sortEntries(List<SortEntry> entries) {
		List<SortEntry> filesList = new ArrayList<SortEntry>();
		List<SortEntry> directoriesList = new ArrayList<SortEntry>();

		for (SortEntry e : entries) {
			if (e.node.directory) {
				directoriesList.add(e);
			} else {
				filesList.add(e);
			}
		}
		Collections.sort(filesList);
		Collections.sort(directoriesList);
		entries.clear();
		entries.addAll(directoriesList);
		entries.addAll(filesList);
	}
	
	/**
	 * Reads only the in-memory tree, so it can be called again without touching the archive. With
	 * keepScroll true it restores the saved position of the folder being shown, which is used when
	 * going up a level; with false it scrolls to the top.
	 */
	private void loadDirectory(final boolean keepScroll) {
            new AsyncTask<Void, Void, Void>() {
                private ProgressDialog progressDialog;
                private final long showDelayMs = 1000; // 1 second
                // Set in onPostExecute so the delayed runnable does not show the dialog after the
                // work is done; a load that ends within a second shows no dialog.
                private boolean finished = false;
                // Filled on the background thread and copied into the shared lists only in
                // onPostExecute, on the UI thread.
                List<SortEntry> entries = new ArrayList<SortEntry>();

                protected Void doInBackground(Void... params) {
                    // The tree is built already: the archive is not read again
                    if (currentNode != null) {
                        AndroidExplorer ae = new AndroidExplorer(ViewCompressedFileActivity.this);
                        String emptyIcon = ResourceStrings.drawableUri(R.drawable.empty);
                        String folderIcon = ResourceStrings.drawableUri(R.drawable.folder);
                        String moveUpIcon = ResourceStrings.drawableUri(R.drawable.ic_back);

                        for (FileNode n : currentNode.children) {
                            FileMetadata mt = ae.getFileType(new File(n.name));
                            // mt is the shared cache's entry for the extension: it stays as it is
                            String icon = mt.icon;
                            // Folders always get the folder icon whatever their extension, and
                            // files whose type has no icon get the empty icon.
                            if (n.directory) {
                                icon = folderIcon;
                            } else if (icon == null) {
                                icon = emptyIcon;
                            }

                            SortEntry se = new SortEntry(icon, n);
                            entries.add(se);
                        }
                        sortEntries(entries);

                        // Added after sorting so it stays at index 0, and never on the root. Its
                        // parent is currentNode.parent, which onItemClick then opens.
                        if (currentNode.name != null && currentNode != rootNode) {
                            FileNode n = new FileNode("..");
                            n.parent = currentNode.parent;
                            SortEntry e = new SortEntry(moveUpIcon, n);
                            entries.add(0, e);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    finished = true;
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Both lists are replaced with the new folder's rows, so any search filter is
                    // dropped until the search text changes again.
                    visibleEntries.clear();
                    allEntries.clear();
                    visibleEntries.addAll(entries);
                    allEntries.addAll(entries);
                    adapter.notifyDataSetChanged();

                    if (keepScroll) {
                        // Removing the entry means each saved position is used once; leaving the
                        // folder again stores a fresh one.
                        final ItemListPosition ip = savedPositions.remove(currentNode.name);
                        if (ip != null) {
                            // Posted so the selection is applied after the list has laid out the
                            // new data.
                            listView.post(new Runnable() {
                                public void run() {
                                    listView.setSelectionFromTop(ip.index, ip.offset);
                                }
                            });
                        }
                    } else {
                        listView.post(new Runnable() {
                            public void run() {
                                listView.setSelectionFromTop(0, 0);
                            }
                        });
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.setCanceledOnTouchOutside(false);

                    // Delay show on main thread
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!finished) {
                                try {
                                    progressDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, showDelayMs);

                    // Builds the path label from the archive name and the node name, adding "/"
                    // when the name has no leading slash. For example, "a.zip" with "docs/x" gives
                    // "a.zip/docs/x", and a root with a null name shows only "a.zip".
                    String path = archiveName;
                    if (currentNode != null) {
                        if (currentNode.name != null) {
                            if (currentNode.name.startsWith("/")) {
                                path = path.concat(currentNode.name);
                            } else {
                                path = path.concat("/").concat(currentNode.name);
                            }
                        }
                        pathView.setText(path);
                    }
                }
            }.execute();
    }

	
	/**
	 * Returns the archive path, its parent folder as "extractedFolder", and the password when
	 * known, with RESULT_OK, then closes the activity. The caller does the extraction.
	 */
	private void returnResult() {
		Intent returnResult = new Intent();
		returnResult.putExtra("filePath", archivePath);
		String extractedFolder = new File(archivePath).getParent();
		returnResult.putExtra("extractedFolder", extractedFolder);
		if (archiveInfo != null) {
			returnResult.putExtra("password", archiveInfo.password);
		}
		setResult(RESULT_OK, returnResult);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Climbs one level while a parent exists. At the root, or before the tree is built, Back
		// closes the activity as usual.
		if (currentNode != null && currentNode.parent != null) {
			currentNode = currentNode.parent;
			loadDirectory(true);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Inspects the archive on a background thread and sets archiveName, which loadDirectory uses
	 * for the path label. It then decides whether OpenArchiveTask needs a password first.
	 */
	private class DetectArchiveTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private final long showDelayMs = 1000; // 1 second
		private boolean finished = false;

		protected Void doInBackground(Void... params) {
			try {
				File archiveFile = new File(archivePath);
				archiveName = archiveFile.getName();
				archiveInfo = FileService.inspectArchive(archivePath);
			} catch (Exception e) {
				e.printStackTrace();
				archiveInfo = new FileService.ArchiveInfo();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finished = true;
			if (progressDialog.isShowing()) {
				try {
				progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// OpenArchiveTask starts only from the password callback, so if the dialog is closed
			// without a password, nothing is opened.
			if (archiveInfo.needPassword) {
				try {
					PasswordDialogs.showPasswordDialog(
							ViewCompressedFileActivity.this, new PasswordDialogs.PasswordCallback() {

								@Override
								public void onPasswordEntered(String password) {
									archiveInfo.password = password;
									new OpenArchiveTask().execute();
								}
							});
				}catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				new OpenArchiveTask().execute();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);

			// Delay show
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!finished) {
						try {
						 progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, showDelayMs);
			super.onPreExecute();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_compressed_file);
		
		// Required: the title and both tasks build File objects from this path.
		archivePath = getIntent().getStringExtra("compressedFile");
		
		// Closes without a result, unlike extractView, which returns one through returnResult.
		findViewById(R.id.backButton).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
		
		findViewById(R.id.extractView).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				returnResult();
			}});
		
		titleView = (TextView) findViewById(R.id.titleView);
		titleView.setText(new File(archivePath).getName());
		
		searchView = findViewById(R.id.searchView);
		searchLayout = findViewById(R.id.searchLayout);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		closeSearchView = findViewById(R.id.closeSearchView);
		pathView = (TextView) findViewById(R.id.pathView);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		
		if (searchView != null) {
			searchView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					searchLayout.setVisibility(View.VISIBLE);
					
				}});
		}
		
		if (closeSearchView != null) {
			closeSearchView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Closing search shows every row again but leaves the typed text in the field.
					searchLayout.setVisibility(View.GONE);
					visibleEntries.clear();
					visibleEntries.addAll(allEntries);
					adapter.notifyDataSetChanged();
				}});
		}
		
		if (searchEditText != null) {
			searchEditText.addTextChangedListener(new TextWatcher(){
				
				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					filterByName(s.toString());
				}
		    	
		    });
			searchEditText.setOnEditorActionListener(new OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					// The Done key reapplies the trimmed query. Returning false lets the default
					// editor handling go ahead.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
		                String query = searchEditText.getText().toString().trim();
		                if (query != null && query.length() > 0) {
		                    filterByName(query);
		                }
		            }
					return false;
				}});
		}
		
		// Created before the adapter and before DetectArchiveTask starts, so the later callbacks
		// have lists to fill.
		visibleEntries = new ArrayList<SortEntry>();
		allEntries = new ArrayList<SortEntry>();
		adapter = new EntryAdapter(this, visibleEntries);
		listView.setAdapter(adapter);
		//open first
		new DetectArchiveTask().execute();
		
		ViewGroup adsFrame = (ViewGroup) findViewById(R.id.adsFrame);
        getAdsManager().reattachBanner(adsFrame);
	}
	
	/**
	 * Builds the entry tree on a background thread, then either lists the root or shows an error
	 * message.
	 */
	private class OpenArchiveTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private final long showDelayMs = 1000; // 1 second
		private boolean finished = false;
		private boolean opened = false;
		private Exception error = null;

		/**
		 * Chooses the reader by type: 2 uses a zip4j ZipFile with an optional password, 1 a
		 * RarFile, and 4, 5 and 6 a tar stream over gzip, bzip2 or the raw file. Any other type
		 * leaves rootNode as it was. It returns true only when the root has at least one child, so
		 * an empty archive counts as not opened.
		 */
		private boolean openArchive(FileService.ArchiveInfo archiveInfo) throws ZipException,IOException {
			if (archiveInfo.type == 2) {
				zipArchive = new ZipFile(archivePath);
				if (archiveInfo.password != null && archiveInfo.password.length() > 0) {
					zipArchive.setPassword(archiveInfo.password);
				}
				rootNode = ArchiveExtractor.buildTree(zipArchive);
			} else if (archiveInfo.type == 1) {
				// The empty override ignores the native progress callback while the tree is built.
				rarFile = new RarFile(archivePath, archiveInfo.password) {
					@Override
					protected void updateExtractingProgressCallbackFromNative(String entryName,
							int entryPercent, int totalPercent) {
					}
				};
				rootNode = RarUtils.buildTree(rarFile);
			} else if (archiveInfo.type == 4 || archiveInfo.type == 6 || archiveInfo.type == 5) {
				// The tar stream is read once to build the tree and no reader is kept, so
				// extracting a tar entry reopens the file.
				InputStream fin = new FileInputStream(new File(archivePath));
				try {
					InputStream in = null;
					if (archiveInfo.type == 4) {
						in = new GZIPInputStream(fin);
					} else if (archiveInfo.type == 5) {
						in = new BZip2CompressorInputStream(fin);
					} else {
						in = fin;
					}
					TarArchiveInputStream tarIn = new TarArchiveInputStream(in);
					rootNode = TarUtils.buildTree(tarIn);
					tarIn.close();
				} finally {
					fin.close();
				}
			}
			// Set even when false is returned, so currentNode matches whatever rootNode holds.
			currentNode = rootNode;
			
			if (rootNode != null && !rootNode.children.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}

		protected Void doInBackground(Void... params) {
			try {
				opened = openArchive(archiveInfo);
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finished = true;
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// When a password was needed, any failure is reported as an incorrect password.
			// Otherwise an exception gives the corrupted-file message, and an empty archive with
			// no exception shows nothing.
			if (opened) {
				loadDirectory(false);
			}else if (archiveInfo.needPassword) {
				PasswordDialogs.showMessage(ViewCompressedFileActivity.this, getString(R.string.password_incorrect));
			} else if (error != null) {
				PasswordDialogs.showMessage(ViewCompressedFileActivity.this, getString(R.string.file_corrupted_not_zip_file));
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);

			// Delay show
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!finished) {
						try {
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, showDelayMs);
			super.onPreExecute();
		}
	}
	
	/**
	 * Saves the scroll position of the folder being left, then handles the row: ".." opens the
	 * parent and restores its position, a folder opens at the top, and a file is extracted to the
	 * data folder.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		FileNode fileNode = adapter.getItem(position).node;
		ItemListPosition ip = null;
		// The first visible row's top offset, together with the first visible position, lets
		// setSelectionFromTop return to exactly the same scroll.
		if (listView.getChildAt(0) != null) {
			ip = new ItemListPosition(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
		}
		ItemListPosition savedIp = savedPositions.get(currentNode.name);
		if (savedIp == null && ip != null) {
			savedPositions.put(currentNode.name, ip);
		}

		if ("..".equals(fileNode.name)) {
			if (fileNode.parent != null) {
				currentNode = fileNode.parent;
				loadDirectory(true);
			}
		} else {
			if (fileNode.directory) {
				currentNode = fileNode;
				loadDirectory(false);
			} else {
				try {
					File targetFile = new File(fileNode.name);
					File dataDir = new File(StoragePaths.dataDirPath);
					if (!dataDir.exists()) {
						dataDir.mkdirs();
					}
					// Plain concatenation with the entry's base name, so dataDirPath must end with
					// a separator. For example, entry "docs/a.pdf" gives dataDirPath followed by
					// "a.pdf".
					String destFolder = StoragePaths.dataDirPath
							.concat(targetFile.getName());
					File destFolderFile = new File(destFolder);

					AndroidExplorer ae = new AndroidExplorer(ViewCompressedFileActivity.this);
					FileMetadata mt = ae.getFileType(destFolderFile);
					// Extracts only when the destination's type lookup returns a label, or when
					// forceExtract is set.
					if (mt.label != null || forceExtract) {
						// Zip and rar reuse the readers opened in openArchive and get the data
						// folder. Tar reopens the file from the start and its task gets the full
						// destination path instead.
						if (archiveInfo.type == 2 && zipArchive != null) {
							new ArchiveExtractor.ExtractTask(ViewCompressedFileActivity.this, zipArchive, fileNode.name, StoragePaths.dataDirPath).execute();
						} else if (archiveInfo.type == 1 && rarFile != null) {
							new RarUtils.RarExtractTask(ViewCompressedFileActivity.this, rarFile,  fileNode.name, StoragePaths.dataDirPath).execute();
						} else if (archiveInfo.type == 4 || archiveInfo.type == 6 || archiveInfo.type == 5) {
							InputStream fin = new FileInputStream(new File(archivePath));
							InputStream in = null;
							if (archiveInfo.type == 4) {
								in = new GZIPInputStream(fin);
							} else if (archiveInfo.type == 5){
								in = new BZip2CompressorInputStream(fin) ;
							} else {
								in = fin;
							}
							TarArchiveInputStream tarIn = new TarArchiveInputStream(in);
							new TarUtils.TarExtractTask(ViewCompressedFileActivity.this, tarIn, fileNode.name, destFolder).execute();
						}
						forceExtract = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
