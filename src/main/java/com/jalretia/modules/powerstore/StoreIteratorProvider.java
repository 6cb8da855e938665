/*
 * Reads every blob row of one mailbox on one volume into a list over a single connection, then
 * returns an iterator over that list. The four table queries run in turn, live items, dumpster
 * items, revisions and dumpster revisions, so the list keeps that order. The connection is closed
 * before returning, so the iterator holds no database resource.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.CloseableIteratorStub;
import com.jalretia.lib.DatabaseAccessor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Connection;
import org.openzal.zal.MailboxData;
import org.openzal.zal.ZimbraConnectionProvider;

/**
 * Lists from the database the blobs one mailbox keeps on one volume: its items and their
 * revisions, live and in the dumpster.
 */
@Singleton
public class StoreIteratorProvider
{
  private final ZimbraConnectionProvider mZimbraConnectionProvider;

  @Inject
  public StoreIteratorProvider(ZimbraConnectionProvider zimbraConnectionProvider)
  {
    mZimbraConnectionProvider = zimbraConnectionProvider;
  }

  public CloseableIterator<BlobInfoFromDb> getZimbraBlobsIterator(MailboxData mailboxData, StoreAccessor storeAccessor)
    throws SQLException
  {
    List<BlobInfoFromDb> blobs = new ArrayList<>();
    Connection connection = null;
    try
    {
      connection = mZimbraConnectionProvider.getConnection();
      addBlobs(connection, blobs, mailboxData, storeAccessor, "mail_item", "id", false, false);
      addBlobs(connection, blobs, mailboxData, storeAccessor, "mail_item_dumpster", "id", false, true);
      // Revision tables key their rows by item_id and mark their entries as revisions.
      addBlobs(connection, blobs, mailboxData, storeAccessor, "revision", "item_id", true, false);
      addBlobs(connection, blobs, mailboxData, storeAccessor, "revision_dumpster", "item_id", true, true);
    }
    finally
    {
      // Runs even when a query throws; the SQLException then propagates after the connection is
      // closed.
      DatabaseAccessor.quietClose(connection);
    }
    return new CloseableIteratorStub<>(blobs.iterator());
  }

  private void addBlobs(
    Connection connection,
    List<BlobInfoFromDb> blobs,
    MailboxData mailboxData,
    StoreAccessor storeAccessor,
    String table,
    String idColumn,
    boolean revision,
    boolean dumpster
  ) throws SQLException
  {
    // Mailboxes are spread over 100 groups, as in BlobsIterator.
    String group = "mboxgroup" + (((mailboxData.getId() - 1) % 100) + 1);
    // Example: mailbox 150 is read from mboxgroup50 and mailbox 100 from mboxgroup100. Only the
    // mailbox id and the volume id are bound; rows with no digest are skipped.
    PreparedStatement statement = connection.prepareStatement(
      "SELECT " + idColumn + ", mod_content, blob_digest, size FROM " + group + "." + table +
        " WHERE mailbox_id = ? AND locator = ? AND blob_digest IS NOT NULL"
    );
    try
    {
      statement.setInt(1, mailboxData.getId());
      statement.setString(2, storeAccessor.getVolumeId());
      ResultSet resultSet = statement.executeQuery();
      try
      {
        while (resultSet.next())
        {
          // Column 2, mod_content, becomes the item's revision; size is column 4 and digest column
          // 3, so the constructor order differs from the SELECT order.
          blobs.add(new BlobInfoFromDb(
            mailboxData,
            new ZimbraItemData(resultSet.getInt(1), resultSet.getInt(2), revision),
            resultSet.getLong(4),
            resultSet.getString(3),
            dumpster,
            storeAccessor
          ));
        }
      }
      finally
      {
        resultSet.close();
      }
    }
    finally
    {
      statement.close();
    }
  }
}
