/*
 * Single no-argument, no-result unit of work that AsyncTaskRunner runs in the background.
 */
package bralelix.renvivex.Helpers;

public interface TaskToBeRan {
    void methodToBeRan();
}
