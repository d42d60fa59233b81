/*
 * Supplies BitmapFactory instances to the Dagger object graph. The linker first calls attach,
 * which looks up one binding per constructor dependency by class-name key. getDependencies then
 * reports those four bindings for linking, and get builds the object from their values. attach
 * must run before get, since the binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.image;

import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
	private Binding<FileUtils> fileUtils;

	private Binding<BitmapUtils> bitmapUtils;

	private Binding<BitmapPool> bitmapPool;

	private Binding<MemoryManager> memoryManager;

	public BitmapFactory$$InjectAdapter() {
		// The third argument marks the binding as a singleton, matching the @Singleton annotation
		// on BitmapFactory, so the graph reuses one instance.
		super("com.albevio.dexter.android.walsworth.image.BitmapFactory", "members/com.albevio.dexter.android.walsworth.image.BitmapFactory", true,
				com.albevio.dexter.android.walsworth.image.BitmapFactory.class);
	}

	public void attach(Linker linker) {
		// Each request names BitmapFactory as the requester, so a missing binding is reported
		// against it.
		fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils",
				com.albevio.dexter.android.walsworth.image.BitmapFactory.class, getClass().getClassLoader());
		bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.BitmapUtils",
				com.albevio.dexter.android.walsworth.image.BitmapFactory.class, getClass().getClassLoader());
		bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.albevio.dexter.android.walsworth.image.BitmapPool",
				com.albevio.dexter.android.walsworth.image.BitmapFactory.class, getClass().getClassLoader());
		memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MemoryManager",
				com.albevio.dexter.android.walsworth.image.BitmapFactory.class, getClass().getClassLoader());
	}

	/**
	 * The members-injection set is left empty because BitmapFactory has no injected fields.
	 */
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(fileUtils);
		getBindings.add(bitmapUtils);
		getBindings.add(bitmapPool);
		getBindings.add(memoryManager);
	}

	public BitmapFactory get() {
		// Arguments follow the constructor's parameter order: file utilities, bitmap utilities,
		// pool, memory manager.
		BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
		return result;
	}

}
