package com.albevio.dexter.android.walsworth.signal.collection;

/**
 * Signals for structural list modifications (no modifications to items in
 * the list)
 *
 * @param <E> List item type
 */
public interface SignalingList<E> extends Iterable<E> {

}
