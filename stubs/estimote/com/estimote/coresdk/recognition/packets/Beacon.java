// Stand-in for Estimote's beacon SDK: one received beacon packet.
package com.estimote.coresdk.recognition.packets;

import java.util.UUID;

/**
 * Holds one packet's proximity UUID, major, measured power and rssi, fixed at construction.
 */
public class Beacon {
    private final UUID proximityUUID;
    private final int major;
    private final int measuredPower;
    private final int rssi;

    public Beacon(UUID proximityUUID, int major, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public UUID getProximityUUID() { return proximityUUID; }
    public int getMajor() { return major; }
    public int getMeasuredPower() { return measuredPower; }
    public int getRssi() { return rssi; }
}
