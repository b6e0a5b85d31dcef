/*
 * Robolectric tests that run FullscreenActivity through its lifecycle and check its WebView
 * settings, the JavaScript it injects, how links are routed, its permission, Bluetooth and
 * location prompts, and how beacon sightings reach the page. RecordingWebView collects every
 * evaluateJavascript script in a static list, so tests can read the injected scripts in order.
 * setUp clears that list, fixes ANDROID_ID and turns Bluetooth on before each test. advertise
 * builds an iBeacon scan result and hands it to whatever scan callbacks the shadow LE scanner
 * holds at that moment, so it reaches the app only while a scan is running.
 */
package com.galbezo.gpbeacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galbezo.gpbeacons.ble.LEConsts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import mobi.inthepocket.android.beacons.ibeaconscanner.IBeaconScanner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Registering the shadow here applies it to every WebView created in every test of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullscreenActivityTest.RecordingWebView.class)
public class FullscreenActivityTest {

    /** Keeps every script the app hands to the WebView, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, because Robolectric makes one shadow per WebView, and tests read the scripts
         * without looking up the activity's shadow. It is cleared in setUp so scripts from one
         * test never count in the next.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling through keeps ShadowWebView's own record of evaluated scripts.
            super.evaluateJavascript(script, callback);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RecordingWebView.scripts.clear();
        // The page-loaded test expects this value back as deviceId 'N-abc123'.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        // Bluetooth starts enabled so that the activity can go straight to scanning;
        // bluetoothOffAsksToTurnItOn switches it off itself.
        shadowOf(adapter()).setEnabled(true);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private ActivityController<FullscreenActivity> startGranted() {
        // The grant must come before setup(), or the activity requests the permission instead, as
        // the tests that build the activity without this helper expect.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(FullscreenActivity.class).setup();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    private Set<ScanCallback> scanCallbacks() {
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private void advertise(int companyId, String uuid, int major, int minor, int rssi) {
        UUID u = UUID.fromString(uuid);
        // This is a 27-byte AD structure. The length byte 26 covers type 0xFF and 25 data bytes:
        // the company id low byte first (0x004C gives 0x4C, 0x00), the iBeacon prefix 0x02 0x15,
        // the 16 UUID bytes, then major and minor as big-endian shorts, and tx power -59.
        // parseFromBytes strips the company id, which leaves 23 bytes of manufacturer data.
        ByteBuffer ad = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF)
                .put((byte) companyId).put((byte) (companyId >> 8)).put((byte) 0x02).put((byte) 0x15)
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // The RSSI is taken from the ScanResult, not from the record. The device address is fixed,
        // so all sightings come from one device.
        ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad.array()), rssi, 0);
        // After a pause this set is empty, so advertising then reaches nothing.
        for (ScanCallback callback : scanCallbacks()) {
            callback.onScanResult(0, result);
        }
    }

    /**
     * This throws if nothing was published, so tests call it only after a script is expected.
     */
    private static String lastScript() {
        return RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1);
    }

    @Test
    public void startShowsWebViewAndLoadsPage() {
        FullscreenActivity activity = startGranted().get();
        WebView webView = webView(activity);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof FullscreenActivity.CustomWebChromeClient);
        // Pattern.quote makes serverIP and '?' match literally. The trailing digits vary from run
        // to run, so only their form is checked.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches(
                java.util.regex.Pattern.quote(FullscreenActivity.serverIP + "?") + "\\d+"));
    }

    @Test
    public void pageLoadedTellsDeviceIdAndResumeCallsOnAppResume() {
        ActivityController<FullscreenActivity> controller = startGranted();
        WebView webView = webView(controller.get());
        // Before the page has finished loading, pause and resume are expected to inject nothing.
        controller.pause().resume();
        assertTrue(RecordingWebView.scripts.isEmpty());

        // The shadow WebView loads no page, so the page-finished hook is called by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, FullscreenActivity.serverIP);
        assertTrue(lastScript().contains("window.isAndroid=true;window.deviceId='N-abc123';"));
        controller.pause().resume();
        assertTrue(lastScript().contains("if(window.onAppResume)window.onAppResume();"));
    }

    @Test
    public void walletAndMarketLinksOpenOutsideOthersLoadInPage() {
        FullscreenActivity activity = startGranted().get();
        WebView webView = webView(activity);
        // The upper-case MARKET scheme asserts that the market check ignores case. Each URL must
        // be consumed (true) and turned into an ACTION_VIEW intent that carries the URL unchanged.
        for (String url : new String[]{"com.wnwallet.mcm://payment?transactionId=1", "MARKET://details?id=x"}) {
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // An ordinary https link returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/menu"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noBluetoothClosesWithMessage() {
        // With no Bluetooth support, setup is expected to show a toast and finish, even though no
        // permission was granted.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertEquals("Bluetooth not supported on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationPermissionIsRequestedAndRefusalCloses() {
        // No permission is granted here, so setup must request coarse location, and no scan may
        // start yet.
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(scanCallbacks().isEmpty());

        // Request code 2 with empty grant results, which Android delivers when a request is
        // interrupted, also has to finish the activity.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[0]);
        assertTrue(activity.isFinishing());
        // A fresh activity is needed for the denied case, because the first one is already
        // finishing.
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleShowsToastInsteadOfRequest() {
        // When a rationale should be shown, the activity is expected to toast instead of
        // requesting, so no request is recorded.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertEquals("Please enable required permission", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter()).setEnabled(false);
        ActivityController<FullscreenActivity> controller = startGranted();
        FullscreenActivity activity = controller.get();
        // The scanner is captured now, so that the check after resuming can show that the
        // singleton was not re-created.
        IBeaconScanner scanner = IBeaconScanner.getInstance();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        // This order mirrors coming back from the system dialog: pause, Bluetooth turned on,
        // result delivered, then resume. Afterwards exactly one scan callback must be registered.
        controller.pause();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        controller.resume();
        assertFalse(activity.isFinishing());
        assertSame(scanner, IBeaconScanner.getInstance());
        assertEquals(1, scanCallbacks().size());
        // Refusing the enable dialog closes the activity.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationOffOpensItsSettings() {
        // With location mode off, the activity opens location settings with a plain startActivity,
        // not for a result.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        FullscreenActivity activity = startGranted().get();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void grantedPermissionScansAndPauseStopsIt() {
        ActivityController<FullscreenActivity> controller = startGranted();
        // One callback while resumed, none while paused, and one again after resume, which shows
        // the scan is not registered twice.
        assertEquals(1, scanCallbacks().size());
        controller.pause();
        assertTrue(scanCallbacks().isEmpty());
        controller.resume();
        assertEquals(1, scanCallbacks().size());
    }

    @Test
    public void appBeaconReachesPageOthersAreIgnored() {
        startGranted();
        // Apple company id with a foreign UUID, then the app UUID under company 0x0075: both must
        // be ignored.
        advertise(0x004C, "11111111-2222-3333-4444-555555555555", 12, 5, -60);
        advertise(0x0075, LEConsts.mwidUuid, 12, 5, -60);
        assertTrue(RecordingWebView.scripts.isEmpty());

        advertise(0x004C, LEConsts.mwidUuid, 12, 5, -60);
        // Index 0 proves this sighting produced the first and only script.
        assertTrue(RecordingWebView.scripts.get(0).contains("window.onBeaconChanged(12,5,-60);"));
    }

    @Test
    public void strongestAverageMinorIsTableUntilSightingsExpire() {
        startGranted();
        // Minor 5, heard at -60 and -70, is expected to win over minor 7, heard once at -80, so
        // the table stays 5.
        advertise(0x004C, LEConsts.mwidUuid, 12, 5, -60);
        advertise(0x004C, LEConsts.mwidUuid, 12, 5, -70);
        advertise(0x004C, LEConsts.mwidUuid, 12, 7, -80);
        assertTrue(lastScript().contains("window.restaurantId=12;window.tableId=5;"));
        assertTrue(lastScript().contains(" 5 -060 XXX"));
        assertTrue(lastScript().contains("if(window.onBeaconChanged)window.onBeaconChanged();"));

        int published = RecordingWebView.scripts.size();
        // Idling the main looper for twice the exit time is expected to add exactly two scripts,
        // no more.
        ShadowLooper.idleMainLooper(BuildConfig.BEACON_EXIT_TIME_IN_MILLIS * 2, TimeUnit.MILLISECONDS);
        assertEquals(published + 2, RecordingWebView.scripts.size());

        // A new activity is started, and removeBeacon is called directly with null. It must reset
        // all three page variables to null.
        startGranted().get().removeBeacon(null);
        assertTrue(lastScript().contains("window.restaurantId=null;window.tableId=null;window.debugRssi=null;"));
    }

    @Test
    public void backGoesBackInPageThenLeaves() {
        FullscreenActivity activity = startGranted().get();
        ShadowWebView webView = shadowOf(webView(activity));
        // While the page can go back, Back must call goBack once and keep the activity. Once it
        // can't, Back finishes the activity.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consoleMessagesAreLogged() {
        WebView webView = webView(startGranted().get());
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("menu loaded", "app.js", 7, ConsoleMessage.MessageLevel.LOG));
        // The expected log line is "message @ line: source", under the tag CustomWebChromeClient.
        assertEquals("menu loaded @ 7: app.js", ShadowLog.getLogsForTag("CustomWebChromeClient").get(0).msg);
    }
}
