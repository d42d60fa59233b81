package com.albevio.dexter.android.walsworth.content.overlays.web;

import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter class for handling member injection of <code>WebOverlayView</code>.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView>
{

	/**
	 * Instance of <code>ContentLifecycleDelegateFactory</code> used to facilitate dependency injection.
	 */
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;

	/**
	 * Super class binding used to facilitate proper member injection.
	 */
	private Binding<DpsAbstractWebView> supertype;

	/**
	 * Constructor which configures proper adapter bindings.
	 */
	public WebOverlayView$$InjectAdapter()
	{
		// There is no provider key and only the members key, so this binding can inject fields but
		// never construct the view. It is not a singleton.
		super(null, "members/com.albevio.dexter.android.walsworth.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
	}

	/**
	 * Request proper instances of all member variables and colleagues required for member injection.
	 *
	 * @param linker Linker to facilitate linking dependencies
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
		// The false flag lets the superclass have no injectable members of its own. The true flag
		// marks it as a library binding.
		supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(), false, true);

	}

	/**
	 * Collect all required dependencies for member injection into the provided <code>injectMembersBindings</code> set.
	 *
	 * @param getBindings a Set of <code>Bindings</code> required to construct an instance of this class.
	 * @param injectMembersBindings a Set of <code>Bindings</code> required to inject the members of the object
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Both bindings are needed only for member injection. Nothing is added to getBindings
		// because there is no constructor injection.
		injectMembersBindings.add(_contentLifecycleDelegateFactory);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Inject all of the member variables, including those of the super class.
	 *
	 * @param object The object which to be used for member injection.
	 */
	@Override
	public void injectMembers(WebOverlayView object)
	{
		// This class's own field is set first, and then the superclass members are injected.
		object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
		supertype.injectMembers(object);
	}

}
