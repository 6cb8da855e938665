/*
 * Opens and binds an LDAP connection: connect picks a socket factory from the connection type,
 * creates the connection through the injected factory, optionally upgrades it with StartTLS, then
 * binds.
 */
package com.jalretia.lib;

import com.google.inject.Inject;

import javax.annotation.Nonnull;
import javax.net.SocketFactory;

import org.openzal.zal.SocketFactories;
import org.openzal.zal.ldap.LDAPConnection;
import org.openzal.zal.ldap.LDAPConnectionFactory;
import org.openzal.zal.ldap.LDAPException;
import org.openzal.zal.ldap.LdapConnType;

public class LDAPClientHelper
{

  private final SocketFactories mSocketFactories;
  private final LDAPConnectionFactory mLdapConnectionFactory;

  @Inject
  public LDAPClientHelper(
    SocketFactories socketFactories,
    LDAPConnectionFactory ldapConnectionFactory)
  {
    mSocketFactories = socketFactories;
    mLdapConnectionFactory = ldapConnectionFactory;
  }

  public LDAPConnection connect(
    @Nonnull String host,
    int port,
    @Nonnull String bindDN,
    @Nonnull String bindPassword,
    @Nonnull LdapConnType connType,
    boolean sslAllowUntrustedCerts) throws LDAPException
  {
    // Only LDAPI gets a Unix domain socket factory, and only LDAPS gets one of the two SSL
    // factories, chosen by sslAllowUntrustedCerts. For STARTTLS and any other type the factory
    // stays null.
    SocketFactory socketFactory = null;
    if (LdapConnType.LDAPI.equals(connType)) {
      socketFactory = mSocketFactories.unixDomainSocketFactory();
    } else if (LdapConnType.LDAPS.equals(connType)) {
      if (sslAllowUntrustedCerts) {
        socketFactory = mSocketFactories.dummySSLSocketFactory();
      } else {
        socketFactory = mSocketFactories.defaultSSLSocketFactory();
      }
    }
    LDAPConnection connection = mLdapConnectionFactory.create(socketFactory, host, port);
    boolean connected = false;
    try {
      // StartTLS runs before bind so the credentials travel over the upgraded connection.
      if (LdapConnType.STARTTLS.equals(connType)) {
        connection.startTLS(sslAllowUntrustedCerts);
      }
      connection.bind(bindDN, bindPassword);
      connected = true;
      return connection;
    } finally {
      // If startTLS or bind throws, the connection is closed before the exception propagates. On
      // success the caller owns the open connection.
      if (!connected) {
        connection.close();
      }
    }
  }

}
