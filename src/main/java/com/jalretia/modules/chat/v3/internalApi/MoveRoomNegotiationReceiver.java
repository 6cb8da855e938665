/*
 * Handles the handshake that opens a migration on this server. It decodes the request body as a
 * MoveRoomHandshake and opens a group or space transaction through MoveRoomContextManager. It
 * answers with the new migration id and, for a space, one id per channel. Failures are returned as
 * error answers instead of being thrown.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Opens a migration on this server: it creates the context of the room and one per channel, and
 * answers with their ids.
 */
@TeamInternalApi(name = "move_room_negotiation_receiver")
class MoveRoomNegotiationReceiver implements InternalApi
{
  private final MoveRoomContextManager mMoveRoomContextManager;
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;

  @Inject
  public MoveRoomNegotiationReceiver(
    MoveRoomContextManager moveRoomContextManager,
    MoveRoomMessageFactory moveRoomMessageFactory
  )
  {
    mMoveRoomContextManager = moveRoomContextManager;
    mMoveRoomMessageFactory = moveRoomMessageFactory;
  }

  @Override
  public InternalAnswer execute(InternalRequest request)
  {
    MoveRoomHandshake handshake;
    try
    {
      handshake = mMoveRoomMessageFactory.forTypeMoveRoomHandshake().decode(request.getBody());
    }
    catch( ContainerDecoderException e )
    {
      // A body that is not a handshake gets an UNEXPECTED_MESSAGE error with an empty details
      // container.
      return request.answer(new InternalApiError(
        MoveErrorType.UNEXPECTED_MESSAGE.toString(),
        new ContainerImpl(),
        "A move_room_negotiation_receiver request must carry a move room handshake"
      ));
    }
    try
    {
      switch( handshake.getRoomType() )
      {
        case GROUP:
          // A group has no channels, so any child count in the handshake is ignored.
          return request.answer(new MoveRoomHandshakeAnswer(mMoveRoomContextManager.createGroupContext(), Collections.emptyList()));
        case SPACE:
        {
          List<String> ids = mMoveRoomContextManager.createSpaceContext(handshake.getChildren());
          // createSpaceContext returns the space id first, then the channel ids. With 2 children
          // the list holds three ids: index 0 answers as the migration id and indexes 1 and 2 as
          // the children. With 0 children the child list is empty.
          return request.answer(new MoveRoomHandshakeAnswer(ids.get(0), ids.subList(1, ids.size())));
        }
        default:
          // Any other room type is refused with UNEXPECTED_MESSAGE.
          return request.answer(new InternalApiError(
            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
            new ContainerImpl(),
            "A " + handshake.getRoomType() + " is moved only with its space"
          ));
      }
    }
    catch( SQLException e )
    {
      // A failure to open the transaction is turned into the answer by GenericMoveRoomUtils.
      return GenericMoveRoomUtils.handleSQLException(request, e, "Unable to open the transaction of a room migration");
    }
  }
}
