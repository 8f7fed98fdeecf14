/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters; a null
 * input gives "".
 */
package com.dralavia.videodownloaderforinstagram.download;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String string) {
        String result = "";
        if (string == null) {
            return result;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed according
            // to that charset.
            md.update(string.getBytes(), 0, string.getBytes().length);

            result = Md5Util.toHex(md.digest());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) return "";

        StringBuffer buffer = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(buffer, bytes[i]);
        }
        return buffer.toString();
    }

    private static void appendHexByte(StringBuffer buffer, byte b) {
        String DIGITS = "0123456789abcdef";
        // The & 0x0f masks drop sign extension: byte -1 gives 15 for both nibbles, so it prints
        // "ff".
        buffer.append(DIGITS.charAt((b >> 4) & 0x0f))
                .append(DIGITS.charAt(b & 0x0f));
    }

}
