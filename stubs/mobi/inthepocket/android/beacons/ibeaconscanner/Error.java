/*
 * Stand-in for the iBeacon scanning library of the same package, which no registry here serves:
 * why IBeaconScanner's monitoring failed.
 */
package mobi.inthepocket.android.beacons.ibeaconscanner;

public enum Error {
    /** The device has no Bluetooth LE scanner, or Bluetooth is off. */
    NO_SCANNER,
    /** The system could not start the scan. */
    SCAN_FAILED
}
