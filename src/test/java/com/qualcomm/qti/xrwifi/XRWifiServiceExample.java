/*
 * Runs XRWifiService once from end to end and prints each answer instead of asserting. remote()
 * wraps the bound service's binder so that every call is marshalled through the AIDL Proxy.
 * onBinderThread lets the start finish, since its Wi-Fi answer comes on the main looper. register
 * comes first because every later call needs its token, and the permission must be granted before
 * the start. XRWifiServiceTest reuses DeathListener, remote and onBinderThread.
 */
package com.qualcomm.qti.xrwifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does the host's part for XRWifiService (create, bind) and uses it as a client in
 * another process does, with the SSID, passphrase and security type given as -D inputs:
 * mvn -q test -Dtest=XRWifiServiceExample -Dssid=xr-room -Dpassphrase=secret-pass
 */
@RunWith(RobolectricTestRunner.class)
public class XRWifiServiceExample {

    /** A client's death listener; it keeps the recipient so that the kernel's notice can be given. */
    static final class DeathListener extends Binder {
        /**
         * Null until the service links to this binder; tests call binderDied on it directly to act
         * out the client's death.
         */
        IBinder.DeathRecipient mRecipient;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            mRecipient = recipient;
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            // Answers true but keeps the recipient, so it can still be called after an unlink.
            return true;
        }
    }

    /** Reaches the service as a client in another process does: through the generated Proxy. */
    static IXRWifiService remote(IBinder service) {
        // With queryLocalInterface answering null, asInterface builds a Proxy rather than
        // returning the Stub. Every argument and result, XRSoftApConfiguration included, is then
        // written to and read from Parcels before onTransact hands it to the service's binder.
        return IXRWifiService.Stub.asInterface(new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
    }

    /**
     * Runs a call on a second thread, as a binder thread would, idling the main looper, where the
     * Wi-Fi service answers, until it returns.
     */
    static <T> T onBinderThread(Callable<T> call) throws Exception {
        // The call runs off this thread because the main looper advances only when this loop idles
        // it; made here, a call waiting on an answer posted to that looper would never get it.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwrapping lets assertThrows in the tests see the service's own exception, such as
            // SecurityException, rather than ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    /**
     * answer is called once; a thrown exception is printed as a refusal, so later steps still run.
     */
    private static void print(String call, Callable<?> answer) {
        try {
            System.out.println(call + ": " + answer.call());
        } catch (Exception e) {
            System.out.println(call + ": refused: " + e);
        }
    }

    @Test
    public void run() throws Exception {
        ServiceController<XRWifiService> controller =
                Robolectric.buildService(XRWifiService.class).create();
        IXRWifiService service = remote(controller.get().onBind(new Intent()));
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);

        Bundle registered = service.register(new DeathListener(), new Bundle());
        // register answers an empty Bundle for a null listener, which would leave token null here.
        String token = registered.getString("token");
        System.out.println("register: token " + token + ", version " + registered.getInt("version"));
        print("registerXRSoftApCallback", () -> service.registerXRSoftApCallback(token,
                new IXRSoftApCallback.Stub() {
                    @Override
                    public void onStarted(XRSoftApConfiguration config) {
                        System.out.println("callback onStarted:" + config);
                    }

                    @Override
                    public void onStopped() {
                        System.out.println("callback onStopped");
                    }

                    @Override
                    public void onFailed(int reason) {
                        System.out.println("callback onFailed: " + reason);
                    }
                }));

        XRSoftApConfiguration config = new XRSoftApConfiguration();
        // Without -Dssid this is null, and the service refuses a configuration with no SSID or
        // with a passphrase as short as "short".
        config.setSsid(System.getProperty("ssid"));
        config.setPassphrase(System.getProperty("passphrase"));
        // valueOf throws IllegalArgumentException for a name that is not a SecurityType, and since
        // this runs outside print, that ends the run.
        config.setSecurityType(XRSoftApConfiguration.SecurityType.valueOf(
                System.getProperty("security", "WPA2_PSK")));
        print("setXRSoftApConfiguration", () -> service.setXRSoftApConfiguration(token, config));
        print("startLocalOnlyHotspot",
                () -> onBinderThread(() -> service.startLocalOnlyHotspot(token)));
        print("isXRSoftApEnabled", () -> service.isXRSoftApEnabled(token));
        print("applied configuration", () -> service.getXRSoftApConfiguration(token, false));
        // Null when the service never entered the foreground, for example after a refused start.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        if (notification != null) {
            System.out.println("notification: "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        print("stopLocalOnlyHotspot", () -> service.stopLocalOnlyHotspot(token));
    }
}
