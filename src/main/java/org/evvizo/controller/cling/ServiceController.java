/*
 * Manages one process-wide controller that starts and stops a Cling UPnP Android service. resume
 * looks up the connected network interface names off the main thread, publishes them as the Cling
 * interface system property, and then binds the service through the shared ServiceListener's
 * connection. pause unbinds that same connection. Device registration and connection status are
 * handed to the listener's bound service, and destroy drops the singleton and stops the listener's
 * static media server.
 */
package org.evvizo.controller.cling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.evvizo.model.cling.AndroidUpnpService;
import org.evvizo.model.cling.UpnpServiceController;
import org.evvizo.model.upnp.ContentDirectoryDiscovery;
import org.fourthline.cling.model.meta.LocalDevice;

import bralelix.renvivex.Helpers.ConnectivityHelper;

import timber.log.Timber;

public class ServiceController extends UpnpServiceController {

    private static final String TAG = "Cling.ServiceController";
    private final Context mContext;
    private ServiceListener upnpServiceListener;

    //Singleton
    private static ServiceController mServiceController = null;

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public synchronized static ServiceController getInstance(Context context) {
        if (mServiceController == null) {
            mServiceController = new ServiceController(context);
        } else {
            return mServiceController;
        }
        return mServiceController;
    }

    private ServiceController(Context context) {
        mContext = context;
        upnpServiceListener = new ServiceListener(mContext);
    }

    @Override
    protected void finalize() {
        pause();
    }

    @Override
    public ServiceListener getServiceListener() {

        return upnpServiceListener;

    }

    @Override
    public void pause() {
        // Unbinding a connection that was never bound, or was already unbound, throws
        // IllegalArgumentException; it is logged and swallowed so super.pause still runs.
        try {
            mContext.unbindService(upnpServiceListener.getServiceConnexion());
        } catch (IllegalArgumentException e) {
            Timber.e(e, "pause: unbind failed because unBindService is a bad api");
        }
        super.pause();
    }

    @SuppressLint("CheckResult")
    @Override
    public void resume() {
        Timber.d("Start upnp service");
        // retry(3) resubscribes up to three times, so the lookup runs at most four times before
        // the error handler logs.
        Single.fromCallable(ConnectivityHelper::getConnectedInterfaceNames)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .subscribe(
                        wifiInterfaceNames-> {
                            // Names are joined with commas, e.g. wlan0 and eth0 give "wlan0,eth0";
                            // an empty list yields an empty string.
                            StringBuilder wifiInterfaceName = new StringBuilder();
                            for (String s : wifiInterfaceNames) {
                                Timber.d("wifiInterfaceName: %s", s);
                                if (wifiInterfaceName.length() == 0) {
                                    wifiInterfaceName = new StringBuilder(s);
                                } else {
                                    wifiInterfaceName.append(",");
                                    wifiInterfaceName.append(s);
                                }

                            }
                            Timber.d("resume: %s", wifiInterfaceName.toString());
                            // The property is written before binding, so it is already in place
                            // when the bound service is created.
                            System.setProperty("org.fourthline.cling.network.useInterfaces",wifiInterfaceName.toString());
                            // Bind cling to interface
                            Intent intent = new Intent(mContext, AndroidUpnpService.class);
                            mContext.bindService(intent, upnpServiceListener.getServiceConnexion(), Context.BIND_AUTO_CREATE);
                        },
                        throwable ->
                                Timber.e(throwable, "accept: Getting wifi interface name failed after 3 times")
                );


        // Runs at once, before the asynchronous interface lookup and binding complete.
        super.resume();
    }

    @Override
    public void addDevice(LocalDevice device) {
        // Goes through the listener's bound service, so it relies on the connection already being
        // established; isConnected reports that state.
        this.upnpServiceListener.getAndroidUpnpService().getRegistry().addDevice(device);
    }

    @Override
    public void removeDevice(LocalDevice device) {
        this.upnpServiceListener.getAndroidUpnpService().getRegistry().removeDevice(device);
    }

    @Override
    public boolean isConnected() {
        return this.upnpServiceListener.isConnected();
    }

    /**
     * Method called to destroy the controller
     */
    public void destroy() {
        // Clearing the field lets the next getInstance build a fresh controller; the service
        // connection is not unbound here.
        mServiceController = null;
        if (ServiceListener.getMediaServer() != null) {
            ServiceListener.getMediaServer().stop();
            ServiceListener.setMediaServer(null);
        }
    }

    @Override
    public ContentDirectoryDiscovery getContentDirectoryDiscovery() {
        // This controller always returns null here.
        return null;
    }
}
