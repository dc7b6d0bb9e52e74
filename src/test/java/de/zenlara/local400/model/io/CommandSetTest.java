/*
 * Checks the framing rules of the device command set on the connection singleton.
 * prepareSendingBuffer must wrap a command and its data in a frame, and checkResultSet must sort
 * bad replies into distinct exceptions. A separate case checks how Utilities reads a long from
 * bytes.
 */
package de.zenlara.local400.model.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.zenlara.local400.model.Utilities;
import de.zenlara.local400.model.io.exceptions.EmptyResultException;
import de.zenlara.local400.model.io.exceptions.WrongChecksumException;
import de.zenlara.local400.model.io.exceptions.WrongCommandException;
import de.zenlara.local400.model.io.exceptions.WrongFormatException;

import org.junit.jupiter.api.Test;

class CommandSetTest {

    /**
     * The connection singleton is used only as the command set, for building and checking frames.
     */
    private final InterfaceCommandSet commands = Local400Connection.getInstance();

    @Test
    void framesCarryCommandDataAndChecksum() {
        // The expected frame holds two leading bytes, the command, any data, a checksum and a
        // trailing byte; without data the checksum equals the command byte, 73.
        assertArrayEquals(new byte[] { (byte) 0xB2, (byte) 0xBC, 0x73, 0x73, (byte) 0xBE },
                commands.prepareSendingBuffer(InterfaceCommandSet.GET_SYSTEM_INFO));
        // The expected checksum matches an XOR of the command and the data: 49 xor 01 xor 02 = 4A.
        assertArrayEquals(new byte[] { (byte) 0xB2, (byte) 0xBC, 0x49, 0x01, 0x02, 0x4A, (byte) 0xBE },
                commands.prepareSendingBuffer(InterfaceCommandSet.DATA_FLASH, new byte[] { 0x01, 0x02 }));
    }

    @Test
    void repliesAreCheckedForFormatCommandAndChecksum() {
        // C1, command 49, payload 05 06 07, checksum over 49 05 06 = 4A, C4
        byte[] reply = { (byte) 0xC1, 0x49, 0x05, 0x06, 0x07, 0x4A, (byte) 0xC4 };
        assertDoesNotThrow(() -> commands.checkResultSet(InterfaceCommandSet.DATA_FLASH, reply));
        // A null reply and a reply without payload both count as empty.
        assertThrows(EmptyResultException.class, () -> commands.checkResultSet(InterfaceCommandSet.DATA_FLASH, null));
        assertThrows(EmptyResultException.class, () -> commands.checkResultSet(InterfaceCommandSet.DATA_FLASH, new byte[] { (byte) 0xC1, 0x49, 0x00, (byte) 0xC4 }));
        // Only the first byte differs from the valid reply.
        assertThrows(WrongFormatException.class, () -> commands.checkResultSet(InterfaceCommandSet.DATA_FLASH, new byte[] { (byte) 0xC2, 0x49, 0x05, 0x06, 0x07, 0x4A, (byte) 0xC4 }));
        // The valid reply answers a different command than the one asked for.
        assertThrows(WrongCommandException.class, () -> commands.checkResultSet(InterfaceCommandSet.GET_SYSTEM_INFO, reply));
        // Only the checksum byte differs from the valid reply, 4B instead of 4A.
        assertThrows(WrongChecksumException.class, () -> commands.checkResultSet(InterfaceCommandSet.DATA_FLASH, new byte[] { (byte) 0xC1, 0x49, 0x05, 0x06, 0x07, 0x4B, (byte) 0xC4 }));
    }

    @Test
    void longsAreReadBigEndian() {
        // Five bytes fill the low end, high byte first: 01 80 00 00 00 gives 0x0180000000, and
        // 0x80 is not sign-extended.
        assertEquals(0x0180000000L, Utilities.byteArrayToLong(new byte[] { 0x01, (byte) 0x80, 0x00, 0x00, 0x00 }));
        assertEquals(0x0102030405060708L, Utilities.byteArrayToLong(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
    }
}
