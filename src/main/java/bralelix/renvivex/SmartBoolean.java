/*
 * Holds a mutable boolean that set() makes true and reset() makes false.
 */
package bralelix.renvivex;

public class SmartBoolean {

    private boolean state;

    public SmartBoolean(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }

    public void set() {
        this.state = true;
    }

    public void reset() {
        this.state = false;
    }
}
