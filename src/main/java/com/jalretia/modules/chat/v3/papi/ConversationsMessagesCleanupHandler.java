/*
 * Runs the conversation message cleanup procedure on demand and reports its counts. The procedure
 * returns a pair. Its first value goes under clearedOneToOne and its second under clearedRooms,
 * next to the local server's name. All of these sit under a response key in the JSON reply.
 */
package com.jalretia.modules.chat.v3.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.v3.server.procedures.ConversationsMessagesCleanupProcedure;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

public class ConversationsMessagesCleanupHandler extends ZEPAPIHandler
{

  public final ConversationsMessagesCleanupProcedure mConversationsMessagesCleanupProcedure;
  private final Provisioning mProvisioning;

  @Inject
  public ConversationsMessagesCleanupHandler(
    final ConversationsMessagesCleanupProcedure conversationsMessagesCleanupProcedure,
    final Provisioning provisioning)
  {
    this.mConversationsMessagesCleanupProcedure = conversationsMessagesCleanupProcedure;
    this.mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    // Cleanup runs synchronously within the request, so the reply is built only once it finishes.
    // Exceptions from it are not caught here.
    final Pair<Integer, Integer> clearedConversations = mConversationsMessagesCleanupProcedure.executeCleanup();

    final JSONObject body = new JSONObject();
    body.put("server", mProvisioning.getLocalServer().getName());
    body.put("clearedOneToOne", clearedConversations.getFirst());
    body.put("clearedRooms", clearedConversations.getSecond());

    final ZEPAPIResponse response = new ZEPAPIResponse();
    response.json().put("response", body);
    response.setOk();
    return response;
  }
}
