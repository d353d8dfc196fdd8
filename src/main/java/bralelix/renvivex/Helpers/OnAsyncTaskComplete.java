/*
 * Completion callback that reports an asynchronous task's outcome as one boolean.
 */
package bralelix.renvivex.Helpers;

public interface OnAsyncTaskComplete {
    public void onTaskCompleted(boolean bool);
}
