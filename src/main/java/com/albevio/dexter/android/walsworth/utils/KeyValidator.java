/*
 * Contract for checking a ModificationKey, where implementations return true when the key passes.
 */
package com.albevio.dexter.android.walsworth.utils;

public interface KeyValidator
{
    boolean validateKey(final ModificationKey key);
}
