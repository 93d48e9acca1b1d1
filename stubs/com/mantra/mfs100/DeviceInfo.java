// Stand-in for the MFS100 scanner SDK (no device can be had here): what MFS100Interface tells of the scanner.
package com.mantra.mfs100;

public class DeviceInfo {
    private final String make;
    private final String model;
    private final String serialNo;

    public DeviceInfo(String make, String model, String serialNo) {
        this.make = make;
        this.model = model;
        this.serialNo = serialNo;
    }

    public String Make() {
        return make;
    }

    public String Model() {
        return model;
    }

    public String SerialNo() {
        return serialNo;
    }
}
