/*
 * Two-outcome callback with no arguments: one method for success, one for failure.
 */
package bralelix.renvivex.Helpers;

public interface AsyncCallback {
    void onSuccess();
    void onFailure();
}
