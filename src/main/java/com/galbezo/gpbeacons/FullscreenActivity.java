/*
 * Hosts a full-screen WebView page and feeds it iBeacon sightings. onCreate loads the page and
 * sets up Bluetooth, initBt checks the location permission, and initBeacon starts the scanner,
 * whose enter and exit callbacks call addBeacon and removeBeacon. Those keep a 20-second window of
 * sightings in the beacons list, and processBeaconChange averages RSSI per minor and hands the
 * chosen major and minor to the page through callJavascript. onPause stops scanning and onResume
 * restarts it, after first checking that Bluetooth and location are on.
 */
package com.galbezo.gpbeacons;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galbezo.gpbeacons.ble.LEConsts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mobi.inthepocket.android.beacons.ibeaconscanner.Beacon;
import mobi.inthepocket.android.beacons.ibeaconscanner.IBeaconScanner;

public class FullscreenActivity extends AppCompatActivity implements IBeaconScanner.Callback {

    private static final String TAG = "beaconsMain";

    public static final String serverIP = "https://c.service.example/beacons";
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int MY_PERMISSIONS_REQUEST_BT = 2;

    /**
     * One entry per sighting, not per beacon, so the same minor can appear many times. Entries
     * leave only when processBeaconChange drops those older than BEACON_EXIT_TIME_IN_MILLIS. The
     * list is changed only inside the synchronized addBeacon and removeBeacon.
     */
    List<BeaconInfo> beacons = new ArrayList<BeaconInfo>();

    /**
     * A snapshot of a single sighting. The time field records when the entry was created, and
     * processBeaconChange ages entries out by that time.
     */
    class BeaconInfo {
        private long time = System.currentTimeMillis();
        private int rssi;
        private int minor;
        private int major;

        public int getRssi() {
            return rssi;
        }

        public int getMinor() {
            return minor;
        }

        public int getMajor() {
            return major;
        }

        public long getTime() { return time; }

        public BeaconInfo(Beacon m) {
            rssi = m.getRssi();
            minor = m.getMinor();
            major = m.getMajor();
        }
    }

    private BluetoothAdapter bluetoothAdapter;

    private WebView mWebView;
    private boolean webViewInitialized = false;
    private boolean beaconReading = false;
    private boolean beaconInitialized = false;
    private BluetoothManager btman;
    private String deviceId = "";

    private int counter = 0;

    private long last = System.currentTimeMillis();
    private String lastText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);
        // The page receives this "N-"-prefixed Android ID as window.deviceId once loading
        // finishes.
        deviceId = "N-" + android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        mWebView = (WebView) findViewById(R.id.activity_main_webview);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        mWebView.setWebChromeClient(new CustomWebChromeClient());

        // The current time is added as a query string, so each launch requests a distinct URL.
        mWebView.loadUrl(serverIP + "?" + System.currentTimeMillis());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            mWebView.getSettings().setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The flag tells onResume that the page can now take script calls.
                webViewInitialized = true;
                callJavascript("window.isAndroid=true;window.deviceId='" + deviceId + "';");
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs with these two prefixes are passed to the system as an ACTION_VIEW
                // intent. Returning false lets every other URL load inside the WebView.
                if (url.toLowerCase().startsWith("com.wnwallet.mcm") || url.toLowerCase().startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // On devices without Bluetooth the activity closes here, and initBt never runs.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported on this device", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        initBt();
    }

    private void initBt() {
        int checkSelfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // If the rationale should be shown, only a toast appears. No request is made, so scanning
        // does not start along that path.
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "Please enable required permission", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_BT);
            }
        } else {
            initBeacon();
        }
    }

    private void initBeacon() {
        // Initialize IBeaconScanner
        IBeaconScanner.initialize(IBeaconScanner.newInitializer(this).build());
        // The callback is set before startReadBeacon begins monitoring, so enter and exit events
        // reach this activity.
        IBeaconScanner.getInstance().setCallback(this);
        beaconInitialized = true;
        startReadBeacon();
    }

    private void startReadBeacon() {
        // The filter sets only the UUID, so every major and minor under that UUID matches.
        Beacon beacon = Beacon
                .newBuilder()
                .setUUID(UUID.fromString(LEConsts.mwidUuid))
                .build();

        IBeaconScanner.getInstance().startMonitoring(beacon);
        beaconReading = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_BT: {
                // An empty grantResults array counts as a denial and closes the activity. Other
                // request codes are ignored.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initBeacon();
                } else {
                    finish();
                    return;
                }
                return;
            }
        }
    }

    protected void onResume() {
        super.onResume();

        // While Bluetooth is off, the enable prompt is shown and the method returns early. The
        // location check and the scan restart wait for the next resume.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                int location = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
                // LOCATION_MODE_OFF means location is off. The user is sent to the settings
                // screen.
                if (location == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Restarts the scan that onPause stopped. The check on beaconReading keeps monitoring from
        // being started twice.
        if (beaconInitialized && !beaconReading) {
            startReadBeacon();
        }
        if (webViewInitialized) {
            callJavascript("if(window.onAppResume)window.onAppResume();");
        }
    }

    protected void onPause() {
        super.onPause();
        if (beaconInitialized) {
            // Clearing beaconReading is what lets onResume start monitoring again.
            IBeaconScanner.getInstance().stop();
            beaconReading = false;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Declining to turn Bluetooth on closes the activity. Otherwise the permission
                // check runs again, unless initBeacon has already run; onResume then restarts
                // the scan.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (!beaconInitialized)
                    initBt();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history, and leaves the activity only when there is
        // nothing to go back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean checkWalletPresent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.wnwallet.mcm://payment?transactionId=1"));

        // Returns true when some installed activity can handle the payment-scheme intent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            return true;
        } else {
            return false;
        }

    }

    private void callJavascript(String script) {
        // Wrapping the script in try/catch routes script errors to console.error, which
        // CustomWebChromeClient logs. Before KitKat, a javascript: URL is used instead of
        // evaluateJavascript.
        script = "try{" + script + "}catch(error){console.error(error.message);}";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(script, null);
        } else {
            mWebView.loadUrl("javascript:" + script);
        }

    }

    class CustomWebChromeClient extends WebChromeClient {
        private static final String TAG = "CustomWebChromeClient";

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG, String.format("%s @ %d: %s",
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId()));

            // Returning true marks the console message as handled.
            return true;
        }
    }

    synchronized void addBeacon(Beacon m) {
        beacons.add(new BeaconInfo(m));
        processBeaconChange();
    }

    synchronized void removeBeacon(Beacon m) {
        // The Beacon argument is not used. An exit only re-runs the age pruning, so the exited
        // beacon's sightings stay until they are older than the exit time.
        processBeaconChange();
    }

    /**
     * Not synchronized itself. It relies on being called from addBeacon or removeBeacon, which
     * hold the lock while the list is replaced.
     */
    void processBeaconChange() {
        long now = System.currentTimeMillis();
        List<BeaconInfo> newBeacons = new ArrayList<>();

        int major = 0;
        int minor = 0;

        for (BeaconInfo b : beacons) {
            if (now - b.getTime() < BuildConfig.BEACON_EXIT_TIME_IN_MILLIS) {
                newBeacons.add(b);
            }
        }

        beacons = newBeacons;

        String rssiInfo = "";

        if (beacons.size() == 0) {
            // When the window is empty, the page's restaurant, table and debug values are all
            // cleared.
            callJavascript("window.restaurantId=null;window.tableId=null;window.debugRssi=null;if(window.onBeaconChanged)window.onBeaconChanged();");
        } else {
            Map<Integer, Integer> beaconRateCount = new HashMap<Integer, Integer>();
            Map<Integer, Integer> beaconRateSum = new HashMap<Integer, Integer>();

            for (BeaconInfo beaconInfo : beacons) {
                // major ends up as the major of the last entry in the list. Only minor is chosen
                // by signal strength.
                major = beaconInfo.getMajor();
                minor = beaconInfo.getMinor();
                int rssi = beaconInfo.getRssi();

                if (beaconRateCount.containsKey(minor)) {
                    beaconRateCount.put(minor, beaconRateCount.get(minor) + 1);
                    beaconRateSum.put(minor, beaconRateSum.get(minor) + rssi);
                } else {
                    beaconRateCount.put(minor, 1);
                    beaconRateSum.put(minor, rssi);
                }

                Date curDate = new Date(beaconInfo.getTime());
                // An RSSI of -75 is written as "-075", padded to three digits. An RSSI of -105
                // stays "-105".
                rssiInfo += String.format(" %02d:%02d:%02d %d %s XXX",
                        curDate.getHours(), curDate.getMinutes(), curDate.getSeconds(),
                        beaconInfo.getMinor(), beaconInfo.getRssi() > -100 ? "-0" + Math.abs(beaconInfo.getRssi()) : "" + beaconInfo.getRssi());
            }

            // pick the table (minor) with the strongest average signal
            double maxRate = -1000 * 1000;
            // The starting value of minus one million is below any real average, so the first
            // entry always replaces it. For example, sightings of minor 3 at -60 and -70 average
            // -65, and minor 5 at -80 averages -80, so minor 3 wins. With a tie, the strict >
            // keeps whichever comes first in the HashMap's order.
            for (Map.Entry<Integer, Integer> pair : beaconRateSum.entrySet()) {
                double rate = pair.getValue() / (double) beaconRateCount.get(pair.getKey());
                if (rate > maxRate) {
                    maxRate = rate;
                    minor = pair.getKey();
                }
            }

            callJavascript("window.restaurantId=" + major + ";window.tableId=" + minor + ";window.debugRssi='" + rssiInfo + "';if(window.onBeaconChanged)window.onBeaconChanged();");
        }
    }

    @Override
    public void didEnterBeacon(Beacon m) {
        // Called with the raw major, minor and RSSI, then the sighting goes through the averaging
        // in processBeaconChange.
        callJavascript("if(window.onBeaconChanged)window.onBeaconChanged(" + m.getMajor() + "," + m.getMinor() + "," + m.getRssi() + ");");
        addBeacon(m);
    }

    @Override
    public void didExitBeacon(Beacon m) {
        // An exit event triggers a pass of processBeaconChange, which recomputes the chosen table
        // and updates the page.
        removeBeacon(m);
    }

    @Override
    public void monitoringDidFail(mobi.inthepocket.android.beacons.ibeaconscanner.Error error) {
    }
}
