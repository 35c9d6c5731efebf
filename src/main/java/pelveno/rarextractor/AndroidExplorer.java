/*
 * Lists a folder's contents as FileItem rows, picks an icon URI for each entry and opens files in
 * other apps through an ACTION_VIEW intent. listFolder records the listed folder as the current
 * path and labels known archive and disk-image extensions directly. For other files it asks
 * getFileType, which queries the PackageManager for a viewer and caches that viewer's label and
 * icon per extension. The object is Parcelable so an activity can keep its icon URIs and paths
 * across recreation. The Activity itself is not parcelled and must be set again with setActivity.
 */
package pelveno.rarextractor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import dauroi.common.util.ResourceStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import pelveno.rarextractor.model.FileItem;
import pelveno.rarextractor.model.FileMetadata;

public class AndroidExplorer implements Parcelable
{
	private static final String className = AndroidExplorer.class.getSimpleName();
	
	// A global FileType cache
	private static final HashMap<String, FileMetadata> fileTypeCache = new HashMap<String, FileMetadata>();

	private boolean cancelled = false;
	
	private Activity activity;
	
	private String scriptIcon, emptyIcon, folderIcon, zipIcon, rarIcon, databaseIcon, tarIcon, textIcon, isoIcon, sevenZipIcon, apkIcon;
	
	/**
	 * currentPath stays at the external storage root until listFolder is called.
	 */
	private String externalStorageRoot = Environment.getExternalStorageDirectory().getPath();
	private String currentPath = externalStorageRoot;

	private String lastPath = externalStorageRoot;

	public AndroidExplorer(Activity activity){
		this.activity = activity;
		scriptIcon = ResourceStrings.drawableUri(R.drawable.application_x_executable_script);
	    emptyIcon = ResourceStrings.drawableUri(R.drawable.empty);
		folderIcon = ResourceStrings.drawableUri(R.drawable.folder);
		zipIcon = ResourceStrings.drawableUri(R.drawable.zip);
		rarIcon = ResourceStrings.drawableUri(R.drawable.rar_icon);
		databaseIcon = ResourceStrings.drawableUri(R.drawable.database_icon);
		tarIcon = ResourceStrings.drawableUri(R.drawable.tar);
		textIcon = ResourceStrings.drawableUri(R.drawable.text_enriched);
		sevenZipIcon = ResourceStrings.drawableUri(R.drawable.ic_7zip);
		
		isoIcon = ResourceStrings.drawableUri(R.drawable.ic_iso);
		
		apkIcon = ResourceStrings.drawableUri(R.drawable.ic_apk);
	}
	
	/**
	 * Fields are read in exactly the order writeToParcel writes them (sevenZipIcon before
	 * tarIcon); changing only one side shifts every later value. activity stays null until
	 * setActivity is called.
	 */
	private AndroidExplorer(Parcel in){
		scriptIcon = in.readString();
		emptyIcon = in.readString();
		folderIcon = in.readString();
		zipIcon = in.readString();
		rarIcon = in.readString();
		sevenZipIcon = in.readString();
		tarIcon = in.readString();
		databaseIcon = in.readString();
		textIcon = in.readString();
		isoIcon = in.readString();
		apkIcon = in.readString();
		
		externalStorageRoot = in.readString();
		currentPath = in.readString();
	    lastPath = in.readString();
	}
	
	/**
	 * Returns the lower-cased text after the last '.' or space found within the final five
	 * characters. E.g. "Backup.ZIP" (length 10) scans indices 9 down to 5, finds '.' at 6 and
	 * returns "zip", while "a.tar.gz" returns "gz". A separator at index 0, as in ".c", or none in
	 * range, as in ".bashrc", gives "".
	 */
	public static String getFileExtension(String fileName) {
	  int length = fileName.length();
	  int last = length - 1;
	  int first = Math.max(0,  length - 5);
	  
	  // looks for a '.' or ' ' within the last five characters
	  int j;
	  for(j = last; j >= first; j--) {
		  if(fileName.charAt(j) == '.' || fileName.charAt(j) == ' ') {
			  break;
		  }
	  }
	  
	  if (j >= first && j > 0) {
		  return fileName.substring(j + 1, fileName.length()).toLowerCase();
	  }
	  
	  return "";
	}
	
	public Activity getActivity()
	{
	    return activity;
	}
	
	/**
	 * Resets cancelled, so a cancel stops only the listing already under way. Entries are labelled
	 * and indexed (1 for recognised archives and images, 0 otherwise), then ordered with files
	 * first and folders after, each group sorted in FileItem order. A ".." row pointing at the
	 * parent is put in front unless the folder is named "/" or has no parent. An empty or
	 * unreadable folder gives only that ".." row, if any.
	 */
	public List<FileItem> listFolder(File dir){
		cancelled = false;
		currentPath = dir.getPath();
		File[] filelist = dir.listFiles();
		ArrayList<FileItem> folderItems = new ArrayList<FileItem>();
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		if (filelist != null && filelist.length > 0) {
			for (File file : filelist) {
				if(cancelled) {
					break;
				}
				
				FileItem item = new FileItem();
				item.setFile(file);
				item.setIndex(0);
				
				String name = null;
				if(item.getName() != null) {
					name = item.getName().toLowerCase();
				}
				
				if (file.isDirectory()) {
					item.setLabel(folderIcon);
					folderItems.add(item);
				} else {
					
					if (name != null && name.endsWith(".zip")) {
						item.setLabel(zipIcon);
						item.setIndex(1);
					} else if (name != null && name.endsWith(".7z")) {
						item.setLabel(sevenZipIcon);
						item.setIndex(1);
					} else if (name != null && name.endsWith(".iso")) {
						item.setLabel(isoIcon);
						item.setIndex(1);
					} else if (name != null && name.endsWith(".bin")) {
						item.setLabel(isoIcon);
						item.setIndex(1);
					} else if (name != null && name.endsWith(".img")) {
						item.setLabel(isoIcon);
						item.setIndex(1);
					} else if (name != null && name.endsWith(".mbn")) {
						item.setLabel(isoIcon);
						item.setIndex(1);
					} else if (name != null && name.endsWith(".rar")) {
						item.setLabel(rarIcon);
						item.setIndex(1);
					} else if (name != null && name.endsWith(".apk")) {
						item.setLabel(apkIcon);
						item.setIndex(1);
					} else if (name != null && (name.endsWith(".tar.gz") || name.endsWith(".tar") ||  name.endsWith(".tar.bz2"))) {
						item.setLabel(tarIcon);
						item.setIndex(1);
					} else {
						// Other files take the icon of a viewer app when one is found; the suffix
						// checks below apply only when that icon is null.
						FileMetadata fileType = getFileType(file);
						item.setLabel(fileType.icon);
						 
				        if (fileType.icon != null) {
				          item.setLabel(fileType.icon);
				        } else if (name != null && (name.endsWith(".rc") || name.endsWith(".sh"))) {
				          item.setLabel(scriptIcon);
				        } else if (name != null && (name.endsWith(".db"))) {
				          item.setLabel(databaseIcon);
				        } else if (name.endsWith(".txt")) {
				          item.setLabel(textIcon);
				        } else {
				          item.setLabel(emptyIcon);
				        }
					}
					fileItems.add(item);
				}
			}
		}
		
		Collections.sort(fileItems);
		Collections.sort(folderItems);

		fileItems.addAll(folderItems);
		
		// getParentFile() is null for the filesystem root, so no ".." row is added there.
		if(!dir.getName().equalsIgnoreCase("/") && dir.getParentFile()!=null) {
			FileItem parentFolderItem = new FileItem() {
				@Override
				public String getName() {
					return "..";
				}
			};
			parentFolderItem.setFile(dir.getParentFile());
			parentFolderItem.setLabel(ResourceStrings.drawableUri(R.drawable.ic_back));
			fileItems.add(0, parentFolderItem);
		}
		
		return fileItems;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Viewers are queried first so startActivityForResult is attempted only when some app can
	 * handle the file; returns true only if the start did not throw.
	 */
	public boolean launchViewer(File file, String type) {
		boolean found = false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		List<ResolveInfo> resolved = queryViewers(file, type);
		if (resolved != null && resolved.size() > 0) {
			try {
				activity.startActivityForResult(intent, 9998);
				found = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return found;
	}

	public String getExternalStorageRoot() {
		return externalStorageRoot;
	}

	/**
	 * Uses the last matching activity for both label and icon. The icon is cached only when it is
	 * a BitmapDrawable holding a bitmap; otherwise icon stays null, and listFolder then falls back
	 * to its suffix rules.
	 */
	public FileMetadata loadFileType(File file, String type) {
		  String ext = getFileExtension(file.getName());
		  List<ResolveInfo> resolved = queryViewers(file, type);
		  FileMetadata fileType = new FileMetadata();
		  if ( resolved != null && resolved.size() > 0 ) {
				ResolveInfo resolveInfo = resolved.get(resolved.size() - 1);
				fileType.label = resolveInfo.loadLabel(activity.getPackageManager()).toString();
				Drawable image = resolveInfo.loadIcon(activity.getPackageManager());
				if (image != null && image instanceof BitmapDrawable) {
					BitmapDrawable imb = (BitmapDrawable) image;
					if (imb.getBitmap() != null) {
						fileType.icon = ResourceStrings.cacheIcon(activity, imb.getBitmap(), ext);
					}
				}
		  }
		  return fileType;
	}

	/**
	 * MimeTypeMap returns null for an unknown extension, and the viewer query then runs with no
	 * type.
	 */
	public boolean openFile(File file) {
		String ext = getFileExtension(file.getName());
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String mimeType = mtm.getMimeTypeFromExtension(ext);
		return launchViewer(file, mimeType);
	}
	
	public String getCurrentPath() {
		return currentPath;
	}

	public List<ResolveInfo> queryViewers(File file, String type) {
		Intent queryIntent = new Intent(Intent.ACTION_VIEW);
		queryIntent.setDataAndType(Uri.fromFile(file), type);
		PackageManager packMan = activity.getPackageManager();
		return packMan.queryIntentActivities(queryIntent, 0);
	}

	/**
	 * Results live in a static map shared by every instance and keyed by lower-case extension. An
	 * extension with no viewer is still cached, as metadata with a null icon, so it is not queried
	 * again. A file without an extension gets fresh empty metadata and is never cached.
	 */
	public FileMetadata getFileType(File file) {
		  String ext = getFileExtension(file.getName());
		  FileMetadata fileType = fileTypeCache.get(ext);
		  if ( fileType == null ) {
			  if(ext == null || ext.length() < 1) {
				  fileType = new FileMetadata();
				  return fileType;
			  }
			  MimeTypeMap mtm = MimeTypeMap.getSingleton();
			  String mimeType = mtm.getMimeTypeFromExtension(ext);
			  fileType = loadFileType(file, mimeType);
			  fileTypeCache.put(ext, fileType);
		  }
		  return fileType;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The write order must match the Parcel constructor; activity and cancelled are not written,
	 * so a restored instance starts with no activity and cancelled false.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags){
	    dest.writeString(scriptIcon);
	    dest.writeString(emptyIcon);
	    dest.writeString(folderIcon);
	    dest.writeString(zipIcon);
	    dest.writeString(rarIcon);
	    dest.writeString(sevenZipIcon);
	    dest.writeString(tarIcon);
	    dest.writeString(databaseIcon);
	    dest.writeString(textIcon);
	    dest.writeString(isoIcon);
	    dest.writeString(apkIcon);
	    dest.writeString(externalStorageRoot);
	    dest.writeString(currentPath);
	    dest.writeString(lastPath);
	}
	
	public static final Parcelable.Creator<AndroidExplorer> CREATOR = new Parcelable.Creator<AndroidExplorer>(){
		@Override
		public AndroidExplorer createFromParcel(Parcel source) {
			return new AndroidExplorer(source);
		}
		
		@Override
		public AndroidExplorer[] newArray(int size) {
			return new AndroidExplorer[size];
		}
	};
}
