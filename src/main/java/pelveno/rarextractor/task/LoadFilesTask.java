/*
 * Lists one directory through AndroidExplorer.listFolder on a worker thread and delivers the
 * FileItem list to a listener on the main thread. A progress dialog appears only if the listing is
 * still running 700 ms after onPreExecute, so quick listings show none. The loading flag is the
 * state shared between the worker and that delayed main-thread check.
 */
package pelveno.rarextractor.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.util.List;

import pelveno.rarextractor.AndroidExplorer;
import pelveno.rarextractor.R;
import pelveno.rarextractor.model.FileItem;

public class LoadFilesTask extends AsyncTask<Void, Void, List<FileItem>> {

    public interface LoadFilesListener {
        void onLoadStarted(File file);

        void onLoaded(List<FileItem> fileItems);
    }

    private LoadFilesListener listener;
    private AndroidExplorer explorer;
    private Dialog progressDialog;
    /**
     * Starts true, so the delayed check also shows the dialog if the worker has not begun by then.
     */
    private boolean loading = true;
    private File directory;

    public LoadFilesTask(AndroidExplorer aExplorer, File aDirectory, LoadFilesListener aListener) {
        explorer = aExplorer;
        listener = aListener;
        directory = aDirectory;
    }

    protected List<FileItem> loadFiles(Void... params) {
        loading = true;
        List<FileItem> fileItems = explorer.listFolder(directory);
        loading = false;
        return fileItems;
    }

    protected void deliverFiles(List<FileItem> result) {
        super.onPostExecute(result);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (listener != null) {
            listener.onLoaded(result);
        }
    }

    @Override
    protected List<FileItem> doInBackground(Void... params) {
        return loadFiles(params);
    }

    @Override
    protected void onPostExecute(List<FileItem> result) {
        deliverFiles(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onLoadStarted(directory);
        }
        // The Handler is created in onPreExecute, on the main thread, so the delayed check runs
        // there. For example, a 300 ms listing clears loading first and no dialog appears; a 2 s
        // listing shows it at 700 ms and deliverFiles dismisses it.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (loading) {
                    try {
                        Context context = explorer.getActivity();
                        progressDialog = ProgressDialog.show(context,
                                context.getString(R.string.app_name),
                                context.getString(R.string.loading));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, 700);
    }
}
