/*
 * Chains several iterators into one sequence, draining each one in turn before moving to the next.
 * Every constructor stores an iterator over the sources and starts with an empty current iterator,
 * so the first hasNext call pulls in the first source. hasNext does all the advancing and next
 * relies on it, so next can be called without a prior hasNext.
 */
package com.tordara.jalretia.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator that yields all elements of all given iterators, one at a time, like chaining them.
 */
public class IteratorAggregator<T> implements Iterator<T> {

    private Iterator<Iterator<T>> mIteratorIterator;
    /**
     * Source being drained; it is replaced only inside hasNext, once it runs dry.
     */
    private Iterator<T> mCurrentIterator;

    public IteratorAggregator() {
        mIteratorIterator = Collections.<Iterator<T>>emptyList().iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    public IteratorAggregator(Collection<Iterator<T>> iterators) {
        mIteratorIterator = iterators.iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    public IteratorAggregator(Iterator<T>... iterators) {
        mIteratorIterator = Arrays.asList(iterators).iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    public IteratorAggregator(Iterable<T>... iterables) {
        List<Iterator<T>> iteratorIterable = new ArrayList<>(iterables.length);
        for (Iterable<T> iterable : iterables) {
            iteratorIterable.add(iterable.iterator());
        }
        mIteratorIterator = iteratorIterable.iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    public IteratorAggregator(List<Iterator<T>> iterators) {
        mIteratorIterator = iterators.iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    @Override
    public boolean hasNext() {
        if (mCurrentIterator.hasNext())
        {
            return true;
        }
        // Skips empty sources. For sources [], [a], [] the first call discards the first empty
        // source and stops at a. After a is taken, the next call walks past the last empty source
        // and returns false.
        while (mIteratorIterator.hasNext())
        {
            mCurrentIterator = mIteratorIterator.next();
            if (mCurrentIterator.hasNext()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public T next() throws NoSuchElementException {
        if (hasNext()) {
            return mCurrentIterator.next();
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() throws UnsupportedOperationException{
        throw new UnsupportedOperationException();
    }
}
