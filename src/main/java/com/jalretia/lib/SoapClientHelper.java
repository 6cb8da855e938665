package com.jalretia.lib;

import com.google.inject.Singleton;

import org.openzal.zal.OperationContext;
import org.openzal.zal.Server;
import org.openzal.zal.soap.SoapTransport;

/**
 * Opens SOAP connections to the administration service of a server, acting as the account of
 * the operation context.
 */
@Singleton
public class SoapClientHelper
{
  public SoapTransport openAdmin(OperationContext context, Server server)
  {
    return new SoapTransport(server, context);
  }
}
