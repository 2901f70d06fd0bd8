package com.qualcomm.qti.xrwifi;

import com.qualcomm.qti.xrwifi.XRSoftApConfiguration;

/**
 * Status of the XR soft AP, sent to every client that registered a callback.
 */
oneway interface IXRSoftApCallback {
    void onStarted(in XRSoftApConfiguration config);
    void onStopped();
    void onFailed(int reason);
}
