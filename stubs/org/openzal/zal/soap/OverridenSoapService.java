/*
 * Stand-in for the host mail server's ZAL layer: OverridenSoapService, a set of
 * OverridenSoapHandlers by the name of the server's request they wrap.
 */
package org.openzal.zal.soap;

import java.util.Map;

public interface OverridenSoapService
{
  Map<QName, OverridenSoapHandler> getServices();

  String getServiceName();

  boolean isAdminService();
}
