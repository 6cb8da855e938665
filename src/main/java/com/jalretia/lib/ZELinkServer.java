/*
 * Runs a listening thread that binds a TCP port, optionally with TLS, and hands each accepted
 * connection to a new ZELinkHandler registered with the ActivityManager. The constructor only
 * stores the injected collaborators and the assisted port and SSL flag. Binding happens inside
 * run(), so nothing listens until the thread is started. APIs added through addZxLinkAPI go into
 * one list that each handler receives. shutdown() sets the stop flag and closes the socket, so a
 * blocked accept() fails and the loop exits.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.modules.chat.server.SSLCipher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.openzal.zal.LocalConfig;
import org.openzal.zal.Provisioning;

public class ZELinkServer extends Thread
{
    private final PublicAPIManager      mPAPIManager;
    private final Provisioning          mProvisioning;
    private final ZELinkAuthenticator   mZELinkAuthenticator;
    private final ActivityManager       mActivityManager;
    private final SSLCipher sslCipher;
    private final ZimbraSSLContextProvider zimbraSSLContextProvider;

    /**
     * Assigned only inside run(); it is null before that and after a failed bind.
     */
    private ServerSocket                mServerSocket;
    private final int                   mPort;
    private final boolean               mSSL;
    /**
     * Atomic so that the flag written by shutdown() on another thread is seen by the accept loop.
     */
    private AtomicBoolean               mStopped                    = new AtomicBoolean(false);
    /**
     * The same list instance is passed to each ZELinkHandler the accept loop creates.
     */
    private List<ZELinkAPI>             mZELinkAPIList;

    @Inject
    public ZELinkServer(
            PublicAPIManager papiManager,
            Provisioning provisioning,
            ZELinkAuthenticator zeLinkAuthenticator,
            ActivityManager activityManager,
            SSLCipher sslCipher,
            ZimbraSSLContextProvider zimbraSSLContextProvider,
            @Assisted int port,
            @Assisted boolean ssl)
    {
        mPAPIManager = papiManager;
        mProvisioning = provisioning;
        mZELinkAuthenticator = zeLinkAuthenticator;
        mActivityManager = activityManager;
        this.sslCipher = sslCipher;
        this.zimbraSSLContextProvider = zimbraSSLContextProvider;
        mZELinkAPIList = new LinkedList<ZELinkAPI>();
        mPort = port;
        mSSL = ssl;
    }

    public String getLoggerName()
    {
        return "ZxLink Server";
    }

    public void addZxLinkAPI(ZELinkAPI api)
    {
        mZELinkAPIList.add(api);
    }

    @Override
    public void run()
    {
        setName("ZxLink Server Thread");

        String keyStoreLocation = LocalConfig.get("mailboxd_keystore");
        String keyStorePassword = LocalConfig.get("mailboxd_keystore_password");

        try
        {
            // With SSL, the server socket comes from the SSLContext supplied by the provider. Its
            // enabled protocols and cipher suites are then restricted to the provider's lists.
            if(mSSL)
            {
                KeyStore ks = KeyStore.getInstance("JKS");
                InputStream im = new FileInputStream(keyStoreLocation);
                try
                {
                    ks.load(im, keyStorePassword.toCharArray());
                }
                finally
                {
                    im.close();
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, keyStorePassword.toCharArray());

                SSLContext sc = zimbraSSLContextProvider.createSSLContext();
                sslCipher.setCiphers(sc, sc.createSSLEngine());

                ServerSocketFactory ssocketFactory = sc.getServerSocketFactory();
                mServerSocket = ssocketFactory.createServerSocket(mPort);
                ((SSLServerSocket)mServerSocket).setEnabledProtocols(zimbraSSLContextProvider.getMailboxdSslProtocols());
                ((SSLServerSocket)mServerSocket).setEnabledCipherSuites(zimbraSSLContextProvider.getSslCiphers(sc));
            }
            else
            {
                mServerSocket = new ServerSocket(mPort);
            }
        }
        catch (IOException ex)
        {
            // A binding error leaves mServerSocket null, so the thread returns below without
            // accepting.
            ZELog.core.crit("Unable to bind port "+mPort);
            ZELog.core.info("Exception: " + ZEUtils.exceptionToString(ex));
        }
        catch (Exception e) {
            // Other failures, such as in SSL setup, can happen after the socket was created. The
            // socket is therefore closed and cleared so the thread takes the same early exit.
            ZELog.core.info("Exception: " + ZEUtils.exceptionToString(e));
            ZEUtils.closeQuietly(mServerSocket);
            mServerSocket = null;
        }

        // binding failed, there is nothing to accept on
        if(mServerSocket == null)
        {
            return;
        }

        for(;;)
        {
            try
            {
                // Checked before each accept, so a stop request closes the socket and ends the
                // loop.
                if(mStopped.get())
                {
                    ZEUtils.closeQuietly(mServerSocket);
                    break;
                }

                Socket client = mServerSocket.accept();
                // Each client read blocks at most 35000 ms, the same value as ZELinkStream's idle
                // timeout plus 5000 ms.
                client.setSoTimeout(35000);
                // Handling of the connection is delegated to the ActivityManager; this thread only
                // accepts.
                mActivityManager.addActivity(
                        new ZELinkHandler(mPAPIManager, client, mZELinkAPIList, mProvisioning, mZELinkAuthenticator)
                );
            }
            catch (SocketTimeoutException e)
            {
            }
            catch (SocketException ex)
            {
                // A SocketException is expected when shutdown() closes the socket during accept().
                // It is logged only when no stop was requested, and the next iteration sees the
                // flag and breaks.
                if(!mStopped.get())
                {
                    ZELog.core.info("Exception: " + ZEUtils.exceptionToString(ex));
                }
            }
            catch (Exception ex)
            {
                if(!mStopped.get())
                {
                    ZELog.core.info("Exception: " + ZEUtils.exceptionToString(ex));
                }
            }
        }
    }

    public void shutdown()
    {
        // The flag is set before closing, so the resulting accept() failure is not logged.
        mStopped.set(true);
        ZEUtils.closeQuietly(mServerSocket);
    }

    public boolean useSSL()
    {
        return mSSL;
    }
}
