/*
 * Creates signals that deliver one value to every registered handler. Each SignalImpl holds its
 * handlers as weak keys in a WeakHashMap, so a handler with no other strong reference can be
 * collected and stop receiving values. dispatch copies the handlers and drops one-shot entries
 * while it holds the lock, then calls the copies after releasing it.
 */
package com.albevio.dexter.android.walsworth.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    public static class SignalImpl<T> implements Signal<T> {

        /**
         * A value of true marks a handler added with addOnce; adding an existing handler again
         * overwrites its flag.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<>();

        private SignalImpl() {
        }

        @Override
        public void add(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(T data) {
            List<Handler<T>> listenersClone = new ArrayList<>();
            synchronized (this) {
                Set<Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();
                final Iterator<Map.Entry<Handler<T>, Boolean>> it = entrySet.iterator();
                while (it.hasNext()) {
                    Map.Entry<Handler<T>, Boolean> entry = it.next();
                    listenersClone.add(entry.getKey());
                    if (entry.getValue()) {
                        // One-shot entries are removed inside the lock, so a concurrent dispatch
                        // cannot call them a second time.
                        it.remove();
                    }
                }
            }
            // Because handlers run outside the lock, they can add or remove handlers on this
            // signal; those changes apply from the next dispatch.
            for (Handler<T> handler : listenersClone) {
                handler.onDispatch(data);
            }
        }
    }

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

}
