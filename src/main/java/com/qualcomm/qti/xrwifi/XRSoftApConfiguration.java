package com.qualcomm.qti.xrwifi;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.Objects;

/**
 * Define a Soft AP configuration for XR.
 */
public final class XRSoftApConfiguration implements Parcelable, Cloneable {
    private String mSsid;
    private String mPassphrase;
    private boolean mHiddenSsid;
    private int mMaxNumberOfClients;

    private SecurityType mSecurityType;
    private boolean mAutoShutdownEnabled;
    private long mShutdownTimeoutMillis;

    private boolean mStopWhenClientDied;

    public static final long DEFAULT_TIMEOUT = -1;

    /**
     * Values are distinct bits (1, 2, 4) and serve as the keys of mChannels. They travel through
     * the parcel, so changing them changes what writeToParcel produces.
     */
    public enum Band {
        BAND_2_4_GHZ(1),                                       // 2GHz
        BAND_5GHZ(2),                                          // 5GHz
        BAND_6GHZ(4);                                          // 6GHz

        private final int value;

        Band(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Accepts exactly one band value. A combined value such as 3 (2.4 GHz plus 5 GHz), or 0,
         * throws IllegalArgumentException.
         */
        public static Band fromValue(int value) {
            for (Band band : Band.values()) {
                if (band.getValue() == value) {
                    return band;
                }
            }
            throw new IllegalArgumentException("Invalid Band value: " + value);
        }
    }

    /**
     * Maps a Band value to a channel number, where channel 0 means only the band is fixed. Holds
     * one or two entries; the constructor, setBand and setChannels never leave it empty, which
     * getBand relies on.
     */
    private SparseIntArray mChannels;

    /**
     * The numeric values are what writeToParcel sends, so they must stay stable.
     */
    public enum SecurityType {
        OPEN(0),
        WPA2_PSK(1),
        WPA3_SAE_TRANSITION(2),
        WPA3_SAE(3),
        WPA3_OWE_TRANSITION(4),
        WPA3_OWE(5);

        private final int value;

        SecurityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values throw IllegalArgumentException; during unparceling this aborts
         * createFromParcel.
         */
        public static SecurityType fromValue(int value) {
            for (SecurityType type : SecurityType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid SecurityType value: " + value);
        }
    }

    /**
     * Defaults are 5 GHz with channel 0, open security, and a null SSID and passphrase.
     * createFromParcel relies on these for fields that a shorter parcel leaves out.
     */
    public XRSoftApConfiguration() {
        mSsid = null;
        mPassphrase = null;
        mHiddenSsid = false;
        mChannels = new SparseIntArray(1);
        mChannels.put(Band.BAND_5GHZ.getValue(), 0);
        mSecurityType = SecurityType.OPEN;
        mMaxNumberOfClients = 0;
        mAutoShutdownEnabled = false;
        mShutdownTimeoutMillis = DEFAULT_TIMEOUT;
        mStopWhenClientDied = true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Overwritten later with the parcel size
        int size_pos = dest.dataPosition();
        // The layout is a leading int size followed by the fields in exactly this order.
        // createFromParcel reads them in the same order and stops at the size, so new fields must
        // go at the end.
        dest.writeInt(0);
        dest.writeString(mSsid);
        dest.writeString(mPassphrase);
        dest.writeBoolean(mHiddenSsid);
        writeSparseIntArray(dest, mChannels);
        dest.writeInt(mSecurityType.getValue());
        dest.writeInt(mMaxNumberOfClients);
        dest.writeBoolean(mAutoShutdownEnabled);
        dest.writeLong(mShutdownTimeoutMillis);
        dest.writeBoolean(mStopWhenClientDied);

        // Overwrite the size with the correct one
        int pos = dest.dataPosition();
        dest.setDataPosition(size_pos);
        // The size includes the 4-byte size int itself: if the fields take 60 bytes, 64 is stored.
        dest.writeInt(pos - size_pos);
        dest.setDataPosition(pos);
    }

    /**
     * A null array is written as count -1. Each entry is two ints, key then value, in index order,
     * which is ascending key order.
     */
    private static void writeSparseIntArray(Parcel dest,
                                            SparseIntArray val) {
        if (val == null) {
            dest.writeInt(-1);
            return;
        }
        int n = val.size();
        dest.writeInt(n);
        int i = 0;
        while (i < n) {
            dest.writeInt(val.keyAt(i));
            dest.writeInt(val.valueAt(i));
            i++;
        }
    }

    private static SparseIntArray readSparseIntArray(Parcel in) {
        int n = in.readInt();
        if (n < 0) {
            // A negative count reads back as an empty array, not null; setChannels then rejects
            // it.
            return new SparseIntArray();
        }
        // Each entry is stored as two ints (key and value)
        if (n > in.dataAvail() / 8) {
            // A count the remaining bytes cannot hold is rejected before anything is allocated;
            // with 20 bytes left, at most 2 entries fit.
            throw new BadParcelableException("Invalid SparseIntArray size: " + n);
        }
        SparseIntArray sa = new SparseIntArray(n);
        while (n > 0) {
            int key = in.readInt();
            int value = in.readInt();
            // append is cheapest when keys arrive in ascending order, which is how
            // writeSparseIntArray emits them.
            sa.append(key, value);
            n--;
        }
        return sa;
    }

    public static final Creator<XRSoftApConfiguration> CREATOR =
            new Creator<XRSoftApConfiguration>() {
                @Override
                public XRSoftApConfiguration createFromParcel(Parcel in) {
                    // Starts from the constructor defaults, so any field past the declared size
                    // keeps its default.
                    XRSoftApConfiguration config = new XRSoftApConfiguration();
                    final int start = in.dataPosition();

                    if (in.dataAvail() < 4) {
                        throw new BadParcelableException("XRSoftApConfiguration Parcel is too small");
                    }
                    final int size = in.readInt();
                    // dataAvail() is taken after the size int was read, so 4 is added back; a size
                    // below 4 could not even cover the size int. With 56 bytes left after the
                    // read, sizes 4 to 60 pass.
                    if (size > in.dataAvail() + 4 || size < 4) {
                        throw new BadParcelableException("XRSoftApConfiguration Parcel size is invalid");
                    }
                    // The finally block runs even when fromValue or setChannels throws, so the
                    // reader is still left just past this object.
                    try {
                        // Each check stops once the declared size is consumed. A parcel written
                        // with fewer fields therefore still reads, and the rest stay at their
                        // defaults.
                        if (in.dataPosition() - start >= size) return config;
                        config.setSsid(in.readString());
                        if (in.dataPosition() - start >= size) return config;
                        config.setPassphrase(in.readString());
                        if (in.dataPosition() - start >= size) return config;
                        config.setHiddenSsid(in.readBoolean());
                        if (in.dataPosition() - start >= size) return config;
                        config.setChannels(readSparseIntArray(in));
                        if (in.dataPosition() - start >= size) return config;
                        config.setSecurityType(SecurityType.fromValue(in.readInt()));
                        if (in.dataPosition() - start >= size) return config;
                        config.setMaxNumberOfClients(in.readInt());
                        if (in.dataPosition() - start >= size) return config;
                        config.setAutoShutdownEnabled(in.readBoolean());
                        if (in.dataPosition() - start >= size) return config;
                        config.setShutdownTimeoutMillis(in.readLong());
                        if (in.dataPosition() - start >= size) return config;
                        config.setStopWhenClientDied(in.readBoolean());
                    } finally {
                        // Set the position to start + size, so any data in the parcel
                        // that was not read here is skipped
                        in.setDataPosition(start + size);
                    }
                    return config;
                }

                @Override
                public XRSoftApConfiguration[] newArray(int size) {
                    return new XRSoftApConfiguration[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the SSID of the SoftAP
     */
    public String getSsid() {
        return mSsid;
    }

    /**
     * Set the SSID of the SoftAP
     */
    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    /**
     * Get the Passphrase of the SoftAP
     */
    public String getPassphrase() {
        return mPassphrase;
    }

    /**
     * Set the Passphrase of the SoftAP
     */
    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    /**
     * Get the SSID visibility of the SoftAP. If it is hidden or not
     */
    public boolean getHiddenSsid() {
        return mHiddenSsid;
    }

    /**
     * Set the SSID visibility of the SoftAP
     */
    public void setHiddenSsid(boolean hiddenSsid) {
        mHiddenSsid = hiddenSsid;
    }

    /**
     * Valid channel number ranges per band; 6 GHz accepts 1 to 253.
     */
    private static boolean isBandAndChannelValid(Band band, int channel) {
        switch (band) {
            case BAND_2_4_GHZ:
                return (channel >= 1 && channel <= 14);
            case BAND_5GHZ:
                return (channel >= 34 && channel <= 196);
            case BAND_6GHZ:
                return (channel >= 1 && channel <= 253);
            default:
                return false;
        }
    }

    /**
     * Get the channels of the SoftAP.
     * Band and channel should be specified.
     */
    public SparseIntArray getChannels() {
        // Returns a copy, so changes by the caller do not reach this configuration.
        return mChannels.clone();
    }

    /**
     * Set the channels of the SoftAP.
     * Band and channel should be specified.
     *
     * If the channel is unknown, "0" could be specified as channel
     * and only the band is checked.
     */
    public void setChannels(SparseIntArray channels) {
        // The array should have both bands and channels.
        if (channels.size() == 0 || channels.size() > 2) {
            throw new IllegalArgumentException("Invalid number of channels: "
                    + channels.size());
        }
        // Every key must be exactly one Band value, or Band.fromValue throws. A channel of 0 skips
        // the range check. The array passed in is stored as given.
        for (int i = 0; i < channels.size(); i++) {
            Band band = Band.fromValue(channels.keyAt(i));
            int channel = channels.valueAt(i);
            if (channel != 0 && !isBandAndChannelValid(band, channel)) {
                throw new IllegalArgumentException("Invalid number of channels and bands pair");
            }
        }
        mChannels = channels;
    }

    /**
     * Set the band of the SoftAP.
     *
     * The channel is set to 0.
     */
    public void setBand(Band band) {
        // Replaces any previous band and channel pairs, including a second band, with this band
        // and channel 0.
        mChannels = new SparseIntArray(1);
        mChannels.put(band.getValue(), 0);
    }

    /**
     * Get the band of the SoftAP.
     */
    public Band getBand() {
        // SparseIntArray keeps keys sorted, so with two bands this returns the lower value, e.g.
        // BAND_2_4_GHZ for keys 1 and 2.
        return Band.fromValue(mChannels.keyAt(0));
    }

    /**
     * Get the security type of the SoftAP
     */
    public SecurityType getSecurityType() {
        return mSecurityType;
    }

    /**
     * Set the security type of the SoftAP
     */
    public void setSecurityType(SecurityType securityType) {
        mSecurityType = securityType;
    }

    /**
     * Get the maximum number of clients that can connect to the SoftAP.
     */
    public int getMaxNumberOfClients() {
        return mMaxNumberOfClients;
    }

    /**
     * Set the maximum number of clients that can connect to the SoftAP.
     */
    public void setMaxNumberOfClients(int maxNumberOfClients) {
        mMaxNumberOfClients = maxNumberOfClients;
    }

    /**
     * Get the shutdown feature of the SoftAP.
     * Shutdown feature will be enabled if it is true.
     * It is disabled by default.
     */
    public boolean getAutoShutdownEnabled() {
        return mAutoShutdownEnabled;
    }

    /**
     * Enable or disable shutdown feature of the SoftAP
     */
    public void setAutoShutdownEnabled(boolean autoShutdownEnabled) {
        mAutoShutdownEnabled = autoShutdownEnabled;
    }

    /**
     * Get the shutdown timeout setting of the SoftAP.
     * Make sense when the shutdown feature is enabled.
     */
    public long getShutdownTimeoutMillis() {
        return mShutdownTimeoutMillis;
    }

    /**
     * Set the shutdown idle delay time of the SoftAP.
     * Make sense when the shutdown feature is enabled.
     *
     * @param shutdownTimeoutMillis idle delay time with unit of millisecond,
     *                              DEFAULT_TIMEOUT(-1) by default.
     */
    public void setShutdownTimeoutMillis(long shutdownTimeoutMillis) {
        // Any value is accepted; DEFAULT_TIMEOUT is -1.
        mShutdownTimeoutMillis = shutdownTimeoutMillis;
    }

    /**
     * Get the configuration of the SoftAP to reflect whether
     * the SoftAP will be stopped when the client died
     */
    public boolean getStopWhenClientDied() {
        return mStopWhenClientDied;
    }

    /**
     * Set the configuration of the SoftAP to set whether
     * the SoftAP needs to be stopped when the client died
     */
    public void setStopWhenClientDied(boolean enabled) {
        mStopWhenClientDied = enabled;
    }

    @Override
    public String toString() {
        return "\n"
                + " ssid=" + getSsid()
                + "\n passphrase=" + getPassphrase()
                + "\n hiddenSsid=" + getHiddenSsid()
                + "\n channels=" + getChannels()
                + "\n securityType=" + getSecurityType()
                + "\n MaxNumberOfClients=" + getMaxNumberOfClients()
                + "\n isAutoShutdownEnabled=" + getAutoShutdownEnabled()
                + "\n shutdownTimeoutMillis=" + getShutdownTimeoutMillis()
                + "\n isStopWhenClientDied=" + getStopWhenClientDied();
    }

    /**
     * Compares by key and value, independent of insertion order. The arrays are equal when their
     * sizes match and every left key is found in right with the same value.
     */
    private static boolean equals(SparseIntArray left, SparseIntArray right) {
        if (left == right) {
            return true;
        }
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            int key = left.keyAt(i);
            int value = left.valueAt(i);
            if (right.indexOfKey(key) < 0 || right.get(key) != value) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        XRSoftApConfiguration that = (XRSoftApConfiguration) obj;
        if (!Objects.equals(mSsid, that.mSsid)) {
            return false;
        }
        if (!Objects.equals(mPassphrase, that.mPassphrase)) {
            return false;
        }
        if (mHiddenSsid != that.mHiddenSsid) {
            return false;
        }
        if (!equals(mChannels, that.mChannels)) {
            return false;
        }
        if (mSecurityType != that.mSecurityType) {
            return false;
        }
        if (mMaxNumberOfClients != that.mMaxNumberOfClients) {
            return false;
        }
        if (mAutoShutdownEnabled != that.mAutoShutdownEnabled) {
            return false;
        }
        if (mShutdownTimeoutMillis != that.mShutdownTimeoutMillis) {
            return false;
        }
        if (mStopWhenClientDied != that.mStopWhenClientDied) {
            return false;
        }
        return true;
    }

    /** Hashes the fields that equals compares. SparseIntArray keeps its keys sorted. */
    @Override
    public int hashCode() {
        int channelsHash = 0;
        for (int i = 0; i < mChannels.size(); i++) {
            channelsHash = 31 * channelsHash
                    + Objects.hash(mChannels.keyAt(i), mChannels.valueAt(i));
        }
        return Objects.hash(mSsid, mPassphrase, mHiddenSsid, channelsHash, mSecurityType,
                mMaxNumberOfClients, mAutoShutdownEnabled, mShutdownTimeoutMillis,
                mStopWhenClientDied);
    }

    @Override
    public XRSoftApConfiguration clone() {
        try {
            // super.clone already copies every field. mChannels is the only mutable one, so it
            // gets its own copy and the two configurations do not share it.
            XRSoftApConfiguration configuration = (XRSoftApConfiguration) super.clone();
            configuration.mSsid = mSsid;
            configuration.mPassphrase = mPassphrase;
            configuration.mHiddenSsid = mHiddenSsid;
            configuration.mChannels = mChannels.clone();
            configuration.mSecurityType = mSecurityType;
            configuration.mMaxNumberOfClients = mMaxNumberOfClients;
            configuration.mAutoShutdownEnabled = mAutoShutdownEnabled;
            configuration.mShutdownTimeoutMillis = mShutdownTimeoutMillis;
            configuration.mStopWhenClientDied = mStopWhenClientDied;
            return configuration;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new AssertionError();
        }
    }
}
