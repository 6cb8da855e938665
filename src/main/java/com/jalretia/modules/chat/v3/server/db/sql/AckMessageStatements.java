/*
 * Writes and reads message-read acknowledgements in the chat.MESSAGE_READ table through DbHelper.
 * Queries are built by joining fixed SQL fragments, and each parameter binder sets values by a
 * running index in the same order the fragments were appended. Inserts can run in their own
 * transaction or on a connection the caller supplies; reads pass each row to a callback that fills
 * a holder, which is returned once the query is done.
 */
package com.jalretia.modules.chat.v3.server.db.sql;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.server.AckMessage;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AckMessageStatements
{
  private final static String ACK_INSERT = "    INSERT INTO chat.MESSAGE_READ (" +
                                           "    SENDER," +
                                           "    DESTINATION," +
                                           "    TIMESTAMP," +
                                           "    MESSAGE_ID)" +
                                           "    VALUES(?,?,?,?)";


  private final static String SELECT_ACK = "    SELECT SENDER," +
                                           "    DESTINATION," +
                                           "    TIMESTAMP," +
                                           "    MESSAGE_ID" +
                                           "    FROM chat.MESSAGE_READ ";

  /**
   * Fragments carry their own surrounding spaces so they can be joined without separators; OFFSET
   * relies on the LIMIT or DESTINATION fragment before it ending in a space.
   */
  private static final String WHERE = " WHERE ";
  private static final String AND = " AND ";
  private static final String SENDER = " SENDER = ? ";
  private static final String DESTINATION = " DESTINATION = ? ";
  private static final String TIMESTAMP = " TIMESTAMP = ? ";

  private static final String LIMIT = " LIMIT ? ";
  private static final String OFFSET = "OFFSET ?";
  private final DbHelper mChatDbHelper;

  @Inject
  public AckMessageStatements( final ChatDbHandler chatDbHandler )
  {
    mChatDbHelper = new DbHelper( chatDbHandler );
  }

  public void insertAck( final AckMessage message ) throws SQLException
  {
    // Opens a transaction just for this one insert; it is committed on success and rolled back on
    // any SQLException, RuntimeException or Error before the exception is rethrown.
    final DbHelper.DbConnection connection = mChatDbHelper.beginTransaction();
    try
    {
      insertAck( connection, message );
      connection.commitAndClose();
    }
    catch( SQLException | RuntimeException | Error exception )
    {
      connection.rollbackAndClose();
      throw exception;
    }
  }

  /**
   * Does not commit or close, leaving the transaction to whoever owns the connection.
   */
  public void insertAck( final DbHelper.DbConnection connection, final AckMessage message ) throws SQLException
  {
    mChatDbHelper.executeQuery( connection, ACK_INSERT, preparedStatement ->
    {
      int i = 1;
      preparedStatement.setString( i++, message.getSender() );
      preparedStatement.setString( i++, message.getDestination() );
      preparedStatement.setLong( i++, message.getTimestamp() );
      preparedStatement.setString( i++, message.getMessageId() );
      return i;
    } );
  }

  public Optional<AckMessage> getAck( final String sender, final String destination, final long timestamp )
    throws SQLException
  {
    // The row callback is a lambda, so the result goes through a mutable holder; it stays empty
    // when no row matches.
    final AtomicReference<Optional<AckMessage>> message = new AtomicReference<>( Optional.empty() );
    mChatDbHelper.query(
      SELECT_ACK
      + WHERE
      + SENDER
      + AND
      + DESTINATION
      + AND
      + TIMESTAMP
      + LIMIT,
      preparedStatement ->
      {
        int i = 1;
        preparedStatement.setString( i++, sender );
        preparedStatement.setString( i++, destination );
        preparedStatement.setLong( i++, timestamp );
        // Binds LIMIT to 1, so at most one acknowledgement is read.
        preparedStatement.setInt( i++, 1 );
        return i;
      },
      ( resultSet, dbConnection ) ->
      {
        final AckMessage ackMessage = new AckMessage(
          resultSet.getString( "SENDER" ),
          resultSet.getString( "DESTINATION" ),
          resultSet.getLong( "TIMESTAMP" ),
          resultSet.optString( "MESSAGE_ID", "" ) );
        message.set( Optional.of( ackMessage ) );
        return null;
      }  );
    return message.get();
  }

  public List<AckMessage> getAcks(
    final String sender,
    final String destination,
    final Optional<Integer> limit,
    final Optional<Integer> offset )
    throws SQLException
  {
    final List<AckMessage> acks = new LinkedList<>();
    StringBuilder queryBuilder = new StringBuilder( SELECT_ACK + WHERE );
    // An empty sender drops the sender filter, returning acknowledgements from any sender to the
    // destination; the binder below applies the same test so that parameter positions stay
    // aligned.
    if( !sender.isEmpty() )
    {
      queryBuilder.append( SENDER );
      queryBuilder.append( AND );
    }
    queryBuilder.append( DESTINATION );
    // Example: sender "a", limit 10 and no offset give WHERE SENDER = ? AND DESTINATION = ? LIMIT
    // ?, bound to a, the destination and 10.
    limit.ifPresent( ( l ) -> queryBuilder.append( LIMIT ) );
    offset.ifPresent( ( l ) -> queryBuilder.append( OFFSET ) );

    mChatDbHelper.query(
      queryBuilder.toString(),
      preparedStatement ->
      {
        int i = 1;
        if( !sender.isEmpty() )
        {
          preparedStatement.setString( i++, sender );
        }
        preparedStatement.setString( i++, destination );
        // Limit and offset are bound only when present, in the same order their clauses were
        // appended.
        if( limit.hasValue() )
        {
          preparedStatement.setInt( i++, limit.get() );
        }
        if( offset.hasValue() )
        {
          preparedStatement.setInt( i++, offset.get() );
        }
        return i;
      },
      ( resultSet, dbConnection ) ->
      {
        final AckMessage ackMessage = new AckMessage(
          resultSet.getString( "SENDER" ),
          resultSet.getString( "DESTINATION" ),
          resultSet.getLong( "TIMESTAMP" ),
          resultSet.optString( "MESSAGE_ID", "" ) );
        acks.add( ackMessage );
        return null;
      }  );
    return acks;
  }
}
