/*
 * Dagger members-injection adapter that fills Operation's four injected fields. attach asks the
 * linker for one binding per dependency, keyed by that dependency's fully qualified class name;
 * getDependencies reports those bindings so the graph can link them; injectMembers reads each
 * binding's value into the matching field. The binding fields stay null until attach runs, so
 * injectMembers must come after it.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of types assignable to Operation<?>
 * 
 */
public final class Operation$$InjectAdapter extends Binding<Operation>
		implements MembersInjector<Operation> {
	private Binding<OperationManager> _operationManager;
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<ThreadUtils> _threadUtils;

	public Operation$$InjectAdapter() {
		// A null provide key with only a members key means this binding injects into existing
		// Operation instances and never constructs one; false marks it as not a singleton.
		super(null, "members/com.albevio.dexter.android.walsworth.operation.Operation", false,
				Operation.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_operationManager = (Binding<OperationManager>) 
				linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationManager", 
						Operation.class, getClass().getClassLoader());
		
		_signalFactory = (Binding<SignalFactory>) 
				linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory",
						Operation.class, getClass().getClassLoader());
		
		_executor = (Binding<BackgroundExecutor>) 
				linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor",
						Operation.class, getClass().getClassLoader());
		
		_threadUtils = (Binding<ThreadUtils>) 
				linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils",
						Operation.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// All four go in the members-injection set; getBindings stays empty because nothing is
		// constructor-injected.
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(Operation object) {
		// Operation.postConstruct reads _signalFactory and _operationManager, so injection must
		// happen before it.
		object._operationManager = _operationManager.get();
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
		object._threadUtils = _threadUtils.get();
	}
}
