/*
 * Keeps track of binder clients of a service that share one local-only Wi-Fi hotspot reservation.
 * Each client registers with its binder and receives a UUID token, which it then passes to store
 * its own configuration, set a callback and report that the hotspot started, stopped or failed. On
 * start, the client's configuration is merged with the reservation's actual settings, stored as
 * the applied configuration and pushed to every registered callback. The client map, owner token,
 * reservation, enabled flag and applied configuration are all guarded by locking mClients. When
 * the owner's binder dies, the hotspot is either stopped along with the service, or left running
 * with ownership marked as shared.
 */
package com.qualcomm.qti.xrwifi;

import android.app.Service;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.ArrayMap;

import java.util.UUID;

public class XRWifiSoftApManager {
    private static final String TAG = "XRWifiSoftApManager";
    /**
     * Owner marker for a hotspot whose owner died without stopping it. It is 6 bytes long against
     * 36 for a token, so isOwner never matches it.
     */
    private static final String TOKEN_OWNER_SHARED = "shared";
    // Used to judge whether the current owner is an actual client, not the shared or empty owner
    private static final int TOKEN_LENGTH = generateToken().getBytes().length;

    private Service mService;
    private ArrayMap<String, Client> mClients = new ArrayMap<>();
    /**
     * Held only while the hotspot is up; closing it releases the hotspot, so every stop path
     * closes it and then clears it to null.
     */
    private WifiManager.LocalOnlyHotspotReservation mReservation;
    private volatile boolean mIsEnabled = false;
    /**
     * Holds one of three values: empty when there is no owner, a client token for the owner, or
     * TOKEN_OWNER_SHARED.
     */
    private volatile String mOwnerToken = "";
    /**
     * Returned to any client that asks for the service's configuration, and its stop-when-died
     * flag decides what binderDied does.
     */
    private XRSoftApConfiguration mAppliedConfig = new XRSoftApConfiguration();

    public XRWifiSoftApManager(Service service) {
        mService = service;
    }

    /**
     * The length check rejects both "" and "shared" before equals runs, so a token equal to either
     * of those is never treated as the owner.
     */
    private boolean isOwner(String token) {
        // Owner should have a valid length; if shared, return false
        return (mOwnerToken.getBytes().length == TOKEN_LENGTH && mOwnerToken.equals(token));
    }

    private boolean isShared() {
        return mOwnerToken.equals(TOKEN_OWNER_SHARED);
    }

    /**
     * An unknown token means the client was removed between reservation and start. The reservation
     * is then closed and the state is left untouched. Otherwise the caller becomes the owner, and
     * all callbacks fire while the lock is still held.
     */
    public boolean onStarted(String token, WifiManager.LocalOnlyHotspotReservation reservation) {
        synchronized (mClients) {
            if (!isClientToken(token)) {
                // The client died after the reservation was obtained, so release it
                reservation.close();
                LogUtil.w(TAG, String.format("Client(token: %s) died after started soft AP, stop it", token));
                return false;
            }

            // Works on a clone of the client's stored configuration. Only the hotspot fields are
            // then overwritten from the reservation, so the other client fields, such as
            // stop-when-died, keep the client's values.
            XRSoftApConfiguration config = mClients.get(token).getXRSoftApConfiguration().clone();
            toXRSoftApConfiguration(config, reservation.getSoftApConfiguration());

            mOwnerToken = token;
            mReservation = reservation;
            mAppliedConfig = config;
            mIsEnabled = true;

            onStartedCallback(config);

            LogUtil.d(TAG, String.format("Client(token: %s) started soft AP", token));
            return true;
        }
    }

    /**
     * In shared mode any token, even an unregistered one, may stop the hotspot. onStopped
     * callbacks fire only when a reservation was actually open, but the enabled flag is cleared in
     * both cases.
     */
    public boolean onStopped(String token) {
        synchronized (mClients) {
            if (!isShared()) {
                // Shared mode does not check the client token or owner
                if (!isClientToken(token)) {
                    LogUtil.e(TAG, String.format("Failed to stop, token(%s) is invalid", token));
                    return false;
                }

                if (!isOwner(token)) {
                    LogUtil.w(TAG, String.format("Failed to stop, client(token: %s) is not the owner", token));
                    return false;
                }
            }

            mOwnerToken = "";
            if (mReservation != null) {
                mReservation.close();
                mReservation = null;
                onStoppedCallback();
            } else {
                LogUtil.w(TAG, "Reservation is already closed");
            }
            mIsEnabled = false;

            LogUtil.d(TAG, String.format("Client(token: %s) stopped soft AP", token));
            return true;
        }
    }

    /**
     * State is cleared only when the caller is the registered owner and the hotspot is enabled.
     * Every client still receives onFailed, and no onStopped callback is sent.
     */
    public void onFailed(String token, int reason) {
        synchronized (mClients) {
            if (isClientToken(token) && isOwner(token) && mIsEnabled) {
                mOwnerToken = "";
                if (mReservation != null) {
                    mReservation.close();
                    mReservation = null;
                }
                mIsEnabled = false;
            }

            onFailedCallback(reason);
            LogUtil.d(TAG, String.format("Client(token: %s) start operation failed", token));
        }
    }

    public boolean isEnabled() {
        synchronized (mClients) {
            return mIsEnabled;
        }
    }

    private boolean isClientToken(String token) {
        return mClients.containsKey(token);
    }

    /**
     * Check if the client's token is invalid. It needs to be called within the
     * synchronized block.
     *
     * @param token Client token ID
     * @throws IllegalArgumentException Token is invalid
     */
    private void checkClientToken(String token) throws IllegalArgumentException {
        if (!isClientToken(token)) {
            throw new IllegalArgumentException("XRWifiSoftApManager: client token is invalid");
        }
    }

    /**
     * If generating the token, linking or storing throws, the error is only logged and the
     * returned Bundle has no "token" key, so the caller must check for it.
     */
    public Bundle register(IBinder binder, Bundle clientInfo) {
        Bundle ret = new Bundle();
        synchronized (mClients) {
            try {
                String token = generateToken();
                // Not likely to have the same token. Just in case
                while (isClientToken(token)) {
                    token = generateToken();
                }

                Client client = new Client(token, binder, clientInfo);
                // linkToDeath runs before the client is stored, so a dead binder leaves no client.
                binder.linkToDeath(client, 0);
                mClients.put(token, client);

                LogUtil.d(TAG, "Register done with token: " + token);

                ret.putString("token", token);
                // Reports the service's interface version; the client's own version comes from
                // clientInfo in the Client constructor.
                ret.putInt("version", 2);
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to register", e);
            }
        }
        return ret;
    }

    /**
     * Replaces any earlier callback for this client; the stored value is called without a null
     * check only after being tested.
     */
    public boolean registerCallback(String token, IXRSoftApCallback cb) {
        synchronized (mClients) {
            if (!isClientToken(token)) {
                LogUtil.e(TAG, String.format("Failed to register callback, token(%s) is invalid", token));
                return false;
            }
            mClients.get(token).setCallback(cb);
            LogUtil.d(TAG, "Register callback done");
            return true;
        }
    }

    /**
     *
     * Get config
     *
     * @param token Client token ID
     * @param isSelf Whether to get self configuration
     * @return Object XRSoftApConfiguration
     */
    public XRSoftApConfiguration getXRSoftApConfiguration(String token, boolean isSelf) {
        // Both branches return the stored object itself, not a copy.
        synchronized (mClients) {
            if (!isClientToken(token)) {
                LogUtil.e(TAG, String.format("Failed to get config, token(%s) is invalid", token));
                return null;
            }

            if (!isSelf) {
                LogUtil.d(TAG, "Got service applied config: " + mAppliedConfig);
                return mAppliedConfig;
            }

            XRSoftApConfiguration config = mClients.get(token).getXRSoftApConfiguration();
            LogUtil.d(TAG, "Got client config: " + config);
            return config;
        }
    }

    /**
     * Stores the caller's object as-is. It affects the hotspot only at the next onStarted, which
     * clones it.
     */
    public boolean setXRSoftApConfiguration(String token, XRSoftApConfiguration config) {
        synchronized (mClients) {
            if (!isClientToken(token)) {
                LogUtil.e(TAG, String.format("Failed to set config, token(%s) is invalid", token));
                return false;
            }

            mClients.get(token).setXRSoftApConfiguration(config);
            LogUtil.d(TAG, "Set config done: " + config);
            return true;
        }
    }

    /**
     * Called only from inside synchronized blocks. Each client's exception is caught, so one
     * failing callback does not stop the others from being notified.
     */
    private void onStartedCallback(XRSoftApConfiguration config) {
        mClients.forEach((token, client) -> {
            try {
                if (client.getCallback() != null) {
                    client.getCallback().onStarted(config);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to call onStarted callback of client(token: " + token + ")", e);
            }
        });
    }

    /**
     * Runs under the caller's lock, like onStartedCallback, and skips clients that have no
     * callback.
     */
    private void onStoppedCallback() {
        mClients.forEach((token, client) -> {
            try {
                if (client.getCallback() != null) {
                    client.getCallback().onStopped();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to call onStopped callback of client(token: " + token + ")", e);
            }
        });
    }

    /**
     * Notifies all registered clients, not only the one that reported the failure.
     */
    private void onFailedCallback(int reason) {
        mClients.forEach((token, client) -> {
            try {
                if (client.getCallback() != null) {
                    client.getCallback().onFailed(reason);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to call onFailed callback of client(token: " + token + ")", e);
            }
        });
    }

    /**
     * Maps the XR security type to the platform constant through getValue, so the passphrase and
     * security type are set together in one builder call.
     */
    public static SoftApConfiguration toSoftApConfiguration(XRSoftApConfiguration config) {
        SoftApConfiguration.Builder builder = new SoftApConfiguration.Builder();
        builder.setSsid(config.getSsid());
        builder.setPassphrase(config.getPassphrase(), config.getSecurityType().getValue());
        builder.setHiddenSsid(config.getHiddenSsid());
        builder.setChannels(config.getChannels());
        builder.setMaxNumberOfClients(config.getMaxNumberOfClients());
        builder.setAutoShutdownEnabled(config.getAutoShutdownEnabled());
        builder.setShutdownTimeoutMillis(config.getShutdownTimeoutMillis());
        return builder.build();
    }

    /**
     * Builds a fresh XR configuration, so any field not copied below keeps XRSoftApConfiguration's
     * default.
     */
    public static XRSoftApConfiguration toXRSoftApConfiguration(SoftApConfiguration config) {
        XRSoftApConfiguration xrconfig = new XRSoftApConfiguration();
        toXRSoftApConfiguration(xrconfig, config);
        return xrconfig;
    }

    /**
     * Copies only the eight hotspot fields in place and leaves any other fields of xrconfig as
     * they were; onStarted relies on this when merging.
     */
    private static void toXRSoftApConfiguration(XRSoftApConfiguration xrconfig,
            SoftApConfiguration config) {
        xrconfig.setSsid(config.getSsid());
        xrconfig.setPassphrase(config.getPassphrase());
        xrconfig.setSecurityType(XRSoftApConfiguration.SecurityType.fromValue(config.getSecurityType()));
        xrconfig.setHiddenSsid(config.isHiddenSsid());
        xrconfig.setChannels(config.getChannels());
        xrconfig.setMaxNumberOfClients(config.getMaxNumberOfClients());
        xrconfig.setAutoShutdownEnabled(config.isAutoShutdownEnabled());
        xrconfig.setShutdownTimeoutMillis(config.getShutdownTimeoutMillis());
    }

    /**
     * Generate a random token by using java.util.UUID.
     *
     * @return A unique token ID
     */
    private static String generateToken() {
        // A random UUID string is 36 characters, the length that TOKEN_LENGTH records.
        return UUID.randomUUID().toString();
    }

    /**
     * Holds one registration: token, binder, the client's callback and its own pending
     * configuration. It also acts as the binder death hook that removes the registration.
     */
    private final class Client implements IBinder.DeathRecipient {
        private final String mToken;
        private final IBinder mBinder;
        private final int mInterfaceVersion;
        private IXRSoftApCallback mCallback;
        private XRSoftApConfiguration mConfig = new XRSoftApConfiguration();

        Client(String token, IBinder binder, Bundle clientInfo) {
            mToken = token;
            mBinder = binder;
            // Clients that send no "version" key are treated as version 1.
            mInterfaceVersion = clientInfo.getInt("version", 1);
        }

        /**
         * Removes the dead client. If it was the owner, the outcome is decided by the applied
         * configuration captured at start, not by the client's current configuration: either the
         * hotspot and the service are stopped, or the owner token becomes TOKEN_OWNER_SHARED so
         * any caller of onStopped can end it.
         */
        @Override
        public void binderDied() {
            LogUtil.d(TAG, String.format("binderDied: Client(token: %s) died", mToken));

            mBinder.unlinkToDeath(this, 0);
            synchronized (mClients) {
                mClients.remove(mToken);
                // Compares with equals directly rather than isOwner, since mToken is always a real
                // token.
                if (mOwnerToken.equals(mToken)) { // The dead client is the owner
                    if (mAppliedConfig.getStopWhenClientDied()) {
                        mOwnerToken = "";
                        if (mReservation != null) {
                            mReservation.close();
                            mReservation = null;
                            // The enabled flag is cleared only when a reservation was open. The
                            // service is stopped only in that case too, after the remaining
                            // clients get onStopped.
                            mIsEnabled = false;
                            LogUtil.d(TAG, "binderDied: Close reservation done");

                            // Call callback
                            onStoppedCallback();

                            // Stop service
                            mService.stopForeground(true);
                            mService.stopSelf();
                            LogUtil.d(TAG, "Service stopForeground and stopSelf called");
                        } else {
                            LogUtil.w(TAG, "binderDied: Reservation is already closed");
                        }
                    } else {
                        // This client doesn't stop XR soft AP; let it be shared
                        mOwnerToken = TOKEN_OWNER_SHARED;
                        LogUtil.d(TAG, "binderDied: Remove client without stopping XR soft AP");
                    }
                }
            }
        }

        public IXRSoftApCallback getCallback() {
            return mCallback;
        }

        /**
         * Reached only through registerCallback, under the mClients lock.
         */
        public void setCallback(IXRSoftApCallback cb) {
            mCallback = cb;
        }

        public XRSoftApConfiguration getXRSoftApConfiguration() {
            return mConfig;
        }

        /**
         * Reached only through setXRSoftApConfiguration; the object is stored without copying.
         */
        public void setXRSoftApConfiguration(XRSoftApConfiguration config) {
            mConfig = config;
        }
    }
}
