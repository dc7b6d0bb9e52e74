/*
 * Holds the identity and firmware data for a device and its four CPUs, as built by
 * Local400Connection.getSystemInfo from one GET_SYSTEM_INFO reply. The constructor sets every
 * value once and only getters read them afterwards. toString lists all ten fields for logging or
 * display.
 */
package de.zenlara.local400.model.io;

public class DeviceInfo {

    /**
     * getSystemInfo fills each int field from two bytes, high byte first, so the values stay in
     * the range 0 to 65535.
     */
    private int serialNumberDevice;
    private int hardwareVersionDevice;
    private int swVersionMainCPU;
    private int swVersionSecondCPU;
    private int swVersionThirdCPU;
    private int swVersionFourthCPU;
    /**
     * Each CPU serial is the string that Utilities.bytesToHexString produces from 11 reply bytes.
     */
    private String serialMainCPU;
    private String serialSecondCPU;
    private String serialThirdCPU;
    private String serialFourthCPU;

    /**
     * The values are stored without checks, so null serial strings are kept and later printed by
     * toString.
     */
    public DeviceInfo(int serialNumberDevice, int hardwareVersionDevice, int swVersionMainCPU,
                      int swVersionSecondCPU, int swVersionThirdCPU, int swVersionFourthCPU,
                      String serialMainCPU, String serialSecondCPU, String serialThirdCPU,
                      String serialFourthCPU) {
        this.serialNumberDevice = serialNumberDevice;
        this.hardwareVersionDevice = hardwareVersionDevice;
        this.swVersionMainCPU = swVersionMainCPU;
        this.swVersionSecondCPU = swVersionSecondCPU;
        this.swVersionThirdCPU = swVersionThirdCPU;
        this.swVersionFourthCPU = swVersionFourthCPU;
        this.serialMainCPU = serialMainCPU;
        this.serialSecondCPU = serialSecondCPU;
        this.serialThirdCPU = serialThirdCPU;
        this.serialFourthCPU = serialFourthCPU;
    }

    public int getSerialNumberDevice() {
        return serialNumberDevice;
    }

    public int getHardwareVersionDevice() {
        return hardwareVersionDevice;
    }

    public int getSwVersionMainCPU() {
        return swVersionMainCPU;
    }

    public int getSwVersionSecondCPU() {
        return swVersionSecondCPU;
    }

    public int getSwVersionThirdCPU() {
        return swVersionThirdCPU;
    }

    public int getSwVersionFourthCPU() {
        return swVersionFourthCPU;
    }

    public String getSerialMainCPU() {
        return serialMainCPU;
    }

    public String getSerialSecondCPU() {
        return serialSecondCPU;
    }

    public String getSerialThirdCPU() {
        return serialThirdCPU;
    }

    public String getSerialFourthCPU() {
        return serialFourthCPU;
    }

    /**
     * Numbers are printed bare and serials are wrapped in single quotes, for example
     * DeviceInfo{serialNumberDevice=258, ...}. A null serial appears as 'null', because
     * StringBuilder appends null as that text.
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("DeviceInfo{");
        s.append("serialNumberDevice=").append(this.serialNumberDevice).append(", ");
        s.append("hardwareVersionDevice=").append(this.hardwareVersionDevice).append(", ");
        s.append("swVersionMainCPU=").append(this.swVersionMainCPU).append(", ");
        s.append("swVersionSecondCPU=").append(this.swVersionSecondCPU).append(", ");
        s.append("swVersionThirdCPU=").append(this.swVersionThirdCPU).append(", ");
        s.append("swVersionFourthCPU=").append(this.swVersionFourthCPU).append(", ");
        s.append("serialMainCPU='").append(this.serialMainCPU).append("', ");
        s.append("serialSecondCPU='").append(this.serialSecondCPU).append("', ");
        s.append("serialThirdCPU='").append(this.serialThirdCPU).append("', ");
        s.append("serialFourthCPU='").append(this.serialFourthCPU).append("'}");
        return s.toString();
    }
}
