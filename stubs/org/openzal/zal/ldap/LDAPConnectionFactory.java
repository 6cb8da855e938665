/*
 * Stand-in for the host mail server's ZAL layer: the host's LDAPConnectionFactory, which opens a
 * connection to a directory server through the given socket factory (the default one when null).
 */
package org.openzal.zal.ldap;

import javax.net.SocketFactory;

public class LDAPConnectionFactory
{
  public LDAPConnection create(SocketFactory socketFactory, String host, int port) throws LDAPException
  {
    try
    {
      return new LDAPConnection(new com.unboundid.ldap.sdk.LDAPConnection(socketFactory, host, port));
    }
    catch (com.unboundid.ldap.sdk.LDAPException e)
    {
      throw new LDAPException(e);
    }
  }
}
