/*
 * Drives a file-browser screen that extracts and compresses archives and copies, moves, renames,
 * shares and deletes files, working on top of the list, adapter and explorer inherited from
 * AndroidExploreActivity. Long extract and compress jobs go to FileService over a pair of
 * Messengers: requests carry a Bundle and a replyTo, and MessageHandler turns the service's
 * replies into progress, password and error dialogs. Some archive types bypass the service and run
 * in ExtractTask or CompressTask instead. The toggle button picks the mode: when checked, taps
 * build selectedItems for compressing; otherwise long presses build checkedFileItems for copy, cut
 * and delete. Selection, copy state and the ad click counter survive recreation through
 * onSaveInstanceState and onCreate.
 */
package pelveno.rarextractor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import dauroi.common.AboutActivity;
import dauroi.common.OtherAppActivity;
import dauroi.common.util.ResourceStrings;
import dauroi.common.utils.FileUtils;
import dauroi.common.utils.KeyboardUtils;
import dauroi.ui.dialog.PasswordDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pelveno.rarextractor.ads.BigAdsBanner;
import pelveno.rarextractor.model.ExtractProgressView;
import pelveno.rarextractor.model.FileItem;
import pelveno.rarextractor.task.CompressTask;
import pelveno.rarextractor.task.ExtractTask;
import pelveno.rarextractor.task.LoadFilesTask;
import pelveno.rarextractor.util.DebugLog;
import pelveno.rarextractor.util.StoragePaths;
import talmevex.study.sevenzip.ZipUtils;

public class MainActivity extends AndroidExploreActivity implements NetworkStateReceiver.NetworkListener{
    private static final String logTag = MainActivity.class.getSimpleName();
	/**
	 * Same "rateAppPref" store that the rating, guide and service-connection code read; it holds
	 * the settings for hidden files and unrar progress.
	 */
	private SharedPreferences prefs;
	private View topLayout, copyPasteLayout, pasteButton, copyButton, cutButton, newFolderView, newAppView, deleteButton;
	/**
	 * Items long-pressed outside compress mode, used for copy, cut and delete; kept apart from
	 * selectedItems, which holds the compress selection.
	 */
	private ArrayList<FileItem> checkedFileItems;
	private Dialog settingsDialog;
	/**
	 * True between bindFileService and unbindFileService; MessageHandler drops every reply while
	 * it is false, so late messages cannot touch dismissed dialogs.
	 */
	boolean bound;
	private ExtractProgressView extractProgress;

	/**
	 * Last target chosen in onActivityResult, kept so onServiceConnected can resend an extract
	 * after the service is recreated and so onLoaded can find the result folder.
	 */
	private String filePath, extractedFolder, password;
	private Dialog extractDialog, progressDialog;
	/**
	 * Set when a job finishes; the next onLoaded scrolls to the new folder and clears it.
	 */
	private boolean scrollToResult = false;
	private BigAdsBanner bigAdsBanner;
	Messenger serviceMessenger = null;
	/**
	 * Armed by recreateService() so that the next onServiceConnected resends the pending extract
	 * request.
	 */
	private boolean recreateService = false;
	/**
	 * Lets finish() run the rating prompt once; the second call really finishes.
	 */
	private boolean exitPromptShown = false;
	/**
	 * Counts archive and browse actions; an interstitial replaces the direct start when count % 5
	 * == 4, so the 4th, 9th and 14th clicks show an ad.
	 */
	private int clickedZipCount = 0;
	/**
	 * 0 means no paste pending, 1 means copy and 2 means cut; a cut deletes the sources after a
	 * successful paste.
	 */
	private int copyingState = 0;
	/**
	 * True while a compress target is being picked or compressed, so progress updates render in
	 * compress style even if the toggle changes.
	 */
	private boolean compressMode = false;

	/**
	 * Opens BrowseFolderActivity in browse mode, starting from the current path, so the user can
	 * choose where the archive is written. The chosen folder comes back in onActivityResult under
	 * requestCode. With an ad loaded and the counter reaching 4 mod 5, the intent is handed to
	 * setNextScreenIntent and started after the interstitial.
	 */
	private void browseFolderForResult(int requestCode) {
		Intent i = new Intent(MainActivity.this, BrowseFolderActivity.class);
		i.putExtra("browseMode", true);
		i.putExtra("filePath", pathView.getText().toString());
		compressMode = true;
		clickedZipCount++;
		if(adsManager != null && loadedAds && clickedZipCount % 5 == 4){
			setNextScreenIntent(i, requestCode);
			adsManager.showInterstitial();
		} else{
			startActivityForResult(i, requestCode);
		}
	}
	
	/**
	 * Reply channel passed as replyTo in every request, so the service's answers land in
	 * MessageHandler on the main thread.
	 */
	final Messenger mMessenger = new Messenger(new MessageHandler());
	
	/**
	 * Tells the service to switch the unrar progress display. If no connection exists, it binds
	 * instead of sending; onServiceConnected then sends the saved preference, which
	 * onShowProgressChanged writes before calling here, so the new value still arrives.
	 */
	private void setShowUnrarProgress(boolean showUnrarProcess){
		Message msg = Message.obtain(null, 111);
		Bundle b = new Bundle();
		b.putBoolean("showUnrarProcess", showUnrarProcess);
		msg.setData(b);
		msg.replyTo = mMessenger;
		try {
			if(serviceMessenger == null){
				bindFileService(true);
			} else{
				serviceMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	// toggles an item between selected (2) and not selected (3) for compressing
	private void toggleSelection(FileItem fileItem){
		// Newly selected items go to the front of selectedItems; removing first keeps the list
		// free of duplicates.
		if(fileItem.getIndex() == 3){
			fileItem.setIndex(2);
			selectedItems.remove(fileItem);
			selectedItems.add(0, fileItem);
		} else if(fileItem.getIndex() == 2){
			fileItem.setIndex(3);
			selectedItems.remove(fileItem);
		}
		fileAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Each dismiss has its own try, so a failure on one dialog (for example after the window is
	 * gone) still lets the other close.
	 */
	private void dismissDialogs(){
		try {
			if(extractDialog != null && extractDialog.isShowing()){
				extractDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	private void pasteFiles(){
		// Copies on a worker thread while a modal progress dialog shows; the list updates and
		// reload happen back on the main thread in onPostExecute.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			Dialog progressDialog;
			protected Void copyFiles(Void...params){
				File[] src = new File[checkedFileItems.size()];
				for(int i = 0; i < checkedFileItems.size(); i++){
					src[i] = checkedFileItems.get(i).getFile();
				}
				// All checked files go into the folder currently shown in the explorer.
				boolean copied = FileUtils.copy(src, new File(explorer.getCurrentPath()));
				// For a cut, the sources are deleted only when the whole copy reported success, so
				// a failed move leaves the originals in place.
				if(copyingState == 2 && copied){
					for(FileItem item : checkedFileItems){
						FileUtils.delete(item.getFile());
					}
				}
				return null;
			}
			
			protected void onPostCopy(Void result){
				super.onPostExecute(result);
				// After a cut, the moved entries leave the current list; the reload below then
				// shows the pasted copies.
				if(copyingState == 2){
					for(FileItem item : checkedFileItems){
						fileAdapter.removeItem(item);
					}
				}
				clearCheckedItems();
				if(progressDialog != null){
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reloads the current folder so the pasted files appear.
				new LoadFilesTask(explorer, new File(explorer.getCurrentPath()), MainActivity.this).execute();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.app_name), getString(R.string.copying_text));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				return copyFiles(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				onPostCopy(result);
			}
		};
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this job
        // run beside other AsyncTasks such as LoadFilesTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	task.execute();
        }		
	}
	
	@SuppressLint("NewApi")
	private void deleteCheckedFiles(){
		// Same worker-thread pattern as pasteFiles: delete in the background, then remove the rows
		// and clear the selection on the main thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			Dialog progressDialog;
			
			
			protected Void deleteFiles(Void... params){
				for(FileItem item : checkedFileItems){
					FileUtils.delete(item.getFile());
				}
				return null;
			}  
			
			protected void onPostDelete(Void result){
				super.onPostExecute(result);
				for(FileItem item : checkedFileItems){
					fileAdapter.removeItem(item);
				}
				clearCheckedItems();
				if(progressDialog != null){
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.app_name), getString(R.string.deleting_text));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				return deleteFiles(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				onPostDelete(result);
			}
		};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	task.execute();
        }			
	}
	
	/**
	 * In paste mode only paste and new-folder stay visible, so the user can move to a target
	 * folder, optionally create one, and paste there.
	 */
	private void showPasteMode(){
		cutButton.setVisibility(View.GONE);
		copyButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		pasteButton.setVisibility(View.VISIBLE);
		newFolderView.setVisibility(View.VISIBLE);		
	}
	
	private void showBrowseMode(){
		cutButton.setVisibility(View.VISIBLE);
		copyButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		pasteButton.setVisibility(View.GONE);
		newFolderView.setVisibility(View.GONE);
	}

	/**
	 * Leaves selection mode: resets the paste state, restores the normal top bar and unselects
	 * every checked item before emptying the list.
	 */
	private void clearCheckedItems(){
		copyingState = 0;
		showBrowseMode();
		copyPasteLayout.setVisibility(View.GONE);
		topLayout.setVisibility(View.VISIBLE);
		for(FileItem item : checkedFileItems){
			item.setSelected(false);
		}
		checkedFileItems.clear();
		fileAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears compressMode, sends the cancel request only if connected, and in compress mode marks
	 * every item as not selected (index 3) so no stale checkmarks remain.
	 */
	private void cancelCompressing(){
		compressMode = false;
		// cancel compress
		Message msg = Message.obtain(null, 109);
		msg.replyTo = mMessenger;
		try {
			if(serviceMessenger != null){
				serviceMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(toggleButton.isChecked()){
			for(FileItem item : fileItems){
				item.setIndex(3);
			}
			fileAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * On connect it first pushes the saved unrar-progress setting, then, if recreateService armed
	 * it and extract mode is active, resends the stored extract job and reopens the progress
	 * dialog at 0%.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DebugLog.log(logTag, "onServiceConnected, mRecreateService=" + recreateService);
			serviceMessenger = new Messenger(service);
			// tell the service whether to show the unrar progress
			Message msg = Message.obtain(null, 107);
			Bundle b = new Bundle();
			SharedPreferences p = getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
			b.putBoolean("showUnrarProcess", p.getBoolean("showUnrarProgress", false));
			msg.replyTo = mMessenger;
			msg.setData(b);
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The flag is cleared before sending, so later reconnects do not repeat the job.
			if(recreateService && !toggleButton.isChecked()){
				recreateService = false;
				// extract
				Message extractMsg = Message.obtain(null, 100);
				// prepare data to send to service
				Bundle bundle = new Bundle();
				bundle.putString("filePath", filePath);
				bundle.putString("extractedFolder", extractedFolder);
				bundle.putString("password", password);

				extractMsg.setData(bundle);
				extractMsg.replyTo = mMessenger;
				try {
					serviceMessenger.send(extractMsg);
					extractProgress.setPath(filePath);
					extractProgress.updateProgress(filePath, filePath, 0, 0);
					extractDialog.setTitle(getString(R.string.extracting_with_colon) + " " + new File(filePath).getName());
					extractDialog.show();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
			DebugLog.log(logTag, "onServiceDisconnected");
			serviceMessenger = null;
		}
	};

	/**
	 * With isAutoCreate, startService runs before binding, so the service keeps running after the
	 * activity unbinds until stopService is called.
	 */
	void bindFileService(boolean isAutoCreate) {
		Intent intent = new Intent(this, FileService.class);
		if(isAutoCreate){
			startService(intent);
		}
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
		DebugLog.log("MainActivity", "doBindService");
	}
	
	/**
	 * Cancels an extract: after the request to stop, the flag is armed and the service is unbound
	 * and stopped, so the next connection sees a fresh service.
	 */
	private void recreateService(){
		// ask the service to stop its current work
		Message msg = Message.obtain(null, 105);
		msg.replyTo = mMessenger;
		try {
			if(serviceMessenger != null){
				serviceMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		recreateService = true;
		unbindFileService(true);
	}
	
	/**
	 * Safe to call twice: everything is skipped when not bound. The unregister message goes out
	 * before unbinding, while the Messenger is still valid. Clearing serviceMessenger makes later
	 * senders bind again instead of using a dead channel.
	 */
	void unbindFileService(boolean stopService) {
		if (bound) {
			// unregister client
			Message msg = Message.obtain(null, 106);
			msg.replyTo = mMessenger;
			try {
				if(serviceMessenger != null){
					serviceMessenger.send(msg);
				} else{
					DebugLog.log(logTag, "doUnbindService, mService is null");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Detach our existing connection.
			unbindService(serviceConnection);
			
			// onDestroy passes false so a job keeps running in the started service;
			// recreateService passes true to end it.
			if(stopService){
				stopService(new Intent(this, FileService.class));				
			}
			
			bound = false;
			serviceMessenger = null;
		}
		DebugLog.log("MainActivity", "doUnbindService");
	}

	// use this handler to update UI if needed
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(!bound) return;
			Bundle data = msg.getData();
			switch (msg.what) {
			case 103: // progress changed
				String filePath = data.getString("filePath");
				String entryName = data.getString("entryName");
				int entryProcess = data.getInt("extractedEntryProgress");
				int totalProcess = data.getInt("totalProgress");
				// Compress style applies when the toggle is checked or a compress is still in
				// flight.
				extractProgress.setCompressMode((toggleButton.isChecked() || compressMode));
				extractProgress.updateProgress(filePath, entryName, entryProcess, totalProcess);
				extractDialog.setTitle(new File(filePath).getName());
				// A total of 100 or more ends the job: dialogs close and the folder reloads with
				// scrollToResult set, so onLoaded scrolls to the output.
				if(totalProcess >= 100){ // finished
					compressMode = false;
					dismissDialogs();
					DebugLog.log(logTag, "totalProcess="+totalProcess);
					scrollToResult = true;
					new LoadFilesTask(explorer, new File(explorer.getCurrentPath()), MainActivity.this).execute();
				}
				break;
			case 104: // need password notification
				compressMode = false;
				boolean needPassword = data.getBoolean("needPassword", false);
				if(needPassword){
					PasswordDialogs.createMessageDialog(MainActivity.this, getString(R.string.app_name),
							getString(R.string.need_password)).show();
				}
				break;
			case 102: // result of the password check
				compressMode = false;
				int resultCheckPassword = data.getInt("resultCheckPassword");
				// Each password-check result closes the progress dialog and shows its own message:
				// need password, wrong password or extraction failed; any other value leaves the
				// dialog open.
				if(resultCheckPassword == 1000){
					dismissDialogs();
					PasswordDialogs.createMessageDialog(MainActivity.this, getString(R.string.app_name),
							getString(R.string.need_password)).show();
				} else if(resultCheckPassword == 1001){
					dismissDialogs();
					PasswordDialogs.createMessageDialog(MainActivity.this, getString(R.string.app_name),
							getString(R.string.password_incorrect)).show();
				} else if(resultCheckPassword == 1002){
					dismissDialogs();
					PasswordDialogs.createMessageDialog(MainActivity.this, getString(R.string.app_name),
							getString(R.string.extract_fail)).show();
				}
				break;
			// The detailed progress view is replaced by a simple indeterminate dialog. That dialog
			// is built once with cancelable set and reused later.
			case 110: // switch to the simple progress dialog
				if(extractDialog != null){
					try {
						if(extractDialog.isShowing()){
							extractDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					if(progressDialog == null){
						progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.app_name),
								getString(R.string.extracting_text), false, true);
					} else if(!progressDialog.isShowing()){
						progressDialog.show();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onModeClick(View view){
		if(!toggleButton.isChecked()) return;
		if(selectedItems.size() > 0){
			this.browseFolderForResult(1000);
		} else{
			Toast.makeText(MainActivity.this, R.string.select_item_text, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onLoaded(List<FileItem> fileItems) {
		super.onLoaded(fileItems);
		if(toggleButton.isChecked()){
			for(FileItem item : fileItems){
				for(FileItem tmp : selectedItems){
					if(tmp.getFile() != null && item.getFile() != null && tmp.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())){
						item.setIndex(tmp.getIndex());
						selectedItems.remove(tmp);
						selectedItems.add(item);
						break;
					}
				}
			}
		} else{
			for(FileItem item : fileItems){
				for(FileItem tmp : checkedFileItems){
					if(tmp.getFile() != null && item.getFile() != null && tmp.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())){
						item.setSelected(tmp.isSelected());
						checkedFileItems.remove(tmp);
						checkedFileItems.add(item);
						break;
					}
				}
			}
		}
		fileAdapter.notifyDataSetChanged();
		// The row to scroll to is the archive name minus its extension in extract mode (for
		// example Photos.tar.gz becomes Photos, matching the subfolder built in onActivityResult),
		// or the target folder's name in compress mode.
		if(scrollToResult){
			String folderName = null;
			if(!toggleButton.isChecked()){
				String name = new File(filePath).getName();
				String lowerName = "";
				if (name != null) {
					lowerName = name.toLowerCase();
				}
				// Order matters for double extensions: .tar.gz is tested before .tar, and
				// Backup.tar.bz2 loses 8 characters to give Backup. Names with other extensions
				// are kept whole.
				if (lowerName.endsWith(".zip") || lowerName.endsWith(".rar")) {
					name = name.substring(0, name.length() - 4);
				} else if (lowerName.endsWith(".7z")) {
					name = name.substring(0, name.length() - 3);
				} else if (lowerName.endsWith(".tar.gz")) {
					name = name.substring(0, name.length() - 7);
				} else if (lowerName.endsWith(".tar")) {
					name = name.substring(0, name.length() - 4);
				} else if (lowerName.endsWith(".tar.bz2")) {
					name = name.substring(0, name.length() - 8);
				} else if (lowerName.endsWith(".iso") || lowerName.endsWith(".bin")
						|| lowerName.endsWith(".img") ||  lowerName.endsWith(".mbn")
						|| lowerName.endsWith(".apk")) {
					name = name.substring(0, name.length() - 4);
				}
				folderName =name;
			} else{
				folderName = new File(extractedFolder).getName();
			}
	    	// Uses the first row whose name matches exactly; with no match, idx stays -1 and
	    	// nothing scrolls.
	    	int idx = -1;
	    	for(int i = 0; i < MainActivity.this.fileItems.size(); i++){
	    		if(MainActivity.this.fileItems.get(i).getName().equals(folderName)){
	    			idx = i;
	    			break;
	    		}
	    	}
	    	DebugLog.log(logTag, "idx=" + idx);
			if(idx > -1){
				final int selectedIdx = idx;
				// Posting delays setSelection until the list has laid out the data just set.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(selectedIdx);
						DebugLog.log(logTag, " mListView.setSelection(idx);idx="+selectedIdx);
					}
				});
			}
			
			
			scrollToResult = false;
		}
	}

	@Override
	public void onItemClick(final FileItem item) {
		KeyboardUtils.hideKeyboard(searchEditText);
		// hadAd is captured before showAdsIfReady, which may change it. The interstitial route is
		// skipped only when this click newly showed an ad (showing true, hadAd false), so two ads
		// do not appear at once.
		boolean hadAd = shownAds;
		boolean showing = showAdsIfReady();
		if (item.getFile().isDirectory()) {
			new LoadFilesTask(explorer, item.getFile(), MainActivity.this).execute();
		} else {
			if(!toggleButton.isChecked()){
				// Files whose index is not 1 open through the explorer. Index-1 files open in
				// ViewCompressedFileActivity unless they end in one of the listed extensions; a
				// tap on those does nothing here, and they are extracted through onSelect instead.
				if (item.getIndex() != 1) {
					explorer.openFile(item.getFile());
				} else if (item.getIndex() == 1 
						&& !(item.getName().endsWith(".7z") || item.getName().endsWith(".iso")
						|| item.getName().endsWith(".bin") || item.getName().endsWith(".img")
						|| item.getName().endsWith(".mbn") || item.getName().endsWith(".apk"))) {
					Intent i = new Intent(MainActivity.this, ViewCompressedFileActivity.class);
					i.putExtra("compressedFile", item.getFile().getAbsolutePath());
					clickedZipCount++;
					if(adsManager != null && loadedAds && clickedZipCount % 5 == 4){
						if((hadAd && showing) || !showing){
							setNextScreenIntent(i, 1001);
							adsManager.showInterstitial();
						} else{
							startActivityForResult(i, 1001);
						}
					} else{
						startActivityForResult(i, 1001);
					}
				}
			} else if(toggleButton.isChecked()){
				toggleSelection(item);
			}
		}
	}
	
	@Override
	public void onSelect(FileItem item) {
		// The ".." parent entry is never selectable for compressing; selecting anything else
		// outside compress mode starts an extract by asking for a target folder under request
		// 1000.
		if(toggleButton.isChecked() && !"..".equalsIgnoreCase(item.getName())){
			toggleSelection(item);
		} else{
			compressMode = false;
			extractProgress.setPath(item.getFile().getPath());
			Intent i = new Intent(MainActivity.this, BrowseFolderActivity.class);
			i.putExtra("filePath", item.getFile().getAbsolutePath());
			clickedZipCount++;
			if(adsManager != null && loadedAds && clickedZipCount % 5 == 4){
				setNextScreenIntent(i, 1000);
				adsManager.showInterstitial();
			} else{
				startActivityForResult(i, 1000);
			}
		}
	}

	@Override
	public void onDelete(final FileItem item) {
		fileAdapter.closeOpenedMenu();
		PasswordDialogs.createConfirmDialog(this, getString(R.string.app_name),
				getString(R.string.confirm_delete_text), new PasswordDialogs.ConfirmListener() {

					@Override
					public void onPositive(DialogInterface dialog) {
						// The file is deleted on the main thread and the row is dropped without
						// reloading the folder.
						FileUtils.delete(item.getFile());
						fileAdapter.removeItem(item);
					}

					@Override
					public void onNegative(DialogInterface dialog) {
					}
				}).show();
	}

	@Override
	public void onEdit(final FileItem item) {
		fileAdapter.closeOpenedMenu();
		PasswordDialogs.createInputDialog(this, getString(R.string.app_name),
				item.getName(), new PasswordDialogs.InputListener() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onInput(String name) {
						// Empty names are ignored, and so are names of other files that already
						// exist. A name that differs only by case from the current one is allowed
						// through, so case-only renames work. The item changes only if renameTo
						// succeeds.
						if (name == null || name.length() <= 0)
							return;
						File tmp = new File(item.getFile().getParentFile(), name);
						// renameTo would replace another file of that name
						if (tmp.exists() && !name.equalsIgnoreCase(item.getName()))
							return;
						if (!item.getFile().renameTo(tmp))
							return;
						item.setFile(tmp);
						fileAdapter.notifyDataSetChanged();
					}
				}).show();
	}

	@Override
	public void onCompress(final FileItem item) {
		fileAdapter.closeOpenedMenu();
		// Compressing from the item menu replaces any earlier selection with just this item and
		// uses request 1002, which onActivityResult always treats as compress.
		selectedItems.clear();
		selectedItems.add(item);
		this.browseFolderForResult(1002);
	}
	

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}
	
	@Override
    public void onItemLongClick(final FileItem item) {
		// Long presses only build the copy/cut/delete selection in extract mode. The action bar
		// replaces the top bar while something is checked, and unchecking the last item leaves
		// selection mode.
		if(!toggleButton.isChecked()){
			item.setSelected(!item.isSelected());
			if(item.isSelected()){
				checkedFileItems.add(item);
			} else{
				checkedFileItems.remove(item);
			}
			fileAdapter.notifyDataSetChanged();

			if(checkedFileItems.size() > 0){
				if(copyPasteLayout.getVisibility() != View.VISIBLE){
					copyPasteLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.GONE);				
				}
			} else{
				clearCheckedItems();
			}
		}
    }

	@Override
	public void onShare(FileItem item) {
		fileAdapter.closeOpenedMenu();
		try {
			Intent shareIntent = new Intent();
			Uri uri = Uri.fromFile(item.getFile());
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			String extension = MimeTypeMap.getFileExtensionFromUrl(item.getFile().getPath());
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
			if(mimeType == null){
				mimeType = "*/*";
			}
			shareIntent.setDataAndType(uri, mimeType);
			Intent intentChooser = Intent.createChooser(shareIntent, this.getResources().getString(
					R.string.app_name));
			if (shareIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(intentChooser);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, this.getString(R.string.no_app_to_view), Toast.LENGTH_SHORT)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	@Override
	public void finish() {
		if(!exitPromptShown){ // just show rating once
			exitPromptShown = true;
			showRatingIfNeeded();			
		} else{
			super.finish();
		}
	}

	@Override
	public void onNetworkConnected() {
		// Restarts banner loading when the network returns, unless the banner is already visible.
		if(!bigAdsBanner.isVisible()) {
			bigAdsBanner.startLoading();
		}
	}

	@Override
	public void onNetworkDisconnected() {
	}
	
	/**
	 * The guide dialog shows once, ever. The guide view is hidden after three launches, but the
	 * later counter turns it back on for the first three calls, so it shows for the first three
	 * launches and follows the layout's default after that.
	 */
	public void showGuideIfNeeded() {
		final SharedPreferences prefs = getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
		boolean shownHelp = prefs.getBoolean("shownHelp", false);
		if (!shownHelp) {
			Dialog dialog = PasswordDialogs.createMessageDialog(this, getString(R.string.app_name),
					getString(R.string.simple_guide));
			dialog.show();
			prefs.edit().putBoolean("shownHelp", true).commit();
		}
		int openAppCount = prefs.getInt("openAppCount", 0);
		View guideView = findViewById(R.id.guideView);
		if(openAppCount >= 3){
			guideView.setVisibility(View.GONE);
		}
		int shownCopyHelpCount = prefs.getInt("shownCopyHelpCount", 0);
		if(shownCopyHelpCount < 3){
			guideView.setVisibility(View.VISIBLE);
			shownCopyHelpCount++;
			prefs.edit().putInt("shownCopyHelpCount", shownCopyHelpCount).commit();
		}
	}
	
	
	public void showRatingIfNeeded() {
		final SharedPreferences prefs = getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
		boolean rated = prefs.getBoolean("ratedApp", false);
		boolean hided = prefs.getBoolean("hideRatingDialog", false);
		// The count is stored incremented, but the test uses the old value, so the prompt appears
		// on the 5th, 10th and 15th exit until the app is rated or the prompt hidden.
		int openAppCount = prefs.getInt("openAppCount", 0);
		DebugLog.log("MainActivity.finish", "rated="+rated+", count="+openAppCount);
		prefs.edit().putInt("openAppCount", openAppCount + 1).commit();
		if (!hided && !rated && (openAppCount % 5 == 4)) {
			PasswordDialogs.createConfirmDialog(this, getString(R.string.app_name),
				getString(R.string.rate_app_msg), new PasswordDialogs.ConfirmListener() {
					
					@Override
					public void onNegative(DialogInterface dialog) {
						finish();
					}
					
					@Override
					public void onPositive(DialogInterface dialog) {
						try {
						    Intent i = new Intent(Intent.ACTION_VIEW);
						    i.setData(Uri.parse("market://details?id=" + getPackageName()));
						    startActivity(i);
						    // The rated flag is written only after the market intent starts; if no
						    // store app handles it, a toast shows and the prompt can come back on
						    // a later fifth exit.
						    prefs.edit().putBoolean("ratedApp", true).commit();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(MainActivity.this, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
						}
						finish();
					}
				}).show();
		} else{
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1002: compress, 1000: extract or compress (in compress mode), 1001: extract from the viewer
		if(requestCode == 1002 || requestCode == 1000 || requestCode == 1001){
			if(resultCode == RESULT_OK && data != null){
				filePath = data.getStringExtra("filePath");
				extractedFolder = data.getStringExtra("extractedFolder");
				password = data.getStringExtra("password");
				int zipType = data.getIntExtra("zipType", 2);
	        	Message msg = null;
				// Request 1002, or any request while compress mode is on, becomes a compress; the
				// rest become an extract.
				if(requestCode == 1002 || toggleButton.isChecked()){
					// compress
		            msg = Message.obtain(null, 108);
				} else{
					// extract
					msg = Message.obtain(null, 100);
				}
				// prepare data to send to service
				Bundle bundle = new Bundle();
				ArrayList<String> tmpArr = new ArrayList<>();
				// For a compress, every selected path is sent as a list and the selection is reset
				// to index 3, so the next compress starts empty.
				if(requestCode == 1002 || toggleButton.isChecked()){
					for(FileItem item : selectedItems){
						tmpArr.add(item.getFile().getAbsolutePath());
						item.setIndex(3);
					}
					bundle.putStringArrayList("filePath", tmpArr);
					selectedItems.clear();
					bundle.putString("extractedFolder", extractedFolder);
				} else{
					bundle.putString("filePath", filePath);
					String name = new File(filePath).getName();
					String lowerName = "";
					if (name != null) {
						lowerName = name.toLowerCase();
					}
					String folderName = name;
					if (lowerName.endsWith(".rar") || lowerName.endsWith(".zip")) {
						folderName = name.substring(0, name.length() - 4);
					} else if (lowerName.endsWith(".7z")) {
						folderName = name.substring(0, name.length() - 3);
					} else if (lowerName.endsWith(".tar.gz")) {
						folderName = name.substring(0, name.length() - 7);
					} else if (lowerName.endsWith(".tar")) {
						folderName = name.substring(0, name.length() - 4);
					} else if (lowerName.endsWith(".tar.bz2")) {
						folderName = name.substring(0, name.length() - 8);
					} else if (lowerName.endsWith(".iso") || lowerName.endsWith(".bin")
							|| lowerName.endsWith(".img") ||  lowerName.endsWith(".mbn")
							|| lowerName.endsWith(".apk")) {
						folderName = name.substring(0, name.length() - 4);
					} 
					// Extraction goes into a subfolder named after the archive: Photos.zip with
					// target /sdcard/out gives /sdcard/out/Photos.
					bundle.putString("extractedFolder", extractedFolder.concat("/").concat(folderName));
				}
				bundle.putString("password", password);
				bundle.putInt("zipType", zipType);
				// Extracts of these formats run in ExtractTask with the raw target folder rather
				// than the service; result 0 reloads the list, and result 2 shows wrong password
				// when one was given, otherwise corrupt file.
				if((requestCode == 1000 || requestCode == 1001) 
						&& !toggleButton.isChecked()
						&& (filePath.endsWith(".7z") || filePath.endsWith(".iso")
								|| filePath.endsWith(".bin") || filePath.endsWith(".img")
								|| filePath.endsWith(".mbn") || filePath.endsWith(".apk"))){
					new ExtractTask(this, new ExtractTask.ExtractListener() {
						
						@Override
						public void onStart() {
						}
						
						@Override
						public void onFinished(int result) {
							scrollToResult = true;
							if(result == 0){
								new LoadFilesTask(explorer, new File(explorer.getCurrentPath()), MainActivity.this).execute();
							} else if(result == 2){
								if (password != null && password.length() >= 1) {
									PasswordDialogs.showMessage(MainActivity.this,
											getString(R.string.password_incorrect));
								} else {
									PasswordDialogs.showMessage(MainActivity.this,
											getString(R.string.file_corrupted_not_zip_file));
								}
							} else{
								PasswordDialogs.showMessage(MainActivity.this,
										getString(R.string.extract_fail));
							}
						}
					}).execute(filePath, extractedFolder, password);
				} else if((requestCode == 1002 || (requestCode == 1000 && toggleButton.isChecked())) 
						&& 3 == zipType){
					CompressTask cTask = new CompressTask(this, new CompressTask.CompressListener() {
						
						@Override
						public void onStart() {
						}
						
						@Override
						public void onFinished(int result) {
							scrollToResult = true;
							if(result == 0){
								new LoadFilesTask(explorer, new File(explorer.getCurrentPath()), MainActivity.this).execute();
							} else{
								PasswordDialogs.showMessage(MainActivity.this,
										getString(R.string.error_text));
							}
						}
					});
					// Paths are escaped and joined by the quote-space-quote separator: for paths a
					// and b the builder holds E(a)' 'E(b)' ' and the trailing three characters are
					// cut, leaving E(a)' 'E(b). A single path is only escaped; an empty list gives
					// an empty string.
					String filePaths = "";
					if(tmpArr.size() == 1){
						filePaths = ZipUtils.escape(tmpArr.get(0));
					} else if(tmpArr.size() > 1){
						StringBuilder sb = new StringBuilder("");
						for(String s : tmpArr){
							sb.append(ZipUtils.escape(s) + "' '");
						}
						if(sb.length() > 3){
							sb.setLength(sb.length()-3);
						}
						filePaths = sb.toString();
					}
					cTask.execute(filePaths, extractedFolder, password);
				} else{
					msg.setData(bundle);
					msg.replyTo = mMessenger;
					try {
						// If no connection exists, only the service start and bind happen here and
						// no progress dialog opens.
						if(serviceMessenger == null){
							bindFileService(true);
						} else{
							serviceMessenger.send(msg);
							extractProgress.setPath(filePath);
							extractProgress.updateProgress(filePath, filePath, 0, 0);
							extractDialog.setTitle(new File(filePath).getName());
							extractDialog.show();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}					
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With a selection active, back leaves selection mode instead of leaving the screen.
		if(copyPasteLayout.getVisibility() == View.VISIBLE){
			clearCheckedItems();
		} else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh start clears static install-tracking state and deletes the temporary data
		// directory; a restore reads back the fields written by onSaveInstanceState under the same
		// keys.
		if(savedInstanceState == null){
			PackageInstallReceiver.pendingPackage = null;
			PackageInstallReceiver.installedPackages.clear();
			BigAdsBanner.clearInstalledApps();
			FileUtils.delete(new File(StoragePaths.dataDirPath));
			checkedFileItems = new ArrayList<FileItem>();
		} else{
			compressMode = savedInstanceState.getBoolean("mCompressMode", compressMode);
			copyingState = savedInstanceState.getInt("mCopyingState", 0);
			clickedZipCount = savedInstanceState.getInt("mClickedZipCount", clickedZipCount);
			checkedFileItems = savedInstanceState.getParcelableArrayList("mCheckedFileItems");
			if(checkedFileItems == null){
				checkedFileItems = new ArrayList<FileItem>();
			}
		}
		prefs = getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
		showHiddenFiles = prefs.getBoolean("showHiddenFiles", false);
		
		topLayout = findViewById(R.id.topLayout);
		
		View exitView = findViewById(R.id.exitView);
		if(exitView != null){
			exitView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		View aboutView = findViewById(R.id.aboutView);
		if(aboutView != null){
			aboutView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MainActivity.this, AboutActivity.class);
					startActivity(i);
				}
			});
		}
		
		View otherAppView = findViewById(R.id.otherAppView);
		if(otherAppView != null){
			otherAppView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MainActivity.this, OtherAppActivity.class);
					startActivity(i);
					if(newAppView != null){
						newAppView.setVisibility(View.GONE);						
					}
				}
			});
		}
		newAppView = findViewById(R.id.newAppView);
		
		findViewById(R.id.homeView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoadFilesTask(explorer, Environment.getExternalStorageDirectory(), MainActivity.this).execute();
			}
		});
		
		copyPasteLayout = findViewById(R.id.copyPasteLayout);
		
		cutButton = findViewById(R.id.cutButton);
		cutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cut and copy only record the mode and switch the bar to paste; the files are
				// written when paste is pressed in the target folder.
				copyingState = 2;
				showPasteMode();
			}
		});
		
		copyButton = findViewById(R.id.copyButton);
		copyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				copyingState = 1;
				showPasteMode();
			}
		});
		
		pasteButton = findViewById(R.id.pasteButton);
		pasteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pasteFiles();
			}
		});
		
		newFolderView = findViewById(R.id.newFolderView);
		newFolderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordDialogs.createInputDialog(MainActivity.this, getString(R.string.app_name),getString(R.string.name_text), new PasswordDialogs.InputListener() {
					@Override
					public void onCancel() {
					}
					
					@Override
					public void onInput(String name) {
						if(name == null || name.length() <= 0) return;
						// The new folder is added straight to the list rather than by reloading;
						// mkdir fails if the name already exists, and then nothing changes.
						File file = new File(explorer.getCurrentPath().concat("/").concat(name));
						if(!file.mkdir()) return;
						FileItem item = new FileItem();
						item.setFile(file);
						item.setLabel(ResourceStrings.drawableUri(R.drawable.folder));
						fileItems.add(item);
						fileAdapter.notifyDataSetChanged();
						listView.post(new Runnable() {
							@Override
							public void run() {
								// Posted so the scroll to the appended row runs after the adapter
								// refresh.
								listView.setSelectionFromTop(fileItems.size()-1, 0);
							}
						});
					}
				}).show();
			}
		});
		
		deleteButton = findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordDialogs.createConfirmDialog(MainActivity.this, getString(R.string.app_name),
						getString(R.string.confirm_delete_text), new PasswordDialogs.ConfirmListener() {

							@Override
							public void onPositive(DialogInterface dialog) {
								deleteCheckedFiles();
							}

							@Override
							public void onNegative(DialogInterface dialog) {
							}
						}).show();
			}
		});
		
		View backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearCheckedItems();
			}
		});
		
		findViewById(R.id.settingsView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built on the first click; later clicks show it again if it is
				// hidden. Each setting is saved before it is applied.
				if(settingsDialog == null){
					settingsDialog = PasswordDialogs.createSettingsDialog(MainActivity.this, new PasswordDialogs.SettingsListener() {
						
						@Override
						public void onShowProgressChanged(boolean isShowingProgress) {
							prefs.edit().putBoolean("showUnrarProgress", isShowingProgress).apply();
							setShowUnrarProgress(isShowingProgress);
						}
						
						@Override
						public void onShowHiddenFilesChanged(boolean needShowHiddenFiles) {
							prefs.edit().putBoolean("showHiddenFiles", needShowHiddenFiles).apply();
							showHiddenFiles = needShowHiddenFiles;
							setShowHiddenFiles(showHiddenFiles);
						}
					});
				} else if(!settingsDialog.isShowing()){
					settingsDialog.show();
				}
			}
		});
		
		// Rebuilds the selection bar for a restored selection; the paste button shows only when a
		// copy or cut is pending.
		if(checkedFileItems != null && checkedFileItems.size() > 0){
			copyPasteLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.GONE);
		}
		if(copyingState == 1 || copyingState == 2){
			pasteButton.setVisibility(View.VISIBLE);
		} else{
			pasteButton.setVisibility(View.GONE);
		}

		// From Marshmallow on, storage loads only once write permission is granted; otherwise the
		// request under code 99 continues in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				new LoadFilesTask(explorer, new File(explorer.getExternalStorageRoot()), this).execute();
			} else {
				requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 99);
			}
		} else {
			new LoadFilesTask(explorer, new File(explorer.getExternalStorageRoot()), this).execute();
		}

		extractProgress = new ExtractProgressView(this);
		extractDialog = PasswordDialogs.createProgressDialog(extractProgress, false);
		// Cancelling with keep unchecked stops the job: an extract recreates the service, a
		// compress sends a cancel. With keep checked, the job goes on in the background and only
		// the list is refreshed.
		extractDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(!extractProgress.isKeepChecked()){
					if(!toggleButton.isChecked()){
						recreateService();						
					} else{
						cancelCompressing();
					}
				} else{
					if(toggleButton.isChecked()){
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		
        // Starts and binds the service once the dialogs it drives exist, since the connection
        // callback may show extractDialog.
        bindFileService(true);
    	ViewGroup bigdAdsLayout = (ViewGroup) findViewById(R.id.bigdAdsLayout);
    	bigAdsBanner = new BigAdsBanner(this);
    	bigAdsBanner.attachTo(bigdAdsLayout);
    	bigAdsBanner.startLoading();
        NetworkStateReceiver.addListener(this);
        showGuideIfNeeded();
	}	
	
	@Override
	public void onDestroy() {
		// Unbinds without stopping, so a running job can finish in the started service after the
		// screen closes.
		unbindFileService(false);
		super.onDestroy();
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 99: {
			// Only the single permission from request 99 is checked; on denial the list stays
			// unloaded and a toast explains why.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new LoadFilesTask(explorer, new File(explorer.getExternalStorageRoot()), this).execute();
			} else {
				Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
			}
		}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read in onCreate; checkedFileItems is saved as a Parcelable list so the
		// selection survives rotation.
		outState.putInt("mClickedZipCount", clickedZipCount);
		outState.putParcelableArrayList("mCheckedFileItems", checkedFileItems);
		outState.putInt("mCopyingState", copyingState);
		outState.putBoolean("mCompressMode", compressMode);
	}
}
