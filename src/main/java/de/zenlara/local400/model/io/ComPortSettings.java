/*
 * Keeps a port name and plain serial settings, and converts them into a Serialio SerialConfig. The
 * private wrap methods map each value to the library's index or flag code, and any value they do
 * not recognise falls back to a default. Only flowControlIn reaches the handshake setting;
 * flowControlOut is stored and returned by its getter but is not used in the conversion.
 */
package de.zenlara.local400.model.io;

import Serialio.SerialConfig;

import org.jetbrains.annotations.NotNull;

public class ComPortSettings {

    private String name;

    private int baudRate;
    private int dataBits;
    private int stopBits;

    private int parity;

    private int flowControlIn;
    private int flowControlOut;

    /**
     * Values are stored as given with no range checks; out-of-range numbers only take effect
     * later, when getSerialParameter maps them to defaults.
     */
    public ComPortSettings(@NotNull String name, int baudRate, int dataBits, int stopBits, int parity, int flowControlIn, int flowControlOut) {
        this.name = name;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.flowControlIn = flowControlIn;
        this.flowControlOut = flowControlOut;
    }

    public String getName() {
        return name;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getParity() {
        return parity;
    }

    public int getFlowControlIn() {
        return flowControlIn;
    }

    public int getFlowControlOut() {
        return flowControlOut;
    }

    /**
     * Builds a new SerialConfig on each call, so changing a returned config does not affect this
     * object or later calls.
     */
    public SerialConfig getSerialParameter() {
        SerialConfig s = new SerialConfig(name);
        s.setBitRate(wrapBaudRate(this.baudRate));
        s.setDataBits(wrapDataBits(this.dataBits));
        s.setStopBits(wrapStopBits(this.stopBits));
        s.setParity(wrapParity(this.parity));
        s.setHandshake(wrapFlowControl(this.flowControlIn));
        return s;
    }

    // maps the baud rate to the bit rate index of the serial library (115200 and unknown rates => 11)
    private int wrapBaudRate(int baudRate) {
        // For example, 9600 gives 7 and 460800 gives 13, while an unlisted rate such as 250000
        // falls to the default 11, the same code as 115200.
        switch (baudRate) {
            case 110: return 0;
            case 150: return 1;
            case 300: return 2;
            case 600: return 3;
            case 1200: return 4;
            case 2400: return 5;
            case 4800: return 6;
            case 9600: return 7;
            case 19200: return 8;
            case 38400: return 9;
            case 57600: return 10;
            case 115200: return 11;
            case 230400: return 12;
            case 460800: return 13;
            default: return 11;
        }
    }

    /**
     * Data bits 5, 6 and 7 map to codes 0, 1 and 2; 8 and any other value map to 3.
     */
    private int wrapDataBits(int dataBits) {
        switch (dataBits) {
            case 5: return 0;
            case 6: return 1;
            case 7: return 2;
            default: return 3;
        }
    }

    /**
     * Only 2 stop bits give code 1; 1 and every other value give 0.
     */
    private int wrapStopBits(int stopBits) {
        if (stopBits == 2)
            return 1;
        else
            return 0;
    }

    /**
     * Parity 1 and 2 pass through unchanged, and 0 or any out-of-range value becomes 0, the NONE
     * position in ComPortParameter.PARITY_INTS.
     */
    private int wrapParity(int parity) {
        switch (parity) {
            case 1: return 1;
            case 2: return 2;
            default: return 0;
        }
    }

    /**
     * Maps one ComPortParameter flow-control constant to a handshake flag: for example,
     * FLOW_CONTROL_XON_XOFF_IN (4) gives 64, and FLOW_CONTROL_NONE or any unknown value gives 0.
     */
    private int wrapFlowControl(int flowControl) {
        switch (flowControl) {
            case ComPortParameter.FLOW_CONTROL_RTS_CTS_IN: return 16;
            case ComPortParameter.FLOW_CONTROL_RTS_CTS_OUT: return 32;
            case ComPortParameter.FLOW_CONTROL_XON_XOFF_IN: return 64;
            case ComPortParameter.FLOW_CONTROL_XON_XOFF_OUT: return 128;
            default: return 0;
        }
    }
}
