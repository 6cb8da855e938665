/*
 * Empties the conversations cache on request and replies with the local server name and a flushed
 * marker under a response key.
 */
package com.jalretia.modules.chat.v3.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.v3.server.caches.ConversationsCache;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;

public class FlushConversationsCacheHandler extends ZEPAPIHandler
{

  private final ConversationsCache mConversationsCache;
  private final Provisioning mProvisioning;

  @Inject
  public FlushConversationsCacheHandler(
    final ConversationsCache conversationsCache,
    final Provisioning provisioning)
  {
    this.mConversationsCache = conversationsCache;
    this.mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    // The flush happens before the reply is built, so an exception from it propagates and no
    // success response is sent.
    mConversationsCache.flush();
    final JSONObject body = new JSONObject();
    body.put("server", mProvisioning.getLocalServer().getName());
    body.put("cache", "flushed");

    final ZEPAPIResponse response = new ZEPAPIResponse();
    response.json().put("response", body);
    response.setOk();
    return response;
  }
}
