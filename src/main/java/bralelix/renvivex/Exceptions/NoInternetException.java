/*
 * Checked exception carrying only the fixed message that there is no internet.
 */
package bralelix.renvivex.Exceptions;

public class NoInternetException extends Exception {
    public NoInternetException() {
        super("No internet");
    }
}
