/*
 * Checked exception with the fixed message that a network interface was null.
 */
package bralelix.renvivex.Exceptions;

public class NoInetException extends Exception {
    public NoInetException() {
        super("Network interface was null");
    }
}
