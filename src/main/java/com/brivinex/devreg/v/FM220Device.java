/*
 * Wraps the FM220 scanner library for one detection. Connect initializes it with the lock password
 * and registers this object as its listener, and the library's callbacks are forwarded to
 * IDetectDevice as device details or an error message.
 */
package com.brivinex.devreg.v;

import android.content.Context;

import com.ecs.fm220.FM220Interface;
import com.ecs.fm220.IFM220;

public class FM220Device implements IFM220 {
    private IDetectDevice iFace;
    private FM220Interface fm220;
    private Context context;
    /**
     * Guards against initializing twice; CloseDevice clears it, so a later Connect initializes
     * again.
     */
    private boolean isConnected;

    public FM220Device(Context context, IDetectDevice iFace) {
        this.context = context;
        this.iFace = iFace;

        fm220 = new FM220Interface();
    }

    /**
     * True only means initialize did not throw; the device details come through the callbacks
     * below.
     */
    public boolean Connect(String lockPassword) {
        if (!isConnected) {
            try {
                fm220.initialize(context, lockPassword, this);
                isConnected = true;
            } catch (Exception ex) {
                isConnected = false;
            }
        }

        return isConnected;
    }

    public void CloseDevice() {
        try {
            fm220.unInitialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isConnected = false;
    }

    @Override
    public void onFM220PermissionDevice() {
        iFace.DeviceError("Permission denied!");
    }

    @Override
    public void onFM220DeviceConnected() {
        String serialNumber = fm220.getSerialNumber();

        // A null serial number is passed on too; onDeviceInfo reports it as a failed read.
        iFace.onDeviceInfo(fm220.getDeviceDescription(), serialNumber);
    }

    @Override
    public void onFM220DeviceConnectError(String info) {
        iFace.DeviceError(info);
    }

    @Override
    public void onFM220CaptureCompleted(byte[] isoTemplate) {

    }

    @Override
    public void onFM220CaptureError(String s) {

    }
}
