/*
 * Hashes a string with MD5 into lowercase hex, or returns an empty string when MD5 is unavailable.
 */
package com.zenleza.android.phweather.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityHelper {
	
	public static String encryptToMD5(String valueToEncrypt) {
		String hash = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytesOfMessage = valueToEncrypt.getBytes();
			md5.update(bytesOfMessage, 0, bytesOfMessage.length);
			// Signum 1 keeps the value positive, and toString(16) drops leading zeros, so the
			// result can be shorter than 32 characters.
			BigInteger bi = new BigInteger(1, md5.digest());
			hash = bi.toString(16);
		} catch (NoSuchAlgorithmException nsae) {
			LogHelper.e("PHWeather", "MD5 encryption error", nsae);
		}
		
		return hash;
	}

}
