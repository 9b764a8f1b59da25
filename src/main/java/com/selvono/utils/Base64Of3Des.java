package com.selvono.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Decodes the "data" field of server replies flagged isEncoded == "1": Base64 text of a
 * DESede/ECB/PKCS5Padding cipher text whose plain text is UTF-8 JSON.
 */
public class Base64Of3Des {
    private static final String TAG = "Base64Of3Des";

    /**
     * The key this app shares with its server (24 bytes, UTF-8).
     */
    public static final String KEY = "CrmAppServerShared3DesK!";
    public static final String ALGORITHM = "DESede/ECB/PKCS5Padding";

    /**
     * Returns the plain bytes, or an empty array when the text is empty or can not be decoded
     * (callers then keep the field as it came).
     */
    public static byte[] decode(String data) {
        if (data == null || data.length() == 0) {
            return new byte[0];
        }
        try {
            byte[] cipherBytes = Base64.decode(data, Base64.DEFAULT);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESedeKeySpec(KEY.getBytes(Charset.forName("UTF-8")))));
            return cipher.doFinal(cipherBytes);
        } catch (Exception e) {
            Log.e(TAG, "decode failed", e);
            return new byte[0];
        }
    }
}
