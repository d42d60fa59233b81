/*
 * Supplies ProofingUtils to the graph with no dependencies to attach. The true flag marks the
 * binding singleton, matching the class annotation, while get itself builds a new instance on each
 * call.
 */
package com.albevio.dexter.android.walsworth.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils>
        implements Provider<ProofingUtils>
{

    public ProofingUtils$$InjectAdapter()
    {
        super("com.albevio.dexter.android.walsworth.proofing.ProofingUtils",
                "members/com.albevio.dexter.android.walsworth.proofing.ProofingUtils",
                true,
                ProofingUtils.class);
    }

    @Override
    public ProofingUtils get()
    {
        ProofingUtils result = new ProofingUtils();
        return result;
    }

}
