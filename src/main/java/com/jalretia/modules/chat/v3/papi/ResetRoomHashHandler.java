/*
 * Sets a new hash for a room and emits a room_hash_reset conversation event, all within one
 * database transaction. The room type is read on the transaction's connection. Unknown rooms and
 * user rooms are rejected after a rollback. Otherwise a hash computed from the room id and the
 * clock is stored with setHash, and an event carrying the room id and the new hash is sent. Only
 * then is the transaction committed.
 */
package com.jalretia.modules.chat.v3.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHandler;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.DbHelperFactory;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.meetings.events.RoomHashResetEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class ResetRoomHashHandler extends ZEPAPIHandler
{
  private final DbHandler mDbHandler;
  private final RoomStatements    mRoomStatements;
  private final Provisioning      mProvisioning;
  private final Clock             mClock;
  private final DbHelperFactory   mDbHelperFactory;
  private final EventHandler      mEventHandler;

  @Inject
  public ResetRoomHashHandler(
    final ChatDbHandler dbHandler,
    final RoomStatements roomStatements,
    final Provisioning provisioning,
    final Clock clock,
    final DbHelperFactory dbHelperFactory,
    final EventHandler eventHandler
  )
  {
    this.mDbHandler = dbHandler;
    this.mRoomStatements = roomStatements;
    this.mProvisioning = provisioning;
    this.mClock = clock;
    this.mDbHelperFactory = dbHelperFactory;
    this.mEventHandler = eventHandler;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    final String roomId = zepApiContext.getParameter("room_id");
    final ZEPAPIResponse response = new ZEPAPIResponse();

    final DbHelper.DbConnection connection;
    try {
      connection = this.mDbHelperFactory.create(mDbHandler).beginTransaction();
    }
    catch (final SQLException sqlException) {
      throw new RuntimeException(sqlException);
    }

    try {
      final Optional<RoomType> type = mRoomStatements.getRoomType(connection, roomId);
      if(!type.hasValue())
      {
        response.setMessage(String.format("Room %s doesn't exist (or it's not hosted on %s)", roomId, mProvisioning.getLocalServer().getName()));
        response.setOk(false);
        connection.rollbackAndClose();
        return response;
      }

      // Only user rooms are refused here; every other type, channels included, goes on to get a
      // new hash.
      if (type.get().equals(RoomType.UserRoom))
      {
        response.setMessage(String.format("Room %s type is invalid", roomId));
        response.setOk(false);
        connection.rollbackAndClose();
        return response;
      }

      // The hash is computed by TeamUtils from the room id and the injected clock.
      final String roomHash = TeamUtils.encodeUuidHash(roomId, this.mClock);

      this.mRoomStatements.setHash(connection, roomId, type.get(), roomHash);

      // The event is sent before the commit, so it has already gone out if the commit then fails
      // and the stored hash is rolled back. The null first argument and the values 17 and 18 are
      // passed as given.
      this.mEventHandler.notifyConversationEvent(
        null,
        roomId,
        "room_hash_reset",
        new RoomHashResetEvent(
          roomId,
          roomHash
        ).encode(),
        17, 18
      );

      connection.commitAndClose();

      response.setMessage("Ok");
      response.setOk();
      return response;
    } catch (final SQLException ex) {
      // An SQLException from the type read, setHash or the commit triggers a rollback, and the
      // error is then rethrown unchecked.
      if (connection != null) {
        try {
          connection.rollbackAndClose();
        } catch (final SQLException exception) {
          throw new RuntimeException("Could not rollback connection while cleaning rooms", exception);
        }
      }
      throw new RuntimeException(ex);
    }
  }
}
