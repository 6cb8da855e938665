/*
 * Stand-in for the host mail server's ZAL layer: SoapHandler, the handler of one SOAP request
 * that an extension registers through a SoapService.
 */
package org.openzal.zal.soap;

public interface SoapHandler
{
  void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer zimbraExceptionContainer);

  boolean needsAdminAuthentication(ZimbraContext context);

  boolean needsAuthentication(ZimbraContext context);
}
