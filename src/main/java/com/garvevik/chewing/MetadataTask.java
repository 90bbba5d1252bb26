package com.garvevik.chewing;

import android.os.AsyncTask;

/**
 * Reads one item's metadata in the background. The callback is called on the worker thread, from
 * doInBackground: Audio95254 posts its dialog and toast work to its own handler.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {

    public interface Callback {
        void onSuccess(StreamMetadata metadata);

        void onError(Exception error);
    }

    private final Callback callback;

    public MetadataTask(final Callback callback) {
        this.callback = callback;
    }

    /** Throws when the item cannot be read; the message goes to onError. */
    protected abstract StreamMetadata read(Params param) throws Exception;

    @Override
    protected final Void doInBackground(final Params... params) {
        StreamMetadata metadata = null;
        Exception error = null;
        try {
            // Only the first parameter is read.
            metadata = this.read(params[0]);
        } catch (Exception e) {
            error = e;
        }
        // A task cancelled with the progress dialog must not bring up the info dialog or a toast.
        if (!this.isCancelled()) {
            if (error == null) {
                this.callback.onSuccess(metadata);
            } else {
                this.callback.onError(error);
            }
        }
        // There is no result and no onPostExecute work; all reporting is done by the callback.
        return null;
    }
}
