// Stand-in for the MFS100 scanner SDK (no device can be had here). The attached scanner is described
// by the system properties mfs100.serial, mfs100.make and mfs100.model; it is attached when
// mfs100.serial is set.
package com.ecs.mfs100;

import android.content.Context;

public class MFS100DeviceSearch {
    public static boolean isMFS100DeviceConnected(Context context) {
        return System.getProperty("mfs100.serial") != null;
    }
}
