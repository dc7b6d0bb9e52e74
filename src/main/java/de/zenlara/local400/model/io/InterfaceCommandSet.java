/*
 * Defines the byte framing for talking to the device, as default methods that any implementing
 * class inherits. An outgoing frame is B2 BC, then the command, the optional payload, an XOR
 * checksum and BE. A reply must start with C1, echo the command at index 1, carry a checksum in
 * its next-to-last byte and end with C4. The address and length constants describe the data-flash
 * layout that Local400Connection reads.
 */
package de.zenlara.local400.model.io;

import de.zenlara.local400.model.Utilities;
import de.zenlara.local400.model.io.exceptions.EmptyResultException;
import de.zenlara.local400.model.io.exceptions.WrongChecksumException;
import de.zenlara.local400.model.io.exceptions.WrongCommandException;
import de.zenlara.local400.model.io.exceptions.WrongFormatException;

public interface InterfaceCommandSet {

    byte INSTRUCTION_INIT_OUT_ONE = (byte)0xB2;
    byte INSTRUCTION_INIT_OUT_TWO = (byte)0xBC;
    byte INSTRUCTION_OUT_END = (byte)0xBE;
    byte INSTRUCTION_INIT_IN_ONE = (byte)0xC1;
    byte INSTRUCTION_IN_END = (byte)0xC4;

    int START_ADDRESS_MEASUREMENT_LIST = 0xD890;
    int START_ADDRESS_MEASUREMENT = 0xE0D0;
    /**
     * Both lengths are byte counts requested from the device, and LENGTH_MEASUREMENT also serves
     * as the storage stride for one measurement.
     */
    int LENGTH_MEASUREMENT_LIST = 510;
    int LENGTH_MEASUREMENT = 3239;

    byte GET_SYSTEM_INFO = 0x73;
    byte DATA_FLASH = 0x49;
    byte SYSTEM_FLASH = 0x50;

    /**
     * Builds the frame for a command without payload: five bytes whose checksum slot holds the
     * command itself, which equals the XOR over that single byte. For example, GET_SYSTEM_INFO
     * gives B2 BC 73 73 BE.
     */
    default byte[] prepareSendingBuffer(byte command) {
        // prepare sending buffer
        byte[] ret = new byte[5];
        ret[0] = INSTRUCTION_INIT_OUT_ONE;
        ret[1] = INSTRUCTION_INIT_OUT_TWO;
        ret[2] = command;
        ret[ret.length - 2] = command;
        ret[ret.length - 1] = INSTRUCTION_OUT_END;
        return ret;
    }

    /**
     * The checksum is the XOR of every payload byte and the command. For example, command 0x49
     * with data {0x01, 0x02} gives 0x4A and the frame B2 BC 49 01 02 4A BE. Empty data gives the
     * same frame as the one-argument overload, and null data fails in the loop.
     */
    default byte[] prepareSendingBuffer(byte command, byte[] data) {
        // compute checksum of the data (no instructionsOut or command!)
        int checkSum = 0;
        for(byte b: data) {
            checkSum ^= b;
        }
        // prepare sending buffer
        byte[] ret = new byte[data.length + 5];
        ret[0] = INSTRUCTION_INIT_OUT_ONE;
        ret[1] = INSTRUCTION_INIT_OUT_TWO;
        ret[2] = command;
        checkSum ^= ret[2];
        ret[ret.length - 2] = (byte)checkSum;
        ret[ret.length - 1] = INSTRUCTION_OUT_END;
        // insert data
        System.arraycopy(data, 0, ret, 3, data.length);
        return ret;
    }

    /**
     * Checks run in a fixed order (size, delimiters, command echo, checksum) and the first failure
     * throws its exception; the method returns normally only when all checks pass.
     */
    default void checkResultSet(byte command, byte[] data)
            throws EmptyResultException, WrongFormatException, WrongCommandException, WrongChecksumException {
        // A null reply or one of four bytes or fewer counts as empty; five bytes is the smallest
        // frame accepted.
        if(data != null && data.length > 4) {
            boolean startOK = data[0] == INSTRUCTION_INIT_IN_ONE;
            boolean endOK = data[data.length-1] == INSTRUCTION_IN_END;
            if(startOK && endOK) {
                // check if the command byte is correct
                boolean commandOK = data[1] == command;
                if(commandOK) {
                    // check the checksum
                    if(data[data.length-2] != Utilities.getCheckSum(data, 1, data.length-3)) {
                        throw new WrongChecksumException("The received checksum is not the same like the computed!");
                    }
                } else {
                    throw new WrongCommandException("The received command is not the same like the sended command!");
                }
            } else {
                throw new WrongFormatException("The DATA-FORMAT of the result set is wrong or not compatible!");
            }
        } else {
            throw new EmptyResultException("The received result set was empty!");
        }
    }
}
