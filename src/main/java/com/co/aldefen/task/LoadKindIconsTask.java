/*
 * Downloads the kind icon zip from the given URL to StorageUtils.DOWNLOAD_ICON_ZIP_FILEPATH in the
 * background, then reports success or failure to the listener on the UI thread.
 */
package com.co.aldefen.task;

import android.os.AsyncTask;
import android.util.Log;

import com.co.aldefen.sococa.web.WebUtil;
import com.co.aldefen.utils.StorageUtils;

/**
 * for download kind's icon zip file.
 */
public class LoadKindIconsTask extends AsyncTask<String, Integer, AsyncTaskResult> {

    public static final String TAG = LoadKindIconsTask.class.getSimpleName();

    private String mApiUrl;
    private OnApiCompletionListener mListener;

    public LoadKindIconsTask(String apiUrl, OnApiCompletionListener listener) {
        mApiUrl = apiUrl;
        mListener = listener;
    }

    @Override
    protected AsyncTaskResult doInBackground(String... params) {
        AsyncTaskResult result = new AsyncTaskResult();
        result.setSuccessful(false);

        try {
            // Success means only that http2filedata returned normally; any exception it throws
            // marks the result failed.
            WebUtil.http2filedata(mApiUrl, StorageUtils.DOWNLOAD_ICON_ZIP_FILEPATH);
            result.setSuccessful(true);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccessful(false);
        }

        return result;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onApiCompletion(result);
        }
    }

}
