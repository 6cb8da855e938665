/*
 * Answers a buddy-list request for one account, either by forwarding it to the account's mail host
 * or by reading the relationships from the local chat store. handle looks the account up by the
 * "account" parameter. When it exists and is not on this server, a ZxChat getBuddyList request is
 * sent over a link stream and the remote "ok" and "response" are copied into the reply. Otherwise
 * the local user provider is queried and each relationship becomes one JSON entry.
 */
package com.jalretia.modules.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.server.User;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.relationship.Relationship;

import java.util.Collection;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class GetBuddyListHandler extends ZEPAPIHandler
{
  private final Provisioning      mProvisioning;
  private final ZEClientHelper    mClientHelper;
  private final UserProvider mOpenUserProvider;

  @Inject
  public GetBuddyListHandler(
      Provisioning provisioning,
      ZEClientHelper clientHelper,
      UserProvider openUserProvider
  )
  {
    mProvisioning = provisioning;
    mClientHelper = clientHelper;
    mOpenUserProvider = openUserProvider;
  }

  @Override
  public ZEPAPIResponse handle(
      ZEPAPIContext context
  )
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String accountString = context.getParameter("account");
    Account account = mProvisioning.getAccountByName(accountString);
    // An account name that provisioning cannot resolve (null) does not take the remote branch; it
    // falls through to the local lookup, which may then fail with ChatDbException.
    if (account != null && !mProvisioning.onLocalServer(account)) {
      JSONObject request = new JSONObject();
      request.put("module", "ZxChat");
      request.put("action", "getBuddyList");
      request.put("account", accountString);
      // origin, built by the context, tags the forwarded call as coming from PAPI.
      request.put("origin", context.newOrigin("PAPI"));
      ZELinkStream stream = null;
      try {
        stream = mClientHelper.sendRequestTo(request, account.getMailHost());
        boolean result = stream.getJSON().optBoolean("ok", false);
        JSONObject response = stream.getJSON().getJSONObject("response");
        resp.json().put("ok", result);
        resp.json().put("response", response);
      } catch (Exception ex) {
        // Any failure while sending or parsing, including a missing "response" object, surfaces as
        // an unchecked exception naming the account and target host; the finally block still runs.
        throw new RuntimeException("Cannot retrieve account " + accountString+ " from " + account.getMailHost() + ": " + ex.getMessage());
      } finally {
        // stream stays null if sendRequestTo throws, so close is only attempted on a stream that
        // was opened.
        if (stream != null) {
          stream.close();
        }
      }
      return resp.setOk();
    }
    try {
      com.jalretia.modules.chat.server.User
          user = mOpenUserProvider.getUser(new SpecificAddress(accountString));
      Collection<Relationship> relationshipList = user.getRelationships();
      JSONArray array = new JSONArray();
      for (Relationship relationship : relationshipList) {
        JSONObject obj = new JSONObject();
        obj.put("friend", relationship.getBuddyAddress().toString());
        obj.put("nickname", relationship.getBuddyNickname());
        obj.put("status", relationship.getType().toString());
        obj.put("group", relationship.getGroup());
        array.put(obj);
      }
      resp.json().put("ok", true);
      // The array is keyed by the account string as given, so the reply reads response.<account>
      // with one object per relationship; a user with no relationships yields an empty array.
      resp.json().put("response", new JSONObject().put(accountString, array));
      return resp;
    } catch (ChatDbException e) {
      // A chat DB failure while loading the user is reported as an unable-to-find-account error
      // instead of being thrown.
      return encodeError(new UnableToFindAccountError(accountString));
    }
  }
}
