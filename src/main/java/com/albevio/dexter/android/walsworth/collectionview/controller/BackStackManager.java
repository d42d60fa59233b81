/*
 * Keeps a bounded last-in-first-out history of collection elements, each paired with a scroll
 * position. Every method synchronizes on the instance, so pushes, pops and clears from different
 * threads never interleave. A push may discard the oldest entry, and a pop on an empty stack
 * returns null.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.model.ScrollPosition;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

import java.util.Stack;

/**
 * A bounded back stack of collection elements and their scroll positions.
 */
public class BackStackManager {

    private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();

    public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition) {
        // Drop the oldest entry once the stack grows too large
        if (_backStacks.size() > 26){
            // Index 0 is the bottom, the oldest entry. The trim runs before the push, so size
            // peaks at 27: at 27 one entry is removed and the push restores 27, while at 26 none
            // is removed and the push reaches 27.
            _backStacks.remove(0);
        }
        BackStackEntry entry = new BackStackEntry(element, articlePosition);
        _backStacks.push(entry);
    }


    public synchronized BackStackEntry popFromBackStack(){
        // Checking for empty avoids EmptyStackException, so callers must handle null.
        return !_backStacks.empty() ?
            _backStacks.pop() :
            null;
    }

    /**
     * Clear the stack.
     */
    public synchronized void clear(){
        _backStacks.clear();
    }

    /**
     * Immutable pair, since both fields are final and only getters are exposed.
     */
    public static class BackStackEntry {
        private final CollectionElement _element;
        private final ScrollPosition _articlePosition;

        public BackStackEntry(CollectionElement element, ScrollPosition articlePosition) {
            _element = element;
            _articlePosition = articlePosition;
        }

        public CollectionElement getElement() {
            return _element;
        }

        public ScrollPosition getArticlePosition() {
            return _articlePosition;
        }

    }

}
