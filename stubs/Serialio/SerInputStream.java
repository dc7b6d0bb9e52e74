package Serialio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the SerInputStream class of the commercial Serialio library: reads the bytes that
 * arrive on an open SerialPortLocal. Closing the stream leaves the port open.
 */
public class SerInputStream extends InputStream {

    private final SerialPortLocal port;

    public SerInputStream(SerialPortLocal port) {
        this.port = port;
    }

    @Override
    public int available() throws IOException {
        return port.available();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return port.read(b, off, len);
    }
}
