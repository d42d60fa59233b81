/*
 * Dagger binding that both constructs and member-injects SignOutOperation. get calls the
 * no-argument constructor and then runs injectMembers on the new object. injectMembers sets the
 * AuthenticationProvider field and then delegates inherited fields to the Operation members
 * binding. attach must run before get or injectMembers, because both bindings start out null.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignOutOperation$$InjectAdapter
        extends Binding<SignOutOperation>
        implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<Operation> supertype;

    public SignOutOperation$$InjectAdapter() {
        // Unlike the member-only adapters in this package, this one passes a provide key as well
        // as a members key, so the graph can hand out SignOutOperation instances. Because the
        // binding is NOT_SINGLETON, every get call builds a fresh object.
        super("com.albevio.dexter.android.walsworth.operation.SignOutOperation", "members/com.albevio.dexter.android.walsworth.operation.SignOutOperation", NOT_SINGLETON, SignOutOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of {@code SignOutOperation}.
     */
    @Override
    public SignOutOperation get() {
        SignOutOperation result = new SignOutOperation();
        // Injection happens before the instance is returned, so callers never see a
        // SignOutOperation with a null provider field.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SignOutOperation object) {
        object._authenticationProvider = _authenticationProvider.get();
        supertype.injectMembers(object);
    }

}
