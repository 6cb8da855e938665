/*
 * Pages through the tombstone table of the mailbox's group for one item type, returning sequence,
 * date and the comma separated ids of each row whose sequence is above the given one. One
 * connection is taken on the first chunk and kept until close. Each chunk prepares a fresh
 * statement after closing the last one, so at most one statement is open at a time.
 * TombstoneDbParser reads the returned rows.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

import com.jalretia.lib.sql.QueryExecutor;
import com.tordara.jalretia.lib.Error.UnableToObtainDBConnectionError;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * The tombstones of a mailbox for one item type written after a change sequence: each row names
 * the deleted item ids, comma separated, and the sequence of the deletion, in sequence order; each
 * chunk is asked at the offset of the rows read so far.
 */
public class DeletedItemsQueryExecutor implements QueryExecutor
{
  private final ZimbraDatabase.ConnectionProvider mConnectionProvider;
  private final Mailbox                           mMailbox;
  private final byte                              mType;
  private final int                               mSequence;
  /**
   * Null until the first executeQuery and again after close; an executeQuery after close gets a
   * new connection.
   */
  private Connection                              mConnection;
  private PreparedStatement                       mStatement;

  public DeletedItemsQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox, byte type,
                                   int sequence)
  {
    mConnectionProvider = connectionProvider;
    mMailbox = mailbox;
    mType = type;
    mSequence = sequence;
  }

  @Override
  public ResultSet executeQuery(int offset, int chunkSize) throws UnableToObtainDBConnectionError, SQLException
  {
    if (mConnection == null)
    {
      mConnection = mConnectionProvider.getConnection();
    }
    // Closing the previous statement also closes the previous chunk's result set, so a chunk must
    // be fully read before the next one is asked for.
    if (mStatement != null)
    {
      mStatement.close();
    }
    // The group id is the mailbox id modulo 100, with 0 mapped to 100 so groups run from 1 to 100.
    // Mailbox 7 uses group 7, 250 uses 50, and 300 uses 100.
    int groupId = (mMailbox.getId() % 100 == 0) ? 100 : mMailbox.getId() % 100;
    // Ordering by sequence gives the rows a fixed order, so the next chunk's offset continues
    // where the previous chunk stopped.
    mStatement = mConnection.prepareStatement(
      "SELECT sequence, date, ids FROM mboxgroup" + groupId + ".tombstone"
        + " WHERE mailbox_id = ? AND type = ? AND sequence > ? ORDER BY sequence LIMIT ? OFFSET ?");
    mStatement.setInt(1, mMailbox.getId());
    mStatement.setByte(2, mType);
    mStatement.setInt(3, mSequence);
    mStatement.setInt(4, chunkSize);
    // The offset is bound last, after the chunk size, as the LIMIT ? OFFSET ? order requires.
    mStatement.setInt(5, offset);
    return mStatement.executeQuery();
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      if (mStatement != null)
      {
        mStatement.close();
        mStatement = null;
      }
    }
    catch (SQLException e)
    {
      throw new IOException(e);
    }
    finally
    {
      // The connection is closed in finally, so it is released even when closing the statement
      // throws; that SQLException then leaves wrapped in an IOException.
      if (mConnection != null)
      {
        mConnection.close();
        mConnection = null;
      }
    }
  }
}
