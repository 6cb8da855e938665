/*
 * Validates a typing-status update for a conversation and pushes a "writing_status" event to the
 * other participants. Group conversations are resolved to the cluster server that owns them. If
 * that is another server, the request is relayed there unchanged and its answer is returned.
 * Otherwise the sender's membership is checked and each other room member is considered for
 * notification. Single conversations take their participants from the conversation id itself and
 * notify only the buddy. For API version 11 and above a recipient is skipped when presence updates
 * are hidden by the class of service of their account, or by the global config when the account is
 * not found; a completed run answers 200 with an empty body.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataInvalidValue;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.CosConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class SendWritingStatusApi implements Api
{
  /**
   * Accepted values for the status field; any other value is rejected before any routing or
   * database work.
   */
  static Set<String> sValidStatus = new HashSet<>();

  static
  {
    sValidStatus.add("writing");
    sValidStatus.add("paused");
    sValidStatus.add("stopped");
  }

  private final Provisioning   mProvisioning;
  private final ClusterResolver      mClusterResolver;
  private final RoomStatements mRoomStatements;
  private final EventRouter    mEventRouter;
  private final RequestRouter  mRequestRouter;
  /**
   * Read once at construction from the ConfigProvider; for API version 11 and above they decide
   * whether a recipient receives the event.
   */
  private final CosConfig      mCosConfig;
  private final GlobalConfig   mGlobalConfig;

  @Inject
  public SendWritingStatusApi(Provisioning provisioning,
                              ClusterResolver ClusterResolver,
                              RoomStatements roomStatements,
                              EventRouter eventRouter,
                              RequestRouter requestRouter,
                              ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mClusterResolver = ClusterResolver;
    mRoomStatements = roomStatements;
    mEventRouter = eventRouter;
    mRequestRouter = requestRouter;
    mCosConfig = configProvider.getCosConfig();
    mGlobalConfig = configProvider.getGlobalConfig();
  }

  @Override
  public Answer execute(Request request)
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    String conversationId = request.getBody().getString("conversation_id");
    String status = request.getBody().getString("status");

    // Checked before routing, so an invalid status is never relayed to another server.
    if (!sValidStatus.contains(status))
    {
      throw new MetadataInvalidValue("status");
    }

    boolean isSingleConversation = TeamUtils.isSingleConversationId(conversationId);
    if (!isSingleConversation)
    {
      // Finds the cluster server hosting the room; an empty result leads to the 404 answer further
      // down.
      Optional<String> server = mClusterResolver.resolveRoom(conversationId);
      if (server.hasValue())
      {
        if (!mProvisioning.getLocalServer().getName().equals(server.get()))
        {
          // Relays the same user, API version, API name and body to the owning server, with this
          // server as origin, so validation and fan-out happen there; the remote answer is
          // returned through from(request).
          Answer answer = mRequestRouter.processRequest(
            new Request(
              server.get(),
              mProvisioning.getLocalServer().getName(),
              request.getUserId(),
              request.getApiVersion(),
              request.getApiName(),
              false,
              request.getBody())
          );
          return answer.from(request);
        }

        List<String> members = mRoomStatements.getMembers(conversationId);

        // A present value is an early reply for a sender who fails the group check, and no event
        // is sent.
        Optional<Answer> answer = TeamUtils.checkUserInGroup(members, request);
        if (answer.hasValue())
        {
          return answer.get();
        }

        // One container is built and shared by every ChatEvent in the loop, so its fields are the
        // same for all recipients.
        Container containerToSend = new ContainerImpl();
        containerToSend.putString("type", "writing_status");
        containerToSend.putString("from", request.getUserId());
        containerToSend.putString("conversation_id", conversationId);
        containerToSend.putString("status", status);

        // Users in this set still get the event, but their ChatEvent carries the muted flag as
        // true.
        Set<String> usersThatHaveBuddyMuted = mRoomStatements.getAllUsersThatHasMutedAConversation(conversationId);
        Collection<String> roomMembers = mRoomStatements.getMembers(conversationId);
        for (String  memberToNotify: roomMembers)
        {
          // The sender never receives their own typing status.
          if(memberToNotify.equals(request.getUserId()))
          {
            continue;
          }

          // Clients below API version 11 always get the event; presence-hiding settings apply only
          // from version 11.
          if(request.getApiVersion()<11)
          {
            mEventRouter.notifyEvent(
              new ChatEvent(
                Optional.of(request.getUserId()),
                memberToNotify, 1, 18,
                usersThatHaveBuddyMuted.contains(memberToNotify),
                containerToSend
              )
            );
          }
          else
          {
            // Because && binds tighter than ||, the test reads (account found and its COS does not
            // hide presence updates) or (account not found and the global config does not hide
            // them); for example, a found account whose COS hides updates gets no event even when
            // the global setting would allow it.
            Account account = mProvisioning.getAccountById(memberToNotify);

            // if the account can't be resolved, just check the GlobalConfig.
            if (account != null &&
                !mCosConfig.hideUserPresenceUpdates(account.getCOS()) ||
                account == null &&
                !mGlobalConfig.hideUserPresenceUpdates())
            {
              mEventRouter.notifyEvent(
                new ChatEvent(
                  Optional.of(request.getUserId()),
                  memberToNotify, 1, 18,
                  usersThatHaveBuddyMuted.contains(memberToNotify),
                  containerToSend
                )
              );
            }
          }
        }
      }
      else
      {
        // The room is not known to any cluster server, so nothing is sent.
        return request.answer(404, new ContainerImpl());
      }
    }
    else
    {
      // Single-conversation membership is derived from the id by TeamUtils, with no database
      // lookup; a sender outside it gets 403.
      Collection<String> roomMembers = TeamUtils.getMembers(conversationId);
      if(!roomMembers.contains(request.getUserId()))
      {
        return request.answer(403, new ContainerImpl());
      }

      Container containerToSend = new ContainerImpl();
      containerToSend.putString("type", "writing_status");
      containerToSend.putString("from", request.getUserId());
      containerToSend.putString("conversation_id", conversationId);
      containerToSend.putString("status", status);

      // The muted set is queried with the sender's user id, and the recipient's muted flag is
      // whether the buddy appears in it.
      Set<String> usersThatHaveBuddyMuted = mRoomStatements.getAllUsersThatHasMutedAConversation(request.getUserId());

      // The only recipient is the other party, computed by TeamUtils from the sender and the
      // conversation id.
      String memberToNotify = TeamUtils.getBuddy(
        request.getUserId(),
        conversationId
      );
      if(request.getApiVersion() < 11)
      {
        mEventRouter.notifyEvent(
          new ChatEvent(
            Optional.of(request.getUserId()),
            memberToNotify, 1, 18,
            usersThatHaveBuddyMuted.contains(
              TeamUtils.getBuddy(
                request.getUserId(),
                conversationId
              )
            ),
            containerToSend
          )
        );
      }
      else
      {
        // Same presence rule as in the group branch: the recipient's COS decides when the account
        // exists, otherwise the global config does.
        Account account = mProvisioning.getAccountById(memberToNotify);

        // if the account can't be resolved, just check the GlobalConfig.
        if (account != null &&
            !mCosConfig.hideUserPresenceUpdates(account.getCOS()) ||
            account == null &&
            !mGlobalConfig.hideUserPresenceUpdates())
        {
          mEventRouter.notifyEvent(
            new ChatEvent(
              Optional.of(request.getUserId()),
              memberToNotify, 1, 18,
              usersThatHaveBuddyMuted.contains(
                TeamUtils.getBuddy(
                  request.getUserId(),
                  conversationId
                )
              ),
              containerToSend
            )
          );
        }
      }

    }

    // Reached after either fan-out; the reply carries no data and is the same whether or not
    // presence settings suppressed any recipient.
    return request.answer(200, new ContainerImpl());

  }
}
