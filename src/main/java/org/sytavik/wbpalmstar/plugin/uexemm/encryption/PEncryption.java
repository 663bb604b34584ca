package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

public class PEncryption {

    /**
     * The "appstatus" resource is a hidden value and no decoder is shipped: nothing is decoded,
     * so the flags read from the result keep their defaults.
     */
    public static byte[] os_decrypt(byte[] data, int len, String key) {
        // Always an empty array, whatever data, len and key are.
        return new byte[0];
    }
}
