/*
 * Encrypts and decrypts byte data with DES in CBC mode and PKCS5 padding, using a fixed key and
 * IV. encryptUserData pads the text with '&' to a multiple of 8 characters, encrypts it with
 * encode, puts a flag byte 1 in front and returns Base64 text without line breaks. If encryption
 * fails, it returns the original text unchanged. decode reverses only the cipher step, so its
 * caller must first remove the Base64 and the flag byte, and then strip the '&' padding from the
 * result.
 */
package com.tencent.ads.utility;

import android.util.Base64;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptUtil {

    private static final String DES_PASSWORD = "KEY_HERE";

    private static final String DES_IV = "12345678";

    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    /**
     * 加密用户数据
     */
    public static String encryptUserData(String str) {
        // 用"&"补齐到8的倍数长度
        int m = 8 - str.length() % 8;
        // Example: a 13-character string gets m = 3 and becomes 16 characters; a 16-character
        // string gets m = 8, so no padding is added. The count is in characters, not in the bytes
        // later produced by getBytes().
        String newStr = str;
        if (m < 8) {
            for (int i = 0; i < m; i++) {
                newStr += "&";
            }
        }
        byte[] dataByte = null;
        try {
            dataByte = encode(DES_PASSWORD, DES_IV, newStr.getBytes());
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // A null result means encode failed, and the caller receives the plain unpadded input with
        // no flag byte.
        if (dataByte == null) {
            return str;
        }

        // 数据包格式最前面1个字节为加密标志加密后长度一定为8的倍数
        byte[] dataArray = new byte[dataByte.length + 1];
        dataArray[0] = 1;
        System.arraycopy(dataByte, 0, dataArray, 1, dataByte.length);

        // base64编码
        return Base64.encodeToString(dataArray, Base64.NO_WRAP);
    }

    /**
     * 数据加密
     */
    public static byte[] encode(String key, String iv, byte[] data) {
        // Returns null when any argument is null or when any step throws; the exception message is
        // logged. encryptUserData relies on this null to fall back to plaintext.
        try {
            if (key == null || iv == null || data == null) {
                return null;
            }

            // 从原始密匙数据创建DESKeySpec对象
            final DESKeySpec dks = new DESKeySpec(key.getBytes());
            // 创建一个密匙工厂,然后用它把DESKeySpec转换成
            // 一个SecretKey对象
            final SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            final Key secretKey = keyFactory.generateSecret(dks);
            // Cipher对象实际完成加密操作
            final Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            final AlgorithmParameterSpec paramSpec = new IvParameterSpec(
                    iv.getBytes());
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
            // 正式执行加密操作
            return cipher.doFinal(data);
        } catch (Exception e) {
            SLog.e(e.getMessage());
            return null;
        }
    }

    /**
     * 数据解密
     */
    public static byte[] decode(String key, String iv, byte[] data) {
        // Expects raw cipher bytes, without the flag byte and Base64 added by encryptUserData.
        // Returns null on null input or on any failure, such as wrong padding or data whose length
        // is not a multiple of 8.
        try {
            if (key == null || iv == null || data == null) {
                return null;
            }

            // 创建一个DESKeySpec对象
            final DESKeySpec dks = new DESKeySpec(key.getBytes());
            // 创建一个密匙工厂
            final SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            // 将DESKeySpec对象转换成SecretKey对象
            final Key secretKey = keyFactory.generateSecret(dks);
            // Cipher对象实际完成解密操作
            final Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            final AlgorithmParameterSpec paramSpec = new IvParameterSpec(
                    iv.getBytes());
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            // 真正开始解密操作
            return cipher.doFinal(data);
        } catch (Exception e) {
            SLog.e(e.getMessage());
            return null;
        }
    }
}
