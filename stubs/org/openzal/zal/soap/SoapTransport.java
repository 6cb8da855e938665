/*
 * Stand-in for the host mail server's ZAL layer: the host's SoapTransport, an administrative SOAP
 * connection to one server of the in-memory directory, opened for an operation context.
 */
package org.openzal.zal.soap;

import org.openzal.zal.OperationContext;
import org.openzal.zal.Server;

public class SoapTransport
{
  public SoapTransport(Server server, OperationContext operationContext)
  {
  }
}
