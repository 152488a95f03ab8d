/*
 * Null-or-empty checks and an MD5 hex digest.
 */
package unique.packagename.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Unlike isNullOrEmpty, this treats whitespace alone as empty, so " " gives true.
	 */
	public static boolean isNullOrEmptyWhenTrimmed(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * @return the MD5 digest of the UTF-8 bytes of text as 32 lower-case hex digits
	 */
	public static String md5(String text) {
		try {
			// A null text throws NullPointerException from getBytes.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 keeps the number positive, and %032x restores the leading zeros that a
			// digest starting with zero bytes would lose.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
