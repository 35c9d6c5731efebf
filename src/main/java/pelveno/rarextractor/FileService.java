/*
 * Runs archive extraction and compression as a bound Android service that clients drive through
 * Messenger messages. Each extraction or compression request posts a notification, calls
 * startForeground, and queues the work on a thread pool. Extractions run one at a time on a
 * single-thread executor: ZIP, then RAR, then tar variants, falling back to a 7-Zip extractor when
 * the first attempt fails. Compressions run in parallel on a cached pool as ZIP or tar.gz. All
 * jobs share one notification builder and a progress-lock-guarded count of running jobs, and they
 * report percentages back through each request's replyTo messenger.
 */
package pelveno.rarextractor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import dauroi.common.utils.FileUtils;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import pelveno.rarextractor.util.DebugLog;
import talmevex.study.sevenzip.ZipUtils;
import talmevex.study.unrar.RarFile;

public class FileService extends Service {

	private static final String TAG = FileService.class.getName();
	/**
	 * Turns byte counts into notification updates and UI progress messages for one job. Its string
	 * fields call getString at construction, so instances are only built from onCreate onward.
	 */
	class ProgressTracker {
		int notificationId;
		String fileName;
		Message requestMessage;
		String filePath;
		final String extractingText = getString(R.string.extracting_with_colon);
		final String zipProgressText = getString(R.string.zip_progress_text);
		boolean isZip = false;
		int lastProgress = 0;
		
		public int getLastProgress(){
			return lastProgress;
		}

		/**
		 * The 100% branch always fires, which lets callers force completion. Below 100, the
		 * notification only updates when the total rises, so repeated or falling values do not
		 * redraw it. Reaching 100 also decrements the shared running-job count, clamped at 0, so
		 * each job must reach 100 at most once.
		 */
		public void notifyProgress(String entryName, int extractedEntryProgress, int totalProgress) {
			if (totalProgress >= 100) {
				lastProgress = totalProgress;
				mBuilder.setContentTitle(fileName);
				if(!isZip)
					mBuilder.setContentText(getString(R.string.extract_complete));
				else
					mBuilder.setContentText(getString(R.string.zip_complete_text));
				mBuilder.setProgress(0, 0, false);
				mNotifyMgr.notify(notificationId, mBuilder.build());
				
				synchronized (progressLock) {
					// decrease count
					mCountForegroundService--;
					if (mCountForegroundService < 0) {
						mCountForegroundService = 0;
					}
				}
			} else if (totalProgress > lastProgress) {
				mBuilder.setContentTitle(fileName);
				mBuilder.setProgress(100, totalProgress, false);
				if(!isZip)
					mBuilder.setContentText(extractingText + " " + totalProgress + "%");
				else
					mBuilder.setContentText(zipProgressText + " " + totalProgress + "%");

				lastProgress = totalProgress;
				mNotifyMgr.notify(notificationId, mBuilder.build());
			}
			// Compression progress is always forwarded, but extraction progress is dropped once
			// the shared cancel flag is set. After an extraction reaches 100 the flag is set too,
			// so late callbacks from the finished job send nothing until the next start clears it.
			// In stop-when-idle mode nothing is forwarded.
			if ((isZip || !mCancelledExtractFile) && !mStopWhenIdle) {
				if (totalProgress >= 100 && !isZip) {
					mCancelledExtractFile = true;
				}
				// Send message to UI
				Message resultMessage = Message.obtain(null, 103);
				Bundle bundle = new Bundle();
				bundle.putString("entryName", entryName);
				bundle.putInt("extractedEntryProgress", extractedEntryProgress);
				bundle.putInt("totalProgress", totalProgress);
				bundle.putString("filePath", filePath);
				resultMessage.setData(bundle);

				try {
					requestMessage.replyTo.send(resultMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				// In idle mode the service stops itself after the last running job completes,
				// meaning its 100% call brought the count below 1.
				if (mStopWhenIdle && totalProgress >= 100 && mCountForegroundService < 1) {
					stopSelf();
				}
			}

		}

		/**
		 * Must be called before any notifyProgress of a new job. It resets lastProgress to 0 so
		 * the first rising percentage is shown. It looks up the notification id registered for the
		 * path by the request handler, falling back to id 9 if the path is not registered.
		 */
		public void start(String path, Message message, boolean isZip) {
			if(!isZip)
				mCancelledExtractFile = false;
			this.lastProgress = 0;
			Integer notifyId = mNotificationIdMapping.get(path);
			if (notifyId != null) {
				this.notificationId = notifyId.intValue();
			} else {
				this.notificationId = 9;
			}
			this.fileName = new File(path).getName();
			this.requestMessage = message;
			this.filePath = path;
			this.isZip = isZip;
		}
	}

    private String mPassword;
    private String mPath;
    private String mExtractedFolder;
    private RarFile mRarFile;

    private NotificationManager mNotifyMgr;
    private Notification.Builder mBuilder;
    
    private ProgressMonitor mProgressMonitor;
    private ZipFile mZipArchive;

    /**
     * Guards every change to mCountForegroundService, which is touched from the handler thread and
     * from worker threads.
     */
    private final Object progressLock = new Object();
    
    private ProgressTracker mProgressTracker;
    /**
     * Archive type code: 1 is RAR, 2 is ZIP, 4 is tar.gz, 5 is tar.bz2, and 6 is plain tar, as
     * assigned by the detection code below.
     */
    private int mArchiveType = 0;

    /**
     * One flag shared by all extractions. It is cleared when a job starts and set on cancel or
     * completion, and the read loops poll it between chunks.
     */
    private boolean mCancelledExtractFile = false;
    private boolean mCancelledZip = false;
    /**
     * Starts true, so progress messages are only sent after a client sends code 107.
     */
    private boolean mStopWhenIdle = true;

    // The value of the dictionary is the notification id
    private ConcurrentHashMap<String, Integer> mNotificationIdMapping = new ConcurrentHashMap<String, Integer>();
    /**
     * Ids are handed out from 1 upwards and never reused while the service lives.
     */
    private int mNotificationNextId = 1;
    /**
     * Number of queued or running jobs. It is incremented when a request is queued and decremented
     * on completion or failure; extraction requests warn the user when it is already above zero.
     */
    private int mCountForegroundService = 0;
    private String mCurrentEntryName = "";
    private boolean mShowUnrarProcess = false;
    
    private static ExecutorService singleThreadExecutor;
    private static ExecutorService cachedThreadPool;

    /**
     * Binding clients get this messenger's binder, so all requests arrive on the handler's
     * main-thread looper.
     */
    private final Messenger mMessenger = new Messenger(new MainHandler());
    
    class MainHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		// Codes 106 and 107 toggle idle mode, 100 extracts, 101 checks for a password, 105
    		// cancels extraction, 108 and 109 start and cancel compression, and 111 sets the
    		// unrar-progress option.
    		DebugLog.log(TAG, "what="+msg.what);
    		
    		switch (msg.what) {
    		case 106:
    			mStopWhenIdle = true;
    			break;
			case 107:
				mStopWhenIdle = false;
				setShowUnrarProcess(msg);
				break;
			case 100:
				processExtractRequest(msg);
				break;
			case 101:
				checkNeedPassword(msg);
				break;
			case 105:
				cancelExtraction(msg);
				break;
			case 108:
				// The cancel flag is shared, so it is cleared before each new compression request.
				// Code 109 then stops every running compression at its next chunk.
				mCancelledZip = false;
				processZipRequest(msg);
				break;
			case 109:
				mCancelledZip = true;
				break;
			case 111:
				setShowUnrarProcess(msg);
				break;
			default:
				super.handleMessage(msg);
			}
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log(TAG, "onCreate");
        // The executors are static but created per onCreate and shut down in onDestroy. Any
        // request arriving outside that window would hit a null executor.
        singleThreadExecutor = Executors.newSingleThreadExecutor(); 
        cachedThreadPool = Executors.newCachedThreadPool();

        Intent intent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent =  PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // One builder is reused by every job, so each update sets its own title, text and progress
        // before build().
        mBuilder = new Notification.Builder(this).setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentIntent(pendingIntent);
        
        mProgressTracker = new ProgressTracker();
    }

	@Override
    public void onDestroy() {
		// shutdown lets queued tasks run to completion but rejects new submissions.
		singleThreadExecutor.shutdown();
		singleThreadExecutor = null;
		cachedThreadPool.shutdown();
		cachedThreadPool = null;
        DebugLog.log(TAG, "onDestroy");
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        DebugLog.log(TAG, "onRebind");
    }

    /**
     * Result of inspectArchive. The type uses the same codes as mArchiveType, with 0 when no
     * format is recognised.
     */
    public static class ArchiveInfo {
    	public int type = 0;
    	public boolean needPassword = false;
    	public String password = null;
    	
    	public ArchiveInfo(){
    		
    	}
    	
    	public ArchiveInfo(int type, boolean needPassword){
    		this.type = type;
    		this.needPassword = needPassword;
    	}
    }
    
	/**
	 * Detects the archive type of the given file and whether it needs a password.
	 * 
	 * @param path
	 * @return
	 */
	public static ArchiveInfo inspectArchive(String path) {
		// Detection order matters. A valid ZIP wins first, then the RAR check, then a gzip header
		// probe. Only when that probe throws does the file name decide between plain tar and
		// tar.bz2.
		ZipFile zipArchive = null;
		try {
			zipArchive = new ZipFile(path);
		} catch (ZipException e) {
			e.printStackTrace();
		}
		if (zipArchive != null && zipArchive.isValidZipFile()) {
			try {
				return new ArchiveInfo(2, zipArchive.isEncrypted());
			} catch (ZipException e) {
				e.printStackTrace();
			}
		} else if (RarFile.isRarFile(path)) {
			return new ArchiveInfo(1, RarFile.nativeIsNeedPassword(path));
		} else {
			FileInputStream probe = null;
			try {
				probe = new FileInputStream(path);
				// The commons-compress gzip constructor reads the header and throws on a non-gzip
				// stream. Reaching the next line therefore means gzip, reported as type 4 whatever
				// the inner content is.
				new GzipCompressorInputStream(probe);
				return new ArchiveInfo(4, false);
			} catch (Exception e) {
				File afile = new File(path);
				if(afile.getName().endsWith(".tar")) {
					return new ArchiveInfo(6, false);
				} else if(afile.getName().endsWith(".tar.bz2")) {
					return new ArchiveInfo(5, false);
				}
			} finally {
				closeQuietly(probe);
			}
		}
		
		// Also reached when isEncrypted throws on a ZIP or when no name suffix matches.
		return new ArchiveInfo(0, false);
	}

    private void checkNeedPassword(Message msg) {
    	// The handler's Message is recycled once handleMessage returns, so a copy is taken for use
    	// on the worker thread.
    	final Message copy = Message.obtain(msg);
    	Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Bundle bundle = copy.getData();
		        mPath = bundle.getString("filePath");
		        mPassword = bundle.getString("password");
		        mExtractedFolder = bundle.getString("extractedFolder");

		        boolean needPassword = false;
		        try {
					// Only RAR archives are checked; every other type is reported as not needing a
					// password. The check runs on the single-thread executor, so its reply waits
					// behind any running extraction.
					if (RarFile.isRarFile(mPath)) {
						mArchiveType = 1;
						needPassword = RarFile.nativeIsNeedPassword(mPath);
					} 
		        } catch(UnsatisfiedLinkError e){
		        	e.printStackTrace();
		        	FirebaseCrash.report(e);
		        }

		        Message resultMessage = Message.obtain(null, 104);
		        Bundle result = new Bundle();
		        result.putBoolean("needPassword", needPassword);
		        resultMessage.setData(result);

		        try {
		            copy.replyTo.send(resultMessage);
		        } catch (RemoteException e) {
		            e.printStackTrace();
		        }
			}
    	};
    	singleThreadExecutor.execute(runnable);
        
    }
    
    /**
     * Writes filePaths into a ZIP at targetFilePath. Entry paths are taken relative to the paths'
     * common parent. Returns true only when the archive was finished and closed without an
     * exception.
     */
    private boolean zipFiles(final ArrayList<String> filePaths, String password, String targetFilePath, Message message) {
    	InputStream is = null;
    	ZipOutputStream zos = null;
    	// Example: for /sdcard/a/x.txt and /sdcard/a/sub/z.txt the parent is /sdcard/a, so subLen
    	// is 9 and the relative paths are /x.txt and /sub/z.txt.
    	String commonParent = commonParent(filePaths);
    	int subLen = commonParent.length();
    	DebugLog.log(TAG, "zipFiles, outPath=" + targetFilePath + ", commonParent="+commonParent);
    	boolean res = false;
    	
    	ProgressTracker progressTracker = new ProgressTracker();
    	progressTracker.start(targetFilePath, message, true);
    	
    	try {
    		zos = new ZipOutputStream(new FileOutputStream(new File(targetFilePath)));
    		ZipParameters parameters = new ZipParameters();
    		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
    		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
    		// With a non-empty password every entry is AES-256 encrypted; otherwise entries are
    		// only deflated.
    		if(password != null && password.length() > 0) {
    			parameters.setEncryptFiles(true);
    			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
    			parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
    			parameters.setPassword(password);
    		}
    		int count = -1;
    		long totalLen = 0;
    		byte data[] = new byte[4096];
            // The byte total is summed over the paths as given, before any directory is expanded
            // below.
            for (String filePath : filePaths) {
            	if(!mCancelledZip)
            		totalLen += FileUtils.sizeOf(filePath);
			}
            DebugLog.log(TAG, "zipFiles, total length = "+totalLen);
            
            int lastProgress = 0;
            long currentTotalProgress = 0;
            for(int i = 0; i<filePaths.size(); i++){
            	if(mCancelledZip)
            		break;
            	File file = new File(filePaths.get(i));
            	// A directory gets no entry of its own. Its children are appended to the list,
            	// which the index loop then visits later, and the contains check keeps paths
            	// already listed from being added twice.
            	if(file.isDirectory()){
            		File[] items = file.listFiles();
            		if(items != null){
	            		for (File file2 : items) {
	            			if(!mCancelledZip && !filePaths.contains(file2.getAbsolutePath())){
	            				filePaths.add(file2.getAbsolutePath());
	            			}
						}
            		}
            		continue;
            	}
            	
            	long curLen = file.length();
            	String relativePath = file.getAbsolutePath().substring(subLen);
            	File relateFile = new File(relativePath);
            	// Keeps subfolders inside the archive. /sub/z.txt has parent /sub and goes under
            	// that folder, while /x.txt has parent / and goes at the root.
            	if(relateFile.getParent() != null && relateFile.getParent().length() > 0 && !relateFile.getParent().equals("/"))
            		parameters.setRootFolderInZip(relateFile.getParent());
            	else
            		parameters.setRootFolderInZip(null);
            	zos.putNextEntry(file, parameters);
                is = new FileInputStream(file);
                
                progressTracker.notifyProgress(filePaths.get(i), 0, lastProgress);
                
                int lastItemProgress = 0;
                long currentItemProgress = 0;
                while ((count = is.read(data)) != -1) {
                	if(mCancelledZip)
                		break;
                	zos.write(data, 0, count);
                	currentItemProgress += count;
                	currentTotalProgress += count;
                	
                	// Example: for a 10000-byte file the 4096-byte reads give 40%, 81% and 100%. A
                	// notification is sent only when this or the total percentage rises.
                	int currentItemProgressPercent = (int) ((currentItemProgress * 100.0) / curLen);
                	int currentTotalProgressPercent = (int)((currentTotalProgress * 100.0) / totalLen);
                	boolean needUpdate = false;
                	if(currentItemProgressPercent > lastItemProgress) {
                		needUpdate = true;
                		lastItemProgress = currentItemProgressPercent;
                	}
                	if(currentTotalProgressPercent > lastProgress) {
                		needUpdate = true;
                		lastProgress = currentTotalProgressPercent;
                	}
                	if(needUpdate)
                		progressTracker.notifyProgress(filePaths.get(i), lastItemProgress, lastProgress);
                }
                zos.flush();
                zos.closeEntry();

                is.close();
                is = null;
            }
            
            // Forces the single completion call when rounding or cancellation left the total below
            // 100, so the running-job count is decremented.
            if (lastProgress < 100)
				progressTracker.notifyProgress(filePaths.get(filePaths.size() - 1), 100, 100);

            zos.finish();
            
            zos.close();
            zos = null;

            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
			if(zos != null) {
				try {
					zos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
        }
    	
    	return res;
    }

    /**
     * Same traversal, relative naming and progress scheme as zipFiles, but the output is a tar
     * stream gzipped on the fly and has no password support. Returns true only after the stream
     * closes cleanly.
     */
    private boolean tarGzFiles(final ArrayList<String> filePaths, String targetFilePath, Message message) {
    	InputStream is = null;
    	TarArchiveOutputStream zos = null;
    	
    	String commonParent = commonParent(filePaths);
    	int subLen = commonParent.length();
    	DebugLog.log(TAG, "tarGzFiles, outPath=" + targetFilePath + ", commonParent="+commonParent);
    	boolean res = false;
    	mCancelledZip = false;
    	
    	ProgressTracker progressTracker = new ProgressTracker();
    	progressTracker.start(targetFilePath, message, true);
    	
    	try {
    		long totalLen = 0;
    		int count = -1;
    		byte data[] = new byte[4096];
            for (String filePath : filePaths) {
            	if(!mCancelledZip)
            		totalLen += FileUtils.sizeOf(filePath);
			}
            DebugLog.log(TAG, "tarGzFiles, total length = "+totalLen);

    		// Layering order matters: tar entries are written into the gzip stream, which writes
    		// into a buffered file stream, so one close finishes all three.
    		zos = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(targetFilePath))));
            
            int lastProgress = 0;
            long currentTotalProgress = 0;
            String currentFilePath = "";
            for(int i = 0; i<filePaths.size(); i++){
            	if(mCancelledZip)
            		break;
            	currentFilePath = filePaths.get(i);
                progressTracker.notifyProgress(filePaths.get(i), 0, lastProgress);
            	File file = new File(currentFilePath);
                long curLen = file.length();
            	
            	// Progress was already sent for this path, so directories also show up as a
            	// current entry name before their children are appended to the list.
            	if(file.isDirectory()){
            		File[] items = file.listFiles();
            		if(items != null){
	            		for (File file2 : items) {
	            			if(!mCancelledZip && !filePaths.contains(file2.getAbsolutePath())){
	            				filePaths.add(file2.getAbsolutePath());
	            			}
						}
            		}
            		continue;
            	}

            	String relativePath = currentFilePath.substring(subLen);
            	// A tar header records the entry size before the data, so the size is set from the
            	// file length before any bytes are written.
            	TarArchiveEntry entry = new TarArchiveEntry(relativePath);
                entry.setSize(curLen);
                zos.putArchiveEntry(entry);
                
                is = new FileInputStream(file);
                
                int lastItemProgress = 0;
                long currentItemProgress = 0;
                while ((count = is.read(data)) != -1) {
                	if(mCancelledZip)
                		break;
                	zos.write(data, 0, count);
                	currentItemProgress += count;
                	currentTotalProgress += count;
                	
                	int currentItemProgressPercent = (int) ((currentItemProgress * 100.0) / curLen);
                	int currentTotalProgressPercent = (int)((currentTotalProgress * 100.0) / totalLen);
                	boolean needUpdate = false;
                	if(currentItemProgressPercent > lastItemProgress) {
                		needUpdate = true;
                		lastItemProgress = currentItemProgressPercent;
                	}
                	if(currentTotalProgressPercent > lastProgress) {
                		needUpdate = true;
                		lastProgress = currentTotalProgressPercent;
                	}
                	if(needUpdate)
                		progressTracker.notifyProgress(currentFilePath, lastItemProgress, lastProgress);
                }
                zos.flush();
                zos.closeArchiveEntry();

                is.close();
            }
            
            if (lastProgress < 100)
				progressTracker.notifyProgress(currentFilePath, 100, 100);

            zos.close();

            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	closeQuietly(zos);
        	closeQuietly(is);
        }
    	
    	return res;
    }

    private void processZipRequest(Message msg) {
    	// Runs on the handler thread. The notification is shown and foreground mode entered before
    	// the work is queued, so the service is already in the foreground while the job runs.
    	final Message copy = Message.obtain(msg);
    	Bundle bundle = copy.getData();
        final ArrayList<String> filePaths = bundle.getStringArrayList("filePath");
        final String password = bundle.getString("password");
        final String targetPath = bundle.getString("extractedFolder");
        
        // Type 2, the default, builds a ZIP with zip4j; any other value builds a tar.gz.
        final int zipType = bundle.getInt("zipType", 2);

        int id;
		Integer notifyId = mNotificationIdMapping.get(targetPath);
		// A target path keeps the id it was given earlier, and a new path takes the next free id.
		// The tracker's start later finds the same id by path.
		if (notifyId == null || notifyId.intValue() == 0) {
			notifyId = mNotificationNextId;
			mNotificationNextId++;
			mNotificationIdMapping.put(targetPath, notifyId);
		}
		id = notifyId.intValue();
        String fileName = new File(targetPath).getName();

        String zipProgressText = getString(R.string.zip_progress_text);
        mBuilder.setContentTitle(fileName);
        mBuilder.setContentText(zipProgressText.concat(" 0%"));
        mBuilder.setProgress(100, 0, false);
        Notification notification = mBuilder.build();
		startForeground(id, notification);
		mNotifyMgr.notify(id, notification);
        
        Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				if(zipType == 2) {
					zipFiles(filePaths, password, targetPath, copy);
				} else {
					tarGzFiles(filePaths, targetPath, copy);
				}
			}
		};
		
		// The count must be raised before the job runs. Otherwise its completion decrement could
		// run first, be clamped at 0, and leave the count one too high.
		synchronized (progressLock) {
			// increase count
			mCountForegroundService++;
		}
        cachedThreadPool.execute(runnable);
    }
    
	/**
	 * Extracts a tar, tar.gz (type 4) or tar.bz2 (type 5) archive into outPath. Any other type
	 * reads the file as plain tar. Returns false on any exception, including a failed path check.
	 */
	private boolean decompressTar(String filePath, String outPath, int tarType, Message message) {
		DebugLog.log(TAG, "decompress, path=" + filePath+", tarType="+tarType);
		
		boolean res = false;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		
		try {
			mProgressTracker.start(filePath, message, false);
			long totalSize = 0;
			fin = new FileInputStream(new File(filePath));
			InputStream in = null;
			// The decompressor is chosen from the type code, not from the file content.
			if(tarType == 4) {
				in = new GZIPInputStream(fin);
			} else if(tarType == 5) {
				in = new BZip2CompressorInputStream(fin);
			} else
				in = fin;
			TarArchiveInputStream archive = new TarArchiveInputStream(in);
			mCancelledExtractFile = false;
			TarArchiveEntry entry = null;
			// First pass: tar streams are sequential, so entry sizes are summed here to give the
			// total, and the file is then opened again for the real pass.
			while ((entry = archive.getNextTarEntry()) != null && !mCancelledExtractFile) {
				totalSize += entry.getSize();
			}
			archive.close();
			
			byte data[] = new byte[4096];
			int count = -1;
			File targetFolder = new File(outPath);
			if (!targetFolder.exists()) {
				targetFolder.mkdirs();
			}

			int lastPercent = 0;
			int currentPercent = 0;
			long totalRead = 0;
			long currentRead = 0;
			fin = new FileInputStream(new File(filePath));
			if(tarType == 4) {
				in = new GZIPInputStream(fin);
			} else if(tarType == 5) {
				in = new BZip2CompressorInputStream(fin);
			} else
				in = fin;
			archive = new TarArchiveInputStream(in);
			while ((entry = archive.getNextTarEntry()) != null && !mCancelledExtractFile) {
				if(entry.isDirectory()) {
					File dir = new File(targetFolder, entry.getName());
					// Entries whose resolved path falls outside the target folder are skipped
					// without being written.
					if(!isInsideFolder(targetFolder, dir)) {
						continue;
					}
					if(!dir.exists()) {
						dir.mkdirs();
					}
					continue;
				}
				String relativePath = entry.getName();
				File targetFile = new File(targetFolder, relativePath);
				if(!isInsideFolder(targetFolder, targetFile)) {
					continue;
				}
				long fileLen = entry.getSize();
				currentRead = 0;
				int lastItemPercent = 0;
				mProgressTracker.notifyProgress(entry.getName(), 0, lastPercent);
				
				if(!targetFile.getParentFile().exists()) {
					targetFile.getParentFile().mkdirs();
				}
				fout = new FileOutputStream(targetFile);
				
				// TarArchiveInputStream.read returns -1 at the end of the current entry, so this
				// loop copies exactly one entry.
				while ((count = archive.read(data)) != -1 && !mCancelledExtractFile) {
					fout.write(data, 0, count);
					boolean needUpdate = false;
					currentRead += count;
					totalRead += count;
					// Example: entries of 3000 and 1000 bytes give totalSize 4000. The first entry
					// ends at 100% item and 75% total, and the second brings the total to 100%.
					currentPercent = (int)((100.0*currentRead)/fileLen);
					if(currentPercent > lastItemPercent) {
						lastItemPercent = currentPercent;
						needUpdate = true;
					}
					currentPercent = (int)((100.0*totalRead)/totalSize);
					if(currentPercent > lastPercent){
						lastPercent = currentPercent;
						needUpdate = true;
					}
					if(needUpdate)
						mProgressTracker.notifyProgress(entry.getName(), lastItemPercent, lastPercent);
				}
				fout.close();
			}
			
			// Fires completion when no chunk reached 100%, such as an empty archive. entry is null
			// once the stream is exhausted, hence the empty name.
			if (lastPercent < 100) {
				mProgressTracker.notifyProgress(entry != null ? entry.getName() : "", 100, 100);
			}
			archive.close();
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fin);
			closeQuietly(fout);
		}

		return res;
	}
	
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both paths are canonicalised so .. and symbolic links are resolved. The separator-terminated
	 * prefix keeps /out from matching /outside: /out/../etc resolves to /etc and is rejected.
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = new File(folder, "").getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Returns true only if zip4j's monitor reports RESULT_SUCCESS after its worker thread leaves
	 * the busy state.
	 */
	private boolean extractZip(String filePath, String password, String outPath, Message msg) {
		boolean res = false;
		mProgressTracker.start(filePath, msg, false);
		try {
			mZipArchive = new ZipFile(mPath);

			if (password != null && password.length() > 0)
				mZipArchive.setPassword(password);

			// zip4j takes no monitor of its own: extract in its thread and poll its monitor
			mZipArchive.setRunInThread(true);
			mProgressMonitor = mZipArchive.getProgressMonitor();
			mZipArchive.extractAll(outPath);
			String currentEntryName = "";
			// Polls every 50 ms. Values of 100 are held back so that completion, which decrements
			// the running-job count, fires only once, after success is known.
			while (mProgressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
				if (mProgressMonitor.getFileName() != null)
					currentEntryName = mProgressMonitor.getFileName();
				int totalProgress = mProgressMonitor.getPercentDone();
				if (totalProgress < 100)
					mProgressTracker.notifyProgress(currentEntryName, totalProgress, totalProgress);
				Thread.sleep(50);
			}
			res = mProgressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
			if (res)
				mProgressTracker.notifyProgress(currentEntryName, 100, 100);
		} catch (ZipException | InterruptedException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Extracts a RAR through the native wrapper. The anonymous subclass routes each progress
	 * callback to the shared tracker and remembers the last entry name for the final call.
	 */
	private boolean extractRar(String filePath, String password, String outPath, Message msg) {
		boolean res = false;
		
		try {
			mProgressTracker.start(filePath, msg, false);
			mRarFile = new RarFile(filePath, password) {

				@Override
				protected void updateExtractingProgressCallbackFromNative(String currentEntryName,
						int currentEntryProgress, int totalProgress) {
					mProgressTracker.notifyProgress(currentEntryName, currentEntryProgress, totalProgress);
					FileService.this.mCurrentEntryName = currentEntryName;
				}
			};
			res = mRarFile.extractFile(outPath);			
			// Sends completion only if the callbacks never reported 100, so the job is counted
			// down exactly once.
			if (res && mProgressTracker.getLastProgress() < 100) 
				mProgressTracker.notifyProgress(mCurrentEntryName, 100, 100);
			mRarFile.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return res;
	}
    
	/**
	 * Fallback extractor. The returned bundle carries resultCheckPassword: 1003 on success, 1001
	 * if a password was given and extraction failed, 1000 if one was needed but not given, and
	 * 1002 otherwise.
	 */
	private Bundle extractUsing7Zip(String filePath, String toFilePath, String password, int notifyId, boolean needPassword) {
		DebugLog.log(TAG, "extractUsing7Zip, needPass="+needPassword+", password="
				+ (password != null && password.length() > 0 ? "***" : password));
		Bundle result = new Bundle();
		File sourceFile = new File(filePath);
		String fileName = sourceFile.getName();

		int res = ZipUtils.extractWithPassword(filePath, toFilePath, password);
		// A zero return from ZipUtils is success; reporting 100% then completes the job in the
		// tracker.
		if(res == 0) {
			result.putInt("resultCheckPassword", 1003);
			mProgressTracker.notifyProgress(fileName, 100, 100);
			DebugLog.log(TAG, "Extract using 7zip successfully.");
		} else {
			// Failure text is chosen in this order: a supplied password is assumed wrong before
			// the missing-password case is considered.
			if(password != null && password.length() > 0) {
				result.putInt("resultCheckPassword", 1001);
				mBuilder.setContentText(getString(R.string.password_incorrect));
			} else if(needPassword) {
				result.putInt("resultCheckPassword", 1000);
				mBuilder.setContentText(getString(R.string.need_password));
			} else{
				result.putInt("resultCheckPassword", 1002);
				mBuilder.setContentText(getString(R.string.extract_fail));
			}
			mBuilder.setContentTitle(fileName);
			mBuilder.setProgress(0, 0, false);
			mNotifyMgr.notify(notifyId, mBuilder.build());
			DebugLog.log(TAG, "Extract using 7zip fail.");
		}
		
		return result;
	}
	
	/**
	 * Returns the longest common path prefix cut back to its last slash, or the parent of a single
	 * path. Returns null for an empty or null list.
	 */
	private String commonParent(List<String> filePaths) {
		if(filePaths == null || filePaths.size() < 1)
			return null;
		if(filePaths.size() == 1){
			return new File(filePaths.get(0)).getParent();
		}
		
		String result = null;
		int minLen = Integer.MAX_VALUE;
		for (String filePath : filePaths) {
			minLen = Math.min(minLen, filePath.length());
		}
		StringBuffer commonPrefix = new StringBuffer();
		// Compares character by character up to the shortest length and stops at the first
		// mismatch.
		for(int i = 0; i<minLen; i++){
			char c = filePaths.get(0).charAt(i);
			boolean common = true;
			for (String filePath : filePaths) {
				if(filePath.charAt(i) != c) {
					common = false;
					break;
				}
			}
			if(common)
				commonPrefix.append(c);
			else
				break;
		}
		// Example: /sdcard/a/x.txt and /sdcard/a/y.txt share /sdcard/a/, which is cut at index 9
		// to /sdcard/a. With no slash in the prefix, the whole prefix is kept.
		int index = commonPrefix.lastIndexOf("/");
		result = commonPrefix.substring(0, index<0?commonPrefix.length():index);
		
		return result;
	}
	
	/**
	 * Only the first cancel acts while a job is running. It sets the flag the read loops poll,
	 * asks the service to stop once unbound, and cancels any zip4j or RAR extraction object.
	 */
	private void cancelExtraction(Message msg){
		if(!mCancelledExtractFile) {
			mCancelledExtractFile = true;
			this.stopSelf();
			if(mZipArchive != null){
        		mZipArchive.getProgressMonitor().cancelAllTasks();
        	}
			if(mRarFile != null){
    			mRarFile.stopExtracting();
    		}
		}
	}
    
    /**
     * Registers a notification id for the path, enters the foreground, and queues the job on the
     * single-thread executor. Extractions therefore run one after another.
     */
    private void processExtractRequest(Message msg) {
    	final Message copy = Message.obtain(msg);
    	Bundle bundle = copy.getData();
    	final String path = bundle.getString("filePath");
    	final String password = bundle.getString("password");
    	final String extractedFolder = bundle.getString("extractedFolder");

		int id;
		Integer notifyId = mNotificationIdMapping.get(path);
		if (notifyId == null || notifyId.intValue() == 0) {
			notifyId = mNotificationNextId;
			mNotificationNextId++;
			mNotificationIdMapping.put(path, notifyId);
		}
		id = notifyId.intValue();

		String fileName = new File(path).getName();

		String text = getString(R.string.extracting_with_colon);
		mBuilder.setContentTitle(fileName);
		mBuilder.setContentText(text.concat(" 0%"));
		mBuilder.setProgress(100, 0, false);
		Notification notification = mBuilder.build();
		startForeground(id, notification);
		mNotifyMgr.notify(id, notification);

        // Writes the shared mPath, mPassword and mExtractedFolder fields, which extractZip and
        // checkNeedPassword also use.
        Runnable runnable = new Runnable() {
			@Override
			public void run() {
				
				mPath = path;
		        mPassword = password;
		        mExtractedFolder = extractedFolder;
				boolean needPassword = false;
				DebugLog.log(TAG, "processExtractFileRequest, mPath=" + mPath
						+ ", password=" + (mPassword != null && mPassword.length() > 0 ? "***" : mPassword)
						+", extracted folder="+mExtractedFolder+", mUnregister="+mStopWhenIdle);
				
				ZipFile zipArchive = null;
		        try {
		        	zipArchive = new ZipFile(mPath);
		        	if(mPassword != null && mPassword.length() > 0) {
		        		zipArchive.setPassword(mPassword);
					}
				} catch (ZipException e) {
					e.printStackTrace();
					zipArchive = null;
				}
		        
				boolean result = false;
				// The first path uses zip4j when the file is a valid ZIP, then RAR, then tar by
				// file-name suffix. Any other name is treated as plain tar.
				if (zipArchive != null && zipArchive.isValidZipFile()) {
					mArchiveType = 2;
					try {
						needPassword = zipArchive.isEncrypted();
						result = extractZip(mPath, mPassword, mExtractedFolder, copy);
					} catch (ZipException e) {
						e.printStackTrace();
					}
				}
				
				else if (RarFile.isRarFile(mPath)) {
					mArchiveType = 1;
					needPassword = RarFile.nativeIsNeedPassword(mPath);
					// With unrar progress turned off, RAR skips the native extractor, and the
					// false result sends it straight to the 7-Zip fallback.
					if(mShowUnrarProcess)
						result = extractRar(mPath, mPassword, mExtractedFolder, copy);
					else
						result = false;
					
				}
				else {
					File afile = new File(mPath);
					if(afile.getName().endsWith(".tar.gz")) {
						mArchiveType = 4;
					} else if(afile.getName().endsWith(".tar.bz2")) {
						mArchiveType = 5;
					} else
						mArchiveType = 6;
					result = decompressTar(mPath, mExtractedFolder, mArchiveType, copy);
				}
				
				Bundle bundleData = new Bundle();
				
				// Code 110 tells the client the first attempt failed before 7-Zip retries. The
				// tracker is restarted so the retry's progress starts again from 0.
				if(needPassword && !result) { // maybe wrong password
					Message msgCancel = Message.obtain(null, 110);
					try {
						copy.replyTo.send(msgCancel);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					// A null password is passed to 7-Zip as an empty string.
					mProgressTracker.start(path, copy, false);
					if(mPassword != null && mPassword.length() > 0)
						bundleData = extractUsing7Zip(path, extractedFolder, mPassword, id, needPassword);
					else
						bundleData = extractUsing7Zip(path, extractedFolder, "", id, needPassword);
				}
				else if (!result) {
		    		Message msgCancel = Message.obtain(null, 110);
					try {
						copy.replyTo.send(msgCancel);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mProgressTracker.start(path, copy, false);
					bundleData = extractUsing7Zip(path, extractedFolder, "", id, false);
				} 
				else {
					bundleData.putInt("resultCheckPassword", 1003);
				}
				
				if(!result && bundleData.getInt("resultCheckPassword") != 1003) { // 7-Zip's 100% counted this task down already
					synchronized (progressLock) {
						// decrease count
						mCountForegroundService--;
						if (mCountForegroundService < 0) {
							mCountForegroundService = 0;
						}
					}
				}

				Message resultMessage = Message.obtain(null, 102);
				resultMessage.setData(bundleData);

				try {
					copy.replyTo.send(resultMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Foreground mode and all notifications are dropped only when no path is left in
				// the id map, which also holds compression targets.
				mNotificationIdMapping.remove(path);
				if (mNotificationIdMapping.isEmpty()) {
					stopForeground(true);
					mNotifyMgr.cancelAll();
				}
			}
		};

		// Warns that the new archive will wait behind the jobs already counted.
		if (mCountForegroundService > 0) {
			try {
				if (getApplicationContext() != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.warning_add_more_file_extract), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		synchronized (progressLock) {
			// increase count
			mCountForegroundService++;
		}
        // Queued behind any extraction or password check already on this executor.
        singleThreadExecutor.execute(runnable);
    }
    
    /**
     * When true, RAR files go through the native extractor with progress callbacks; when false,
     * they go through 7-Zip. A missing key means false.
     */
    private void setShowUnrarProcess(Message msg) {
    	final Message copy = Message.obtain(msg);
		mShowUnrarProcess = copy.getData().getBoolean("showUnrarProcess", false);
    }

}
