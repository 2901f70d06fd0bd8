package com.qualcomm.qti.xrwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseIntArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class XRWifiServiceTest {
    private ServiceController<XRWifiService> mController;
    private IXRWifiService mService;

    /** A client's death listener; it keeps the recipient so that a test can stand for its death. */
    static final class DeathListener extends Binder {
        IBinder.DeathRecipient mRecipient;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            mRecipient = recipient;
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            return true;
        }
    }

    /** Reaches the service as a client in another process does: through the generated Proxy. */
    static IXRWifiService remote(IBinder service) {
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

    @Before
    public void setUp() {
        mController = Robolectric.buildService(XRWifiService.class).create();
        mService = remote(mController.get().onBind(new Intent()));
    }

    private String register() throws RemoteException {
        return mService.register(new DeathListener(), new Bundle()).getString("token");
    }

    @Test
    public void registerAnswersTokenAndVersion() throws RemoteException {
        Bundle answer = mService.register(new DeathListener(), new Bundle());
        assertEquals(36, answer.getString("token").length());
        assertEquals(2, answer.getInt("version"));
        assertTrue(mService.register(null, new Bundle()).isEmpty());
    }

    @Test
    public void configurationCrossesTheBinderUnchanged() throws RemoteException {
        String token = register();
        XRSoftApConfiguration config = new XRSoftApConfiguration();
        config.setSsid("xr-room");
        config.setPassphrase("secret-pass");
        config.setSecurityType(XRSoftApConfiguration.SecurityType.WPA2_PSK);
        SparseIntArray channels = new SparseIntArray();
        channels.put(XRSoftApConfiguration.Band.BAND_2_4_GHZ.getValue(), 6);
        channels.put(XRSoftApConfiguration.Band.BAND_5GHZ.getValue(), 149);
        config.setChannels(channels);
        config.setStopWhenClientDied(false);

        assertTrue(mService.setXRSoftApConfiguration(token, config));
        assertEquals(config, mService.getXRSoftApConfiguration(token, true));
    }
}
