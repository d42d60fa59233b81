package com.albevio.dexter.android.walsworth.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for DpsDownloadRunnableFactory's constructor. Note that this implementation class
 * extends Binding so that other bindings may delegate to it.
 */
public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory>
      implements Provider<DpsDownloadRunnableFactory>
{

   /**
    * Singleton binding; there is no attach or injectMembers override because the factory has no
    * injected fields and a no-argument constructor.
    */
   public DpsDownloadRunnableFactory$$InjectAdapter()
   {
      super("com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadRunnableFactory", "members/com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadRunnableFactory", true,
            DpsDownloadRunnableFactory.class);
   }

   /**
    * Returns a fully-injected instance of DpsDownloadRunnableFactory.
    */
   @Override
   public DpsDownloadRunnableFactory get()
   {
      DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
      return result;
   }

}
