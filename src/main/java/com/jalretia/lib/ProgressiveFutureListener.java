/*
 * Netty progressive future listener typed to the library's Future with value and exception
 * parameters.
 */
package com.jalretia.lib;

import com.tordara.jalretia.lib.future.Future;

import io.netty.util.concurrent.GenericProgressiveFutureListener;

public interface ProgressiveFutureListener<V, E extends Exception> extends
  GenericProgressiveFutureListener<Future<V, E>>
{

}
