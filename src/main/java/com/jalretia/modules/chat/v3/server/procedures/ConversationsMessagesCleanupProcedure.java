/*
 * Purges chat messages that every participant has cleared. executeCleanup lists
 * cleared-conversation records for group chats and one-to-one chats in a short transaction,
 * commits it, then handles each record on its own. One-to-one records are settled with the buddy's
 * server through internal requests, and each group record gets a fresh transaction. A failure on
 * one record is logged and the loop moves on, except that a failed rollback ends the run with a
 * RuntimeException. The returned pair counts cleaned one-to-one conversations first and cleaned
 * rooms second.
 */
package com.jalretia.modules.chat.v3.server.procedures;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.DbHelper.DbConnection;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.internalApi.InternalAnswer;
import com.jalretia.modules.chat.v3.internalApi.InternalApiError;
import com.jalretia.modules.chat.v3.internalApi.InternalRequest;
import com.jalretia.modules.chat.v3.internalApi.InternalRequestRouter;
import com.jalretia.modules.chat.v3.internalApi.UnknownInternalApiException;
import com.jalretia.modules.chat.v3.server.ClearConversationRecord;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

public class ConversationsMessagesCleanupProcedure
{
  private final Provisioning            mProvisioning;
  private final RoomStatements          mRoomStatements;
  private final ImMessageStatements     mImMessageStatements;
  private final InternalRequestRouter   mInternalRequestRouter;
  private final DbHelper                mDbHelper;

  @Inject
  public ConversationsMessagesCleanupProcedure(
    Provisioning provisioning,
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    InternalRequestRouter internalRequestRouter,
    ChatDbHandler chatDbHandler
  )
  {
    mProvisioning = provisioning;
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mInternalRequestRouter = internalRequestRouter;
    mDbHelper = new DbHelper(chatDbHandler);
  }


  public Pair<Integer, Integer> executeCleanup()
  {
    DbConnection dbConnection = null;
    int cleanedOneToOne = 0;
    int cleanedRooms = 0;

    try
    {
      dbConnection = mDbHelper.beginTransaction();

      // Group records are reduced to one per destination, keeping the earliest timestamp; for
      // example, a room with clears at 50 and 100 keeps only the 50 record, so each room is
      // processed once and deletion stops at its earliest clear. groupingBy never produces an
      // empty group, so orElse(null) is not reached.
      final List<ClearConversationRecord> clearedConversations = new LinkedList<>();
      clearedConversations.addAll(
        mRoomStatements.listClearedConversationRecordsForType(
          dbConnection,
          TargetType.toShort(TargetType.GroupChat),
          Optional.empty(),
          Optional.empty()
        )
                       .stream()
                       .collect(
                         Collectors.groupingBy(
                           ClearConversationRecord::getDestination))
                       .values()
                       .stream()
                       .map(
                         entryList -> entryList
                           .stream()
                           .min(
                             Comparator.comparing(
                               ClearConversationRecord::getTimestamp))
                           .orElse(null))
                       .collect(Collectors.toList()));
      // One-to-one records are added as listed, without any per-destination reduction.
      clearedConversations.addAll(
        mRoomStatements.listClearedConversationRecordsForType(
          dbConnection,
          TargetType.toShort(TargetType.Chat),
          Optional.empty(),
          Optional.empty()
        )
      );

      // The listing transaction ends here. Later one-to-one work uses statements that take no
      // connection, and group work opens its own transaction for each record.
      dbConnection.commitAndClose();

      for(ClearConversationRecord clearRecord : clearedConversations)
      {
        final TargetType targetType = clearRecord.getTargetType();
        if(targetType.equals(TargetType.Chat))
        {
          final String conversationId = TeamUtils.toConversationId(
            clearRecord.getUserId(),
            clearRecord.getDestination()
          );
          try
          {
            // Counts only when the local clear record or the buddy's clear timestamp was removed;
            // skipped pairs and partial work return false.
            if (cleanOneToOneMessagesIfNecessary(clearRecord))
            {
              cleanedOneToOne++;
              ZELog.chat.info(
                String.format(
                  "Cleaned %s %s",
                  TargetType.Chat.name(),
                  conversationId
                )
              );
            }
          }
          catch(SQLException | UnknownInternalApiException | ServiceUnavailableException | TimeoutError e)
          {
            ZELog.chat.err(
              String.format(
                "Could not perform conversations messages cleanup procedure for %s: %s\n%s",
                TargetType.Chat,
                conversationId,
                ZEUtils.exceptionToString(e)
              )
            );
            // Database or remote-request errors skip just this record, and the loop continues.
            continue;
          }
        }
        else
        {
          // Each room gets its own transaction, so a failure rolls back only that room's deletes.
          dbConnection = mDbHelper.beginTransaction();
          try
          {
            if(cleanRoomMessagesIfNecessary(dbConnection, clearRecord))
            {
              cleanedRooms++;
              ZELog.chat.info(
                String.format(
                  "Cleaned %s %s",
                  TargetType.GroupChat.name(),
                  clearRecord.getDestination()
                )
              );
            }
          }
          catch(SQLException e)
          {
            ZELog.chat.err(
              String.format(
                "Could not perform conversations messages cleanup procedure for %s: %s\n%s",
                TargetType.GroupChat,
                clearRecord.getDestination(),
                ZEUtils.exceptionToString(e)
              )
            );
            try
            {
              dbConnection.rollbackAndClose();
            }
            catch(SQLException exception)
            {
              // A failed rollback escapes both the loop and executeCleanup, because the outer
              // catch handles only SQLException.
              throw new RuntimeException("Could not rollback connection while cleaning group conversation messages", exception);
            }
            continue;
          }
          // A commit failure here lands in the outer catch, which ends the loop and rolls back
          // this connection.
          dbConnection.commitAndClose();
        }

      }
    }
    catch(SQLException e)
    {
      // Reached for listing failures and for transaction start or commit failures inside the loop;
      // the counts gathered so far are still returned.
      ZELog.chat.err(
        String.format(
          "Could not list conversations to clean up:\n%s",
          ZEUtils.exceptionToString(e)
        )
      );
      if(dbConnection != null)
      {
        try
        {
          dbConnection.rollbackAndClose();
        }
        catch(SQLException exception)
        {
          throw new RuntimeException("Could not rollback connection while listing conversations to clean up", exception);
        }
      }
    }
    // Raw Pair: the first value is the one-to-one count and the second is the room count.
    return new Pair(cleanedOneToOne, cleanedRooms);
  }


  private boolean cleanOneToOneMessagesIfNecessary(ClearConversationRecord record)
    throws SQLException, ServiceUnavailableException, TimeoutError, UnknownInternalApiException
  {
    boolean cleaned = false;
    String userId = record.getUserId();
    String buddyId = record.getDestination();
    long localtimestamp = record.getTimestamp();
    // Only the record whose user ID sorts after the buddy ID drives the exchange, so each pair is
    // negotiated from one side; for example, user b with buddy a proceeds, while user a with buddy
    // b returns false. A buddy without a provisioned account also returns false.
    if (userId.compareTo(buddyId) > 0)
    {
      final Account buddyAccount = mProvisioning.getAccountById(buddyId);
      if (buddyAccount != null)
      {
        // Sends the encoded record to the buddy's mail host as a conversationsMessagesCleanup
        // request; the reply body is read for messagesDeleted and clear_conversation_timestamp.
        InternalAnswer answer = mInternalRequestRouter.processRequest(
          new InternalRequest(
            mProvisioning.getLocalServer().getName(),
            buddyAccount.getMailHost(),
            6,
            "conversationsMessagesCleanup",
            record.encode()
          ));
        // An error reply is logged with the conversation_id from its extra info, and nothing is
        // deleted locally.
        if (answer.getError().hasValue())
        {
          ZELog.chat.err(
            String.format(
              "Could not perform cleanup procedure to clean messages from %s: %s\n%s",
              TargetType.Chat,
              answer.getError()
                    .get()
                    .getExtraInfo()
                    .get("conversation_id"),
              answer.getError().get().getDebugDescription()
            )
          );
        }
        else if (answer.getBody().hasValue())
        {
          Container result = answer.getBody().get();
          // If the reply has no body, or messagesDeleted is false, nothing is touched and the
          // method returns false.
          if (result.getBoolean("messagesDeleted"))
          {
            final String conversationId = TeamUtils.toConversationId(
              userId,
              buddyId
            );
            long timestampToCompare = result.getLong("clear_conversation_timestamp");
            // Deletes only up to the older of the two clear timestamps, so messages that one
            // participant has not yet cleared survive; for example, local 200 and remote 150
            // delete up to 150.
            long olderTimestamp = Math.min(localtimestamp, timestampToCompare);
            mImMessageStatements.deleteAllOneToOneMessagesUntil(
              userId,
              buddyId,
              olderTimestamp
            );
            ZELog.chat.info(
              String.format(
                "Cleaned messages from %s: %s",
                TargetType.Chat.name(),
                conversationId
              )
            );
            // The timestamp that was used gets consumed. If it was the local one (for example,
            // local 100 and remote 150), the local clear record is dropped. Otherwise the buddy's
            // server is asked to drop its timestamp, and the local record stays for a later run.
            if (olderTimestamp == localtimestamp)
            {
              mRoomStatements.removeClearedConversation(
                userId,
                buddyId
              );
              cleaned = true;
              ZELog.chat.info(
                String.format(
                  "Cleaned timestamp from %s: %s",
                  TargetType.Chat,
                  conversationId
                )
              );
            }
            else
            {
              answer = mInternalRequestRouter.processRequest(
                new InternalRequest(
                  mProvisioning.getLocalServer().getName(),
                  buddyAccount.getMailHost(),
                  6,
                  "removeClearConversationTimestamp",
                  record.encode()
                )
              );
              // If that removal fails, the messages are already deleted but cleaned stays false.
              if (answer.getError().hasValue())
              {
                ZELog.chat.err(
                  String.format(
                    "Could not remove the clear timestamp from %s: %s\n%s",
                    TargetType.Chat,
                    answer.getError()
                          .get()
                          .getExtraInfo()
                          .get("conversation_id"),
                    answer.getError().get().getDebugDescription()
                  )
                );
              }
              else
              {
                cleaned = true;
              }
            }
          }
        }
      }
    }
    return cleaned;
  }


  private boolean cleanRoomMessagesIfNecessary(DbConnection dbConnection, ClearConversationRecord record)
    throws SQLException
  {
    boolean cleaned = false;
    // Deletion happens only once the number of users with a clear on this room reaches the member
    // count; for example, 3 members with 3 clearers deletes, but 2 clearers does not.
    List<String> groupMembers = mRoomStatements.getMembers(dbConnection, record.getDestination());
    int usersThatCleanedAConversation = mRoomStatements.getAllUsersThatHasClearedAConversation(dbConnection, record.getDestination()).size();
    if(usersThatCleanedAConversation >= groupMembers.size())
    {
      // Messages up to this record's timestamp are deleted, and only this record's user clear is
      // removed; other members' clear records remain.
      mImMessageStatements.deleteAllRoomMessagesUntil(dbConnection, record.getDestination(), record.getTimestamp());
      mRoomStatements.removeClearedConversation(dbConnection, record.getUserId(), record.getDestination());
      cleaned = true;
    }
    return cleaned;
  }
}
