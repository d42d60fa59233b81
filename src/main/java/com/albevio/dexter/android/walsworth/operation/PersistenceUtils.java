/*
 * Stateless singleton whose empty constructor lets Dagger create it.
 */
package com.albevio.dexter.android.walsworth.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
	@Inject
	public PersistenceUtils()
	{
	}
}
