/*
 * Wraps an iterator so that iteration can end early once an OperationStopper reports that it is
 * stopping.
 */
package com.jalretia.lib;

import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.StubOperationStopper;

import java.util.Iterator;

public class StoppableIterator<T> implements Iterator<T> {

    private final Iterator<T>      iterator;
    private final OperationStopper stopper;

    public StoppableIterator(Iterator<T> iterator, OperationStopper stopper) {
        this.iterator = iterator;
        this.stopper = stopper;
    }

    @Override
    public boolean hasNext() {
        // The stopper is checked first, so a stop request makes hasNext false even when elements
        // remain. next itself does not check the stopper.
        return !stopper.isStopping() && iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }

    public static <T> Iterator<T> wrap(Iterator<T> iterator, OperationStopper stopper) {
        // A null stopper is replaced with a StubOperationStopper, so hasNext never dereferences
        // null.
        return java.util.Optional.ofNullable(stopper)
                       .map(operationStopperSingleAccountExport -> (Iterator<T>) new StoppableIterator<>(
                               iterator, stopper))
                       .orElseGet(() -> new StoppableIterator<>(iterator, new StubOperationStopper()));
    }
}
