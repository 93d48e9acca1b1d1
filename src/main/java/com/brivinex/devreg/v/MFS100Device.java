/*
 * Adapts an MFS100Interface to the IDetectDevice listener. Connect initializes it with this object
 * as its callback receiver, and the connect, connect-error and permission callbacks become
 * onDeviceInfo or DeviceError calls. isConnected stops a second initialize until CloseDevice
 * clears it. The removal and capture callbacks do nothing.
 */
package com.brivinex.devreg.v;

import android.content.Context;

import com.ecs.mfs100.IMFS100;
import com.ecs.mfs100.MFS100Interface;
import com.mantra.mfs100.DeviceInfo;

public class MFS100Device implements IMFS100 {

    private Context context;
    private IDetectDevice iFace;
    private MFS100Interface mantra;
    private boolean isConnected;

    public MFS100Device(Context ctx, IDetectDevice iFace){
        context = ctx;
        this.iFace = iFace;
        mantra = new MFS100Interface();
    }

    /**
     * Initializes only when not yet connected, and reports connected only if initialize returns
     * without throwing. Repeated calls before CloseDevice return the stored state without
     * initializing again.
     */
    public boolean Connect(String lockPassword){
        if(!isConnected) {
            try {
                mantra.initialize(this.context, lockPassword, this);
                isConnected = true;
            }
            catch (Exception ex){
                isConnected = false;
            }
        }
        return isConnected;
    }

    public void CloseDevice(){
        try {
            mantra.unInitialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when unInitialize throws, so the next Connect always attempts a fresh
        // initialize.
        isConnected = false;
    }
    public void onMFS100DeviceConnected() {
        DeviceInfo dInfo = mantra.GetDeviceInfo();
        // The model text is make and model joined by one space: make "A" and model "B2" give "A
        // B2". The serial number is passed unchanged.
        iFace.onDeviceInfo(dInfo.Make() + ' ' + dInfo.Model(),dInfo.SerialNo());
    }

    public void onMFS100DeviceConnectError(final String error) {
        iFace.DeviceError(error);
    }

    public void onMFS100DeviceRemoved() {
    }

    public void onMFS100PermissionDevice() {
        // A permission refusal reaches the listener as an ordinary device error with a fixed
        // message.
        iFace.DeviceError("Permission denied!");
    }

    @Override
    public void onMFS100CaptureCompleted(byte[] isoTemplate) {
    }

    @Override
    public void onMFS100CaptureError(final String error) {
    }
}
