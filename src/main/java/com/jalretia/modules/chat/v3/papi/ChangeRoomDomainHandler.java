/*
 * Changes the domain stored for a room inside one database transaction. The handler opens the
 * transaction and reads the room type on that connection. It checks that the domain name resolves
 * through provisioning, then calls setDomain and commits. Each early failure rolls back and closes
 * the connection before returning a response with ok set to false. Any SQL error rolls back and is
 * rethrown unchecked.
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
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;

import java.sql.SQLException;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class ChangeRoomDomainHandler extends ZEPAPIHandler
{
  private final DbHandler         mDbHandler;
  private final RoomStatements           mRoomStatements;
  private final Provisioning             mProvisioning;
  private final DbHelperFactory mDbHelperFactory;

  @Inject
  public ChangeRoomDomainHandler(
    final ChatDbHandler dbHandler,
    final RoomStatements roomStatements,
    final Provisioning provisioning,
    final DbHelperFactory dbHelperFactory
  )
  {
    this.mDbHandler = dbHandler;
    this.mRoomStatements = roomStatements;
    this.mProvisioning = provisioning;
    this.mDbHelperFactory = dbHelperFactory;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    final String roomId        = zepApiContext.getParameter("room_id");
    final String domainName    = zepApiContext.getParameter("domain");
    final ZEPAPIResponse response = new ZEPAPIResponse();

    final DbHelper.DbConnection connection;
    try {
      // If opening the transaction fails, no connection exists to release, so the exception is
      // rethrown at once.
      connection = mDbHelperFactory.create(mDbHandler).beginTransaction();
    }
    catch (final SQLException sqlException) {
      throw new RuntimeException(sqlException);
    }

    try {
      // The type is read on the same connection because setDomain needs it, and both steps belong
      // to the one transaction.
      final Optional<RoomType> type = mRoomStatements.getRoomType(connection, roomId);

      if(!type.hasValue())
      {
        response.setMessage(String.format("Room %s doesn't exist (or it's not hosted on %s)", roomId, mProvisioning.getLocalServer().getName()));
        response.setOk(false);
        connection.rollbackAndClose();
        return response;
      }

      final Domain domain = mProvisioning.getDomainByName(domainName);

      if(domain == null)
      {
        response.setMessage(String.format("Domain with name %s doesn't exist", domainName));
        response.setOk(false);
        connection.rollbackAndClose();
        return response;
      }

      // The stored value is the name from the request, not a value taken from the resolved Domain
      // object.
      mRoomStatements.setDomain(connection, roomId, type.get(), domainName);

      connection.commitAndClose();

      response.setMessage("Ok");
      response.setOk();
      return response;
    } catch (final SQLException ex) {
      // If the rollback itself fails, that exception is thrown and the original SQL error is
      // carried no further.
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
