/*
 * Stand-in for the host mail server's ZAL layer: OverridenSoapHandler, what an extension runs
 * around one of the server's own SOAP handlers: before it, after it succeeded, after it failed.
 */
package org.openzal.zal.soap;

public interface OverridenSoapHandler
{
  void preHandle(ZimbraContext context);

  void postHandle(ZimbraContext context);

  void handleFailedRequest(ZimbraContext context, Exception exception);
}
