/*
 * Checks XRSoftApConfiguration on its own. A parcel's leading size int decides how much CREATOR
 * reads: fields the size does not cover take their defaults, and bytes past the known fields are
 * skipped. setChannels must refuse bad band-to-channel maps without changing anything. A clone
 * must be an equal hash key.
 */
package com.qualcomm.qti.xrwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.util.SparseIntArray;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XRSoftApConfigurationTest {

    /** A parcel whose leading size int is replaced by the given one, read from its start. */
    private static XRSoftApConfiguration read(Parcel parcel, int size) {
        // The size counts bytes from the parcel's start, this int included; rewinding after the
        // write lets CREATOR read the new value first.
        parcel.setDataPosition(0);
        parcel.writeInt(size);
        parcel.setDataPosition(0);
        return XRSoftApConfiguration.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void parcelSizeRules() {
        Parcel shorter = Parcel.obtain();
        shorter.writeInt(0);
        shorter.writeString("xr-room");
        XRSoftApConfiguration expected = new XRSoftApConfiguration();
        expected.setSsid("xr-room");
        assertEquals(expected, read(shorter, shorter.dataPosition()));

        Parcel longer = Parcel.obtain();
        expected.setStopWhenClientDied(false);
        expected.writeToParcel(longer, 0);
        // A size of end + 4 claims the trailing 7 as part of the configuration, so the reader must
        // skip it and stop just before 42.
        int end = longer.dataPosition();
        longer.writeInt(7);
        longer.writeInt(42);
        assertEquals(expected, read(longer, end + 4));
        assertEquals(42, longer.readInt());

        // A size of 3, smaller than the size int itself, and a size running past the data's end
        // are both refused.
        assertThrows(BadParcelableException.class, () -> read(longer, 3));
        assertThrows(BadParcelableException.class, () -> read(longer, longer.dataSize() + 4));
    }

    private static SparseIntArray channels(int... bandChannelPairs) {
        SparseIntArray channels = new SparseIntArray();
        for (int i = 0; i < bandChannelPairs.length; i += 2) {
            channels.put(bandChannelPairs[i], bandChannelPairs[i + 1]);
        }
        return channels;
    }

    @Test
    public void channelRules() {
        XRSoftApConfiguration config = new XRSoftApConfiguration();
        assertThrows(IllegalArgumentException.class, () -> config.setChannels(channels()));
        assertThrows(IllegalArgumentException.class,
                () -> config.setChannels(channels(1, 6, 2, 36, 4, 5)));
        assertThrows(IllegalArgumentException.class, () -> config.setChannels(channels(3, 0)));
        assertThrows(IllegalArgumentException.class, () -> config.setChannels(channels(1, 36)));
        // Each refused setChannels left the configuration as it was.
        assertEquals(new XRSoftApConfiguration(), config);
    }

    @Test
    public void equalConfigurationsAreOneHashKey() {
        XRSoftApConfiguration config = new XRSoftApConfiguration();
        config.setSsid("xr-room");
        config.setChannels(channels(1, 6, 2, 36));
        Set<XRSoftApConfiguration> set = new HashSet<>();
        set.add(config);
        // hashCode must be computed from the same values equals compares, channel contents
        // included.
        assertTrue(set.contains(config.clone()));
    }
}
