package com.albevio.dexter.android.walsworth.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger} {@link Binding} adapter for the {@code ManifestJsonReader} class.
 * <p>
 * The implementation of this adapter is <i>generated</i> by the<br>
 * Dagger annotation-processor at build time.
 *
 */
public final class ManifestJsonReader$$InjectAdapter
		extends Binding<ManifestJsonReader>
		implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {

	/**
	 * This binding backs the single injected field and is resolved in attach.
	 */
	private Binding<ManifestJsonParser> _manifestJsonParser;

	/**
	 * The default constructor.
	 */
	public ManifestJsonReader$$InjectAdapter() {
		// The arguments are the provide key, the members key, true to mark the binding as
		// singleton, and the class that requires it.
		super("com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonReader", "members/com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	public void attach(Linker linker) {
		// The key must be ManifestJsonParser's fully qualified name; that binding comes from its
		// own generated adapter.
		_manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, getClass().getClassLoader());
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The parser is listed as a members-injection dependency because it is injected into a
		// field, not a constructor parameter.
		injectMembersBindings.add(_manifestJsonParser);
	}

	/* (non-Javadoc)
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public ManifestJsonReader get() {
		// The no-arg constructor runs first, then the fields are filled. _manifestJsonParser is
		// null between these two steps.
		ManifestJsonReader result = new ManifestJsonReader();
		injectMembers(result);
		return result;
	}

	/* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers(ManifestJsonReader object) {
		object._manifestJsonParser = _manifestJsonParser.get();
	}
}
