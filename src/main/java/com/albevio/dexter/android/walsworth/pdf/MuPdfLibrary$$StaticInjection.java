/*
 * Fills MuPdfLibrary's static BitmapPool field through Dagger: attach looks up the binding by its
 * fully qualified class-name key, and inject then reads it, so attach must run first.
 */
package com.albevio.dexter.android.walsworth.pdf;

import com.albevio.dexter.android.walsworth.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/** A {@code StaticInjection} for {@link MuPdfLibrary}. */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.albevio.dexter.android.walsworth.image.BitmapPool", MuPdfLibrary.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // The target is static, so one pool is shared by every MuPdfLibrary instance.
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
