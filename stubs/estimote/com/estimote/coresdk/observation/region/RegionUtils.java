// Stand-in for Estimote's beacon SDK: distance (m) and proximity of a beacon from its rssi and its measured
// power (the rssi at 1 m), by the free-space path-loss model.
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.observation.utils.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;

public final class RegionUtils {
    private RegionUtils() {}

    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) return -1.0;
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }

    public static Proximity computeProximity(Beacon beacon) {
        double accuracy = computeAccuracy(beacon);
        if (accuracy < 0) return Proximity.UNKNOWN;
        if (accuracy < 0.5) return Proximity.IMMEDIATE;
        if (accuracy <= 3.0) return Proximity.NEAR;
        return Proximity.FAR;
    }
}
