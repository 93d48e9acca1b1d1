// Stand-in for the FM220 scanner SDK (no device can be had here). The attached scanner is described
// by the system properties fm220.serial and fm220.description; it is attached when fm220.serial is set.
package com.ecs.fm220;

import android.content.Context;

public class FM220DeviceSearch {
    public static boolean isFM220DeviceConnected(Context context) {
        return System.getProperty("fm220.serial") != null;
    }
}
