/*
 * Stand-in for the host mail server's ZAL layer: HttpServiceManager, where extensions register
 * their HTTP handlers, each under its path. What is registered is kept for the whole process;
 * getHandler finds the handler a request path is handed to.
 */
package org.openzal.zal.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpServiceManager
{
  private static final Map<String, HttpHandler> sHandlers = new ConcurrentHashMap<String, HttpHandler>();

  public void registerHandler(HttpHandler handler)
  {
    sHandlers.put(handler.getPath(), handler);
  }

  public void unregisterHandler(HttpHandler handler)
  {
    sHandlers.remove(handler.getPath(), handler);
  }

  /*
   * The handler registered for the path; null where there is none.
   */
  public HttpHandler getHandler(String path)
  {
    return sHandlers.get(path);
  }
}
