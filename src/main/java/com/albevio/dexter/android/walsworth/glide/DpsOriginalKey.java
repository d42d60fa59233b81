/*
 * Glide Key built from an id string and a signature Key. DpsContentElementFetcher wraps a URL
 * cache key with EmptySignature in it to compute the safe file name used for pinned storage.
 */
package com.albevio.dexter.android.walsworth.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Cache key made of an id and a signature.
 */
public class DpsOriginalKey implements Key {

    private final String id;
    private final Key signature;

    /**
     * Neither argument is checked, but equals, hashCode and updateDiskCacheKey dereference both,
     * so both must be non-null.
     */
    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DpsOriginalKey that = (DpsOriginalKey) o;

        if (!id.equals(that.id)) {
            return false;
        }
        if (!signature.equals(that.signature)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // Combines the parts as 31 * id hash + signature hash, matching the two fields compared in
        // equals.
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // Feeds the id as UTF-8 bytes, then lets the signature add its own bytes, so equal keys
        // produce the same digest.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
