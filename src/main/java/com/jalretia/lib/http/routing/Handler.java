/*
 * Converts a request of type A into a response of type B.
 */
package com.jalretia.lib.http.routing;

public interface Handler<A,B>{
   B handle(A request);
}
