/*
 * Stand-in for the iBeacon scanning library of the same package, which no registry here serves:
 * only the members the app calls, worked by IBeaconScanner in this folder.
 */
package mobi.inthepocket.android.beacons.ibeaconscanner;

import java.util.UUID;

/**
 * An iBeacon: the UUID to monitor, or a sighting of it with its major, minor and RSSI.
 */
public final class Beacon {
    final UUID uuid;
    private final int major;
    private final int minor;
    private final int rssi;

    Beacon(UUID uuid, int major, int minor, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    public static final class Builder {
        private UUID uuid;

        public Builder setUUID(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Beacon build() {
            return new Beacon(uuid, 0, 0, 0);
        }
    }
}
