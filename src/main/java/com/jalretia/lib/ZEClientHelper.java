/*
 * Opens authenticated ZELink streams over SSL sockets to a named server, using port 8735 and a
 * 35000 ms timeout by default. The hostname of the local server is rewritten to "localhost".
 * sendRequestTo builds on openStreamTo: it writes one request header and an end-of-packet marker,
 * reads one reply packet, and returns the still-open stream, which the caller must close. One SSL
 * socket factory is shared by all instances; it is created lazily under a static lock. On any
 * failure the socket or stream is closed and the error is wrapped in a ZxError subclass.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.NoSuchAlgorithmError;
import com.jalretia.lib.Error.UnableToCommunicateWithServerError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.UnableToReturnSocketFactoryError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.openzal.zal.Provisioning;

@Singleton
public class ZEClientHelper
{
  /**
   * Static, so the first successful getSocketFactory call builds the factory for every instance.
   * It is read and written only while sLock is held.
   */
  private static SSLSocketFactory sSslSocketFactory = null;
  private static final ReentrantLock sLock = new ReentrantLock();
  private final ZELinkAuthenticator mZELinkAuthenticator;
  private final Provisioning        mProvisioning;

  @Inject
  public ZEClientHelper(ZELinkAuthenticator zELinkAuthenticator,
                        Provisioning provisioning)
  {
    mZELinkAuthenticator = zELinkAuthenticator;
    mProvisioning = provisioning;
  }

  public ZELinkStream sendRequestTo(JSONObject request,
                                    String destination) throws ZxError
  {
    // Uses 35000 ms for both connecting and reading.
    return sendRequestTo(request, destination, 35000);
  }

  public ZELinkStream sendRequestTo(JSONObject request,
                                    String destination,
                                    int timeout) throws ZxError
  {
    // Starts as null so the catch block can tell whether a stream was opened and must be closed.
    ZELinkStream response = null;
    try {
      response = openStreamTo(destination, false, timeout);
      response.writeHeader(request);
      response.writeEndOfPacket();
      // Reads the first reply packet before returning, so a successful caller receives the stream
      // after that packet.
      response.readPacket();
      return response;
    } catch (Exception ex) {
      if (response != null) {
        response.close();
      }
      ZxError newEx = new UnableToCommunicateWithServerError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public ZELinkStream openStreamTo(String destination) throws ZxError
  {
    return openStreamTo(destination, false);
  }

  public ZELinkStream openStreamTo(String destination,
                                   boolean connectToSdc) throws ZxError
  {
    return openStreamTo(destination, connectToSdc, 35000);
  }

  public ZELinkStream openStreamTo(String destination,
                                   boolean connectToSdc,
                                   int timeout) throws ZxError
  {
    // 8735 is the default port used by every shorter overload.
    return openStreamTo(destination, connectToSdc, timeout, 8735);
  }

  public ZELinkStream openStreamTo(String destination,
                                   boolean connectToSdc,
                                   int connectTimeout,
                                   int port) throws ZxError
  {
    // With no provisioning, the destination is used exactly as given.
    if (mProvisioning != null) {
      // The hostname match ignores letter case, so naming this server in any case connects over
      // loopback.
      if (destination.equalsIgnoreCase(mProvisioning.getLocalServer().getServerHostname())) {
        destination = "localhost";
      }
    }
    Socket socket = null;
    try {
      SocketFactory socketFactory = getSocketFactory();
      socket = socketFactory.createSocket();
      // The same value serves as the connect timeout and as SO_TIMEOUT, so each later blocking
      // read on the stream also waits at most this many milliseconds.
      socket.setSoTimeout(connectTimeout);
      socket.connect(new InetSocketAddress(destination, port), connectTimeout);
    } catch (Exception e) {
      // Closes a socket that was created but failed to connect. Close errors are ignored so that
      // the connection error is the one reported.
      if (socket != null) {
        try {
          socket.close();
        } catch (Exception ignored) {
        }
      }
      ZxError newEx = new UnableToConnectToServerError(destination);
      newEx.initCause(e);
      throw newEx;
    }
    ZELinkStream stream = new ZELinkStream(socket, destination);
    // The flag closes the stream when authentication throws, without catching the exception, so
    // the exception reaches the caller unchanged.
    boolean authenticated = false;
    try {
      mZELinkAuthenticator.requestAuthentication(stream, destination);
      authenticated = true;
    } finally {
      if (!authenticated) {
        stream.close();
      }
    }
    return stream;
  }

  /**
   * Returns the end-to-end ssl socket factory
   *
   * @return End-to-end ssl socket factory
   * @throws ZxError
   */
  public final SSLSocketFactory getSocketFactory() throws ZxError
  {
    // Holding the lock across the null check and the creation ensures concurrent first callers
    // build only one factory.
    sLock.lock();
    try {
      if (sSslSocketFactory == null) {
        try {
          TrustManager[] tm = new TrustManager[]{
              new ZxTrustManager(),
          };
          SSLContext context = SSLContext.getInstance("SSL");
          // The empty KeyManager array means no client certificate is offered. Server certificates
          // are judged by ZxTrustManager.
          context.init(new KeyManager[0], tm, new SecureRandom());
          sSslSocketFactory = context.getSocketFactory();
        } catch (KeyManagementException e) {
          ZxError newEx = new UnableToReturnSocketFactoryError();
          newEx.initCause(e);
          throw newEx;
        } catch (NoSuchAlgorithmException e) {
          // An unavailable "SSL" protocol maps to NoSuchAlgorithmError, while a context init
          // failure maps to UnableToReturnSocketFactoryError.
          ZxError newEx = new NoSuchAlgorithmError();
          newEx.initCause(e);
          throw newEx;
        }
      }

      return sSslSocketFactory;
    } finally {
      sLock.unlock();
    }
  }
}
