/*
 * Pages through every row that has a blob digest on one volume. It scans the mail_item table of
 * each mailbox group first, then the revision table of each group. executeQuery keeps one
 * connection and one prepared statement open across calls. When a table yields no rows, it
 * advances through createNextQuery and retries with the same start, offset so that each table is
 * read from zero. close releases both resources.
 */
package com.jalretia.modules.backup.operations;

import com.tordara.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.lib.sql.QueryExecutor;
import com.jalretia.utils.ResultSetOneResultWrapper;
import com.jalretia.zxcli.utils.EmptyResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.Connection;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class BlobsQueryExecutor implements QueryExecutor
{
  /**
   * id is aliased to item_id so that both templates yield the column names BlobResultParser reads.
   * %s becomes the mailbox group schema, and LIMIT takes an offset and then a row count.
   */
  private final String mSqlTemplate =
      "SELECT mailbox_id, id AS item_id, size, mod_content, blob_digest FROM %s.mail_item " +
      " WHERE " + StoreManagerConst.getVolumeField() + " = ? AND blob_digest IS NOT NULL LIMIT ?,?;";

  private final String mSqlRevisionTemplate =
      "SELECT mailbox_id,       item_id, size, mod_content, blob_digest FROM %s.revision " +
      " WHERE " + StoreManagerConst.getVolumeField() + " = ? AND blob_digest IS NOT NULL LIMIT ?,?;";

  private final ZimbraDatabase.ConnectionProvider mConnectionProvider;
  private final MailboxManager mMailboxManager;
  private final String mVolumeIdentifier;
  private final Set<Integer> mMailboxGroupSet;


  private Connection mConnection;
  private PreparedStatement mStatement;
  private Iterator<Integer> mMailboxGroupIterator;
  private boolean mLoadNextStatement;
  private boolean mIteratingOverRevisions;
  private String mCurrentQuery;
  /**
   * This is the caller-side start at which the current table began; later starts subtract it to
   * get the table's own offset.
   */
  private int mLastStartBeforeChangingQuery;

  public BlobsQueryExecutor(
      ZimbraDatabase.ConnectionProvider connectionProvider,
      MailboxManager mailboxManager,
      String volumeIdentifier
  )
  {
    mConnection= null;
    mStatement = null;
    mConnectionProvider = connectionProvider;
    mMailboxManager = mailboxManager;
    mVolumeIdentifier = volumeIdentifier;
    mMailboxGroupSet = mMailboxManager.getMailboxGroupSet();
    mMailboxGroupIterator = mMailboxGroupSet.iterator();
    mIteratingOverRevisions = false;
    mLastStartBeforeChangingQuery = 0;
    mCurrentQuery = "";
    mLoadNextStatement = true;
  }

  @Override
  public ResultSet executeQuery(int start, int size)
      throws UnableToObtainDBConnectionError, SQLException
  {
    // With no mailbox groups, createNextQuery would have no group to name, so an empty result is
    // returned before any connection is opened.
    if(mMailboxGroupSet.isEmpty())
    {
      return new EmptyResultSet();
    }

    if(mConnection == null)
    {
      mConnection = mConnectionProvider.getConnection();
    }
    // mStatement can be null without a table change after close(). In that case the current query
    // is prepared again and the offset base is kept.
    if(mLoadNextStatement || mStatement == null)
    {
      if(mLoadNextStatement)
      {
        mCurrentQuery = createNextQuery();
        mLastStartBeforeChangingQuery = start;
      }
      mStatement = mConnection.prepareStatement(mCurrentQuery);
      mStatement.setString(1, mVolumeIdentifier);
      mLoadNextStatement = false;
    }

    // Example: pages of 100 at starts 0 and 100 come from the first table. At start 200 that table
    // is empty, so the next table is loaded with base 200 and realStart is 0.
    int realStart = start - mLastStartBeforeChangingQuery; //begin with 0 on every queried table
    mStatement.setInt(2, realStart);
    mStatement.setInt(3, size);
    ResultSet rs = mStatement.executeQuery();
    // rs.next() tests for rows, and the result set is then handed on with its cursor already on
    // the first row.
    if(!rs.next())
    {
      if(hasAnotherQuery())
      {
        mStatement.close();
        mStatement = null;
        mLoadNextStatement = true;
        // The call recurses once for each empty table in a row, and it ends with an empty result
        // after the last revision table.
        return executeQuery(start, size);
      }
      return new EmptyResultSet();
    }
    return new ResultSetOneResultWrapper(rs);
  }


  private boolean hasAnotherQuery()
  {
    // True while mail_item groups remain or the revision pass has not started; false only after
    // the last group of the revision pass has been taken.
    if(mMailboxGroupIterator.hasNext())
    {
      return true;
    }
    if(!mIteratingOverRevisions)
    {
      return true;
    }
    return false;
  }

  private String createNextQuery()
  {
    if(!hasAnotherQuery())
    {
      throw new RuntimeException();
    }

    // after all mail_item tables, go through the revision tables of every group
    if(!mMailboxGroupIterator.hasNext())
    {
      mIteratingOverRevisions = true;
      mMailboxGroupIterator = mMailboxGroupSet.iterator();
    }


    String rawQuery = mIteratingOverRevisions ? mSqlRevisionTemplate : mSqlTemplate;
    // Groups are named mboxgroup plus the group number from the set, so group 3 becomes
    // mboxgroup3.
    String currentMboxGroup = "mboxgroup" + mMailboxGroupIterator.next().toString();
    return String.format(rawQuery, currentMboxGroup  );
  }

  @Override
  public void close()
  {
    // Close failures are ignored and the fields are nulled either way. close can therefore be
    // repeated, and a later executeQuery opens fresh resources.
    if(mStatement != null)
    {
      try
      {
        mStatement.close();
      }
      catch ( SQLException ignore )
      {
      }
      mStatement = null;
    }
    if(mConnection != null)
    {
      try
      {
        mConnection.close();
      }
      catch ( ZimbraException ignore )
      {
      }
      mConnection = null;
    }
  }
}
