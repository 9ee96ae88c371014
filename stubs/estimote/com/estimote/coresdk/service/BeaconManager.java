// Stand-in for Estimote's beacon SDK (a device SDK that is not served): keeps the ranging listener and region
// the app hands it; no radio is scanned, so beacons reach the listener only when a caller hands them on.
package com.estimote.coresdk.service;

import android.content.Context;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.List;

public class BeaconManager {

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public BeaconRangingListener rangingListener;
    public BeaconRegion rangingRegion;

    public BeaconManager(Context context) {
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setRangingListener(BeaconRangingListener listener) {
        rangingListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        // Called at once here, where Estimote's SDK waits for its service to bind.
        callback.onServiceReady();
    }

    public void startRanging(BeaconRegion region) {
        rangingRegion = region;
    }

    /** Stops ranging and lets go of the listener. */
    public void disconnect() {
        rangingListener = null;
        rangingRegion = null;
    }
}
