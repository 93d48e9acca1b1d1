package com.brivinex.devreg.v;

/**
 * Callbacks from MFS100Device and FM220Device: device info on connect, or an error message.
 */
public interface IDetectDevice {
    void DeviceError(String errorMessage);
    void onDeviceInfo(String model, String serialNumber);
}
