/*
 * Accepts either handler form for a pending route and returns R.
 */
package com.jalretia.lib.http.routing;

import java.util.Map;

public interface HandlerCollector<A,B,R>{
   R apply(Handler<A,B> handler);
   R apply(MatchPathHandler<A,B, Map<String,String>> handler);
}
