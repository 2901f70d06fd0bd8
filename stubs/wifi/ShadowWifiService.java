package wifi;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's Wi-Fi service behind WifiManager, which Robolectric does not have:
 * the tethered soft AP state, the soft AP configuration rules and the local-only hotspot.
 * Registered for every run in robolectric.properties.
 */
@Implements(WifiManager.class)
public class ShadowWifiService extends ShadowWifiManager {
    private static final int PSK_MIN_LEN = 8;
    private static final int PSK_MAX_LEN = 63;

    @RealObject
    private WifiManager mRealManager;
    private boolean mWifiApEnabled;
    /** The running local-only hotspot's callback; null while it is down. */
    private LocalOnlyHotspotCallback mCallback;
    private Executor mExecutor;

    @Implementation
    protected boolean isWifiApEnabled() {
        return mWifiApEnabled;
    }

    /**
     * Turns the tethered soft AP on or off. Turning it on stops the local-only hotspot, whose
     * callback then hears onStopped.
     */
    public void setWifiApEnabled(boolean enabled) {
        mWifiApEnabled = enabled;
        if (enabled && mCallback != null) {
            LocalOnlyHotspotCallback callback = mCallback;
            Executor executor = mExecutor;
            stopLocalOnlyHotspot();
            executor.execute(callback::onStopped);
        }
    }

    @Implementation
    protected boolean validateSoftApConfiguration(SoftApConfiguration config) {
        if (config.getSsid() == null) {
            return false;
        }
        int type = config.getSecurityType();
        if (type == SoftApConfiguration.SECURITY_TYPE_WPA2_PSK
                || type == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION) {
            int length = config.getPassphrase() == null ? 0 : config.getPassphrase().length();
            return length >= PSK_MIN_LEN && length <= PSK_MAX_LEN;
        }
        return true;
    }

    /**
     * Answers later on the executor, or on the main looper when it is null.
     */
    @Implementation
    protected void startLocalOnlyHotspot(SoftApConfiguration config, Executor executor,
            LocalOnlyHotspotCallback callback) {
        // No permission is checked in this stub, unlike the platform's WifiManager, which throws
        // SecurityException when the caller lacks the permissions startLocalOnlyHotspot requires.
        Executor target = executor != null ? executor : new Handler(Looper.getMainLooper())::post;
        target.execute(() -> {
            if (mWifiApEnabled) {
                callback.onFailed(LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE);
            } else if (!validateSoftApConfiguration(config)) {
                callback.onFailed(LocalOnlyHotspotCallback.ERROR_GENERIC);
            } else {
                mCallback = callback;
                mExecutor = target;
                callback.onStarted(mRealManager.new LocalOnlyHotspotReservation(config));
            }
        });
    }

    /** Called by LocalOnlyHotspotReservation.close(). */
    @Implementation
    protected void stopLocalOnlyHotspot() {
        mCallback = null;
        mExecutor = null;
    }
}
