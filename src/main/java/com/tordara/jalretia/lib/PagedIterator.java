package com.tordara.jalretia.lib;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * An iterator that can query its items in pages. The creator has to define a converter function in order to convert inputs parsed in pages to outputs.
 *
 * @param <R> the iterator output parsed value
 * @param <T> the type of input value parsed from each page
 */
public class PagedIterator<R, T> implements Iterator<R> {

    private final NextIteratorBuilder<T> mNextIteratorBuilder;
    private final ItemConverter<R, T> mItemParser;
    private boolean mIsFirstQuery;
    private Iterator<T> mIterator;
    /**
     * The last item handed out by next, passed to queryNext as the position to resume from. It is
     * null before the first query and again right after each query, until an item from the new
     * page is read.
     */
    private T mMarker;

    public PagedIterator(NextIteratorBuilder<T> nextIteratorFactory, ItemConverter<R, T> itemParser) {
        this.mNextIteratorBuilder = nextIteratorFactory;
        this.mItemParser = itemParser;
        this.mIterator = Collections.emptyIterator();
        this.mMarker = null;
        this.mIsFirstQuery = true;
    }

    @Override
    public boolean hasNext() {
        if (mIterator.hasNext()) {
            return true;
        }
        // The marker is still null after a query only if nothing was read from that page, so an
        // empty page ends the iteration.
        if (!mIsFirstQuery && mMarker == null) {
            return false;
        }
        // queryNext must return only items after the marker, or the same page would be fetched
        // again without end.
        mIterator = mNextIteratorBuilder.queryNext(mMarker);
        mIsFirstQuery = false;
        mMarker = null;
        // Recurses at most one level, because the marker was just reset and an empty page returns
        // false.
        return hasNext();
    }


    @Override
    public R next() {
        // Only hasNext fetches the next page, so call it before next; at a page boundary, next
        // alone goes to the exhausted page iterator.
        mMarker = mIterator.next();
        return mItemParser.convert(mMarker);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts an input value to the desired output type
     * @param <R> the iterator output type
     * @param <T> the iterator input type
     */
    public interface ItemConverter<R, T> {
        R convert(T item);
    }

    /**
     * Queries an Iterator to return the next paged Iterator, starting from the provided marker
     *
     * @param <T> the iterator input type
     */
    public interface NextIteratorBuilder<T> {
        Iterator<T> queryNext(@Nullable T marker);
    }
}
