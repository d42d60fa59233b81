package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger} {@link Binding} adapter for the {@code ManifestJsonParser} class.
 * <p>
 * The implementation of this adapter is <i>generated</i> by the<br>
 * Dagger annotation-processor at build time.
 *
 */
public final class ManifestJsonParser$$InjectAdapter
		extends Binding<ManifestJsonParser>
		implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {

	/**
	 * This binding backs the single injected field and is resolved in attach.
	 */
	private Binding<JsonFactory> _jsonFactory;

	/**
	 * The default constructor.
	 */
	public ManifestJsonParser$$InjectAdapter() {
		// The arguments are the provide key, the members key, true to mark the binding as
		// singleton, and the class that requires it.
		super("com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonParser", "members/com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	public void attach(Linker linker) {
		// The key must be JsonFactory's fully qualified name. Linking fails unless some module
		// provides it.
		_jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, getClass().getClassLoader());
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The factory is listed as a members-injection dependency because it is injected into a
		// field, not a constructor parameter.
		injectMembersBindings.add(_jsonFactory);
	}

	/* (non-Javadoc)
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public ManifestJsonParser get() {
		// The no-arg constructor runs first, then the fields are filled. _jsonFactory is null
		// between these two steps.
		ManifestJsonParser result = new ManifestJsonParser();
		injectMembers(result);
		return result;
	}

	/* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers(ManifestJsonParser object) {
		object._jsonFactory = _jsonFactory.get();
	}
}
