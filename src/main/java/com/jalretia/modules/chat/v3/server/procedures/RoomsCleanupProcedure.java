/*
 * Deletes rooms that have no members, plus instant meetings or user rooms for which the meetings
 * handler reports nothing present, then tells the cluster about each removal. executeCleanup
 * gathers the room IDs of all three types and runs deleteRoomIfNecessary on each inside one
 * transaction. Only after the commit does it send one remove_conversation internal event through
 * EventRouter per deleted room. It returns the number of rooms deleted, or 0 when an SQL error
 * rolled the transaction back.
 */
package com.jalretia.modules.chat.v3.server.procedures;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.DbHelper.DbConnection;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;

public class RoomsCleanupProcedure
{
  private final Provisioning              mProvisioning;
  private final RoomStatements            mRoomStatements;
  private final ImMessageStatements       mImMessageStatements;
  private final EventRouter               mEventRouter;
  private final DbHelper                  mDbHelper;
  private final MeetingsApplicationHandler mMeetingsApplicationHandler;

  @Inject
  public RoomsCleanupProcedure(
    Provisioning provisioning,
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    ChatDbHandler chatDbHandler,
    EventRouter eventRouter,
    MeetingsApplicationHandler meetingsApplicationHandler
  )
  {
    mProvisioning = provisioning;
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mEventRouter = eventRouter;
    mDbHelper = new DbHelper(chatDbHandler);
    mMeetingsApplicationHandler = meetingsApplicationHandler;
  }


  public int executeCleanup()
  {
    DbConnection dbConnection = null;
    int cleanedRooms = 0;
    final List<String> removedRoomIds = new ArrayList<>();

    try
    {
      dbConnection = mDbHelper.beginTransaction();
      // HashMap iteration order is unspecified, so the three room types may be processed in any
      // order.
      final Map<RoomType, List<String>> roomTypeListIdsMap = new HashMap<>(32);
      roomTypeListIdsMap.put(RoomType.Group, mRoomStatements.getGroups(dbConnection));
      roomTypeListIdsMap.put(RoomType.InstantMeeting, mRoomStatements.getInstantMeetings(dbConnection));
      roomTypeListIdsMap.put(RoomType.UserRoom, mRoomStatements.getUserRooms(dbConnection));
      for(Map.Entry<RoomType, List<String>> entry : roomTypeListIdsMap.entrySet())
      {
        for(String id : entry.getValue())
        {
          int removed = deleteRoomIfNecessary(dbConnection, id, entry.getKey());
          if(removed > 0)
          {
            removedRoomIds.add(id);
          }
          cleanedRooms+= removed;
        }
      }
      // Notifications wait for the commit, so a failed commit (an SQLException) skips them and no
      // rolled-back removal is ever announced.
      dbConnection.commitAndClose();
      for(String removedRoomId : removedRoomIds)
      {
        notifyRoomRemoved(removedRoomId);
      }
    }
    catch( RuntimeException e )
    {
      // Unchecked errors trigger a rollback and are rethrown; a rollback failure is attached as
      // suppressed so the original error stays primary.
      if(dbConnection != null)
      {
        try
        {
          dbConnection.rollbackAndClose();
        }
        catch( Exception exception )
        {
          e.addSuppressed(exception);
        }
      }
      throw e;
    }
    catch( SQLException e )
    {
      ZELog.chat.err(
        String.format(
          "Could not perform rooms deleteRoomIfNecessary:\n%s",
          ZEUtils.exceptionToString(e)
        )
      );
      // The rollback undoes every delete in the run, so nothing is reported as cleaned.
      cleanedRooms = 0;
      if(dbConnection != null)
      {
        try
        {
          dbConnection.rollbackAndClose();
        }
        catch(SQLException exception)
        {
          // A rollback failure after an SQL error surfaces as a RuntimeException instead of a
          // count.
          throw new RuntimeException("Could not rollback connection while cleaning rooms", exception);
        }
      }
    }

    return cleanedRooms;
  }


  private int deleteRoomIfNecessary(DbConnection dbConnection, String roomId, RoomType roomType)
    throws SQLException
  {
    int cleanedRooms = 0;
    // Any room with no members qualifies. Instant meetings and user rooms also qualify when the
    // meetings handler reports nothing present for them, while groups qualify only when empty.
    if(
      mRoomStatements.getMembers(dbConnection, roomId).isEmpty()
      || (( RoomType.InstantMeeting.equals( roomType ) || RoomType.UserRoom.equals( roomType ) ) && ! mMeetingsApplicationHandler.isPresentByRoomId( roomId ) )
    )
    {
      // Removes every per-room record: the queue, messages, metadata, each owner in turn, mutes
      // and clears. All of these run on the caller's connection, so they commit or roll back
      // together.
      mRoomStatements.removeRoomQueue(dbConnection, roomId);
      mImMessageStatements.deleteAllRoomMessages(dbConnection, roomId);
      mRoomStatements.deleteConversationMetadata(dbConnection, roomId, roomType);

      List<String> owners = mRoomStatements.getOwners(dbConnection, roomId);
      for(String owner : owners)
      {
        ZELog.chat.info("removing owner " + owner);
        mRoomStatements.removeOwner(dbConnection, roomId, owner);
      }
      mRoomStatements.removeAllMutesForConversation(dbConnection, roomId);
      mRoomStatements.removeAllClearsForConversation(dbConnection, roomId);

      ++cleanedRooms;
      ZELog.chat.info( String.format( "Deleted %s %s", roomType, roomId ) );
    }
    return cleanedRooms;
  }


  private void notifyRoomRemoved(String roomId)
  {
    final Container event = new ContainerImpl();
    event.putString("type", "remove_conversation");
    event.putString("conversation_id", roomId);
    event.putString("server", mProvisioning.getLocalServer().getName());
    // If routing is unavailable, the room stays deleted with no notice sent, and the remaining
    // rooms are still notified.
    try
    {
      // Sent through notifyInternalEvent, so local cluster listeners see it and it is delivered to
      // all servers; the bounds 1 and 18 go out as min_api_version and max_api_version.
      mEventRouter.notifyInternalEvent(
        new InternalChatEvent(
          mProvisioning.getLocalServer().getName(),
          1,
          18,
          event
        )
      );
    }
    catch( ServiceUnavailableException ignore )
    {
    }
  }

}
