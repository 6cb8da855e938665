/*
 * Returns a deferred response when the route accepts the request, else empty.
 */
package com.jalretia.lib.http.routing;

import java.util.Optional;
import java.util.function.Supplier;

public interface HandlerRoute<A,B>{
   Optional<Supplier<B>> getHandler(A request);
}
