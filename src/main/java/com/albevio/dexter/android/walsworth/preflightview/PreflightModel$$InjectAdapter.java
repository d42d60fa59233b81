/*
 * Dagger binding that builds a PreflightModel and fills its seven injected fields. The linker
 * first calls attach to resolve one binding per field type. getDependencies then reports those
 * bindings so the graph can check them. get and injectMembers read from those same bindings, so
 * attach must run before either of them or every field binding is still null.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.utils.AmasParser;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a com.albevio.dexter.android.walsworth.preflightview.PreflightModel instance.
 * Used by Dagger to construct and inject dependencies.
 */
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements MembersInjector<PreflightModel>, Provider<PreflightModel> 
{
    /**
     * One binding per injected field of PreflightModel, set only in attach and read in
     * getDependencies and injectMembers.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils ;
    private Binding<AmasParser> _amasParser ;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PreferencesService> _preferencesService;

    public PreflightModel$$InjectAdapter() 
    {
        // In Dagger's Binding constructor these arguments are the provide key, the
        // members-injection key, the singleton flag and the requiring class. The true value marks
        // the binding singleton, in line with the model's @Singleton annotation.
        super("com.albevio.dexter.android.walsworth.preflightview.PreflightModel", "members/com.albevio.dexter.android.walsworth.preflightview.PreflightModel", true, PreflightModel.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override 
    public void attach(Linker linker) 
    {
        // Each request is keyed by the fully qualified type name and names PreflightModel as the
        // requirer, so a missing binding is reported against the model. The unchecked cast holds
        // because the key names the same type as the field.
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
        _amasParser = (Binding<AmasParser>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings needed for member injection to the given set.
     *
     * @param getBindings bindings required by get(); none are added.
     * @param injectMembersBindings a set to which the member injection bindings are added.
     */
    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
    {
        // The get-bindings set stays empty because the model has a no-argument constructor. Every
        // dependency is needed only for field injection.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_amasParser);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_preferencesService);
    }

    /**
     * Returns a new instance with its {@code @Inject} annotated fields injected.
     */
    @Override 
    public PreflightModel get() 
    {
        // The constructor already asks the application graph to inject this instance. The next
        // call then assigns every field again from the attached bindings.
        PreflightModel result = new PreflightModel();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(PreflightModel object) 
    {
        // Each get call resolves the dependency through its own binding, which may return a shared
        // singleton or a new object depending on how that type is bound.
        object._executor = _executor.get();
        object._httpUtils = _httpUtils.get();
        object._amasParser = _amasParser.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._persistenceManager = _persistenceManager.get();
        object._preferencesService = _preferencesService.get();
    }
}
