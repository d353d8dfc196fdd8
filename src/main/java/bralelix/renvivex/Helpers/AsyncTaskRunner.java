/*
 * Runs a TaskToBeRan's single method on an AsyncTask background thread; values passed to execute
 * are ignored and nothing is returned.
 */
package bralelix.renvivex.Helpers;

import android.os.AsyncTask;

public class AsyncTaskRunner extends AsyncTask<Object, Object, Void> {

    private final TaskToBeRan _task;

    public AsyncTaskRunner(TaskToBeRan task) {
        _task = task;
    }
    @Override
    protected Void doInBackground(Object... params) {
        _task.methodToBeRan();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
