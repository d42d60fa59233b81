/*
 * Empty type passed to KeyValidator.validateKey; it carries no data.
 */
package com.albevio.dexter.android.walsworth.utils;

public class ModificationKey
{

}
