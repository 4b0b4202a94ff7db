/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding and Base64-encodes the ciphertext
 * through Base64Encoder. For URLs, encryptWithDeviceId builds an eight-character key from the
 * app's device id with padKey, encrypts, then inserts the id's last digit into the ciphertext at
 * index 0 or 1 by that digit's parity. Failures come back as an empty string, not an exception.
 */
package com.lanvifen.race.utils;

import android.text.TextUtils;

import com.lanvifen.race.EkwRaceApp;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {

    /**
     * The same IV is used for every call, so equal data and key always give equal ciphertext.
     */
    private static byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * DES算法，加密
     *
     * @param data 待加密字符串
     * @param key  加密私钥，长度不能够小于8位
     * @return Base64编码后的密文，失败时返回空串
     */
    public static String encryptDes(String data, String key) {
        try {
            IvParameterSpec zeroIv = new IvParameterSpec(iv);
            SecretKeySpec secreKey = new SecretKeySpec(key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secreKey, zeroIv);
            byte[] encryptedData = cipher.doFinal(data.getBytes());
            return Base64Encoder.encode(encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String padKey(String key) {
        String des_key = "12345678";
        try {
            // Appends the default and keeps the first eight characters: "abc" gives "abc12345",
            // "abcdefghij" gives "abcdefgh", and a null key gives "null1234".
            des_key = (key + des_key).substring(0, 8);
        } catch (Exception ignored) {

        }
        return des_key;
    }

    /**
     * 对url加密
     */
    public static String encryptWithDeviceId(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                String deviceId = EkwRaceApp.getInstance().getAppDeviceId();
                if (!TextUtils.isEmpty(deviceId)) {
                    String encryText = encryptDes(url, padKey(deviceId));
                    // numStr is the device id's last character, converted by
                    // CommonUtils.toIntOrDefault with 0 as the fallback argument.
                    String numStr = TextUtils.isEmpty(deviceId) ? "0" : deviceId.substring(deviceId.length() - 1, deviceId.length());
                    int num = CommonUtils.toIntOrDefault(numStr, 0);
                    StringBuilder sb = new StringBuilder(encryText);
                    // The digit goes in at index num % 2: an id ending in 7 turns "Ab…" into
                    // "A7b…", one ending in 4 gives "4Ab…". If encryption failed and encryText is
                    // empty, an odd digit makes insert throw, and the catch returns "".
                    sb.insert(num % 2, num);
                    return sb.toString();
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return "";
    }
}
