// Stand-in for the MFS100 scanner SDK (no device can be had here): the callbacks MFS100Device implements.
package com.ecs.mfs100;

public interface IMFS100 {
    void onMFS100DeviceConnected();

    void onMFS100DeviceConnectError(String error);

    void onMFS100DeviceRemoved();

    void onMFS100PermissionDevice();

    void onMFS100CaptureCompleted(byte[] isoTemplate);

    void onMFS100CaptureError(String error);
}
