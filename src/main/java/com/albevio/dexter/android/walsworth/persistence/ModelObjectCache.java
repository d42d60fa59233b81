package com.albevio.dexter.android.walsworth.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Cache for the instantiated models coming from ormlite so we can inject their Dagger dependencies.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

	@Inject ObjectGraph applicationGraph;

	@Inject
	public ModelObjectCache() {
		//we keep our references weak so cached persistent objects
		//don't keep them from having clean GC behavior
		super(true);
	}

	/**
	 * This method is overridden to ensure all persistent class dependencies are injected
	 * and the POST Construct method will be invoked!
	 * 
	 * @param clazz
	 * @param id
	 * @param data
	 */
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		T obj = get(clazz, id);
		// The comparison is by identity. Putting the already cached instance again does nothing,
		// so injection and postConstruct run once per instance. A different instance under the
		// same id replaces the old one and is initialised.
		if(obj != data) {
			//the object instance wasn't previously found so we want to add it to the cache
			super.put(clazz, id, data);
			if(data instanceof Persistent && ((Persistent) data).shouldPostConstruct()) {
				// Injection runs before postConstruct so that postConstruct can use injected
				// fields.
				applicationGraph.inject(data);
				((Persistent) data).postConstruct();
			}
		}
	}
	
	/**
	 * This put method doesn't call post construct or perform injection.
	 * 
	 * @param clazz
	 * @param id
	 * @param data
	 */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
		T obj = get(clazz, id);
		if(obj != data) {
			super.put(clazz, id, data);
		}
	}

}
