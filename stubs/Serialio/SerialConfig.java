package Serialio;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Stand-in for the SerialConfig class of the commercial Serialio library, which no registry
 * serves. It keeps the Serialio codes that ComPortSettings sets and turns them back into line
 * settings for jSerialComm.
 */
public class SerialConfig {

    // bit rate codes 0..13
    private static final int[] BIT_RATES = { 110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800 };

    private final String portName;
    private int bitRate = 11;
    private int dataBits = 3;
    private int stopBits = 0;
    private int parity = 0;
    private int handshake = 0;

    public SerialConfig(String portName) {
        this.portName = portName;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setHandshake(int handshake) {
        this.handshake = handshake;
    }

    String getPortName() {
        return portName;
    }

    int getBaudRate() {
        return BIT_RATES[bitRate];
    }

    /**
     * Codes 0..3 stand for 5..8 data bits.
     */
    int getDataBitCount() {
        return dataBits + 5;
    }

    int getStopBitMode() {
        return stopBits == 1 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
    }

    /**
     * 0 none, 1 odd, 2 even: the same numbers as jSerialComm's parity constants.
     */
    int getParityMode() {
        return parity;
    }

    /**
     * Handshake 16 and 32 are RTS/CTS for input and output, 64 and 128 Xon/Xoff for input and
     * output.
     */
    int getFlowControlMode() {
        switch (handshake) {
            case 16: return SerialPort.FLOW_CONTROL_RTS_ENABLED;
            case 32: return SerialPort.FLOW_CONTROL_CTS_ENABLED;
            case 64: return SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
            case 128: return SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
            default: return SerialPort.FLOW_CONTROL_DISABLED;
        }
    }
}
