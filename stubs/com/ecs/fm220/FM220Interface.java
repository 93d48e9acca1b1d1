// Stand-in for the FM220 scanner SDK (no device can be had here): reads the scanner described by
// the system properties fm220.serial and fm220.description. No unlock key is checked.
package com.ecs.fm220;

import android.content.Context;

public class FM220Interface {
    private boolean initialized;

    public void initialize(Context context, String lockPassword, IFM220 listener) {
        if (FM220DeviceSearch.isFM220DeviceConnected(context)) {
            initialized = true;
            listener.onFM220DeviceConnected();
        } else {
            listener.onFM220DeviceConnectError("FM220 device not found!");
        }
    }

    public String getSerialNumber() {
        return initialized ? System.getProperty("fm220.serial") : null;
    }

    public String getDeviceDescription() {
        return initialized ? System.getProperty("fm220.description", "FM220 Scanner") : null;
    }

    public void unInitialize() {
        initialized = false;
    }
}
