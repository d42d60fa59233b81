/*
 * Fills ProofingService's static _proofingUtils field from the graph. attach requests the
 * ProofingUtils binding, and inject, which must run after it, stores that binding's value in the
 * static field.
 */
package com.albevio.dexter.android.walsworth.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ProofingService$$StaticInjection extends StaticInjection
{

    private Binding<ProofingUtils> _proofingUtils;

    @Override
    public void attach(final Linker linker)
    {
        _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.proofing.ProofingUtils", ProofingService.class, getClass().getClassLoader());
    }

    @Override
    public void inject()
    {
        ProofingService._proofingUtils = _proofingUtils.get();
    }

}
