/*
 * Subclasses the Cling Android UPnP service to supply its own configuration, setting remote device
 * max age to zero and a fixed registry maintenance interval, and logs each unbind before deferring
 * to the base class.
 */
package org.evvizo.model.cling;

import android.content.Intent;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

import timber.log.Timber;

public class AndroidUpnpService extends AndroidUpnpServiceImpl {

    @Override
    protected AndroidUpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration() {
            @Override
            public Integer getRemoteDeviceMaxAgeSeconds() {
                return 0;
            }

            @Override
            public int getRegistryMaintenanceIntervalMillis() {

                // Maintenance runs every 7000 ms, that is every seven seconds.
                return 7000;
            }
        };
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d(getClass().getName(), "Unbind");
        return super.onUnbind(intent);
    }
}
