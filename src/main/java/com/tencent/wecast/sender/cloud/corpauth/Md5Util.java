/*
 * Computes a file's MD5 checksum as a lowercase hex string. It feeds the file into a MessageDigest
 * in 1024-byte chunks, then formats the digest bytes with the private helper; any I/O or digest
 * failure yields null.
 */
package com.tencent.wecast.sender.cloud.corpauth;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * 获取文件MD5值
     */
    public static String fileMd5(File file) {
        // Directories and missing paths return null before any stream is opened.
        if (!file.isFile()) {
            return null;
        }

        byte[] buffer = new byte[1024];
        int len;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);

            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }

            in.close();
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        return bytesToHex(digest.digest());
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder("");

        if (null == bytes || bytes.length <= 0) {
            return null;
        }

        for (byte aByte : bytes) {
            // Masking with 0xFF maps negative bytes into 0..255, and a single digit such as 0x0A
            // ("a") gets a leading zero, so each byte yields two characters.
            String hex = Integer.toHexString(aByte & 0xFF);

            if (hex.length() < 2) {
                hexString.append(0);
            }

            hexString.append(hex);
        }

        return hexString.toString();
    }
}
