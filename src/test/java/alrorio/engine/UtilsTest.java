/*
 * Checks the engine's Utils helpers by round trips: decimals written into a char buffer, ints and
 * chars packed into bytes, a byte array encoded and decoded with a generated key, bytes spread
 * into chars and back, and two CRCs that must change when one bit flips.
 */
package alrorio.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The numbers and the wire format that the timer text, the saves and the news rest on. */
public class UtilsTest {

	private static String conv(int v) {
		// Twelve chars hold the longest case, the eleven of "-2147483648"; IntConv returns the
		// count it wrote, which sets the String's length.
		char[] buf = new char[12];
		return new String(buf, 0, Utils.IntConv(v, buf));
	}

	@Test
	public void intConvWritesDecimals() {
		assertEquals("0", conv(0));
		assertEquals("12005", conv(12005));
		assertEquals("-7", conv(-7));
		assertEquals("-2147483648", conv(Integer.MIN_VALUE));
	}

	@Test
	public void packedValuesReadBackTheSame() {
		byte[] arr = new byte[8];
		assertEquals(4, Utils.intIntoByteArr(-123456789, arr, 1));
		assertEquals(-123456789, Utils.intFromByteArr(arr, 1));
		assertEquals(2, Utils.charIntoByteArr('\u0416', arr, 5));
		assertEquals('\u0416', Utils.charFromByteArr(arr, 5));
		// The char went in as two bytes in the order int16FromByteArr reads them, so the same
		// offset gives 0x0416.
		assertEquals(0x0416, Utils.int16FromByteArr(arr, 5));
		assertEquals(7, Utils.charToFourBites('7'));
	}

	@Test
	public void encodedBytesAndCharsComeBackAndChecksumsSeeAChange() {
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 37);
		byte[] copy = data.clone();
		byte[] key = new byte[4];
		Utils.genNewKey(key);
		Utils.encodeByteArray(data, key, 30);
		assertFalse(Arrays.equals(copy, data));
		Utils.decodeByteArray(data, key, 30);
		assertArrayEquals(copy, data);

		char[] chars = new char[80];
		Utils.bytesToChars(data, chars, 40);
		byte[] back = new byte[40];
		Utils.charsToBytes(chars, back, 40);
		assertArrayEquals(data, back);
		// Chars come two per byte, so starting at char 20 yields bytes 10 to 13 in the first four
		// places of back.
		Utils.charsToBytes(chars, 20, back, 4);
		assertArrayEquals(Arrays.copyOfRange(data, 10, 14), Arrays.copyOf(back, 4));

		int crc16 = Utils.crc16(data, 40), crc32 = Utils.crc32(data, 0, 40);
		data[17] ^= 1;
		assertFalse(crc16 == Utils.crc16(data, 40));
		assertFalse(crc32 == Utils.crc32(data, 0, 40));
		// 0x29B1 is the standard check value of CRC-16/CCITT-FALSE for "123456789".
		assertEquals(0x29B1, Utils.crc16("123456789".getBytes(), 9));
	}
}
