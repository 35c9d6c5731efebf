/*
 * Runs one archive compression off the main thread with a progress dialog around it. onPreExecute
 * tells the listener it started and shows the dialog, doInBackground passes the first three string
 * arguments to ZipUtils.compressArchive, and onPostExecute closes the dialog and hands the
 * returned status code to the listener.
 */
package pelveno.rarextractor.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import pelveno.rarextractor.R;
import pelveno.rarextractor.util.DebugLog;

import talmevex.study.sevenzip.ZipUtils;

public class CompressTask extends AsyncTask<String, Void, Integer> {

    public interface CompressListener {
        void onStart();

        void onFinished(int status);
    }

    private CompressListener listener;
    private Dialog progressDialog;
    private Context context;

    public CompressTask(Context aContext, CompressListener aListener) {
        listener = aListener;
        context = aContext;
    }

    /**
     * Needs at least three strings; fewer throw ArrayIndexOutOfBoundsException on the worker
     * thread. The third argument given to compressArchive is always null.
     */
    protected Integer compress(String... params) {
        int status = ZipUtils.compressArchive(params[0], params[1], null, params[2]);
        DebugLog.log("Compress7ZipTask", "status=" + status);
        return status;
    }

    protected void handleResult(Integer status) {
        super.onPostExecute(status);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (listener != null) {
            listener.onFinished(status);
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        return compress(params);
    }

    @Override
    protected void onPostExecute(Integer status) {
        handleResult(status);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
        
        try {
            // The dialog is cancelable, but no cancel handler is set, so dismissing it does not
            // stop the compression.
            progressDialog = ProgressDialog.show(context, "7-zip",
                    context.getString(R.string.zip_title), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
