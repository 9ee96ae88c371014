// Stand-in for Estimote's beacon SDK: the region a BeaconManager ranges (identifier, proximity UUID, major, minor).
package com.estimote.coresdk.observation.region.beacon;

import java.util.UUID;

public class BeaconRegion {
    public final String identifier;
    public final UUID proximityUUID;
    public final Integer major;
    public final Integer minor;

    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }
}
