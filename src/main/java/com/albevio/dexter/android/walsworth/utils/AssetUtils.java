/*
 * Singleton that keeps the Android Context that Dagger passes to its constructor.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{
    private Context _context;
    
    @Inject
    public AssetUtils( Context context )
    {
        _context = context;
    }
}
