/*
 * Accepts a device only if its manufacturer contains Sonos, it offers RenderingControl, and its
 * UID is not among the invisible speakers parsed from the zone group topology. The topology is
 * fetched once, through the first device that passes the Sonos check after construction or clear.
 * The parsed UID list is then reused for every later device. setDevice must be called before each
 * call.
 */
package org.evvizo.model.upnp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParserException;

import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainService;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.controller.TopologyXMLParser;

import timber.log.Timber;

public class CallableRendererFilter implements ICallableFilter {

    private IUpnpDevice device;
    private Collection<String> hiddenDevices = new ArrayList<>();
    /**
     * Stays false when no future or no topology state comes back, so the next call fetches again.
     */
    private boolean hasTopologyBeenRead = false;


    public CallableRendererFilter() {

    }

    @Override
    public void setDevice(IUpnpDevice _device) {
        device = _device;
    }

    @Override
    public void clear() {
        hiddenDevices.clear();
        hasTopologyBeenRead=false;
    }

    @Override
    public Boolean call() {
        //first check if this is a Sonos device offering the rendering service
        if (!device.getManufacturer().contains("Sonos") || !device
                .hasService("RenderingControl")) {
            return false;
        }

        //then check if this device is a hidden speaker
        if(!hasTopologyBeenRead) {
            try {
                Future topologyFuture = MainService.getRendererCommand(MyApplication.getContext())
                        .getZoneGroupTopology(device);

                if (topologyFuture != null) {
                    // Blocks until the topology request finishes, and only then reads the device's
                    // topology state.
                    topologyFuture.get();
                    if (!MyTools.isNullOrEmpty(device.getTopologyState())) {
                        hiddenDevices = TopologyXMLParser.parseInvisibleSpeakers(device.getTopologyState());
                        hasTopologyBeenRead = true;

                        for(String serial : hiddenDevices) {
                            Timber.d("call: %s" , serial);
                        }
                    }
                }
            } catch (InterruptedException | ExecutionException | TimeoutException | XmlPullParserException | IOException e) {
                e.printStackTrace();
                // Any fetch or parse failure rejects this device and leaves the flag false, so the
                // next call retries.
                return false;
            }
        }


        // A null parse result lets every Sonos renderer through; otherwise a device whose UID is
        // in the hidden list is rejected.
        return hiddenDevices == null || !hiddenDevices.contains(device.getUID());


    }
}
