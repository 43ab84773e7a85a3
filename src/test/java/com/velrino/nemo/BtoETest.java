/*
 * Checks BtoE.encode against fixed vectors, each eight-byte block giving six words. encode(key)
 * covers the first half of a 16-byte key, and encode(key, 8) the half starting at byte 8.
 */
package com.velrino.nemo;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

/** The test vectors of RFC 1751, as Debian's python3-pycryptodome carries them. */
public class BtoETest {

	/**
	 * The "10" prefix keeps leading zero bytes that BigInteger would drop. For example, "00FF"
	 * becomes 0x1000FF, giving bytes 10 00 FF, and the last two are copied out as 00 FF.
	 */
	private static byte[] hex(String h) {
		byte[] b = new BigInteger("10" + h, 16).toByteArray();
		byte[] ret = new byte[h.length() / 2];
		System.arraycopy(b, b.length - ret.length, ret, 0, ret.length);
		return ret;
	}

	@Test
	public void encodesEachHalfOfAKeyAsSixWords() {
		assertEquals("TIDE ITCH SLOW REIN RULE MOT", BtoE.encode(hex("EB33F77EE73D4053")));
		byte[] key = hex("CCAC2AED591056BE4F90FD441C534766");
		assertEquals("RASH BUSH MILK LOOK BAD BRIM", BtoE.encode(key));
		assertEquals("AVID GAFF BAIT ROT POD LOVE", BtoE.encode(key, 8));
		key = hex("EFF81F9BFBC65350920CDD7416DE8009");
		assertEquals("TROD MUTE TAIL WARM CHAR KONG", BtoE.encode(key));
		assertEquals("HAAG CITY BORE O TEAL AWL", BtoE.encode(key, 8));
	}
}
