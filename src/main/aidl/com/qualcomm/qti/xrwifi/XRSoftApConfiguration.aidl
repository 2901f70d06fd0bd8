package com.qualcomm.qti.xrwifi;

parcelable XRSoftApConfiguration;
