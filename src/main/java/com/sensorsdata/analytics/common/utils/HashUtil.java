/*
 * Two 64-bit string hashes: MurmurHash3 over the UTF-8 bytes through shaded Guava, and a BKDR loop
 * over the UTF-16 chars. Neither depends on the JVM, so the same text always gives the same value.
 */
package com.sensorsdata.analytics.common.utils;

import java.nio.charset.StandardCharsets;

import shaded.com.google.common.hash.Hashing;

/**
 * 64-bit string hashes.
 */
public class HashUtil {

    private static final long BKDR_SEED = 131;

    /**
     * The low 64 bits of the 128-bit MurmurHash3 of the UTF-8 bytes.
     */
    public static long userIdHash(String value) {
        return Hashing.murmur3_128().hashString(value, StandardCharsets.UTF_8).asLong();
    }

    /**
     * BKDR hash over the chars: hash = hash * 131 + c, wrapping in 64 bits.
     */
    public static long bkdrhash(String value) {
        long hash = 0;
        for (int i = 0; i < value.length(); i++) {
            // Example: "ab" gives 97 * 131 + 98 = 12805; the empty string gives 0.
            hash = hash * BKDR_SEED + value.charAt(i);
        }
        return hash;
    }
}
