/*
 * Brings a replica mailbox's checkpoint columns in zimbra.mailbox up to date, preferring the
 * values read from the source server. The public updateCheckpoint first asks the source server for
 * its checkpoints through retrieveRemoteCheckpoints, which yields null on any failure. With a
 * result, the private five-argument overload writes those exact values. Without one, the
 * single-argument overload only moves the item-id and change checkpoints forward by DELTA.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Connection;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

@Singleton
public class CheckpointUpdater
{
  /**
   * Amount added to item_id_checkpoint and change_checkpoint when no source values are available;
   * with a stored checkpoint of 5000, both columns become 6000.
   */
  private static final int DELTA = 1000;

  /**
   * The two %d slots are filled with DELTA by String.format before preparing, so only the mailbox
   * id is bound as a parameter.
   */
  private static final String QUERY_NO_SERVER = "UPDATE zimbra.mailbox SET item_id_checkpoint = (item_id_checkpoint + %d), change_checkpoint = (change_checkpoint + %d) WHERE id = ? ";
  /**
   * Parameter order is item id, size, change, item cache, then mailbox id, matching the
   * setInt/setLong sequence in the five-argument overload.
   */
  private static final String QUERY_SERVER    = "UPDATE zimbra.mailbox SET item_id_checkpoint = ?, size_checkpoint = ?, change_checkpoint = ?, itemcache_checkpoint = ? WHERE id = ? ";

  private final ZimbraDatabase.ConnectionProvider connectionProvider;
  private final ZxLinkStreamProvider              zxLinkStreamProvider;

  @Inject
  public CheckpointUpdater(
    ZimbraDatabase.ConnectionProvider connectionProvider,
    ZxLinkStreamProvider zxLinkStreamProvider )
  {

    this.connectionProvider = connectionProvider;
    this.zxLinkStreamProvider = zxLinkStreamProvider;

  }

  /**
   * Takes its own connection from the provider and closes it in finally on every path, including
   * when nothing is executed.
   */
  private void updateCheckpoint( int mailboxId ) throws Exception
  {
    Connection          connection      = connectionProvider.getConnection();
    PreparedStatement   statementUpdate = null;

    try {
      // Ids of zero or below skip the update entirely, with no statement prepared and no commit.
      if( mailboxId > 0 ) {

        statementUpdate = connection.prepareStatement( String.format( QUERY_NO_SERVER,
          DELTA,
          DELTA ) );

        int idx = 0;
        statementUpdate.setInt( ++idx,
          mailboxId );

        statementUpdate.executeUpdate();
        connection.commit();
      }

    } catch( ZimbraException | SQLException e ) {
      // Rolls back, then rethrows the same exception so the caller still sees the failure.
      connection.rollback();
      throw e;

    } finally {
      ZEUtils.closeQuietly( statementUpdate );
      // The close runs inside Try.of and its result is ignored, so an error while closing is not
      // rethrown from finally.
      Try.of( () -> {
        connection.close();
        return null;
      } );
    }
  }

  /**
   * Overwrites all four checkpoints with the given values instead of incrementing them, and uses
   * the same commit, rollback and close pattern as the single-argument overload.
   */
  private void updateCheckpoint(
    int itemIdCheckpoint,
    long sizeCheckpoint,
    int changeCheckpoint,
    int itemCacheCheckpoint,
    int mailboxId
  ) throws Exception
  {

    Connection connection = connectionProvider.getConnection();
    PreparedStatement statementUpdate = null;

    try {
      if( mailboxId > 0 ) {

        // Size is bound with setLong because the JSON reply reads it as a long, while the other
        // checkpoints are ints.
        statementUpdate = connection.prepareStatement( QUERY_SERVER );

        int idx = 0;
        statementUpdate.setInt( ++idx, itemIdCheckpoint );
        statementUpdate.setLong( ++idx, sizeCheckpoint );
        statementUpdate.setInt( ++idx, changeCheckpoint );
        statementUpdate.setInt( ++idx, itemCacheCheckpoint );
        statementUpdate.setInt( ++idx, mailboxId );

        statementUpdate.executeUpdate();
        connection.commit();
      }

    } catch( ZimbraException | SQLException e ) {
      connection.rollback();
      throw e;

    } finally {
      ZEUtils.closeQuietly( statementUpdate );
      Try.of( () -> {
        connection.close();
        return null;
      } );
    }
  }

  public void updateCheckpoint(
    Server sourceServer,
    String accountId,
    int mailboxId
    ) throws Exception
  {
    // A null from the remote lookup becomes an empty Optional, which selects the DELTA-increment
    // fallback.
    Optional<JSONObject> jsonObject = Optional.ofNullable( retrieveRemoteCheckpoints( sourceServer, accountId ) );

    if( jsonObject.isPresent() ) {
      ZELog.ha.info( "Updating replica checkpoints using source server" );
      JSONObject json = jsonObject.get();
      // getInt/getLong are called on the four keys of the remote result, so the source reply must
      // carry all of them.
      updateCheckpoint(
        json.getInt( "item_id_checkpoint" ),
        json.getLong( "size_checkpoint" ),
        json.getInt( "change_checkpoint" ),
        json.getInt( "itemcache_checkpoint" ),
        mailboxId );

    } else {
      ZELog.ha.warn( "Updating replica checkpoints without querying source server" );
      updateCheckpoint( mailboxId );
    }
  }

  /**
   * Returns the remote "result" object, or null for a failed read, an error reply, an empty result
   * or any exception.
   */
  private JSONObject retrieveRemoteCheckpoints(
    Server sourceServer,
    String accountId )
  {
    String serverHostname = sourceServer.getServerHostname();
    JSONObject checkpoints = null;

    try {
      ZELinkStream stream = zxLinkStreamProvider.getStreamTo( serverHostname );
      boolean streamClosed = false;

      try {
        JSONObject request = new JSONObject();
        request.put( "module", "ZxHA" );
        request.put( "action", "InternalGetCheckpointHandler" );
        request.put( "account", accountId );
        request.put( "zxlink", "false" );

        stream.writeHeader( request );
        stream.writeEndOfPacket();

        // When no packet can be read, the stream is closed here and flagged so that finally does
        // not return it to the provider.
        if( !stream.readPacket() ) {
          ZELog.ha.info( String.format( "Unable to perform account promotions on server %s", serverHostname ) );
          streamClosed = true;
          stream.close();
          return checkpoints;
        }

        JSONObject json = stream.getJSON();
        // Accepts the result only when "ok" is true and "result" is non-empty; otherwise the
        // reply's "error" string is logged.
        if( json.optBoolean( "ok", false ) && !json.getJSONObject( "result" ).isEmpty() )
          checkpoints = json.getJSONObject( "result" );
        else
          ZELog.ha.warn( json.getString( "error" ) );

      } catch( Exception e ) {
        return checkpoints;

      } finally {
        // Streams that got a readable reply go back to the provider for reuse.
        if( !streamClosed )
          zxLinkStreamProvider.pushStream( stream, serverHostname );
      }

    } catch( Exception e ) {
    }

    return checkpoints;
  }

}
