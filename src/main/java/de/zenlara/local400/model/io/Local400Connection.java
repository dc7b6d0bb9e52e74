/*
 * Runs request and response exchanges with the device through the SerialIOConnection singleton,
 * and is itself a lazily created singleton. Each exchange frames a command with the inherited
 * InterfaceCommandSet methods, writes it, reads one reply and validates it before decoding. The
 * public methods decode the system info, the table of stored measurements, or the raw bytes of one
 * measurement from data flash. Flash reads send eight bytes: the start address followed by the
 * byte count.
 */
package de.zenlara.local400.model.io;

import de.zenlara.local400.model.Utilities;
import de.zenlara.local400.model.io.exceptions.EmptyResultException;
import de.zenlara.local400.model.io.exceptions.WrongChecksumException;
import de.zenlara.local400.model.io.exceptions.WrongCommandException;
import de.zenlara.local400.model.io.exceptions.WrongFormatException;

import java.io.IOException;
import java.util.ArrayList;

public class Local400Connection implements InterfaceCommandSet {

    public static final int FIRMWARE_VERSION_MAIN_CPU_115 = 115;

    private static Local400Connection instance;

    /**
     * Creates the single instance on the first call; the private constructor blocks any other
     * construction.
     */
    public static Local400Connection getInstance() {
        return (instance == null ? instance = new Local400Connection() : instance);
    }

    private Local400Connection() {}

    /**
     * Returns the whole validated frame, including the start, command, checksum and end bytes, so
     * every offset used by callers counts from the C1 byte at index 0.
     */
    private byte[] readFromDevice(byte command, byte[] commandData) throws IOException, EmptyResultException,
            WrongFormatException, WrongChecksumException, WrongCommandException {
        byte[] sendingBuffer = prepareSendingBuffer(command, commandData);
        SerialIOConnection.getInstance().write(sendingBuffer);
        byte[] ret = SerialIOConnection.getInstance().read();
        checkResultSet(command, ret);
        return ret;
    }

    private byte[] readFromDevice(byte command) throws IOException, EmptyResultException,
            WrongFormatException, WrongChecksumException, WrongCommandException {
        byte[] sendingBuffer = prepareSendingBuffer(command);
        SerialIOConnection.getInstance().write(sendingBuffer);
        byte[] ret = SerialIOConnection.getInstance().read();
        checkResultSet(command, ret);
        return ret;
    }

    public DeviceInfo getSystemInfo() throws IOException, EmptyResultException,
            WrongFormatException, WrongChecksumException, WrongCommandException {
        byte[] data = readFromDevice(GET_SYSTEM_INFO);

        // Each value is a big-endian pair of unsigned bytes; for example, 0x01 0x02 at 3 and 4
        // gives 258. CPU blocks repeat every 13 bytes, with the version at 7, 20, 33 and 46 and an
        // 11-byte serial right after it. A reply shorter than 59 bytes therefore throws
        // ArrayIndexOutOfBoundsException.
        int serialNumberDevice = ((data[3] & 0xff) << 8) | (data[4] & 0xff);
        int hardwareVersionDevice = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
        int swVersionMainCPU = ((data[7] & 0xff) << 8) | (data[8] & 0xff);
        int swVersionSecondCPU = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        int swVersionThirdCPU = ((data[33] & 0xff) << 8) | (data[34] & 0xff);
        int swVersionFourthCPU = ((data[46] & 0xff) << 8) | (data[47] & 0xff);

        // One buffer is reused for all four serials; each copy fully overwrites it, and the String
        // built from the previous copy is unaffected.
        byte[] tempSerial = new byte[11];
        System.arraycopy(data, 9, tempSerial, 0, tempSerial.length);
        String serialMainCPU = Utilities.bytesToHexString(tempSerial);

        System.arraycopy(data, 22, tempSerial, 0, tempSerial.length);
        String serialSecondCPU = Utilities.bytesToHexString(tempSerial);

        System.arraycopy(data, 35, tempSerial, 0, tempSerial.length);
        String serialThirdCPU = Utilities.bytesToHexString(tempSerial);

        System.arraycopy(data, 48, tempSerial, 0, tempSerial.length);
        String serialFourthCPU = Utilities.bytesToHexString(tempSerial);

        return new DeviceInfo(serialNumberDevice, hardwareVersionDevice, swVersionMainCPU, swVersionSecondCPU,
                swVersionThirdCPU, swVersionFourthCPU, serialMainCPU, serialSecondCPU, serialThirdCPU, serialFourthCPU);
    }

    public ArrayList<MeasurementListItem> getMeasurementList() throws IOException, EmptyResultException,
            WrongFormatException, WrongChecksumException, WrongCommandException {
        // das Commando soll das komplette Measurement List Flash ausgelesen
        byte[] startAddr = Utilities.intToByteArray(Local400Connection.START_ADDRESS_MEASUREMENT_LIST);
        byte[] count = Utilities.intToByteArray(Local400Connection.LENGTH_MEASUREMENT_LIST);
        byte[] readInfo = new byte[startAddr.length + count.length];
        System.arraycopy(startAddr, 0, readInfo, 0, startAddr.length);
        // The fixed offset 4 holds only when intToByteArray yields four bytes. The count copy uses
        // startAddr.length, which equals count.length because both come from the same call.
        System.arraycopy(count, 0, readInfo, 4, startAddr.length);

        byte[] allData = readFromDevice(DATA_FLASH, readInfo);

        // insert only measurement where data is available in the measurement list
        if(allData.length >= LENGTH_MEASUREMENT_LIST) {
            ArrayList<MeasurementListItem> measurements = new ArrayList<>();
            // Entries are 5 bytes each: a flag followed by four time bytes, which are reversed
            // into tempTime before byteArrayToLong. Only a flag of exactly 1 adds an item. i runs
            // 7, 12, … 502, giving indices i/5-1 from 0 to 99, and the decoded time is multiplied
            // by 1000.
            for(int i = 7; i < (LENGTH_MEASUREMENT_LIST - 6); i+=5) {
                if(allData[i] == 1) {
                    byte[] tempTime = new byte[4];
                    tempTime[3] = allData[i + 1];
                    tempTime[2] = allData[i + 2];
                    tempTime[1] = allData[i + 3];
                    tempTime[0] = allData[i + 4];
                    measurements.add(new MeasurementListItem((i / 5) - 1,
                            (Utilities.byteArrayToLong(tempTime)) * 1000));
                }
            }
            return measurements;
        } else {
            throw new WrongFormatException("The DATA-FORMAT of the result set is wrong or not compatible!");
        }
    }

    /**
     * Rounds the start address up to a multiple of 264. Index 0 gives 0xE0D0 = 57552, which is
     * already 218×264. Index 1 gives 57552+3239 = 60791, rounded up to 60984. The byte count
     * requested stays LENGTH_MEASUREMENT.
     */
    public byte[] getMeasurement(int index) throws IOException, EmptyResultException,
            WrongFormatException, WrongChecksumException, WrongCommandException {
        // auf die richtige Startadresse umrechnen (durch 264 teilbar)
        int address = (int)Math.ceil((Local400Connection.START_ADDRESS_MEASUREMENT +
                (Local400Connection.LENGTH_MEASUREMENT * index)) / 264.0) * 264;
        byte[] startAddress = Utilities.intToByteArray(address);
        byte[] count = Utilities.intToByteArray(Local400Connection.LENGTH_MEASUREMENT);
        byte[] readInfo = new byte[startAddress.length + count.length];
        System.arraycopy(startAddress, 0, readInfo, 0, startAddress.length);
        System.arraycopy(count, 0, readInfo, 4, startAddress.length);

        return readFromDevice(DATA_FLASH, readInfo);
    }

    /**
     * Uses a stride of 3239+193 = 3432 = 13×264, so the address is always a multiple of 264 and
     * the rounding changes nothing. Index 2 gives 64416, where getMeasurement gives 64152; index 1
     * is 60984 in both.
     */
    public byte[] getMeasurement_V2(int index) throws IOException, EmptyResultException,
            WrongFormatException, WrongChecksumException, WrongCommandException {
        // auf die richtige Startadresse umrechnen (durch 264 teilbar)
        int address = (int)Math.ceil((Local400Connection.START_ADDRESS_MEASUREMENT +
                ((Local400Connection.LENGTH_MEASUREMENT + 193) * index)) / 264.0) * 264;

        byte[] startAddress = Utilities.intToByteArray(address);
        byte[] count = Utilities.intToByteArray(Local400Connection.LENGTH_MEASUREMENT);
        byte[] readInfo = new byte[startAddress.length + count.length];
        System.arraycopy(startAddress, 0, readInfo, 0, startAddress.length);
        System.arraycopy(count, 0, readInfo, 4, startAddress.length);

        return readFromDevice(DATA_FLASH, readInfo);
    }

    /**
     * A non-static inner class, so every item holds a reference to the connection. index is the
     * slot position from 0 to 99, and time is the decoded value after the multiplication by 1000.
     */
    public class MeasurementListItem {
        private int index;
        private long time;

        public MeasurementListItem(int index, long time) {
            this.index = index;
            this.time = time;
        }

        public int getIndex() {
            return index;
        }

        public long getTime() {
            return time;
        }
    }

}
