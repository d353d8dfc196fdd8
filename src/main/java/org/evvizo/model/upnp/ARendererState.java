package org.evvizo.model.upnp;

import java.util.Observable;

/**
 * Base of the renderer states; observers are told of every change.
 */
public abstract class ARendererState extends Observable implements IRendererState {

    protected void changed() {
        setChanged();
        notifyObservers();
    }
}
