/*
 * Stand-in for the iBeacon scanning library of the same package, which no registry here serves:
 * a small working scanner on Android's Bluetooth LE API, with only the members the app calls.
 */
package mobi.inthepocket.android.beacons.ibeaconscanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Scans for iBeacon advertisements of the monitored UUIDs. Every sighting goes to
 * {@link Callback#didEnterBeacon}; a beacon unheard for EXIT_TIMEOUT_IN_MILLIS goes to
 * {@link Callback#didExitBeacon}.
 */
public final class IBeaconScanner {
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final long EXIT_TIMEOUT_IN_MILLIS = 30000;

    private static IBeaconScanner instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<UUID> monitored = new HashSet<>();
    private final Map<String, Runnable> pendingExits = new HashMap<>();
    private BluetoothLeScanner scanner;
    private Callback callback;

    public interface Callback {
        void didEnterBeacon(Beacon beacon);

        void didExitBeacon(Beacon beacon);

        void monitoringDidFail(Error error);
    }

    /** Holds the context the scanner works in; build() hands it to initialize. */
    public static final class Initializer {
        private final Context context;

        private Initializer(Context context) {
            this.context = context;
        }

        public Initializer build() {
            return this;
        }
    }

    private IBeaconScanner(Context context) {
        this.context = context;
    }

    public static Initializer newInitializer(Context context) {
        return new Initializer(context);
    }

    public static void initialize(Initializer initializer) {
        if (instance != null) {
            instance.stop();
        }
        instance = new IBeaconScanner(initializer.context);
    }

    public static IBeaconScanner getInstance() {
        return instance;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void startMonitoring(Beacon beacon) {
        monitored.add(beacon.uuid);
        if (scanner != null) {
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.monitoringDidFail(Error.NO_SCANNER);
            return;
        }
        scanner.startScan(scanCallback);
    }

    public void stop() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        handler.removeCallbacksAndMessages(null);
        pendingExits.clear();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onSighting(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanner = null;
            callback.monitoringDidFail(Error.SCAN_FAILED);
        }
    };

    /**
     * Reads the Apple manufacturer data as an iBeacon frame: 0x02 0x15, the proximity UUID, then
     * major and minor, big-endian, and the tx power.
     */
    private void onSighting(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        ByteBuffer frame = ByteBuffer.wrap(data, 2, 20);
        UUID uuid = new UUID(frame.getLong(), frame.getLong());
        if (!monitored.contains(uuid)) {
            return;
        }
        final Beacon beacon = new Beacon(uuid, frame.getShort() & 0xFFFF, frame.getShort() & 0xFFFF, result.getRssi());
        final String key = uuid + ":" + beacon.getMajor() + ":" + beacon.getMinor();
        Runnable exit = new Runnable() {
            @Override
            public void run() {
                pendingExits.remove(key);
                callback.didExitBeacon(beacon);
            }
        };
        Runnable previous = pendingExits.put(key, exit);
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        handler.postDelayed(exit, EXIT_TIMEOUT_IN_MILLIS);
        callback.didEnterBeacon(beacon);
    }
}
