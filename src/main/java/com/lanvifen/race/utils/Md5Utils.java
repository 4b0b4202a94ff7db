/*
 * MD5 hex digests for strings and files. Both produce 32 lowercase hex characters, with md5String
 * zero-padding each byte and md5File formatting through BigInteger.
 */
package com.lanvifen.race.utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	/**
	 * 获取字符串的MD5摘要
	 */
	public static String md5String(String str) {
		// Returns "" if MD5 is unavailable. str must be non-null, and getBytes uses the platform
		// default charset, so the same text can hash differently under another charset.
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		byte[] byteArray = md5.digest(str.getBytes());
		// MD5摘要的长度为16个字节
		StringBuffer md5StrBuff = new StringBuffer();
		for (byte b : byteArray) {
			// Bytes below 0x10 print as one hex digit, so a "0" is prefixed. Example: 0x0A becomes
			// "0a", keeping every byte at two characters.
			if (Integer.toHexString(0xFF & b).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & b));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & b));
			}
		}
		return md5StrBuff.toString();
	}

	/***
	 * 获取文件的MD5摘要
	 */
	public static String md5File(File file) {

		// Returns null for a non-file or a read error. Leading zeros are kept, so the result is
		// 32 lowercase hex chars like md5String output.
		if (!file.isFile()) {
			return null;
		}

		int len = 0;
		byte[] data = new byte[1024];
		MessageDigest digest = null;
		FileInputStream in = null;
		// Feeds the file in 1024-byte chunks; the stream is closed on the success path and again
		// in the error path before null is returned.
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(data, 0, data.length)) != -1) {
				digest.update(data, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
			return null;
		}

		// Signum 1 forces a positive number so a high first bit does not produce a minus sign.
		BigInteger bi = new BigInteger(1, digest.digest());
		return String.format("%032x", bi);
	}
}
