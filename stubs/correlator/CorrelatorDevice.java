package correlator;

import de.zenlara.local400.model.L400Measurement;
import de.zenlara.local400.model.L400MeasurementWrapperXML;
import de.zenlara.local400.model.Utilities;
import de.zenlara.local400.model.io.InterfaceCommandSet;
import de.zenlara.local400.model.pipe.PipeMaterials;
import de.zenlara.local400.model.pipe.PipeSection;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the correlator device, which these machines lack. It runs on the far end of a
 * pseudo-terminal pair made by socat (see start-device.sh) and talks over stdin and stdout. It
 * answers the frames of InterfaceCommandSet: GET_SYSTEM_INFO with the device and CPU versions and
 * serials, and DATA_FLASH reads of any address and count from a flash image that it builds at its
 * start from the .l400 files on its command line: the measurement list at
 * START_ADDRESS_MEASUREMENT_LIST and every measurement in the slot layout that the read for its
 * main-CPU software version uses.
 *
 * Usage: CorrelatorDevice [--sw version] [--serial number] [--hw version] file.l400 ...
 */
public class CorrelatorDevice implements InterfaceCommandSet {

    private static final int SLOTS = 100;
    private static final int TEXT_NAME_MARKER = 0xFF;

    private final byte[] flash = new byte[0x70000];
    private int softwareVersion = 115;
    private int serialNumber = 4711;
    private int hardwareVersion = 3;

    public static void main(String[] args) throws Exception {
        CorrelatorDevice device = new CorrelatorDevice();
        List<String> files = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--sw": device.softwareVersion = Integer.parseInt(args[++i]); break;
                case "--serial": device.serialNumber = Integer.parseInt(args[++i]); break;
                case "--hw": device.hardwareVersion = Integer.parseInt(args[++i]); break;
                default: files.add(args[i]);
            }
        }
        boolean[] used = new boolean[SLOTS];
        for (String file : files) {
            L400Measurement measurement = L400MeasurementWrapperXML.getInstance()
                    .readFromXmlString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            int slot = measurement.getDeviceMemoryIndex();
            if (slot < 0 || slot >= SLOTS || used[slot]) {
                slot = 0;
                while (used[slot]) {
                    slot++;
                }
            }
            used[slot] = true;
            device.store(slot, measurement);
            System.err.println("Slot " + slot + ": " + file);
        }
        device.serve(System.in, new FileOutputStream(FileDescriptor.out));
    }

    /**
     * Start address of a slot, as getMeasurement_V2 (software 115 and later) or getMeasurement
     * computes it.
     */
    private int slotAddress(int slot) {
        int length = softwareVersion >= 115 ? LENGTH_MEASUREMENT + 193 : LENGTH_MEASUREMENT;
        return (int) Math.ceil((START_ADDRESS_MEASUREMENT + length * slot) / 264.0) * 264;
    }

    /**
     * Writes the list entry (used flag, time in seconds, little endian) and the measurement record
     * in the layout that DialogReadDeviceController.parseMeasurement reads.
     */
    private void store(int slot, L400Measurement m) {
        ByteBuffer list = ByteBuffer.wrap(flash, START_ADDRESS_MEASUREMENT_LIST + 5 + 5 * slot, 5).order(ByteOrder.LITTLE_ENDIAN);
        list.put((byte) 1).putInt((int) (m.getMeasurementDate() / 1000));

        ByteBuffer b = ByteBuffer.wrap(flash, slotAddress(slot), LENGTH_MEASUREMENT).slice().order(ByteOrder.LITTLE_ENDIAN);
        List<PipeSection> sections = m.getPipeSections();
        int count = Math.min(sections.size(), 20);
        b.put(5, (byte) count);
        for (int i = 0; i < count; i++) {
            PipeSection section = sections.get(i);
            int record = 6 + 64 * i;
            int material = PipeMaterials.getMaterialIndexFromMaterialLanguageKey(section.getMaterialLanguageKey());
            if (section.isLockMaterialName() || material < 0) {
                b.put(record, (byte) TEXT_NAME_MARKER);
                byte[] name = section.getMaterialLanguageKey().getBytes(StandardCharsets.UTF_16LE);
                b.position(record + 1);
                b.put(name, 0, Math.min(name.length, 48));
            } else {
                b.put(record, (byte) (material + 1));
            }
            b.put(record + 53, (byte) (section.getDiameterIndex() + 1));
            b.putShort(record + 54, (short) section.getAcousticVelocity());
            b.putInt(record + 60, Math.round(section.getLength() * 1000));
        }
        b.putInt(1294, Math.round(m.getDistanceChannelOne() * 1000));
        b.putInt(1298, Math.round(m.getDistanceChannelTwo() * 1000));
        b.put(1302, (byte) m.getUnitSystem());
        b.put(1304, (byte) m.getChannelOneDevice());
        b.put(1305, (byte) m.getChannelTwoDevice());
        b.putShort(1309, (short) m.getMaxFrequencyFilter());
        b.putShort(1311, (short) m.getHighPassFilter());
        b.putShort(1313, (short) m.getLowPassFilter());
        b.put(1323, (byte) m.getAmplificationChannelOne());
        b.put(1324, (byte) m.getAmplificationChannelTwo());
        b.putShort(1325, (short) m.getCorrelationSamplingTime());
        b.putShort(1327, (short) m.getNumberOfCorrelationSamples());
        int[] correlation = m.getCorrelationValues();
        for (int i = 0; i < correlation.length && i < L400Measurement.CORRELATION_LENGTH; i++) {
            b.put(1331 + i, (byte) Math.max(0, Math.min(255, correlation[i])));
        }
        int[] coherence = m.getCoherenceValues();
        for (int i = 0; i < coherence.length && i < L400Measurement.COHERENCE_LENGTH; i++) {
            b.put(3087 + i, (byte) Math.max(0, Math.min(255, coherence[i])));
        }
        b.put(3215, (byte) m.getAverageSteps());
        b.putShort(3216, (short) m.getTimeDelayPosition());
        b.putFloat(3218, m.getTimeDelayValue());
    }

    /**
     * Reads request frames (B2 BC, command, data, checksum, BE) and answers each one. A frame with
     * a wrong checksum or an unknown command gets no answer.
     */
    private void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            if ((byte) b != INSTRUCTION_INIT_OUT_ONE || (byte) in.read() != INSTRUCTION_INIT_OUT_TWO) {
                continue;
            }
            byte command = (byte) in.read();
            byte[] data = in.readNBytes(command == GET_SYSTEM_INFO ? 0 : 8);
            byte checkSum = (byte) in.read();
            byte end = (byte) in.read();
            if (end != INSTRUCTION_OUT_END || checkSum != prepareSendingBuffer(command, data)[data.length + 3]) {
                continue;
            }
            byte[] payload;
            if (command == GET_SYSTEM_INFO) {
                payload = systemInfo();
            } else if (command == DATA_FLASH) {
                int address = Utilities.byteArrayToInt(new byte[] { data[0], data[1], data[2], data[3] });
                int length = Utilities.byteArrayToInt(new byte[] { data[4], data[5], data[6], data[7] });
                payload = new byte[length];
                System.arraycopy(flash, address, payload, 0, Math.max(0, Math.min(length, flash.length - address)));
            } else {
                continue;
            }
            out.write(reply(command, payload));
            out.flush();
        }
    }

    /**
     * C1, command, payload, checksum, C4; the checksum is the one checkResultSet expects.
     */
    private byte[] reply(byte command, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = INSTRUCTION_INIT_IN_ONE;
        frame[1] = command;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        frame[frame.length - 2] = Utilities.getCheckSum(frame, 1, frame.length - 3);
        frame[frame.length - 1] = INSTRUCTION_IN_END;
        return frame;
    }

    /**
     * 57 bytes from reply offset 2: one free byte, serial number, hardware and main-CPU software
     * version (big endian), then four blocks of 11 serial bytes each followed by the next CPU's
     * version.
     */
    private byte[] systemInfo() {
        ByteBuffer b = ByteBuffer.allocate(57);
        b.put((byte) 0).putShort((short) serialNumber).putShort((short) hardwareVersion).putShort((short) softwareVersion);
        for (int cpu = 1; cpu <= 4; cpu++) {
            for (int i = 0; i < 11; i++) {
                b.put((byte) (cpu * 16 + i));
            }
            if (cpu < 4) {
                b.putShort((short) (20 + cpu));
            }
        }
        return b.array();
    }
}
