/*
 * ConcurrentHashMap that dispatches lists of values to an add signal on put and putAll, and to a
 * remove signal on remove and clear. Both signals are created from the statically injected
 * SignalFactory during construction. Handlers run synchronously on the calling thread after the
 * map has changed.
 */
package com.albevio.dexter.android.walsworth.signal.collection;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

    @Override
    public void clear() {
        List<V> removes = new ArrayList<>(values());
        super.clear();
        if (!removes.isEmpty()) {
            _removeSignal.dispatch(removes);
        }
    }

    @Override
    public V put(K key, V value) {
        // Dispatches even when the put replaced an existing mapping, and the returned previous
        // value is not reported as removed.
        V result = super.put(key, value);
        List<V> change = new ArrayList<>();
        change.add(value);
        _addSignal.dispatch(change);
        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            // super.put is called so that each entry does not fire its own single-value add; one
            // batched dispatch follows instead.
            super.put(entry.getKey(), entry.getValue());
        }
        if (!m.isEmpty()) {
            _addSignal.dispatch(new ArrayList<>(m.values()));
        }
    }

    @Override
    public V remove(Object key) {
        V remove = super.remove(key);
        if (null != remove) {
            List<V> change = new ArrayList<>();
            change.add(remove);
            _removeSignal.dispatch(change);
        }
        return remove;
    }

    @Override
    public Map<K, V> clone() {
        return new HashMap<K, V>(this);
    }
}
