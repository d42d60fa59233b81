package com.albevio.dexter.android.walsworth.utils;

import java.util.Iterator;
import java.util.List;

/**
 * A utility class for traversing a list of objects using various patterns.
 *
 * @param <T>
 */
public class DpsIterator<T> implements Iterator<T>
{
    /***  TYPES  **************************************************************************************************************************************************************/
    public enum TraversalType
    {
        /** Traverses outward, alternating sides and visiting the higher index first */
        OUTWARD_HIGH_INDEX_FIRST,
        /** Traverses outward, alternating sides and visiting the lower index first */
        OUTWARD_LOW_INDEX_FIRST
    }
    
    
    
    /***  MEMBERS  ************************************************************************************************************************************************************/
    private final int                _firstInitialIndex;
    private final int                _lastInitialIndex;
    private final List<T>            _list;
    private int                      _currentIndex = 0;
    private final TraversalType      _traversalType;
    private final boolean            _wrapsAround;
    
    private int                      _backwardCounter = 0; // The index of the next item if traversing in the negative direction
    private int                      _forwardCounter = 0;  // The index of the next item if traversing in the positive direction
    /**
     * Counts outward steps; it alternates the side and bounds traversal length.
     */
    private int                      _numIterations = 0;
    
    
    
    
    /***  CONSTRUCTORS  *******************************************************************************************************************************************************/
    
    /** Creates an iterator starting at initialIndex.
     * @see DpsIterator#DpsIterator(List, int, int, TraversalType, boolean)  */
    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround)
    {
        // The initial range is a single element, so outward traversal begins right after it.
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }
    
    
    /**
     * @param list                      List of items to iterate through.  Cannot be null.
     * @param firstInitialIndex         Index within the list to start traversal.
     * @param lastInitialIndex          The last index in the list to iterate over before
     *                                      switching to the next traverseType.
     * @param traversalType             Specifies how to iterate through the list.
     * @param wrapsAround               If true, an index past either end of the list wraps
     *                                      around to the other end. Otherwise, traversal
     *                                      continues on the side still within the list.
     */
    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType, boolean wrapsAround)
    {
        // On an empty list the indexes are not checked, and hasNext is false from the start.
        if (list == null)
        {
            throw new IllegalArgumentException("List must not be null");
        }
        else if (!list.isEmpty())
        {
            if (firstInitialIndex < 0 || firstInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());
            }
            else if (lastInitialIndex < 0 || lastInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());
            }
            else if (lastInitialIndex < firstInitialIndex)
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
            }
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        // The counters start at the range edges, so the first outward steps are lastInitialIndex+1
        // and firstInitialIndex-1.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }
    
    
    
    /***  STANDARD LOGIC  *****************************************************************************************************************************************************/
    
    /**
     *  @return true if there are objects left to traverse
     */
    @Override
    public boolean hasNext()
    {
        // -1 or any out-of-range index marks the end.
        return  _currentIndex >= 0 && _currentIndex < _list.size();
    }

    
    /**
     *  @return the next object in the traversal
     */
    @Override
    public T next()
    {
        // Store the object at the current index to return
        T next = _list.get(_currentIndex);
        
        // The outward branch starts once the last index of the initial range is reached and stays
        // there, since outward indexes lie outside the range.
        if (_currentIndex < _firstInitialIndex || _currentIndex >= _lastInitialIndex)
        {
            // Past the initial range, so compute the next outward index.
            switch (_traversalType)
            {
                // Both types share this path; they differ only in the order chosen in
                // getNextIndex.
                case OUTWARD_HIGH_INDEX_FIRST:
                case OUTWARD_LOW_INDEX_FIRST:
                    // Example, size 5, start 2, high first, no wrap: visits 2, 3, 1, 4, 0. The
                    // next step lands at -1 and ends traversal. The _numIterations bound caps
                    // outward steps at the number of elements outside the initial range.
                    _currentIndex = (_numIterations >= _list.size() - 1 - (_lastInitialIndex - _firstInitialIndex)) ? -1 : getNextIndex();
                    break;

                // A new TraversalType must be added here and in getNextIndex, or next() throws
                // once past the initial range.
                default :
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }
        else
        {
            // Still within the initial range. Just go consecutively.
            ++_currentIndex;
        }
        
        return next;
    }
    
    
    /**
     * @return the index that would be used the next time next() is called, or -1 if there are no next elements
     */
    public int getIndexOfNextItem() { return hasNext() ? _currentIndex : -1; }
    
    
    /**
     *  Not supported
     */
    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }
    
    
    
    /***  IMPLEMENTATION  *****************************************************************************************************************************************************/
    
    /**
     * @return the next index in the list to traverse
     */
    private int getNextIndex()
    {
        int nextIndex;
        
        // Traverse outward from the initial range, alternating between the forward and backward counters.
        switch (_traversalType)
        {
            // The even step goes forward and the odd step goes backward; each step increments
            // _numIterations.
            case OUTWARD_HIGH_INDEX_FIRST:  nextIndex = (_numIterations++ % 2 == 0) ? ++_forwardCounter : --_backwardCounter; break;
            case OUTWARD_LOW_INDEX_FIRST:   nextIndex = (_numIterations++ % 2 == 0) ? --_backwardCounter : ++_forwardCounter; break;
            default :
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }
        
        // Take appropriate action on out-of-bound index
        if (nextIndex < 0)
        {
            // Wrapping maps -1 to size()-1. Without wrapping the step moves to the forward side
            // instead; when both sides are used up, the index falls outside the list and hasNext
            // ends traversal.
            if (_wrapsAround) nextIndex += _list.size();
            else nextIndex = ++_forwardCounter;
        }
        else if (nextIndex >= _list.size())
        {
            // Wrapping maps size() to 0. Without wrapping the step moves to the backward side
            // instead.
            if (_wrapsAround) nextIndex %= _list.size();
            else nextIndex = --_backwardCounter;
        }
        
        return nextIndex;
    }
}
