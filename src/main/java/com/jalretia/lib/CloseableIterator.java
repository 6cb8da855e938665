package com.jalretia.lib;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator that holds a resource until it is closed.
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable
{
}
