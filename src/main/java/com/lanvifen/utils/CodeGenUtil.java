/*
 * Static string helpers. buildToken checks the expiry through formatExpireTime, then assembles
 * segments drawn by randomChars and appendRandomChars from one shared SecureRandom, using toByte
 * to tie one letter to one digit. The other methods are independent checks and conversions for
 * URLs, blank or mixed text, hexadecimal and JSON parsing.
 */
package com.lanvifen.utils;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

public class CodeGenUtil {
	private static int TYPE_DIGITS = 1;
	private static int TYPE_LETTERS = 2;
	private static int TYPE_ALPHANUMERIC = 3;

	/** 代表数字的字符集合 */
	private static String DIGITS = "0123456789";

	/** 代表字母的字符集合 */
	private static String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** 代表字母数字的字符集合 */
	private static String ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static Random random = new SecureRandom();


	/**
	 * The token is the expiry text, 6 letters, 1 digit, 6 letters, 1 tied letter and 12
	 * alphanumerics, so "300" gives "300s" plus 26 random characters, 30 in all. An invalid expiry
	 * yields an empty string.
	 */
	public static String buildToken(String expireTime) {
		StringBuilder sb = new StringBuilder();
		String expireStr = formatExpireTime(expireTime);
		String startLetter = randomChars(TYPE_LETTERS, 1);
		byte charAsci = toByte(startLetter.charAt(0));
		/* 过期时间无效时返回空串 */
		if (expireStr == null || expireStr.length() <= 0) {
			return "";
		}
		String randomStr;
		sb.append(expireStr).append(randomChars(TYPE_LETTERS, 6));
		randomStr = randomChars(TYPE_DIGITS, 1);
		sb.append(randomStr).append(randomChars(TYPE_LETTERS, 6));
		byte numAscii = toByte(randomStr.charAt(0));
		// Redraws the tied letter until its code and the digit's code differ by a multiple of 10.
		// For digit '3' (51), 'e' (101) and 'G' (71) are accepted, but 'f' (102) is not.
		while (true) {
			if ((charAsci - numAscii) % 10 == 0) break;
			startLetter = randomChars(TYPE_LETTERS, 1);
			System.out.println("==singleNum=" + randomStr + "==singleChar==" + startLetter);
			System.out.println("charAscii=" + charAsci);
			charAsci = toByte(startLetter.charAt(0));
			System.out.println("numAsci=" + numAscii);
		}
		sb.append(startLetter).append(randomChars(TYPE_ALPHANUMERIC, 12));
		return sb.toString();
	}

	/**
	 * 过期时间的文本
	 */
	private static String formatExpireTime(String expireTime) {
		if (expireTime == null || expireTime.length() <= 0 || expireTime.length() > 4) {
			System.out.println("=错误的过期时间位数大或者串空字符串=");
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Accepts only plain decimal text without leading zeros. "0" gives "0s" and "3600" gives
		// "3600s". "3601", "007" and "ab" all end in an empty result.
		if (expireTime.matches("^(0|[1-9][0-9]*)$")) {
			int time = Integer.parseInt(expireTime);
			if (time > 3600)
				return "";
			else {
				sb.append(expireTime);
				sb.append("s");
			}
		}
		return sb.toString();
	}

	private static String randomChars(int type, int length) {
		StringBuilder sb = new StringBuilder();
		if (type == TYPE_DIGITS) {
			return appendRandomChars(sb, DIGITS, length);
		} else if (type == TYPE_LETTERS) {
			return appendRandomChars(sb, LETTERS, length);
		} else if (type == TYPE_ALPHANUMERIC) {
			return appendRandomChars(sb, ALPHANUMERIC, length);
		} else {
			return "";
		}
	}

	/**
	 * 生成随机字符
	 */
	public static String appendRandomChars(StringBuilder sb, String chars, int length) {

		// Appends to the caller's builder and returns its whole content, so any text already in sb
		// is part of the result.
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}

		return sb.toString();

	}

	/**
	 * 字符转为ASCII
	 */
	public static byte toByte(char code) {
		byte temp;
		// The cast keeps the low 8 bits of the char, which for ASCII letters and digits is their
		// character code.
		temp = (byte) code;
		System.out.println(temp);
		return temp;
	}


	/**
	 * 取字符串前16位，不足16位时返回空串
	 */
	public static String first16Chars(String phone) {
		if (null != phone && phone.length() >= 16)
			return phone.substring(0, 16);
		else
			return "";
	}

	/**
	 * 获得url的最后部分
	 */
	public static String extractUrlTail(String url) {
		String tilt = "";
		if ("".equals(url) || url == null)
			return "";
		String[] urlArray = url.split("/");
		if (urlArray.length <= 0)
			return tilt;
		if (url.contains("chivox.com")) {
			tilt = urlArray[urlArray.length - 1];
		} else {
			if (urlArray.length >= 2) {
				tilt = urlArray[urlArray.length - 2] + urlArray[urlArray.length - 1];
			} else
				tilt = urlArray[urlArray.length - 1];
		}
		return tilt;
	}

	/**
	 * 判断字符串是否为空
	 */
	public static boolean isBlank(String str) {
		// The literal text "null" in any letter case also counts as blank, but whitespace-only
		// text does not.
		if (null == str || "".equals(str) || "null".equals(str.toLowerCase()))
			return true;
		return false;
	}

	/**
	 * 判断字符串同时包含数字和字母
	 */
	public static boolean isAlphanumeric(String str) {
		return str.matches(".*[a-zA-Z]+.*") && str.matches(".*\\d+.*");
	}

	/***
	 * 十进制计数转16进制 假设要转换的数字为n，n%16 ，
	 * 把所得的余数用相应的字母表示，如果所得值为10就用字母A表示，11用B表示，依次类推。
	 * 自然数n去掉所得余数后，如果还大于16就除以16，重复上面的步骤;如果不大于16，则直接把商用相应的数字或字母表示。
	 * 将各次所得的值按照从右往左的值从高到低排好，就是所对应的16进制的数。
	 */
	public static String toHexString(int value) {
		int quotient;
		int radix = 16;   // 要转化成的进制数
		char digits[] = new char[20];   // 存放余数
		int index = 0;
		// Digits come out least significant first and are reversed at the end. For 300 the loop
		// yields 'C', then '2', then '1', giving "12C". An input of 0 yields "0".
		while (true) {
			quotient = value / radix;
			value = value % radix;
			if (value == 15) {
				digits[index] = 'F';
			} else if (value == 14) {
				digits[index] = 'E';
			} else if (value == 13) {
				digits[index] = 'D';
			} else if (value == 12) {
				digits[index] = 'C';
			} else if (value == 11) {
				digits[index] = 'B';
			} else if (value == 10) {
				digits[index] = 'A';
			} else {
				digits[index] = (char)(value + '0');   // ASCII码表中，0的位置编号为48，故加'0'即可
			}
			if (quotient == 0) {
				break;
			}
			value = quotient;
			index++;
		}
		StringBuffer hex = new StringBuffer();
		hex.append(digits, 0, index + 1);
		hex.reverse();   // reverse()用于返回相反的字符序列，即逆置
		return hex.toString();
	}

	public static JSONObject parseJsonOrNull(String jsonStr) {
		try{
			return new JSONObject(jsonStr);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
