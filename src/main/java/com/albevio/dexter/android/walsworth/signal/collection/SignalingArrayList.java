/*
 * ArrayList that reports structural changes through signals, each dispatched with a new list of
 * the affected elements after the underlying operation succeeds. The signals are built from the
 * statically injected SignalFactory when an instance is created, so that static field must already
 * be set. Handlers run synchronously on the mutating thread, inside the call that changed the
 * list.
 */
package com.albevio.dexter.android.walsworth.signal.collection;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

    private static final long serialVersionUID = 4281171889657403472L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    @Override
    public boolean add(E e) {
        boolean result = false;
        if (super.add(e)) {
            List<E> change = new ArrayList<>();
            change.add(e);
            _addSignal.dispatch(change);
            result = true;
        }
        return result;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        List<E> change = new ArrayList<>();
        change.add(element);
        _addSignal.dispatch(change);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean result = false;
        if (super.addAll(c)) {
            // The change list is copied from c, so it holds every element of c in c's iteration
            // order.
            _addSignal.dispatch(new ArrayList<>(c));
            result = true;
        }
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean result = false;
        if (super.addAll(index, c)) {
            _addSignal.dispatch(new ArrayList<E>(c));
            result = true;
        }
        return result;
    }

    @Override
    public void clear() {
        if (!isEmpty()) {
            // The shallow clone keeps the removed elements before super.clear empties the list;
            // clearing an empty list dispatches nothing.
            List<E> removes = (List<E>) clone();
            super.clear();
            _removeSignal.dispatch(removes);
        }
    }

    @Override
    public E remove(int index) {
        List<E> change = new ArrayList<>();
        E result = super.remove(index);
        // When the removed element is null, it is returned without any remove dispatch.
        if (result != null) {
            change.add(result);
            _removeSignal.dispatch(change);
        }
        return result;
    }

    @Override
    public boolean remove(Object o) {
        boolean result = false;
        if (super.remove(o)) {
            List<E> change = new ArrayList<>();
            // The argument is reported rather than the stored element; the two are equal by equals
            // but may be distinct objects.
            change.add((E) o);
            _removeSignal.dispatch(change);
            result = true;
        }
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = false;
        // Matches are collected before removal because super.removeAll discards them. Duplicates
        // are listed once per occurrence, so removing {a} from [a, b, a] reports [a, a].
        List<E> removes = new ArrayList<>();
        for (E e : this) {
            if (c.contains(e)) {
                removes.add(e);
            }
        }
        if (super.removeAll(c)) {
            _removeSignal.dispatch(removes);
            result = true;
        }
        return result;
    }
}
