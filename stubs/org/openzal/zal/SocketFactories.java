/*
 * Stand-in for the host mail server's ZAL layer: the host's SocketFactories, the socket factories
 * its clients connect with: the JVM's default TLS one, one that trusts any certificate (through
 * the UnboundID SDK), and one for unix sockets, which this stand-in can't open (Java's Socket has
 * no unix-domain form), so it says so on each connect.
 */
package org.openzal.zal;

import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

public class SocketFactories
{
  public SocketFactory defaultSSLSocketFactory()
  {
    return SSLSocketFactory.getDefault();
  }

  public SocketFactory dummySSLSocketFactory()
  {
    try
    {
      return new SSLUtil(new TrustAllTrustManager()).createSSLSocketFactory();
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException("Unable to build a TLS socket factory", e);
    }
  }

  public SocketFactory unixDomainSocketFactory()
  {
    return new SocketFactory()
    {
      private Socket refuse(String host) throws IOException
      {
        throw new IOException("unix socket " + host + " can't be opened by the stand-in host");
      }

      @Override
      public Socket createSocket() throws IOException
      {
        return refuse("");
      }

      @Override
      public Socket createSocket(String host, int port) throws IOException
      {
        return refuse(host);
      }

      @Override
      public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
      {
        return refuse(host);
      }

      @Override
      public Socket createSocket(InetAddress host, int port) throws IOException
      {
        return refuse(String.valueOf(host));
      }

      @Override
      public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
      {
        return refuse(String.valueOf(address));
      }
    };
  }
}
