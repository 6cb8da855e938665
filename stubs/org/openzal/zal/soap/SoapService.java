/*
 * Stand-in for the host mail server's ZAL layer: SoapService, a set of SOAP handlers by request
 * name that an extension registers with the SoapServiceManager.
 */
package org.openzal.zal.soap;

import java.util.Map;

public interface SoapService
{
  Map<QName, ? extends SoapHandler> getServices();

  String getServiceName();

  boolean isAdminService();
}
