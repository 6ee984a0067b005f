/*
 * AsyncTask that deletes the file at the path passed as its first parameter on a background
 * thread. The result goes to a DeleteCallback on the main thread. Cancelling skips the delete if
 * it has not yet started and drops the callback.
 */
package com.mivorio.dev245803.app290233;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask implements Cancellable {
    private DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        File fileToDelete = new File((String) params[0]);
        // If the task is already cancelled, the file is kept and false is returned.
        return new Boolean(!isCancelled() ? fileToDelete.delete() : false);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean fileDeleted = (Boolean) result;
        if (!isCancelled() && this.callback != null) {
            this.callback.onDeleted(fileDeleted.booleanValue());
        }
    }

    @Override
    protected final void onCancelled() {
        this.callback = null;
    }
}
