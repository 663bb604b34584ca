/*
 * Encrypts or decrypts a whole file with AES-GCM under a fixed 16-byte key, reading the file fully
 * into memory first. All three public calls go through crypt, which logs and returns false instead
 * of throwing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

/**
 * 文件加解密: AES/GCM, 加密后的文件 = 12字节随机IV + 密文 + 16字节认证标签; 不是这样写出的文件解密失败
 */
public class FileEncryption {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final byte[] KEY = { 0x29, 0x75, 0x33, 0x3c, 0x0F, 0x21, 0x79, 0x0D, 0x2A, 0x0a, 0x76, 0x59,
            0x45, 0x55, 0x61, 0x55 };
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;

    /**
     * Replaces the file's contents; e.g. 100 bytes become 12 + 100 + 16 = 128.
     */
    public static boolean encryptFile(File file) {
        return crypt(Cipher.ENCRYPT_MODE, file, file);
    }

    public static boolean decryptFile(File file) {
        return crypt(Cipher.DECRYPT_MODE, file, file);
    }

    /**
     * Leaves src as it is and writes the plain text to dst.
     */
    public static boolean decryptFileInCoverly(File src, File dst) {
        return crypt(Cipher.DECRYPT_MODE, src, dst);
    }

    /**
     * src is read fully before dst is opened, so src and dst may be the same file.
     */
    private static boolean crypt(int mode, File src, File dst) {
        try {
            byte[] data = readFile(src);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec key = new SecretKeySpec(KEY, "AES");
            OutputStream out;
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[IV_LEN];
                // A fresh IV on each call, so encrypting the same data twice gives different
                // output.
                new SecureRandom().nextBytes(iv);
                cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
                data = cipher.doFinal(data);
                out = new FileOutputStream(dst);
                out.write(iv);
            } else {
                // The first 12 bytes are the IV. A file shorter than that throws and returns
                // false.
                cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LEN));
                // doFinal checks the tag and throws on a mismatch before dst is opened, so a
                // failed decrypt leaves dst untouched.
                data = cipher.doFinal(data, IV_LEN, data.length - IV_LEN);
                out = new FileOutputStream(dst);
            }
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            LogUtils.oe("FileEncryption " + src, e);
            return false;
        }
    }

    private static byte[] readFile(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        in.close();
        return bos.toByteArray();
    }
}
