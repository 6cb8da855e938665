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
 * Reads rows of a mailbox's items in chunks ordered by id, each chunk starting at the offset of the
 * rows the earlier chunks read (QueryExecutor's contract). The table is the mail_item table of the
 * mailbox's group; subclasses give the conditions and bind their values, which come between the
 * mailbox id and lowest id and the chunk size.
 */
public abstract class MailItemQueryExecutor implements QueryExecutor
{
  public static final String ITEM_COLUMNS = "id, type, parent_id, folder_id, index_id, imap_id, date, size, locator, "
    + "blob_digest, unread, flags, tags, tag_names, sender, subject, name, metadata, mod_metadata, change_date, "
    + "mod_content, uuid";

  private final ZimbraDatabase.ConnectionProvider mConnectionProvider;
  protected final Mailbox                         mMailbox;
  private Connection                              mConnection;
  private PreparedStatement                       mStatement;

  protected MailItemQueryExecutor(ZimbraDatabase.ConnectionProvider connectionProvider, Mailbox mailbox)
  {
    mConnectionProvider = connectionProvider;
    mMailbox = mailbox;
  }

  /**
   * The mail_item table (or another table of the group) of the mailbox.
   */
  protected String table(String name)
  {
    int groupId = (mMailbox.getId() % 100 == 0) ? 100 : mMailbox.getId() % 100;
    return "mboxgroup" + groupId + "." + name;
  }

  /**
   * The query: its first two parameters are the mailbox id and the lowest id (ids above 0), its
   * last one the chunk size; the offset follows it.
   */
  protected abstract String query();

  /**
   * Binds the parameters of the conditions from the given index on, and returns the next index.
   */
  protected int bind(PreparedStatement statement, int index) throws SQLException
  {
    return index;
  }

  @Override
  public ResultSet executeQuery(int offset, int chunkSize) throws UnableToObtainDBConnectionError, SQLException
  {
    if (mConnection == null)
    {
      mConnection = mConnectionProvider.getConnection();
    }
    closeStatement();
    mStatement = mConnection.prepareStatement(query() + " OFFSET ?");
    mStatement.setInt(1, mMailbox.getId());
    mStatement.setInt(2, 0);
    int index = bind(mStatement, 3);
    mStatement.setInt(index, chunkSize);
    mStatement.setInt(index + 1, offset);
    return mStatement.executeQuery();
  }

  private void closeStatement() throws SQLException
  {
    if (mStatement != null)
    {
      mStatement.close();
      mStatement = null;
    }
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      closeStatement();
    }
    catch (SQLException e)
    {
      throw new IOException(e);
    }
    finally
    {
      if (mConnection != null)
      {
        mConnection.close();
        mConnection = null;
      }
    }
  }
}
