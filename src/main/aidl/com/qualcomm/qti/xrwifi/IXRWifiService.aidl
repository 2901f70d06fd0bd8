package com.qualcomm.qti.xrwifi;

import android.os.Bundle;
import com.qualcomm.qti.xrwifi.IXRSoftApCallback;
import com.qualcomm.qti.xrwifi.XRSoftApConfiguration;

/**
 * Shares one local-only hotspot among clients. register answers the token that the other calls
 * take.
 */
interface IXRWifiService {
    Bundle register(IBinder clientDeathListener, in Bundle clientInfo);
    boolean isXRSoftApEnabled(String token);
    boolean startLocalOnlyHotspot(String token);
    boolean stopLocalOnlyHotspot(String token);
    XRSoftApConfiguration getXRSoftApConfiguration(String token, boolean isSelf);
    boolean setXRSoftApConfiguration(String token, in XRSoftApConfiguration config);
    boolean registerXRSoftApCallback(String token, IXRSoftApCallback cb);
    boolean unregisterXRSoftApCallback(String token);
}
