/*
 * A Netty completion listener whose callback receives this package's typed Future.
 */
package com.tordara.jalretia.lib.future;

import io.netty.util.concurrent.GenericFutureListener;

public interface FutureListener<V, E extends Exception> extends GenericFutureListener<Future<V, E>>{
}
