/*
 * Wires CollectionElement into Dagger's object graph. attach asks the Linker for bindings of the
 * three collaborators the element injects, and getDependencies reports them as members-injection
 * dependencies. get or injectMembers then copies each binding's current value into the element's
 * package-private fields. attach must run first, since the three binding fields stay null until
 * then.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Adapter for {@link CollectionElement}
 * 
 */
public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements MembersInjector<CollectionElement>, Provider<CollectionElement> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;

    /**
     * The first key is the provided type and the second the members-injection key. False marks the
     * binding as not a singleton, so each get call builds a new element.
     */
    public CollectionElement$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.model.joins.CollectionElement", "members/com.albevio.dexter.android.walsworth.model.joins.CollectionElement", false, CollectionElement.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
        this._executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
        this._entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._signalFactory);
        injectMembersBindings.add(this._executor);
        injectMembersBindings.add(this._entityFactory);
    }

    @Override
    public CollectionElement get() {
        // The no-argument constructor marks the element as already persisted, so an element built
        // here counts as matching the database until a setter changes it.
        CollectionElement result = new CollectionElement();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionElement object) {
        // The fields are package-private, which is why the adapter writes them directly from the
        // same package.
        object._signalFactory = this._signalFactory.get();
        object._executor = this._executor.get();
        object._entityFactory = this._entityFactory.get();
    }
}
