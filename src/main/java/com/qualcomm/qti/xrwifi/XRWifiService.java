/*
 * Runs a bound service whose binder interface hands client registration, per-token configuration
 * and callback registration to XRWifiSoftApManager, and starts a local-only hotspot through
 * WifiManager. A start call holds the mStartCV monitor while it asks WifiManager to start, then
 * waits on that monitor until XRLocalOnlyHotspotCallback reports success or failure; the callback
 * records the result and wakes the caller. On success the service moves to the foreground and
 * starts itself; when the hotspot stops or fails with nothing left enabled, it leaves the
 * foreground and stops itself. onCreate sets mContext and mWifiManager, which the binder methods
 * use.
 */
package com.qualcomm.qti.xrwifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;

import java.lang.reflect.Method;

public class XRWifiService extends Service {
    private static final String TAG = "XRWifiService";
    /**
     * Read once in onCreate; when the value is true, startLocalOnlyHotspot refuses to run while
     * the tethered soft AP is enabled.
     */
    private static final String PROPERTY_NAME_FORCE_CLOSE =
            "persist.xrwifi.force_close.enabled";
    private static final int NOTIFICATION_ID = 1;
    private Context mContext;
    private WifiManager mWifiManager;
    private XRWifiSoftApManager mXRSoftApManager = new XRWifiSoftApManager(this);
    /**
     * True only while a start call is waiting on mStartCV, so the callbacks notify only when a
     * start request is pending; read and written under mStartCV.
     */
    private Boolean mStarting = false;
    /**
     * Monitor shared by the waiting start call and the hotspot callbacks; it guards mStarting and
     * the callback's result.
     */
    private Object mStartCV = new Object();
    /**
     * One callback instance is reused for every start, so each start overwrites its token before
     * calling WifiManager.
     */
    private XRLocalOnlyHotspotCallback mLOHCallback = new XRLocalOnlyHotspotCallback();
    private Boolean mForceClose = true;

    private final IXRWifiService.Stub mBinder = new IXRWifiService.Stub() {

        @Override
        public Bundle register(IBinder clientDeathListener, Bundle clientInfo) {
            return mXRSoftApManager.register(clientDeathListener, clientInfo);
        }

        @Override
        public boolean isXRSoftApEnabled(String token) {
            LogUtil.v(TAG, "isXRSoftApEnabled, token: " + token);
            return mXRSoftApManager.isEnabled();
        }

        @Override
        public boolean startLocalOnlyHotspot(String token) {
            LogUtil.v(TAG, "startLocalOnlyHotspot, token: " + token);
            // The caller needs only one of the two permissions; the SecurityException is thrown
            // only when both checks fail.
            final String permAboveAPI33 = android.Manifest.permission.NEARBY_WIFI_DEVICES;
            final String permUnderAPI33 = android.Manifest.permission.ACCESS_FINE_LOCATION;
            if (mContext.checkCallingPermission(permAboveAPI33)
                    != PackageManager.PERMISSION_GRANTED &&
                    mContext.checkCallingPermission(permUnderAPI33)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException(String.format("Requires %s or %s permission",
                        permAboveAPI33, permUnderAPI33));
            }
            // Locks the binder stub so concurrent start calls run one at a time, and only one
            // caller can be waiting on mStartCV.
            synchronized (this) {
                if (mXRSoftApManager.isEnabled()) {
                    LogUtil.w(TAG, "XR Soft AP is already started by others");
                    throw new IllegalStateException("XR Soft AP is already started by others");
                }
                try {
                    if (mForceClose && mWifiManager.isWifiApEnabled()) {
                        LogUtil.d(TAG, "Tethered soft AP is enabled, need to close it first");
                        throw new IllegalStateException(
                                "Tethered Soft AP is enabled, please close it first");
                    }
                    // Loads the caller's stored configuration with isSelf set to true and converts
                    // it to the platform SoftApConfiguration type.
                    XRSoftApConfiguration xrconfig =
                            mXRSoftApManager.getXRSoftApConfiguration(token, true);
                    SoftApConfiguration config = XRWifiSoftApManager.toSoftApConfiguration(xrconfig);
                    // Block until the hotspot callback reports the start result
                    synchronized (mStartCV) {
                        mStarting = true;
                        mLOHCallback.setToken(token);
                        // The start request is made while holding mStartCV, and the callbacks must
                        // take the same monitor before they notify, so a fast callback cannot send
                        // its notify before wait() has released the monitor.
                        mWifiManager.startLocalOnlyHotspot(config, null, mLOHCallback);
                        // Releases mStartCV and blocks until onStarted or onFailed calls notify.
                        mStartCV.wait();
                    }
                    return mLOHCallback.getResult();
                } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                    throw e;
                } catch (Exception e) {
                    LogUtil.e(TAG, "Failed to start local only hotspot", e);
                    return false;
                }
            }
        }

        @Override
        public boolean stopLocalOnlyHotspot(String token) {
            LogUtil.v(TAG, "stopLocalOnlyHotspot, token: " + token);
            if (!mXRSoftApManager.isEnabled()) {
                LogUtil.w(TAG, "XR Soft AP is not started");
                return false;
            }
            // The manager decides whether this token's stop succeeds; the service leaves the
            // foreground and stops only when it does.
            boolean ret = mXRSoftApManager.onStopped(token);
            if (ret) {
                stopForeground(true);
                stopSelf();
                LogUtil.d(TAG, "stopForeground and stopSelf called");
            }
            return ret;
        }


        @Override
        public XRSoftApConfiguration getXRSoftApConfiguration(String token,
                                                              boolean isSelf) {
            LogUtil.v(TAG, "getXRSoftApConfiguration, token: " + token);
            return mXRSoftApManager.getXRSoftApConfiguration(token, isSelf);
        }

        @Override
        public boolean setXRSoftApConfiguration(String token,
                                                XRSoftApConfiguration config) {
            LogUtil.v(TAG, "setXRSoftApConfiguration, token: " + token);
            try {
                SoftApConfiguration sapconfig = XRWifiSoftApManager.toSoftApConfiguration(config);
                // Looks up validateSoftApConfiguration by reflection. If the method does not
                // exist, validation is skipped and the configuration is still stored. An
                // IllegalArgumentException, for example one raised during conversion, is passed on
                // to the caller.
                Method validateSoftApConfiguration = mWifiManager.getClass().getMethod(
                        "validateSoftApConfiguration",
                        sapconfig.getClass()
                );
                boolean valid = (boolean) validateSoftApConfiguration.invoke(
                        mWifiManager,
                        sapconfig
                );
                if (!valid) {
                    LogUtil.e(TAG, "XRSoftApConfiguration is invalid");
                    return false;
                }
            } catch (NoSuchMethodException e) {
                LogUtil.w(TAG, "Validate XRSoftApConfiguration is not supported: " +
                        e.getMessage());
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to validate SoftApConfiguration", e);
                return false;
            }
            return mXRSoftApManager.setXRSoftApConfiguration(token, config);
        }

        @Override
        public boolean registerXRSoftApCallback(String token, IXRSoftApCallback cb) {
            LogUtil.v(TAG, "registerSoftApCallback, token: " + token);
            return mXRSoftApManager.registerCallback(token, cb);
        }

        @Override
        public boolean unregisterXRSoftApCallback(String token) {
            LogUtil.v(TAG, "unregisterXRSoftApCallback, token: " + token);
            // Unregistering is done by registering a null callback for the token.
            return mXRSoftApManager.registerCallback(token, null);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.v(TAG, "onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, which keeps it
        // running after clients unbind.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.v(TAG, "onBind()");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.v(TAG, "onRebind()");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.v(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        LogUtil.v(TAG, "onCreate");
        super.onCreate();
        mContext = getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        createNotificationChannel();
        // The default passed to SystemProperties is the initial value "true"; if reading the
        // property throws, mForceClose keeps true.
        String property = mForceClose.toString();
        try {
            mForceClose = Boolean.parseBoolean(
                    SystemProperties.get(PROPERTY_NAME_FORCE_CLOSE, property));
        } catch (Exception e) {
            LogUtil.e(TAG, String.format("Failed to parse property(%s), use default(%s): ",
                    PROPERTY_NAME_FORCE_CLOSE, property));
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.v(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Created in onCreate so the channel exists before createNotification builds the foreground
     * notification on it.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                getString(R.string.notification_channel_id),
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private Notification createNotification() {
        Notification.Builder builder = new Notification.Builder(this,
                getString(R.string.notification_channel_id))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.running_text))
                .setSmallIcon(R.drawable.ic_launcher_foreground);
        return builder.build();
    }

    /**
     * Hotspot callback that relays start, stop and failure events for the token set by the latest
     * start call to the manager, and hands the start result back to the waiting caller.
     */
    private class XRLocalOnlyHotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
        private String mToken;
        private boolean mResult;

        public void setToken(String token) {
            mToken = token;
        }

        public boolean getResult() {
            return mResult;
        }

        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            super.onStarted(reservation);
            // Records the manager's verdict under mStartCV so the waiting start call reads it only
            // after it is set.
            synchronized (mStartCV) {
                mResult = mXRSoftApManager.onStarted(mToken, reservation);
                if (mResult) {
                    // On success the service goes foreground with the connected-device type and
                    // starts itself, so it keeps running when clients unbind.
                    startForeground(NOTIFICATION_ID, createNotification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                    startService(new Intent(mContext, XRWifiService.class));
                    LogUtil.d(TAG, "startForeground and startService called");
                }
                // Notifies only when a start call is waiting, and clears the flag so a later event
                // for the same hotspot does not notify again.
                if (mStarting) {
                    mStarting = false;
                    mStartCV.notify();
                }
            }
            LogUtil.i(TAG, "Local Only Hotspot is started now");
        }

        @Override
        public void onStopped() {
            super.onStopped();
            // Not synchronized on mStartCV. The service leaves the foreground and stops whatever
            // the manager returns.
            mXRSoftApManager.onStopped(mToken);
            stopForeground(true);
            stopSelf();
            LogUtil.d(TAG, "stopForeground and stopSelf called");
            LogUtil.i(TAG, "Local Only Hotspot is stopped");
        }

        @Override
        public void onFailed(int reason) {
            super.onFailed(reason);
            synchronized (mStartCV) {
                // The manager records the failure for the token. The service stops only if the
                // manager then reports no AP enabled.
                mXRSoftApManager.onFailed(mToken, reason);
                if (!mXRSoftApManager.isEnabled()) {
                    stopForeground(true);
                    stopSelf();
                    LogUtil.d(TAG, "stopForeground and stopSelf called");
                }
                // A failure always makes the pending start call return false.
                mResult = false;
                if (mStarting) {
                    mStarting = false;
                    mStartCV.notify();
                }
            }
            LogUtil.w(TAG, "Failed to start Local Only Hotspot, reason: " + reason);
        }
    }
}
