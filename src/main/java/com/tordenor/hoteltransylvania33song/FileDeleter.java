/*
 * Deletes a batch of file paths on an AsyncTask worker and reports one combined result on the main
 * thread.
 */
package com.tordenor.hoteltransylvania33song;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The callback gets true when none of them is left.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted, and a failure does not stop the loop,
            // so every path is still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
