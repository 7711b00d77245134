package com.htc.lib1.cs.push.utils;

import android.content.Context;
import android.os.Build;

/**
 * The device profile sent with a PNS registration, from the device's build properties.
 */
public class DeviceProfileHelper {

    public static DeviceProfileHelper get(Context ctx) {
        return new DeviceProfileHelper();
    }

    private DeviceProfileHelper() {
    }

    /** The end-user name of the device model. */
    public String getModelId() {
        return Build.MODEL;
    }

    /** The product (customer / region variant) name the device was built for. */
    public String getCustomerId() {
        return Build.PRODUCT;
    }

    /** The platform version the device software is built on. */
    public String getSenseVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The build id of the device software shown to the user. */
    public String getRomVersion() {
        return Build.DISPLAY;
    }
}
