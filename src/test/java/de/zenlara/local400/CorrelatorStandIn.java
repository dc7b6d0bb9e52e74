/*
 * Starts a correlator device process behind a socat pseudo-terminal whose link path is chosen by
 * the caller, and removes it again on close. The child JVM gets the software version and the two
 * example measurement files on its command line. It inherits the test classpath through CLASSPATH.
 * start also sets the system property local400.ftdi.port to the link, so that link is the port
 * that reports as FTDI.
 */
package de.zenlara.local400;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the correlator stand-in (stubs/correlator) behind a socat pseudo-terminal linked at the
 * given /dev/ttyUSB name, and marks that port as FTDI for the Serialio stand-in.
 */
public final class CorrelatorStandIn implements AutoCloseable {

    /**
     * Both files are passed to the device on every start, in this order.
     */
    public static final String EXAMPLE = "src/test/resources/example.l400";
    public static final String EXAMPLE_2 = "src/test/resources/example2.l400";

    private final Process process;
    private final String link;

    private CorrelatorStandIn(Process process, String link) {
        this.process = process;
        this.link = link;
    }

    /**
     * Builds the device command as one string, because socat's EXEC address takes it as a single
     * argument. If the link does not appear within about 10 s, polling every 50 ms, start still
     * returns normally.
     */
    public static CorrelatorStandIn start(String link, int softwareVersion) throws Exception {
        StringBuilder device = new StringBuilder(System.getProperty("java.home") + "/bin/java correlator.CorrelatorDevice --sw " + softwareVersion);
        for (String file : new String[] { EXAMPLE, EXAMPLE_2 }) {
            device.append(' ').append(new File(file).getAbsolutePath());
        }
        ProcessBuilder builder = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "EXEC:" + device).inheritIO();
        builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        Process process = builder.start();
        long end = System.currentTimeMillis() + 10000;
        while (!Files.exists(Paths.get(link)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The property stays set after close and is only removed by code that clears it
        // explicitly.
        System.setProperty("local400.ftdi.port", link);
        return new CorrelatorStandIn(process, link);
    }

    @Override
    public void close() throws Exception {
        // process.destroy only signals socat itself, so its children, including the device JVM,
        // are destroyed first. The wait for socat to exit comes before the link is deleted.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        process.waitFor();
        Files.deleteIfExists(Paths.get(link));
    }
}
