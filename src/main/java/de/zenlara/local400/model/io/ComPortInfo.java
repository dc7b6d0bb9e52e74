/*
 * Read-only holder for a serial port's name, manufacturer and driver text, all set once in the
 * constructor.
 */
package de.zenlara.local400.model.io;

public class ComPortInfo {

    private String name;
    private String manufacturer;
    private String driverInfo;

    public ComPortInfo( String name, String manufacturer, String driverInfo ) {
        this.name = name;
        this.manufacturer = manufacturer;
        this.driverInfo = driverInfo;
    }

    public String getName() {
        return name;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    /**
     * Only the name is returned, so anything that renders this object as a string shows just the
     * port name.
     */
    public String toString() {
        return name;
    }
}
