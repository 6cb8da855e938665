/*
 * Methods a route may require; routes without one accept any method.
 */
package com.jalretia.lib.http.routing;

public enum HandlerMethod{
   GET,
   POST,
   PUT,
   DELETE,
   OPTIONS
}
