package Serialio;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

/**
 * Stand-in for the SerialPortLocal class of the commercial Serialio library, which no registry
 * serves. The port work is handed to jSerialComm. A port named by the system property
 * local400.ftdi.port or the environment variable LOCAL400_FTDI_PORT is reported with the driver
 * manufacturer FTDI, since a pseudo-terminal (as used by the correlator stand-in) has no USB
 * descriptor.
 */
public class SerialPortLocal {

    private SerialPort port;

    public static String[] getPortList() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            names[i] = ports[i].getSystemPortName();
        }
        return names;
    }

    public static PortDriverInfo[] getDriverInfoList() {
        String ftdiPort = System.getProperty("local400.ftdi.port", System.getenv("LOCAL400_FTDI_PORT"));
        SerialPort[] ports = SerialPort.getCommPorts();
        PortDriverInfo[] infos = new PortDriverInfo[ports.length];
        for (int i = 0; i < ports.length; i++) {
            SerialPort p = ports[i];
            boolean ftdi = p.getSystemPortName().equals(ftdiPort) || p.getSystemPortPath().equals(ftdiPort);
            infos[i] = new PortDriverInfo(p.getSystemPortName(), ftdi ? "FTDI" : p.getManufacturer(), p.getPortDescription());
        }
        return infos;
    }

    public void setConfig(SerialConfig config) {
        port = SerialPort.getCommPort(config.getPortName());
        port.setComPortParameters(config.getBaudRate(), config.getDataBitCount(), config.getStopBitMode(), config.getParityMode());
        port.setFlowControl(config.getFlowControlMode());
    }

    public void open() throws IOException {
        if (port == null || !port.openPort()) {
            throw new IOException("The serial port could not be opened.");
        }
    }

    public boolean isOpen() {
        return port != null && port.isOpen();
    }

    public void close() {
        if (port != null) {
            port.closePort();
        }
    }

    /**
     * A pseudo-terminal has no modem lines, so a refused DTR change is not an error.
     */
    public void setDTR(boolean on) {
        if (on) {
            port.setDTR();
        } else {
            port.clearDTR();
        }
    }

    /**
     * Waits until the output buffer has been sent.
     */
    public void txDrain() throws IOException {
        while (checkOpen().bytesAwaitingWrite() > 0) {
            Thread.onSpinWait();
        }
    }

    /**
     * Discards the bytes received and not yet read.
     */
    public void rxFlush() throws IOException {
        byte[] discard = new byte[256];
        while (available() > 0) {
            read(discard, 0, Math.min(discard.length, available()));
        }
    }

    /**
     * Writes block until the driver has taken every byte (see setTimeoutTx), so no unsent output is
     * left over to discard.
     */
    public void txFlush() throws IOException {
        checkOpen();
    }

    public void setTimeoutRx(int milliseconds) {
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
                milliseconds, port.getWriteTimeout());
    }

    public void setTimeoutTx(int milliseconds) {
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
                port.getReadTimeout(), milliseconds);
    }

    public void putData(byte[] data) throws IOException {
        int written = 0;
        while (written < data.length) {
            int n = checkOpen().writeBytes(data, data.length - written, written);
            if (n < 0) {
                throw new IOException("Writing to the serial port failed.");
            }
            written += n;
        }
    }

    int available() throws IOException {
        int n = checkOpen().bytesAvailable();
        if (n < 0) {
            throw new IOException("The serial port is no longer available.");
        }
        return n;
    }

    int read(byte[] b, int off, int len) throws IOException {
        int n = checkOpen().readBytes(b, len, off);
        if (n < 0) {
            throw new IOException("Reading from the serial port failed.");
        }
        return n;
    }

    private SerialPort checkOpen() throws IOException {
        if (!isOpen()) {
            throw new IOException("The serial port is not open.");
        }
        return port;
    }
}
