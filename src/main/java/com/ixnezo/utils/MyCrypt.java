package com.ixnezo.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Password scrambling for the local database, and MD5 text.
 *
 * encrypt_passwd XORs the UTF-8 bytes of the password with a byte stream drawn from
 * java.util.Random seeded with the key (the device serial or the phone number; Random's sequence
 * is fixed by its specification) and writes the result as lower-case hex; decrypt_passwd undoes
 * it with the same key. This only keeps passwords from being stored as
 * plain text; it is not encryption.
 */
public class MyCrypt {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String encrypt_passwd(long key, String passwd) {
		byte[] data = getBytes(passwd);
		xor(key, data);
		return toHex(data);
	}

	public static String decrypt_passwd(long key, String cipher) {
		int len = cipher.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) Integer.parseInt(cipher.substring(2 * i, 2 * i + 2), 16);
		}
		xor(key, data);
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	/**
	 * MD5 of the first len bytes of data, as 32 lower-case hex digits.
	 */
	public static String encodeByMd5(byte[] data, int len) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(data, 0, len);
		return toHex(md5.digest());
	}

	private static void xor(long key, byte[] data) {
		byte[] stream = new byte[data.length];
		new Random(key).nextBytes(stream);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= stream[i];
		}
	}

	private static byte[] getBytes(String str) {
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str.getBytes();
		}
	}

	private static String toHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = HEX[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[data[i] & 0x0f];
		}
		return new String(out);
	}
}
