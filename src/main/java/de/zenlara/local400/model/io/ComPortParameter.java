/*
 * Holds the tables of allowed serial settings and the default positions within them. Baud rate,
 * data bits, stop bits and parity use value arrays. Flow control uses separate numeric constants,
 * which ComPortSettings translates into codes for the serial library.
 */
package de.zenlara.local400.model.io;

public abstract class ComPortParameter {

    // default serial parameter
    public static final int DEFAULT_BAUD_RATE_INDEX = 10;
    /**
     * These are positions in the arrays below, not raw values: index 3 in DATA_BITS gives 8, and
     * DEFAULT_BAUD_RATE_INDEX 10 gives 115200 from BAUD_RATE.
     */
    public static final int DEFAULT_DATA_BITS_INDEX = 3;
    public static final int DEFAULT_STOP_BITS_INDEX = 0;

    public static final int DEFAULT_PARITY_INDEX = 0;
    public static final int DEFAULT_FLOW_CONTROL_INDEX = 0;

    // possible serial parameter
    public static final int[] DATA_BITS = { 5, 6, 7, 8 };
    public static final int[] STOP_BITS = { 1, 2 };
    public static final String[] PARITY_STRINGS = { "NONE", "ODD", "EVEN" };
    /**
     * PARITY_INTS matches PARITY_STRINGS by position: 0 NONE, 1 ODD, 2 EVEN.
     */
    public static final int[] PARITY_INTS = {0, 1, 2};
    public static final String[] FLOW_CONTROL_STRINGS = { "NONE", "Hardware", "Xon / Xoff" };

    // flow control
    public static final int FLOW_CONTROL_NONE = 0;
    /**
     * The values are distinct powers of two, but ComPortSettings.wrapFlowControl matches only
     * single values, so an ORed combination such as 1|2 = 3 maps to no handshake there.
     */
    public static final int FLOW_CONTROL_RTS_CTS_IN = 1;
    public static final int FLOW_CONTROL_RTS_CTS_OUT = 2;
    public static final int FLOW_CONTROL_XON_XOFF_IN = 4;
    public static final int FLOW_CONTROL_XON_XOFF_OUT = 8;

    // baud rate
    public static final int[] BAUD_RATE = { 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400 };
}
