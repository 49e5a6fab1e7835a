/*
 * Round-trip tests for ByteArrayUtil: fixed-width ints, longs and two-byte-per-char strings, then
 * the two variable-length int encodings and variable strings, including null.
 */
package com.midetix.ontobase.core.util.array;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteArrayUtilTest {
	@Test
	public void fixedRoundTrips() {
		for (int v : new int[] {0, 1, -1, 0x12345678, Integer.MIN_VALUE}) {
			assertEquals(v, ByteArrayUtil.readInt(ByteArrayUtil.intToByte(v), 0));
		}
		byte[] b = new byte[10];
		// Offset 2 in a 10-byte array checks that the long is written and read at the offset,
		// filling bytes 2 to 9.
		ByteArrayUtil.writeLong(b, 2, -0x123456789ABCDEFL);
		assertEquals(-0x123456789ABCDEFL, ByteArrayUtil.readLong(b, 2));
		assertEquals(Long.MAX_VALUE, ByteArrayUtil.readLong(ByteArrayUtil.longToByte(Long.MAX_VALUE), 0));

		String s = "prefix 한글 \u00ff";
		byte[] sb = ByteArrayUtil.stringToByte(s);
		assertEquals(s.length() * 2, sb.length);
		assertEquals(s, ByteArrayUtil.readString(sb, 0, sb.length));
	}

	/**
	 * Each byte count of the variable encodings, read back through both reader pairs.
	 */
	@Test
	public void variableRoundTrips() {
		int[] values = {0, 127, 128, 16383, 16384, 2097151, 2097152, 268435455, 268435456, Integer.MAX_VALUE};
		// The lengths step up at 128, 16384, 2097152 and 268435456, each a power of 2^7, so each
		// byte holds 7 bits of the value and Integer.MAX_VALUE needs 5.
		int[] lengths = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
		for (int i = 0; i < values.length; i++) {
			byte[] b = ByteArrayUtil.writeVariableInt(values[i]);
			assertEquals(lengths[i], b.length);
			assertEquals(values[i], ByteArrayUtil.readVariableInt(b, 0));
			byte[] p = ByteArrayUtil.putVariableByte(values[i]);
			assertEquals(lengths[i], p.length);
			assertEquals(values[i], ByteArrayUtil.getVariableByte(p));
		}

		String s = "가나다 variable";
		byte[] vs = ByteArrayUtil.writeVariableString(s);
		assertEquals(s, ByteArrayUtil.readVariableString(vs, 0));
		assertNull(ByteArrayUtil.readVariableString(ByteArrayUtil.writeVariableString(null), 0));
	}
}
