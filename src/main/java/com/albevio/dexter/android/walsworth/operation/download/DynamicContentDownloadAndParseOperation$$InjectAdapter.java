/*
 * Supplies Dagger field injection for the download-and-parse operation. attach asks the Linker for
 * bindings of the four injected field types and for the members binding of the abstract
 * superclass. getDependencies reports all five as members-injection dependencies so the object
 * graph can check them. injectMembers copies each binding's value into the matching field, then
 * lets the superclass binding fill the inherited fields. attach must run before injectMembers,
 * since every binding field stays null until then.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector adapter for this class and its needed dependencies.
 *
 * Loads five bindings and injects into {@link DynamicContentDownloadAndParseOperation}.
 */
public final class DynamicContentDownloadAndParseOperation$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperation> implements MembersInjector<DynamicContentDownloadAndParseOperation>
{
    /**
     * Each binding is set by attach and read by injectMembers, and each is named after the target
     * field it fills.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public DynamicContentDownloadAndParseOperation$$InjectAdapter()
    {
        // No provide key is given, so this binding only injects members into an existing instance;
        // the members key names the target class.
        super(null, "members/com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperation", false, DynamicContentDownloadAndParseOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>)linker.requestBinding("com.albevio.dexter.android.walsworth.logging.LoggingService", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FontUtils", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        // The trailing false lets the superclass have no injectable members of its own, so its
        // members binding may inject nothing.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>)linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.download.AbstractDynamicContentDownloadOperation", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Field dependencies
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);

        // Inherited dependencies
        injectMembersBindings.add(supertype);
    }

    /**
     * Subclass fields are set first and inherited ones last. Calling this before attach
     * dereferences null bindings.
     */
    @Override
    public void injectMembers(DynamicContentDownloadAndParseOperation object)
    {
        // Field injection
        object._executor = _executor.get();
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();

        // Inherited injection
        supertype.injectMembers(object);
    }
}
