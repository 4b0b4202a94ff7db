/*
 * Decrypts Base64 RSA ciphertext with a PKCS#8 private key, using Android's Base64 and a JCA
 * Cipher. loadPrivateKey turns a Base64 key string into a PrivateKey. decryptBytes decodes the
 * ciphertext and runs it through crypt in decrypt mode, and decryptToString wraps the resulting
 * bytes in a String. Any exception inside crypt is logged and returned as null, so callers must
 * check for null.
 */
package com.lanvifen.race.utils;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtil {

    /**
     * Decoding flags shared by the key loader and the ciphertext decoder.
     */
    private static int base64Flags = Base64.DEFAULT;

    /**
     * PKCS#1 v1.5 padding works on one block, so the ciphertext must be exactly the modulus size,
     * e.g. 256 bytes for a 2048-bit key; anything longer fails in doFinal and crypt returns null.
     */
    private static String transformation = "RSA/NONE/PKCS1Padding";

    /**
     * 用指定密钥加解密数据，失败时返回null
     */
    private static byte[] crypt(byte[] src, Key key, int opmode) {
        // This line logs at error level on every call, not only on failure.
        Log.e("UserInfoContentProvider", "========processData=======================");
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(opmode, key);
            // The whole input goes through a single doFinal call, with no splitting into blocks.
            return cipher.doFinal(src);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            Log.e("UserInfoContentProvider", "========processData=========1==============" + e1.toString());
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
            Log.e("UserInfoContentProvider", "========processData==============2=========" + e2.toString());
        } catch (InvalidKeyException e3) {
            Log.e("UserInfoContentProvider", "========processData==============3=========" + e3.toString());
            e3.printStackTrace();
        } catch (BadPaddingException e4) {
            Log.e("UserInfoContentProvider", "========processData================4=======" + e4.toString());
            e4.printStackTrace();
        } catch (IllegalBlockSizeException e5) {
            e5.printStackTrace();
            Log.e("UserInfoContentProvider", "========processData==============5=========" + e5.toString());
        } catch (Exception e6) {
            e6.printStackTrace();
            Log.e("UserInfoContentProvider", "========processData=======================" + e6.toString());
        }
        return null;
    }

    public static byte[] decryptBytes(String crypt, PrivateKey privateKey) {
        // Base64.decode throws IllegalArgumentException on malformed text; that happens outside
        // crypt's try, so it reaches the caller instead of becoming null.
        return crypt(Base64.decode(crypt, base64Flags), privateKey, Cipher.DECRYPT_MODE);
    }

    /**
     * rsa解密
     */
    public static String decryptToString(String crypt, PrivateKey privateKey) {
        byte[] data = decryptBytes(crypt, privateKey);
        // new String uses the platform default charset, which is UTF-8 on Android.
        return data == null ? null : new String(data);
    }

    /**
     * 获取私钥对象
     *
     * @param privateKey 私钥字符串
     */
    public static PrivateKey loadPrivateKey(String privateKey) {
        byte[] keyBytes;
        keyBytes = Base64.decode(privateKey, base64Flags);

        // The bytes must be a PKCS#8 PrivateKeyInfo structure; a bare PKCS#1 RSA key body makes
        // generatePrivate throw InvalidKeySpecException, and the method returns null.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory;
        try {

            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }
}
