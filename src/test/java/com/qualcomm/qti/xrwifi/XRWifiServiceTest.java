/*
 * Drives XRWifiService through remote()'s Proxy against ShadowWifiService, the shadow that answers
 * for the device's Wi-Fi service behind WifiManager. setUp gives each test a newly created, bound
 * service. The tests register clients for tokens, then check the answers, what Recorder callbacks
 * hear, and the Service shadow's foreground notification and stopped-by-self flag. Starts go
 * through onBinderThread because the Wi-Fi answer arrives on the main looper. Together the tests
 * fix who may start and stop the hotspot, and what a client's death or a tethered soft AP does to
 * it.
 */
package com.qualcomm.qti.xrwifi;

import static com.qualcomm.qti.xrwifi.XRWifiServiceExample.onBinderThread;
import static com.qualcomm.qti.xrwifi.XRWifiServiceExample.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;

import wifi.ShadowWifiService;

@RunWith(RobolectricTestRunner.class)
public class XRWifiServiceTest {
    private ServiceController<XRWifiService> mController;
    private IXRWifiService mService;
    /**
     * Its setWifiApEnabled switches the tethered soft AP that the service sees through
     * WifiManager.
     */
    private ShadowWifiService mWifi;

    /** Records what a client's callback hears. */
    static final class Recorder extends IXRSoftApCallback.Stub {
        /**
         * Holds a configuration for onStarted, "stopped" for onStopped and an Integer reason for
         * onFailed, in the order they arrive.
         */
        final List<Object> mHeard = new ArrayList<>();

        @Override
        public void onStarted(XRSoftApConfiguration config) {
            mHeard.add(config);
        }

        @Override
        public void onStopped() {
            mHeard.add("stopped");
        }

        @Override
        public void onFailed(int reason) {
            mHeard.add(reason);
        }
    }

    @Before
    public void setUp() {
        // The cast holds only while ShadowWifiService is the shadow configured for WifiManager.
        mWifi = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
        bindService();
    }

    private void bindService() {
        mController = Robolectric.buildService(XRWifiService.class).create();
        mService = remote(mController.get().onBind(new Intent()));
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    private String register(XRWifiServiceExample.DeathListener listener) throws RemoteException {
        return mService.register(listener, new Bundle()).getString("token");
    }

    private String register() throws RemoteException {
        return register(new XRWifiServiceExample.DeathListener());
    }

    private static XRSoftApConfiguration config(String ssid, String passphrase) {
        XRSoftApConfiguration config = new XRSoftApConfiguration();
        config.setSsid(ssid);
        config.setPassphrase(passphrase);
        config.setSecurityType(XRSoftApConfiguration.SecurityType.WPA2_PSK);
        return config;
    }

    /** Registers a client with a valid configuration and starts the hotspot for it. */
    private String startedClient(XRWifiServiceExample.DeathListener listener,
            boolean stopWhenClientDied) throws Exception {
        grant();
        String token = register(listener);
        XRSoftApConfiguration config = config("xr-room", "secret-pass");
        // true stops the hotspot when this client dies and false keeps it up, as ownerDeath shows.
        config.setStopWhenClientDied(stopWhenClientDied);
        assertTrue(mService.setXRSoftApConfiguration(token, config));
        assertTrue(onBinderThread(() -> mService.startLocalOnlyHotspot(token)));
        return token;
    }

    private Recorder recorder(String token) throws RemoteException {
        Recorder recorder = new Recorder();
        assertTrue(mService.registerXRSoftApCallback(token, recorder));
        return recorder;
    }

    private ShadowService service() {
        return shadowOf(mController.get());
    }

    @Test
    public void registerAnswersTokenAndVersion() throws RemoteException {
        Bundle answer = mService.register(new XRWifiServiceExample.DeathListener(), new Bundle());
        assertEquals(36, answer.getString("token").length());
        assertEquals(2, answer.getInt("version"));
        // A null death listener is not registered: the answer is an empty Bundle, with no token or
        // version.
        assertTrue(mService.register(null, new Bundle()).isEmpty());
    }

    @Test
    public void configurationCrossesTheBinderUnchanged() throws RemoteException {
        String token = register();
        XRSoftApConfiguration config = config("xr-room", "secret-pass");
        SparseIntArray channels = new SparseIntArray();
        channels.put(XRSoftApConfiguration.Band.BAND_2_4_GHZ.getValue(), 6);
        channels.put(XRSoftApConfiguration.Band.BAND_5GHZ.getValue(), 149);
        config.setChannels(channels);
        config.setStopWhenClientDied(false);

        // Every field set above crosses the Proxy in and back out and must still compare equal, so
        // writeToParcel and CREATOR must carry each field that equals compares.
        assertTrue(mService.setXRSoftApConfiguration(token, config));
        assertEquals(config, mService.getXRSoftApConfiguration(token, true));
    }

    @Test
    public void configurationRules() throws RemoteException {
        String token = register();
        // A new token starts with a default configuration; a null SSID and the five-character
        // passphrase are refused, and an unknown token gets false from set and null from get.
        assertEquals(new XRSoftApConfiguration(), mService.getXRSoftApConfiguration(token, false));
        assertFalse(mService.setXRSoftApConfiguration(token, config(null, "secret-pass")));
        assertFalse(mService.setXRSoftApConfiguration(token, config("xr-room", "short")));
        assertFalse(mService.setXRSoftApConfiguration("unknown", config("xr-room", "secret-pass")));
        assertNull(mService.getXRSoftApConfiguration("unknown", true));
        // Refused sets leave the stored configuration at its default.
        assertEquals(new XRSoftApConfiguration(), mService.getXRSoftApConfiguration(token, true));
    }

    @Test
    public void startRunsTheHotspotInTheForeground() throws Exception {
        grant();
        String token = register();
        Recorder recorder = recorder(token);
        XRSoftApConfiguration config = config("xr-room", "secret-pass");
        assertTrue(mService.setXRSoftApConfiguration(token, config));

        assertTrue(onBinderThread(() -> mService.startLocalOnlyHotspot(token)));
        assertTrue(mService.isXRSoftApEnabled(token));
        XRSoftApConfiguration applied = mService.getXRSoftApConfiguration(token, false);
        assertEquals(config, applied);
        // The callback registered before the start hears onStarted with the configuration now read
        // back with false, and the service has gone to the foreground with this notification.
        assertEquals(List.of(applied), recorder.mHeard);
        Notification notification = service().getLastForegroundNotification();
        assertEquals("XR Wi-Fi", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("XR soft AP is running",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("xrwifi_soft_ap", notification.getChannelId());
    }

    @Test
    public void startRules() throws Exception {
        String token = register();
        // Without the permission the start throws SecurityException. With it, a running tethered
        // AP throws IllegalStateException while persist.xrwifi.force_close.enabled is not set to
        // false. A second start while the hotspot runs throws the same, even from the client that
        // started it.
        assertThrows(SecurityException.class,
                () -> onBinderThread(() -> mService.startLocalOnlyHotspot(token)));

        grant();
        mWifi.setWifiApEnabled(true);
        assertThrows(IllegalStateException.class,
                () -> onBinderThread(() -> mService.startLocalOnlyHotspot(token)));

        mWifi.setWifiApEnabled(false);
        String owner = startedClient(new XRWifiServiceExample.DeathListener(), true);
        assertThrows(IllegalStateException.class,
                () -> onBinderThread(() -> mService.startLocalOnlyHotspot(owner)));
    }

    @Test
    public void tetheredApDoesNotBlockWithoutForceClose() throws Exception {
        // The property is set before bindService creates a new service, so that service sees it;
        // then a tethered AP makes the start answer false and the client hear the shadow's
        // ERROR_INCOMPATIBLE_MODE, not an exception.
        SystemProperties.set("persist.xrwifi.force_close.enabled", "false");
        bindService();
        grant();
        String token = register();
        Recorder recorder = recorder(token);
        assertTrue(mService.setXRSoftApConfiguration(token, config("xr-room", "secret-pass")));
        mWifi.setWifiApEnabled(true);

        assertFalse(onBinderThread(() -> mService.startLocalOnlyHotspot(token)));
        assertEquals(List.of(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE),
                recorder.mHeard);
    }

    @Test
    public void onlyTheOwnerStops() throws Exception {
        String other = register();
        // This callback is removed before the start, so it must hear nothing.
        Recorder unregistered = recorder(other);
        assertTrue(mService.unregisterXRSoftApCallback(other));
        String owner = startedClient(new XRWifiServiceExample.DeathListener(), true);
        Recorder recorder = recorder(owner);

        // A client that did not start the hotspot cannot stop it, and the service keeps running;
        // the owner's stop reaches the callbacks and stops the service, and a second stop answers
        // false.
        assertFalse(mService.stopLocalOnlyHotspot(other));
        assertFalse(service().isStoppedBySelf());
        assertTrue(mService.stopLocalOnlyHotspot(owner));
        assertEquals(List.of("stopped"), recorder.mHeard);
        assertTrue(unregistered.mHeard.isEmpty());
        assertTrue(service().isStoppedBySelf());
        assertFalse(mService.isXRSoftApEnabled(owner));
        assertFalse(mService.stopLocalOnlyHotspot(owner));
    }

    @Test
    public void ownerDeath() throws Exception {
        String other = register();
        Recorder recorder = recorder(other);
        XRWifiServiceExample.DeathListener owner = new XRWifiServiceExample.DeathListener();
        startedClient(owner, true);
        // Acts out the owner's death through the recipient the service linked; with
        // stopWhenClientDied true, the hotspot goes down for every client and the service stops
        // itself.
        owner.mRecipient.binderDied();
        assertFalse(mService.isXRSoftApEnabled(other));
        assertTrue(recorder.mHeard.contains("stopped"));
        assertTrue(service().isStoppedBySelf());

        XRWifiServiceExample.DeathListener sharing = new XRWifiServiceExample.DeathListener();
        // The same service starts again; with stopWhenClientDied false the hotspot outlives its
        // starter, and then another registered client's stop is accepted.
        startedClient(sharing, false);
        sharing.mRecipient.binderDied();
        assertTrue(mService.isXRSoftApEnabled(other));
        assertTrue(mService.stopLocalOnlyHotspot(other));
    }

    @Test
    public void wifiServiceStopsTheHotspot() throws Exception {
        String owner = startedClient(new XRWifiServiceExample.DeathListener(), true);
        Recorder recorder = recorder(owner);

        // The shadow queues onStopped on the executor kept from the start; idling the main looper
        // delivers it, after which the service tells its clients and stops itself.
        mWifi.setWifiApEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("stopped"), recorder.mHeard);
        assertFalse(mService.isXRSoftApEnabled(owner));
        assertTrue(service().isStoppedBySelf());
    }
}
