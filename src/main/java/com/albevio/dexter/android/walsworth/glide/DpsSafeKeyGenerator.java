package com.albevio.dexter.android.walsworth.glide;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The file name Glide's disk cache gives a key: the hex SHA-256 of the key's disk cache bytes.
 * Pinned thumbnails are stored under the same names, so a DpsOriginalKey of a URL finds the file
 * Glide cached for it.
 */
@Singleton
public class DpsSafeKeyGenerator {

    private static final int MAX_CACHED_KEYS = 1000;

    private final LruCache<Key, String> _keyToSafeKey = new LruCache<Key, String>(MAX_CACHED_KEYS);

    @Inject
    public DpsSafeKeyGenerator() {
    }

    public String getSafeKey(Key key) {
        String safeKey;
        synchronized (_keyToSafeKey) {
            safeKey = _keyToSafeKey.get(key);
        }
        if (safeKey == null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                DpsLog.e(DpsLogCategory.UTILS, e, "Failed to make a safe key for %s", key);
                return null;
            }
            synchronized (_keyToSafeKey) {
                _keyToSafeKey.put(key, safeKey);
            }
        }
        return safeKey;
    }
}
