/*
 * Runs file deletions on an AsyncTask worker thread and reports one success flag back on the main
 * thread through DeleteCallback.
 */
package com.sellalio.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then calls onComplete on the main thread with
 * true only when every path was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Every path is tried even after a failure. File.delete returns false for a missing file
        // or a non-empty directory, and an empty list of paths gives true.
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
