/*
 * Routing view of a request; withPath gives one with another path.
 */
package com.jalretia.lib.http.routing;

import java.util.List;

public interface HandlerRequest<A>{
   List<String> getPath();
   HandlerMethod getMethod();
   A withPath(List<String> path);
}
