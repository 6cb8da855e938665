/*
 * Handles a request together with values P extracted while matching its path.
 */
package com.jalretia.lib.http.routing;

public interface MatchPathHandler<A,B,P>{
   B handle(A request, P params);
}
