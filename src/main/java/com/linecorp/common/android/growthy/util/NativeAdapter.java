package com.linecorp.common.android.growthy.util;

public class NativeAdapter {

    private static final byte[] SEED = {
            0x4e, 0x6f, 0x76, 0x61, 0x47, 0x72, 0x6f, 0x77
    };
    private static final String KEY = "nova-growthy-keychain-2f8c1d";

    private NativeAdapter() {
    }

    /** Salt for the key derivation (8 bytes). */
    public static byte[] getSeed() {
        return SEED.clone();
    }

    /** Pass phrase the keychain file is encrypted with. */
    public static String getKey() {
        return KEY;
    }
}
