/*
 * Singleton with no injected dependencies that creates OverlayActionTaskScheduler instances for a
 * given executor and limit on simultaneous tasks.
 */
package com.albevio.dexter.android.walsworth.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory
{
	@Inject public BindingsFactory()
	{
		
	}
	OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		return new OverlayActionTaskScheduler(executor, maxSimultaneousTasks);
	}
}
