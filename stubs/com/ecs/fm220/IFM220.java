// Stand-in for the FM220 scanner SDK (no device can be had here): the callbacks FM220Device implements.
package com.ecs.fm220;

public interface IFM220 {
    void onFM220PermissionDevice();

    void onFM220DeviceConnected();

    void onFM220DeviceConnectError(String info);

    void onFM220CaptureCompleted(byte[] isoTemplate);

    void onFM220CaptureError(String error);
}
