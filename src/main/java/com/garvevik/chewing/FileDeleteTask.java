package com.garvevik.chewing;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread and reports the result on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(final FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. The result is false when the file is missing or could not
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // This runs on the main thread, after doInBackground returns.
        listener.onDeleted(result);
    }
}
