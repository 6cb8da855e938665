/*
 * Stand-in for the host mail server's ZAL layer: the host's LDAPConnection, one connection to a
 * directory server, handed on to the UnboundID SDK.
 */
package org.openzal.zal.ldap;

import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import javax.net.ssl.SSLContext;
import java.io.Closeable;
import java.security.GeneralSecurityException;

public class LDAPConnection implements Closeable
{
  private final com.unboundid.ldap.sdk.LDAPConnection mConnection;

  LDAPConnection(com.unboundid.ldap.sdk.LDAPConnection connection)
  {
    mConnection = connection;
  }

  public void startTLS(boolean allowUntrustedCerts) throws LDAPException
  {
    try
    {
      SSLContext context = allowUntrustedCerts
        ? new SSLUtil(new TrustAllTrustManager()).createSSLContext()
        : SSLContext.getDefault();
      ExtendedResult result = mConnection.processExtendedOperation(new StartTLSExtendedRequest(context));
      if (result.getResultCode() != com.unboundid.ldap.sdk.ResultCode.SUCCESS)
      {
        throw new LDAPException(new com.unboundid.ldap.sdk.LDAPException(result));
      }
    }
    catch (GeneralSecurityException e)
    {
      throw new LDAPException(new com.unboundid.ldap.sdk.LDAPException(com.unboundid.ldap.sdk.ResultCode.LOCAL_ERROR, e.getMessage(), e));
    }
    catch (com.unboundid.ldap.sdk.LDAPException e)
    {
      throw new LDAPException(e);
    }
  }

  public void bind(String dn, String password) throws LDAPException
  {
    try
    {
      mConnection.bind(dn, password);
    }
    catch (com.unboundid.ldap.sdk.LDAPException e)
    {
      throw new LDAPException(e);
    }
  }

  public Schema getSchema() throws LDAPException
  {
    try
    {
      com.unboundid.ldap.sdk.schema.Schema schema = mConnection.getSchema();
      return schema == null ? null : new Schema(schema);
    }
    catch (com.unboundid.ldap.sdk.LDAPException e)
    {
      throw new LDAPException(e);
    }
  }

  public ZalSearchResult search(String baseDN, SearchScope scope, String filter, String[] attributes) throws LDAPException
  {
    try
    {
      return new ZalSearchResult(mConnection.search(baseDN, scope.toUnboundId(), filter, attributes));
    }
    catch (com.unboundid.ldap.sdk.LDAPSearchException e)
    {
      throw new LDAPException(e);
    }
  }

  @Override
  public void close()
  {
    mConnection.close();
  }
}
