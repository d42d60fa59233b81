package com.albevio.dexter.android.walsworth.downloadmanager;

import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of DpsDownloadManager. Note that this implementation class extends
 * Binding so that other bindings may delegate to it.
 */
public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager>
      implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager>
{
   private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
   private Binding<LoggingService> _loggingService;
   private Binding<NetworkUtils> _networkUtils;

   public DpsDownloadManager$$InjectAdapter()
   {
      // The true flag marks the binding as a singleton; the two keys are the provide key and the
      // members-injection key, both built from the fully qualified class name.
      super("com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager", "members/com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager", true,
            DpsDownloadManager.class);
   }

   /**
    * Used internally to link bindings/providers together at runtime so that
    * dependencies can be supplied for injected fields.
    */
   @Override
   public void attach(Linker linker)
   {
      // The linker looks bindings up by these keys, so each must match the injected field type's
      // fully qualified name.
      _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class,
            getClass().getClassLoader());
      _loggingService = (Binding<LoggingService>) linker.requestBinding("com.albevio.dexter.android.walsworth.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
      _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", DpsDownloadManager.class, getClass().getClassLoader());
   }

   /**
    * Used internally to retrieve bindings to associated dependencies.
    */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      // Only member bindings are listed; the constructor takes no parameters.
      injectMembersBindings.add(_downloadRunnableFactory);
      injectMembersBindings.add(_loggingService);
      injectMembersBindings.add(_networkUtils);
   }

   /**
    * Returns a fully-injected instance of DpsDownloadManager.
    */
   @Override
   public DpsDownloadManager get()
   {
      // The constructor already injects itself through the application graph, so the fields are
      // assigned there and again by injectMembers.
      DpsDownloadManager result = new DpsDownloadManager();
      injectMembers(result);
      return result;
   }

   /**
    * Injects any @Inject annotated fields in the given instance.
    */
   @Override
   public void injectMembers(DpsDownloadManager object)
   {
      // attach must have run first; before that these bindings are null.
      object._downloadRunnableFactory = _downloadRunnableFactory.get();
      object._loggingService = _loggingService.get();
      object._networkUtils = _networkUtils.get();
   }
}
