/*
 * Singleton created through constructor injection with an Android Context and a
 * PreferencesService, which the constructor only stores. It keeps two maps, both starting empty:
 * one from each collection view to its peekaboo strip, and one from each entity view controller to
 * its collection view.
 */
package com.albevio.dexter.android.walsworth.placeholder.peekaboo;

import android.content.Context;

import com.albevio.dexter.android.walsworth.collectionview.controller.AbstractEntityViewController;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionView;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager
{


	private final Context _context;
	private final PreferencesService _preferencesService;

	private Map<CollectionView, PeekabooController> _collectionViewMap = new HashMap<CollectionView, PeekabooController>();
	private Map<AbstractEntityViewController, CollectionView> _viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();

	@Inject
	public PeekabooManager( final Context context, final PreferencesService preferencesService )
	{
		_context = context;
		_preferencesService = preferencesService;

	}

}
