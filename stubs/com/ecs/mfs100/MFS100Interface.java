// Stand-in for the MFS100 scanner SDK (no device can be had here): reads the scanner described by
// the system properties mfs100.serial, mfs100.make and mfs100.model. No unlock key is checked.
package com.ecs.mfs100;

import android.content.Context;

import com.mantra.mfs100.DeviceInfo;

public class MFS100Interface {
    private boolean initialized;

    public void initialize(Context context, String lockPassword, IMFS100 listener) {
        if (MFS100DeviceSearch.isMFS100DeviceConnected(context)) {
            initialized = true;
            listener.onMFS100DeviceConnected();
        } else {
            listener.onMFS100DeviceConnectError("MFS100 device not found!");
        }
    }

    public DeviceInfo GetDeviceInfo() {
        if (!initialized)
            return null;
        return new DeviceInfo(System.getProperty("mfs100.make", "Scanner"), System.getProperty("mfs100.model", "MFS100"),
                System.getProperty("mfs100.serial"));
    }

    public void unInitialize() {
        initialized = false;
    }
}
