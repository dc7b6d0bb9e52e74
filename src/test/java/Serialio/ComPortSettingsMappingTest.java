/*
 * Checks how ComPortSettings turns raw line values into a SerialConfig. Chosen values must come
 * back as jSerialComm constants or numbers, and values outside the known sets must fall back to
 * fixed defaults.
 */
package Serialio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fazecast.jSerialComm.SerialPort;

import de.zenlara.local400.model.io.ComPortParameter;
import de.zenlara.local400.model.io.ComPortSettings;

import org.junit.jupiter.api.Test;

/**
 * ComPortSettings turns raw line values into Serialio codes; the line settings read back from the
 * codes must be the values the user chose.
 */
class ComPortSettingsMappingTest {

    /**
     * Every case uses the port name ttyUSB0 and 0 for the last constructor argument, so only the
     * five line values vary.
     */
    private static SerialConfig config(int baud, int dataBits, int stopBits, int parity, int flowIn) {
        return new ComPortSettings("ttyUSB0", baud, dataBits, stopBits, parity, flowIn, 0).getSerialParameter();
    }

    @Test
    void chosenValuesComeBackAsLineSettings() {
        // Stop bits 2 map to TWO_STOP_BITS, parity code 2 maps to EVEN_PARITY, and the RTS/CTS
        // input flag maps to FLOW_CONTROL_RTS_ENABLED, while baud rate and data bits are kept as
        // plain numbers.
        SerialConfig config = config(9600, 7, 2, 2, ComPortParameter.FLOW_CONTROL_RTS_CTS_IN);
        assertEquals("ttyUSB0", config.getPortName());
        assertEquals(9600, config.getBaudRate());
        assertEquals(7, config.getDataBitCount());
        assertEquals(SerialPort.TWO_STOP_BITS, config.getStopBitMode());
        assertEquals(SerialPort.EVEN_PARITY, config.getParityMode());
        assertEquals(SerialPort.FLOW_CONTROL_RTS_ENABLED, config.getFlowControlMode());
        assertEquals(SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED, config(150, 5, 1, 1, ComPortParameter.FLOW_CONTROL_XON_XOFF_IN).getFlowControlMode());
        // The baud rates 150 and 230400 are both kept unchanged rather than replaced by the
        // default.
        assertEquals(150, config(150, 5, 1, 1, 0).getBaudRate());
        assertEquals(230400, config(230400, 8, 1, 0, 0).getBaudRate());
    }

    @Test
    void unknownValuesFallBackToDefaults() {
        // Each value here is outside what the mapping accepts: 12345 baud, 9 data bits, 0 stop
        // bits and parity code 7. Both RTS/CTS flags are also ORed together, and this combination
        // falls back to disabled flow control rather than to either direction.
        SerialConfig config = config(12345, 9, 0, 7, ComPortParameter.FLOW_CONTROL_RTS_CTS_IN | ComPortParameter.FLOW_CONTROL_RTS_CTS_OUT);
        assertEquals(115200, config.getBaudRate());
        assertEquals(8, config.getDataBitCount());
        assertEquals(SerialPort.ONE_STOP_BIT, config.getStopBitMode());
        assertEquals(SerialPort.NO_PARITY, config.getParityMode());
        assertEquals(SerialPort.FLOW_CONTROL_DISABLED, config.getFlowControlMode());
    }
}
