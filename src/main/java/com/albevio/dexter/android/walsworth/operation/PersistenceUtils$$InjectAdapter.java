/*
 * Dagger binding that supplies PersistenceUtils by calling its no-argument constructor; it injects
 * no members.
 */
package com.albevio.dexter.android.walsworth.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils>
    implements Provider<PersistenceUtils>
{

    public PersistenceUtils$$InjectAdapter()
    {
        // Passes the provide key and members key for the class; true marks the binding as a
        // singleton, matching @Singleton.
        super("com.albevio.dexter.android.walsworth.operation.PersistenceUtils", "members/com.albevio.dexter.android.walsworth.operation.PersistenceUtils", true, PersistenceUtils.class);
    }


    @Override
    public PersistenceUtils get()
    {
        PersistenceUtils result = new PersistenceUtils();
        return result;
    }

}
