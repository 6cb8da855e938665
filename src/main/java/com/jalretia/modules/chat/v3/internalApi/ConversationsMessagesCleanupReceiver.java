/*
 * Handles the buddy side of a one-to-one conversation cleanup. It decodes the requester's clear
 * record and reads the buddy's own clear timestamp. When that timestamp is set, it deletes the
 * buddy's messages up to the earlier of the two clear times and answers with the buddy's
 * timestamp. A missing or unreadable record and a database failure both come back as a
 * DATABASE_ERROR answer built by cleanupError.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.ClearConversationRecord;
import com.jalretia.modules.chat.v3.server.ClearConversationRecordDecoder;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;

import java.sql.SQLException;

/**
 * The buddy's side of a one-to-one cleanup. The request carries the requester's clear record;
 * when the buddy cleared the conversation too, the messages the buddy sent are deleted up to the
 * older of the two clears, and the buddy's clear time is answered.
 */
@TeamInternalApi(name = "conversationsMessagesCleanup")
class ConversationsMessagesCleanupReceiver implements InternalApi
{
  private final RoomStatements      mRoomStatements;
  private final ImMessageStatements mImMessageStatements;

  @Inject
  public ConversationsMessagesCleanupReceiver(RoomStatements roomStatements, ImMessageStatements imMessageStatements)
  {
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
  }

  @Override
  public InternalAnswer execute(InternalRequest request)
  {
    ClearConversationRecord record;
    try
    {
      // Decoding fails when the request body is not a clear conversation record.
      record = new ClearConversationRecordDecoder().decode(request.getBody());
    }
    catch( ContainerDecoderException e )
    {
      // No record was decoded, so no conversation id can be built and an empty one is reported.
      return request.answer(cleanupError("", "The request does not carry a clear conversation record"));
    }
    // The record's destination is the buddy, and the record's user is the requester.
    String buddyId = record.getDestination();
    try
    {
      // A result of 0 means the buddy has not cleared this conversation, so nothing is deleted.
      long buddyTimestamp = mRoomStatements.getUserClearConversationTimestamp(buddyId, record.getUserId());
      Container result = new ContainerImpl();
      // messagesDeleted tells the requester whether the clear_conversation_timestamp key is
      // present.
      result.putBoolean("messagesDeleted", buddyTimestamp != 0L);
      if( buddyTimestamp != 0L )
      {
        // The cut-off is the older of the two clears, so no message is removed that either side
        // still shows. For example, if the requester cleared at 500 and the buddy at 300, deletion
        // stops at 300.
        mImMessageStatements.deleteAllOneToOneMessagesUntil(buddyId, record.getUserId(), Math.min(buddyTimestamp, record.getTimestamp()));
        result.putLong("clear_conversation_timestamp", buddyTimestamp);
      }
      // The lambda supplies the already built result container as the answer body.
      return request.answer(() -> result);
    }
    catch( SQLException e )
    {
      // The conversation id is derived from both user ids so the requester can tell which cleanup
      // failed.
      return request.answer(cleanupError(TeamUtils.toConversationId(record.getUserId(), buddyId), e.getMessage()));
    }
  }

  /**
   * Every error from this API uses the DATABASE_ERROR code, including the decode failure above.
   * The conversation id goes in the details.
   */
  static InternalApiError cleanupError(String conversationId, String description)
  {
    Container details = new ContainerImpl();
    details.putString("conversation_id", conversationId);
    return new InternalApiError(MoveErrorType.DATABASE_ERROR.toString(), details, description);
  }
}
