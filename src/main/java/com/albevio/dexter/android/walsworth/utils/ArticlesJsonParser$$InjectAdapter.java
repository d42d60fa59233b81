/*
 * Dagger binding that builds ArticlesJsonParser and then fills its _jsonFactory field. The linker
 * calls attach first to resolve the JsonFactory binding. get then creates the parser with its
 * no-argument constructor and passes it to injectMembers, so the field is set before the instance
 * is returned.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ArticlesJsonParser}.
 */
public final class ArticlesJsonParser$$InjectAdapter
    extends Binding<ArticlesJsonParser>
    implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser>
{
    /**
     * Resolved in attach and null until then, so get and injectMembers rely on attach having run
     * first.
     */
    private Binding<JsonFactory> _jsonFactory;

    public ArticlesJsonParser$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.utils.ArticlesJsonParser", "members/com.albevio.dexter.android.walsworth.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
    }

    @Override public void attach(Linker linker) {
        _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed as a members-injection dependency rather than a constructor one, because the
        // factory is written into a field after construction.
        injectMembersBindings.add(_jsonFactory);
    }

    @Override public ArticlesJsonParser get() {
        ArticlesJsonParser result = new ArticlesJsonParser();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(ArticlesJsonParser object) {
        object._jsonFactory = _jsonFactory.get();
    }

}
