/*
 * Serves one ZxLink connection on its own thread, reading request packets in a loop after a
 * successful handshake and answering each one on the same stream. Keep-alive packets are echoed
 * back. Requests flagged zxlink go to the ZELinkAPI whose module name matches, and all other
 * requests become public API calls whose JSON reply is written back. Any uncaught throwable ends
 * the loop, and the stream is closed on the way out.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ZELinkHandler implements java.lang.Runnable
{
  private final Socket                  mSocket;
  /**
   * Created in run(); execZxLink reads this field, so it works only after run has built the
   * stream.
   */
  private ZELinkStream                  mZEStream = null;
  private final PublicAPIManager        mPAPIManager;
  private final List<ZELinkAPI>         mZELinkAPIList;
  private final Provisioning            mProvisioning;
  private final ZELinkAuthenticator     mZELinkAuthenticator;

  public ZELinkHandler(PublicAPIManager papiManager,Socket socket,List<ZELinkAPI> apiList,Provisioning provisioning,ZELinkAuthenticator zELinkAuthenticator)
  {
    mPAPIManager = papiManager;
    mSocket = socket;
    mZELinkAPIList = apiList;
    mProvisioning = provisioning;
    mZELinkAuthenticator = zELinkAuthenticator;
  }

  public void execZxLink(JSONObject request) throws ZxError
  {
    try
    {
        String module = request.getString("module");

        boolean found = false;

        for (ZELinkAPI api : mZELinkAPIList)
        {
            // Only the first handler whose name equals the module is used, and an unknown module
            // closes the stream.
            if (api.getModuleName().equals(module))
            {
                api.execZxLink(mZEStream, request);
                found = true;
                break;
            }
        }

        if (!found)
        {
            ZELog.core.warn("No handler found for ZxLink raw request: " + request.toString());
            ZELog.core.debug("ZxLink modules available: " + mZELinkAPIList.toString());
            mZEStream.close();
        }
    }
    catch(Throwable ex)
    {
        // A handler failure is logged and closes the stream rather than propagating to run().
        ZELog.core.warn("Exception ZxLink: " + ZEUtils.exceptionToString(ex));
        mZEStream.close();
    }
  }

  public void run()
  {
    Thread.currentThread().setName("ZxLink Handler Thread");

    try
    {
      mZEStream = new ZELinkStream(mSocket,mProvisioning.getLocalServer().getServerHostname());

      // An authentication failure throws past the loop; the remote socket address serves only as
      // the host label.
      mZELinkAuthenticator.authenticate(mZEStream, mSocket.getRemoteSocketAddress().toString());

      while(mZEStream.readPacket())
      {
        JSONObject request = mZEStream.getJSON();

        if(request.optBoolean("keep-alive", false))
        {
          // A keep-alive resets the stream timeout and is answered by echoing the request
          // unchanged.
          mZEStream.clearTimeout();
          mZEStream.writeHeader(request);
          mZEStream.writeEndOfPacket();
        }
        else
        {
          String        module          = request.getString("module");
          String        action          = request.getString("action");
          String        authAccountId   = request.optString("authAccountId", null);
          Account       account         = null;
          // With no authAccountId the API call runs with a null account.
          if(authAccountId != null)
          {
            account = mProvisioning.getAccountById(authAccountId);
          }
          boolean zxlink = request.optBoolean("zxlink",false);

          if (zxlink)
          {
            execZxLink(request);
          }
          else
          {
            // Every top-level request field, module and action included, is passed on as a string
            // parameter.
            Map<String, String> parameters = new HashMap<String,String>();
            Iterator<String>    it         = request.keys();

            while (it.hasNext())
            {
              String key   = it.next();
              String value = request.getString(key);
              parameters.put(key, value);
            }

            byte[] content = null;

            // An optional data stream after the header supplies the request body, and without one
            // content stays null.
            ZELinkStream.ZEProtocolDataStream dataStream = mZEStream.nextDataStream();
            if (dataStream != null)
            {
              content = dataStream.getContent();
            }

            // The origin chain is extended, so an origin of web becomes "web => ZxLink", and a
            // request without an origin gets plain "ZxLink".
            String origin = request.optString("origin",null);
            if(origin != null){
              origin += " => ZxLink";
            }else{
              origin = "ZxLink";
            }

            ZEPAPIContext  context = new ZEPAPIContext(origin, module, action, parameters, content, true, true, false, account, mProvisioning);
            ZEPAPIResponse response = mPAPIManager.execPAPIRequest(context);
            mZEStream.writeHeader(response.json());
          }
          // Both branches end the reply packet and flush here; in the zxlink branch this happens
          // after the handler has written its output.
          mZEStream.writeEndOfPacket();
          mZEStream.flush();
        }
      }
    }
    catch(Throwable ex)
    {
      ZELog.core.warn("Exception: " + ZEUtils.exceptionToString(ex));
    }
    finally
    {
      // the stream is still unset if creating it failed
      if(mZEStream != null)
      {
        mZEStream.close();
      }
    }
  }
}
