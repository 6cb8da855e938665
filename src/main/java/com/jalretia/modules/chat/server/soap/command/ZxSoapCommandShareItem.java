/*
 * Shares one of the sender's mailbox items with a chat address and posts the item's URL as chat
 * messages. createOperationList parses its parameters at once and returns a single operation. When
 * executed, it opens the sender's mailbox and resolves the jid to pairs of account id and chat
 * address. It grants rights to accounts that have no grant, saves the ACL, schedules a cleanup
 * seven days later and returns one message event per resolved target. The jid is resolved as a
 * local account first, then as a room on this server, then through a link request to a remote
 * server.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Visitor;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.room.CleanTemporarySharedItems;
import com.jalretia.modules.chat.server.room.RoomAccessor;
import com.jalretia.modules.chat.server.room.RoomMember;
import com.jalretia.modules.chat.server.session.SessionManager;
import com.jalretia.modules.core.services.ScheduledActivityPersistency;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.Domain;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.Clock;

public class ZxSoapCommandShareItem extends SoapCommand
{
  private final Provisioning    mProvisioning;
  private final MailboxManager  mMailboxManager;
  private final RoomAccessor mRoomAccessor;
  private final ScheduledActivityPersistency mScheduledActivityPersistency;
  private final ZEClientHelper mClientHelper;
  private final Clock mClock;

  public ZxSoapCommandShareItem(
      SpecificAddress senderAddress,
      Map<String, String> parameters,
      Provisioning provisioning,
      MailboxManager mailboxManager,
      RoomAccessor roomAccessor,
      ScheduledActivityPersistency scheduledActivityPersistency,
      ZEClientHelper clientHelper,
      Clock clock
  )
  {
    super(senderAddress, parameters);
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mRoomAccessor = roomAccessor;
    mScheduledActivityPersistency = scheduledActivityPersistency;
    mClientHelper = clientHelper;
    mClock = clock;
  }

  @Override
  public List<ChatOperation> createOperationList()
      throws MissingParameterException, InvalidParameterException
  {
    // "jid", "item_id", rights
    final SpecificAddress jid = new SpecificAddress(mParameterMap.get("jid"));
    // parseInt and parseShort throw NumberFormatException on a missing or non-numeric value,
    // already when the list is built, before anything runs.
    final int itemId = Integer.parseInt(mParameterMap.get("item_id"));
    final short rights = Short.parseShort(mParameterMap.get("rights"));

    return Collections.singletonList(new ChatOperation()
    {
      @Override
      public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
      {
        // The account and mailbox are resolved when the operation executes, not when it is
        // created.
        Account account = mProvisioning.assertAccountByName(mSenderAddress.withoutResource().toString());
        Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);

        return shareItem(mailbox, itemId, rights, resolveTargets(jid));
      }
    });
  }

  @VisibleForTesting
  public List<Event> shareItem(
      Mailbox mailbox,
      final int itemId,
      short rights,
      Collection<ZxPair<String, String>> targets)
  {
    OperationContext opctxt = mailbox.newOperationContext();
    Item item = mailbox.getItemById(opctxt, itemId, (byte) -1);
    Acl acl = item.getEffectiveACL();

    // Built before any grant: if the domain has no public hostname, buildItemUrl throws, and
    // nothing is granted or saved.
    String itemUrl = buildItemUrl(mailbox, itemId);

    final Map<String, Short> accountIds = new HashMap<String, Short>();
    List<Event> events = new ArrayList<Event>();
    for (ZxPair<String, String > target : targets) {
      Account account = mProvisioning.getAccountById(target.first());
      // Target ids with no account are skipped silently and get no message event.
      if (account == null) continue;

      // A target that already holds a grant keeps its rights, is left out of the cleanup map, and
      // still receives the message event.
      Short currentRights = acl.getGrantedRights(account);
      if (currentRights == null) {
        acl.grantAccess(target.first(), (byte) 1, rights, "");
        accountIds.put(target.first(), rights);
      }

      events.add(new EventMessage(
          EventId.randomUUID(),
          mSenderAddress,
          new Target(new SpecificAddress(target.second())),
          itemUrl
      ));
    }

    // The ACL can be empty only when no target resolved to an account; then nothing is saved or
    // scheduled and no events are returned.
    if (acl.getGrants().isEmpty()) {
      return Collections.emptyList();
    }

    // Permissions are written once, after all targets have been processed.
    mailbox.setPermissions(opctxt, itemId, acl);

    Calendar calendar = mClock.getCurrentTime();
    // 1000*60*60*24*7 = 604,800,000 ms, which fits in an int. Only accounts granted in this call
    // are handed to the cleanup, so the map can be empty.
    calendar.add(Calendar.MILLISECOND, 1000*60*60*24*7); // 7 days
    mScheduledActivityPersistency.scheduleActivity(new CleanTemporarySharedItems(
        calendar.getTime().getTime(),
        mailbox.getAccount().getId(),
        itemId,
        accountIds), "Share Item Scheduled Activity"
    );

    return events;
  }

  @VisibleForTesting
  public String buildItemUrl(Mailbox mailbox, int itemId)
  {
    Domain domain = mProvisioning.assertDomainById(mailbox.getAccount().getDomainId());
    String publicServiceHostname = domain.getAttr("zimbraPublicServiceHostname", "");
    String publicServiceProtocol = domain.getAttr("zimbraPublicServiceProtocol", "https");

    if (publicServiceHostname.isEmpty()) {
      throw new RuntimeException();
    }

    Item item = mailbox.getItemById(mailbox.newOperationContext(), itemId, (byte)-1);
    StringBuilder pathBuilder = new StringBuilder();

    try {
      pathBuilder.append("/" + urlEncode(item.getName()));
      // walk up the parent folders until folder id 1
      while (item.getFolderId() != 1) {
        item = mailbox.getItemById(mailbox.newOperationContext(), item.getFolderId(), (byte) -1);
        String pathPart = urlEncode(item.getName());
        pathBuilder.insert(0, "/" + pathPart);
      }

      return publicServiceProtocol + "://" + publicServiceHostname +
            "/home/" + mailbox.getAccount().getName() + pathBuilder.toString();
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private String urlEncode(String string) throws UnsupportedEncodingException
  {
      // "#" and ";" become %23 and %3B first, and URLEncoder then encodes their "%", so "a#b" ends
      // as "a%2523b"; spaces become "+".
      return URLEncoder.encode(StringUtils.replaceEachRepeatedly(string,
          new String[] {"#", ";"}, new String[] {"%23", "%3B"}
      ), "UTF-8");
  }

  private Collection<ZxPair<String, String>> resolveTargets(SpecificAddress jid)
  {
    // A direct account match gives one pair: the account id and the account name as the chat
    // address.
    Account account = mProvisioning.getAccountByName(jid.withoutResource().toString());
    if (account != null) {
      return Collections.singletonList(new ZxPair<String, String>(account.getId(), account.getName()));
    }

    // Rooms are checked only when the jid's domain equals the local server name; members without a
    // local account are skipped, and each pair carries the member's room resource address.
    if (mProvisioning.getLocalServer().getName().equals(jid.getDomain()) &&
        mRoomAccessor.hasRoom(jid))
    {
      final Collection<ZxPair<String, String>> ids = new ArrayList<ZxPair<String, String>>();

      mRoomAccessor.visitRoomMembers(jid, mSenderAddress, new Visitor<RoomMember>() {
        @Override
        public void visit(RoomMember element)
        {
          Account account = mProvisioning.getAccountByName(element.getOriginalAddress()
              .withoutResource()
              .toString());
          if (account != null) {
            ids.add(new ZxPair<String, String>(account.getId(), element.getRoomAddress().resourceAddress()));
          }
        }
      });

      return ids;
    }

    // Asks the server named by the jid's domain for the room members; a response whose "ok" is
    // false, or any exception, gives an empty list.
    Server server = mProvisioning.getServerByName(jid.getDomain());
    if (server != null)
    {
      JSONObject request = new JSONObject();
      request.put("module", "ZxChat");
      request.put("zxlink", "true");
      request.put("action", "getRooms");
      request.put("jid", jid.withoutResource());
      try {
        ZELinkStream stream = mClientHelper.sendRequestTo(request, server.getName());
        JSONObject response = stream.getJSON();
        if (response.getBoolean("ok")) {
          Collection<ZxPair<String, String>> ids = new ArrayList<ZxPair<String, String>>();
          for (Object memberObject : response.getJSONArray("members")) {
            JSONObject memberJson = (JSONObject) memberObject;
            ids.add(new ZxPair<String, String>(memberJson.getString("id"), memberJson.getString("address")));
          }
          return ids;
        }
      } catch (Exception e) {
        return Collections.emptyList();
      }
    }

    return Collections.emptyList();
  }
}
