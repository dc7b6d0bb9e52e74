package Serialio;

/**
 * Stand-in for the PortDriverInfo class of the commercial Serialio library: the name of a port
 * with the manufacturer and description of its driver.
 */
public class PortDriverInfo {

    private final String portName;
    private final String driverMfgr;
    private final String driverDesc;

    PortDriverInfo(String portName, String driverMfgr, String driverDesc) {
        this.portName = portName;
        this.driverMfgr = driverMfgr;
        this.driverDesc = driverDesc;
    }

    public String getPortName() {
        return portName;
    }

    public String getDriverMfgr() {
        return driverMfgr;
    }

    public String getDriverDesc() {
        return driverDesc;
    }
}
