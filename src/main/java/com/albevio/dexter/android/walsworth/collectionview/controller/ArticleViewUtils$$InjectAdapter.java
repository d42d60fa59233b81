/*
 * Dagger binding that builds the singleton ArticleViewUtils and fills its two injected fields. The
 * linker calls attach first, which resolves the BackgroundExecutor and NetworkUtils bindings by
 * key. getDependencies then reports both bindings. get constructs the object and hands it to
 * injectMembers, which reads each resolved binding, so attach must run before either method.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
	private Binding<BackgroundExecutor> _executor;
	private Binding<NetworkUtils> _networkUtils;

	public ArticleViewUtils$$InjectAdapter() {
		// The true flag marks the binding as singleton, matching @Singleton on ArticleViewUtils.
		super("com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils", "members/com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor",
				ArticleViewUtils.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", ArticleViewUtils.class,
				getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both go into injectMembersBindings because they feed fields, not constructor arguments.
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_networkUtils);
	}

	@Override
	public ArticleViewUtils get() {
		// The constructor takes no arguments, so both fields stay unset until injectMembers runs.
		ArticleViewUtils result = new ArticleViewUtils();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ArticleViewUtils object) {
		object._executor = _executor.get();
		object._networkUtils = _networkUtils.get();
	}
}
