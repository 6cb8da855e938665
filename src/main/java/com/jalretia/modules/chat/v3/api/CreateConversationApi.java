/*
 * Creates a one-to-one conversation between the caller and the user named by user_id, and writes a
 * ConversationCreated marker on both users' servers. The first hop checks the account permission
 * and rejects self-chat. It then forwards a partial copy to the buddy's mail host with
 * creation_date set to now - 1, writes the local marker if none exists yet, and returns the local
 * getConversation answer. The partial hop writes the buddy-side marker and records it as the read
 * position. getFirstMessageTimestamp places each marker one unit before the oldest known message,
 * so the marker sorts first.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.DeepCopy;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class CreateConversationApi implements Api {

  private final Provisioning         mProvisioning;
  private final RequestRouter        mRequestRouter;
  private final ImMessageStatements  mImMessageStatements;
  private final Clock                mClock;
  /**
   * Fetched once in the constructor and reused for every request's permission check.
   */
  private final AccountConfig               mAccountConfig;

  @Inject
  public CreateConversationApi(
     final Provisioning provisioning,
     final RequestRouter requestRouter,
     final ImMessageStatements imMessageStatements,
     final Clock clock,
     final ConfigProvider configProvider
  ) {
    mProvisioning = provisioning;
    mRequestRouter = requestRouter;
    mImMessageStatements = imMessageStatements;
    mClock = clock;
    mAccountConfig = configProvider.getAccountConfig();
  }

  @Override
  public Answer execute(
     final Request request
  ) throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException {
    // On both hops user_id names the buddy, because the forwarded body is a copy of the caller's
    // body, while getUserId stays the original caller.
    final String buddyId = request.getBody().getString("user_id");

    // The partial branch runs on the buddy's host after being forwarded from the caller's host,
    // and it skips the permission and self checks already made by the first hop.
    if (request.isPartial()) {
      // Uses the creation_date sent by the first hop (its now - 1), and falls back to this
      // server's clock if that key is absent.
      final long now =request.getBody().optLong("creation_date", mClock.now());
      // A query limited to 1 for an existing ConversationCreated event between the pair; if one is
      // found, nothing is written and the answer is still 200.
      final boolean isNewConversation = mImMessageStatements.query(
         buddyId,
         request.getUserId(),
         Optional.empty(),
         Optional.empty(),
         Optional.of(1),
         Optional.empty(),
         Optional.empty(),
         Optional.of(EventType.ConversationCreated),
         Optional.empty()).isEmpty();
      if (isNewConversation) {
        final long firstMessageTimestamp = getFirstMessageTimestamp(
           request.getApiVersion(),
           buddyId,
           request.getUserId(),
           now
        );
        // Sender is the buddy and destination is the caller, with the caller recorded as creator;
        // this is the reverse of the local-side marker.
        final String messageId = createFirstMessage(
           buddyId,
           request.getUserId(),
           request.getUserId(),
           firstMessageTimestamp
        );

        // Stores the marker's id and timestamp as the read position for this user pair, keyed as
        // caller then buddy.
        mImMessageStatements.upsertMessageRead(
           request.getUserId(),
           buddyId,
           firstMessageTimestamp,
           messageId
        );
      }
      return request.answer(200, new ContainerImpl());
    }

    final Account account = mProvisioning.assertAccountById(request.getUserId());
    // The permission check comes before the self check; both failures answer 403 not_allowed.
    if (!mAccountConfig.isTeamChatCreateConversationEnabled(account)) {
      final Container error = new ContainerImpl();
      error.putString("error", "not_allowed");
      return request.answer(403, error);
    }

    final Container answer = new ContainerImpl();
    // A conversation with oneself is rejected.
    if (buddyId.equals(request.getUserId())) {
      answer.putString("error", "not_allowed");
      return request.answer(403, answer);
    }
    final long now = mClock.now();
    final Container buddyRequest = DeepCopy.cloneContainer(request.getBody());
    // For example, with now = 1000 the buddy side receives 999, which it uses as its fallback
    // timestamp.
    buddyRequest.putLong("creation_date", now - 1);

    // getAccountById can give null, unlike assertAccountById; null leads to 404 with a debug
    // message naming the id.
    final Account buddyAccount = mProvisioning.getAccountById(buddyId);

    if (buddyAccount == null) {
      final Container result = new ContainerImpl();
      result.putString("error", "not_found");
      result.putString(
         "__debug_info",
         String.format("Account not found for id %s", buddyId)
      );
      return request.answer(
         404,
         result
      );
    } else {
      // The forwarded answer is not checked, so local creation goes on whatever the buddy's host
      // returns.
      mRequestRouter.processRequest(
         new Request(
            buddyAccount.getMailHost(),
            mProvisioning.getLocalServer().getName(),
            request.getUserId(),
            request.getApiVersion(),
            request.getApiName(),
            true,
            buddyRequest
         )
      );
    }

    // Here the local query puts the caller first and the buddy second, the reverse of the partial
    // branch.
    final boolean isNewConversation = mImMessageStatements.query(
       request.getUserId(),
       buddyId,
       Optional.empty(),
       Optional.empty(),
       Optional.of(1),
       Optional.empty(),
       Optional.empty(),
       Optional.of(EventType.ConversationCreated),
       Optional.empty()).isEmpty();
    if (isNewConversation) {
      // Here the timestamp starts from the raw local clock, while the buddy side defaulted to now
      // - 1.
      final long firstMessageTimestamp = getFirstMessageTimestamp(request.getApiVersion(), request.getUserId(), buddyId, now);
      createFirstMessage(
         request.getUserId(),
         buddyId,
         request.getUserId(),
         firstMessageTimestamp
      );
    }

    // buddyAccount cannot be null here because the null case already returned 404.
    ZELog.chat.info(account.getName() + " created a conversation with " + buddyAccount.getDisplayName());
    final Container getConversationBody = new ContainerImpl();
    getConversationBody.putString("conversation_id", TeamUtils.toConversationId(buddyId, request.getUserId()));
    // The final reply is the local getConversation answer for the pair's conversation id,
    // re-addressed to the original request through from.
    return mRequestRouter.processRequest(
       new Request(
          mProvisioning.getLocalServer().getName(),
          mProvisioning.getLocalServer().getName(),
          request.getUserId(),
          request.getApiVersion(),
          "getConversation",
          false,
          getConversationBody
       )
    ).from(request);
  }

  /**
   * Starts from now. If the local query (limit 1, MostRecentLast) finds a message, its sent
   * timestamp replaces now. For apiVersion 2 and above, the first message of getHistory from the
   * buddy's host is also considered, and the smaller value is kept. Example: local gives 3000 and
   * remote gives 2500, so the result is 2500 - 1 = 2499.
   */
  private long getFirstMessageTimestamp(final int            apiVersion,
                                        final String         userId,
                                        final String         buddyId,
                                        final long           now
  ) throws
      SQLException,
      TimeoutError,
      ServiceUnavailableException,
      ContainerDecoderException {
    long firstMessageTimestamp = now;
    final List<ImMessage> messages = mImMessageStatements.query(userId,
                                                                buddyId,
                                                                Optional.empty(),
                                                                Optional.empty(),
                                                                Optional.of(1),
                                                                Optional.empty(),
                                                                Optional.empty(),
                                                                Optional.empty(),
                                                                Optional.of(ImMessageStatements.Sort.MostRecentLast));
    if (!messages.isEmpty()) {
      firstMessageTimestamp = messages.get(0).getSentTimestamp();
    }
    // A non-200 getHistory answer, or an empty message list, leaves the local value in place.
    if (apiVersion >= 2) {
      final Container body = new ContainerImpl();
      body.putString("conversation_id", TeamUtils.toConversationId(userId, buddyId));
      body.putLong("max_num_messages", 1);
      body.putString("sort", "most_recent_last");
      final String server
         = mProvisioning.assertAccountById(buddyId).getMailHost();
      final Answer answer = mRequestRouter.processRequest(new Request(
         server,
         mProvisioning.getLocalServer().getName(),
         userId,
         apiVersion,
         "getHistory",
         false,
         body
      ));
      if (answer.getHttpStatus() == 200) {
        // only the first returned message is considered
        for (final Container message : answer.getBody()
                                             .getListContainer("messages")) {
          // The break after the first element means only the first returned message is compared.
          firstMessageTimestamp = Math.min(
              firstMessageTimestamp,
              message.getLong("date")
          );
          break;
        }
      }
    }
    // Subtracting one makes the marker come strictly before the earliest message found, or before
    // now when there is none.
    return firstMessageTimestamp - 1;
  }

  /**
   * Inserts a ConversationCreated Chat message from sender to destination, with both timestamps
   * set to the given value and the creator stored as JSON under conversation_creator; it returns
   * the new random id.
   */
  private String createFirstMessage(
     final String sender,
     final String destination,
     final String creator,
     final long firstMessageTimestamp
  ) throws SQLException {
    final Container extraInfo = new ContainerImpl();
    extraInfo.putString("conversation_creator", creator);


    final String messageId = UUID.randomUUID().toString();
    mImMessageStatements.insert(
       new ImMessage(
          messageId,
          firstMessageTimestamp,
          firstMessageTimestamp,
          EventType.ConversationCreated,
          TargetType.Chat,
          (short) 0,
          sender,
          destination,
          false,
          Optional.empty(),
          Optional.empty(),
          "",
          "",
          extraInfo.toJsonString()
       )
    );
    return messageId;
  }
}
