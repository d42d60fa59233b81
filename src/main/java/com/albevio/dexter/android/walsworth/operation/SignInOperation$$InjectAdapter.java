/*
 * Dagger member-injection binding for SignInOperation. attach looks up the AuthenticationProvider
 * binding and the Operation members binding, and getDependencies reports both as member
 * dependencies. injectMembers fills the provider field and then delegates inherited fields to the
 * Operation binding. attach must run before injectMembers, since both bindings start out null.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignInOperation$$InjectAdapter
        extends Binding<SignInOperation>
        implements MembersInjector<SignInOperation> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<Operation> supertype;

    public SignInOperation$$InjectAdapter() {
        // With a null provide key, this adapter cannot create SignInOperation instances; the
        // credentials arrive through a constructor that callers invoke themselves, and this
        // binding only fills their fields afterwards.
        super(null, "members/com.albevio.dexter.android.walsworth.operation.SignInOperation", NOT_SINGLETON, SignInOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SignInOperation object) {
        // The own field is assigned before the supertype binding runs, so Operation-level members
        // are set last.
        object._authenticationProvider = _authenticationProvider.get();
        supertype.injectMembers(object);
    }

}
