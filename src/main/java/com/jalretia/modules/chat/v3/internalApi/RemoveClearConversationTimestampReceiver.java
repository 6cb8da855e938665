/*
 * Serves the removeClearConversationTimestamp internal api. It decodes a ClearConversationRecord
 * from the request body and deletes the cleared-conversation row for that user and destination. It
 * answers with an empty container on success, or with a cleanup error container otherwise.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.ClearConversationRecord;
import com.jalretia.modules.chat.v3.server.ClearConversationRecordDecoder;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;

import java.sql.SQLException;

/**
 * The buddy's side of a one-to-one cleanup whose messages were deleted up to the buddy's clear:
 * the buddy's clear record is removed.
 */
@TeamInternalApi(name = "removeClearConversationTimestamp")
class RemoveClearConversationTimestampReceiver implements InternalApi
{
  private final RoomStatements mRoomStatements;

  @Inject
  public RemoveClearConversationTimestampReceiver(RoomStatements roomStatements)
  {
    mRoomStatements = roomStatements;
  }

  @Override
  public InternalAnswer execute(InternalRequest request)
  {
    ClearConversationRecord record;
    try
    {
      record = new ClearConversationRecordDecoder().decode(request.getBody());
    }
    catch( ContainerDecoderException e )
    {
      // The record could not be read, so no conversation id is known and the error carries an
      // empty one.
      return request.answer(ConversationsMessagesCleanupReceiver.cleanupError("", "The request does not carry a clear conversation record"));
    }
    try
    {
      mRoomStatements.removeClearedConversation(record.getDestination(), record.getUserId());
      // The success answer is an empty container.
      return request.answer(ContainerImpl::new);
    }
    catch( SQLException e )
    {
      // The conversation id is rebuilt from the record's user and destination, so the error names
      // the conversation whose row was not removed.
      return request.answer(ConversationsMessagesCleanupReceiver.cleanupError(
        TeamUtils.toConversationId(record.getUserId(), record.getDestination()), e.getMessage()));
    }
  }
}
