/*
 * Converts byte arrays to uppercase hexadecimal text, two digits per byte, and back; the String
 * overloads encode or decode through a charset, UTF-8 unless one is given.
 */
package de.ixmedor.util.stringing;

import java.nio.charset.Charset;

public abstract class HexStringing {

	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte[] bytes) {
		char[] hexChars = new char[bytes.length << 1];
		for (int j = 0, k = 0; j < bytes.length;) {
			// Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and maps
			// to "FF"; the high nibble is written first, so 0x0A becomes "0A".
			int v = bytes[j++] & 0xFF;
			hexChars[k++] = HEX_ARRAY[v >>> 4];
			hexChars[k++] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String toHexString(String s) {
		return toHexString(s.getBytes(Charset.forName("UTF-8")));
	}

	public static String toHexString(String s, String charSetName) {
		return toHexString(s.getBytes(Charset.forName(charSetName)));
	}

	public static String toHexString(String s, Charset charSet) {
		return toHexString(s.getBytes(charSet));
	}

	public static byte[] bytesFromHexString(String hexed) {
		byte[] bytes = new byte[hexed.length() >> 1];
		for (int i = 0, k = 0; i < hexed.length();) {
			// Each pass consumes two characters, parsing in base 16 accepts either letter case,
			// and the cast keeps the low 8 bits, so "FF" yields byte -1.
			bytes[k++] = (byte) Integer.parseUnsignedInt(hexed.substring(i, i += 2), 16);
		}
		return bytes;
	}

	public static String stringFromHexString(String hexed) {
		return new String(bytesFromHexString(hexed), Charset.forName("UTF-8"));
	}

	public static String stringFromHexString(String hexed, Charset charset) {
		return new String(bytesFromHexString(hexed), charset);
	}

	public static String stringFromHexString(String hexed, String charsetName) {
		return new String(bytesFromHexString(hexed), Charset.forName(charsetName));
	}
}
