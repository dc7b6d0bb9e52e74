package de.zenlara.local400.model;

/**
 * Utility functions
 */
public abstract class Utilities {
	
	/**
	 * XOR checksum over a part of the byte array
	 * @param bytes data
	 * @param i Part from
	 * @param j Part to
	 * @return checksum
	 */
	public static byte getCheckSum(byte[] bytes, int i, int j) {
		// A start beyond the array resets the range to the whole array from index 0. An end beyond
		// it is clamped. A start equal to the length gives an empty range and returns 0.
		if (i > bytes.length)
			i = 0;
		if (j > bytes.length)
			j = bytes.length;
		
		int xor = 0;
		for (int k = i; k < j; k++) {
			// Example: {0x01, 0x03} gives 0x02.
			xor ^= bytes[k];
		}
		return (byte) xor;
	}
	
	/**
	 * Convert integer to byte array (big endian).
	 * @param value value to convert
	 * @return byte array
	 */
	public static byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		for (int k = 0; k < b.length; k++) {
			int offset = (b.length - 1 - k) * 8;
			// The unsigned shift and the byte cast keep the low 8 bits. Example: 0x01020304 gives
			// {0x01, 0x02, 0x03, 0x04}.
			b[k] = (byte) (value >>> offset);
		}
		return b;
	}
	
	/**
	 * Convert long to byte array (big endian).
	 * @param value value to convert
	 * @return byte array
	 */
	public static byte[] longToByteArray(long value) {
		byte[] b = new byte[8];
		for (int k = 0; k < b.length; k++) {
			int offset = (b.length - 1 - k) * 8;
			b[k] = (byte) (value >>> offset);
		}
		return b;
	}
	
	/**
	 * Convert a byte array of 1 to 4 bytes to an integer, -1 otherwise.
	 */
	public static int byteArrayToInt(byte[] bArr) {
		// -1 is returned both for lengths outside 1 to 4 and for four 0xFF bytes.
		int ret = -1;
		switch (bArr.length) {
			case 1:
				// A single byte is read unsigned, so {0xFF} gives 255.
				ret = bArr[0] & 0xff;
				break;
			case 2:
				ret = (bArr[0] << 8) | (bArr[1] & 0xff);
				break;
			case 3:
				ret = (bArr[0] << 16) | ((bArr[1] & 0xff) << 8) | (bArr[2] & 0xff);
				break;
			case 4:
				// Only the first byte keeps its sign, so {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
				ret = (bArr[0] << 24) | ((bArr[1] & 0xff) << 16) | ((bArr[2] & 0xff) << 8) | (bArr[3] & 0xff);
				break;
			default:
				break;
		}
		return ret;
	}
	
	/**
	 * Convert a byte array of 1 to 8 bytes to a long, -1 otherwise.
	 */
	public static long byteArrayToLong(byte[] bArr) {
		long ret = -1l;
		switch (bArr.length) {
			case 1:
				ret = bArr[0];
				break;
			case 2:
				ret = (bArr[0] << 8) | (bArr[1] & 0xff);
				break;
			case 3:
				ret = (bArr[0] << 16) | ((bArr[1] & 0xff) << 8) | (bArr[2] & 0xff);
				break;
			case 4:
				ret = (bArr[0] << 24) | ((bArr[1] & 0xff) << 16) | ((bArr[2] & 0xff) << 8) | (bArr[3] & 0xff);
				break;
			case 5:
				ret = ((long) bArr[0] << 32) | ((long) (bArr[1] & 0xff) << 24) | ((bArr[2] & 0xff) << 16) | ((bArr[3] & 0xff) << 8) | (bArr[4] & 0xff);
				break;
			case 6:
				ret = ((long) bArr[0] << 40) | ((long) (bArr[1] & 0xff) << 32) | ((long) (bArr[2] & 0xff) << 24) | ((bArr[3] & 0xff) << 16) | ((bArr[4] & 0xff) << 8) | (bArr[5] & 0xff);
				break;
			case 7:
				ret = ((long) bArr[0] << 48) | ((long) (bArr[1] & 0xff) << 40) | ((long) (bArr[2] & 0xff) << 32) | ((long) (bArr[3] & 0xff) << 24) | ((bArr[4] & 0xff) << 16) | ((bArr[5] & 0xff) << 8) | (bArr[6] & 0xff);
				break;
			case 8:
				ret = ((long) bArr[0] << 56) | ((long) (bArr[1] & 0xff) << 48) | ((long) (bArr[2] & 0xff) << 40) | ((long) (bArr[3] & 0xff) << 32)
						| ((long) (bArr[4] & 0xff) << 24) | ((bArr[5] & 0xff) << 16) | ((bArr[6] & 0xff) << 8) | (bArr[7] & 0xff);
				break;
			default:
				break;
		}
		
		return ret;
	}
	
	/**
	 * Method to convert a byte array to hex string
	 * @param bytes data
	 * @return HEX string
	 */
	public static String bytesToHexString(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			v = bytes[j] & 0xFF;
			// Each byte becomes two upper-case digits, high nibble first. Example: {0x0A, 0xFF}
			// gives "0AFF".
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	
}
