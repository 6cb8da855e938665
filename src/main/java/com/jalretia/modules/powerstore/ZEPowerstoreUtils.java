/*
 * Static helpers for Powerstore blob upkeep in the mail store database and volumes. Each update
 * helper has buildStatement make an UPDATE of one column of the item or revision table. The helper
 * then binds the new value, the mailbox id, the item id and mod_content, and hands the statement
 * to execute. execute runs it, commits, closes the statement and reports whether any row changed.
 * The other helpers list mailbox ids, format SQL lists, describe a missing blob, check a blob's
 * digest and size against a file, and resolve blob info from a path.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.drive.store.DriveFileName;
import com.jalretia.modules.drive.store.DriveStoreProvider;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.openzal.zal.Connection;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.Pair;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class ZEPowerstoreUtils
{
  private static final Pattern mInfoFromPath = Pattern.compile("(.*)/\\d+/(\\d+)/msg/\\d+/(\\d+)-(\\d+)\\.msg");

  /**
   * Reads each mailbox row's id and group id into pairs, in result order. The finally block closes
   * the result set and statement, and an SQLException still propagates to the caller.
   */
  public static LinkedList<ZxPair<Integer,Integer>> getMailboxIds( Connection conn ) throws SQLException
  {
    final LinkedList<ZxPair<Integer, Integer>> mboxIdList = new LinkedList<>();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = conn.prepareStatement( "select id, group_id from zimbra.mailbox;" );
      rs = stmt.executeQuery();
      while( rs.next() )
      {
        final Integer mboxId = rs.getInt( 1 );
        final Integer mboxGroup = rs.getInt( 2 );
        mboxIdList.add( new ZxPair<>( mboxId, mboxGroup ) );
      }
    }
    finally
    {
      if( rs != null )
        rs.close();
      if( stmt != null )
        stmt.close();
    }
    return mboxIdList;
  }

  public static Boolean updateDbItem(
    final Connection conn,
    final Mailbox mbox,
    final BlobInfoFromDb blob,
    final String volId
  )
  {
    // This overload always targets the table that is not the dumpster table.
    return updateDbItem( conn, mbox, blob, volId, false );
  }

  public static Boolean updateDbItem(
    final Connection conn,
    final Mailbox mbox,
    final BlobInfoFromDb blob,
    final String volId,
    final boolean dumpster
  )
  {
    // JDBC parameters are 1-based. setMailboxId returns the next free index, so the bindings after
    // it follow whatever it bound.
    int p = 1;
    try
    {
      // The column is the volume field named by StoreManagerConst. The dumpster argument chooses
      // the table, and the revision flag decides between the item and revision tables.
      final PreparedStatement stmt = buildStatement( conn, mbox, blob, StoreManagerConst.getVolumeField(), dumpster );

      // Integer.parseInt throws NumberFormatException for a non-numeric volId. That exception is
      // not an SQLException, so it is not caught here and reaches the caller.
      stmt.setInt(p++, Integer.parseInt( volId ));
      p = ZimbraDatabase.setMailboxId( stmt, mbox, p );
      stmt.setInt(p++, blob.getItemId().interpret( ZimbraItemData.ITEM_ID_INTERPRETER ) );
      stmt.setInt(p++, blob.getModContent());

      return execute( conn, stmt, blob );
    }
    catch (final SQLException ex)
    {
      ZELog.powerstore.warn("Error updating volume info of the blob..."+ex.toString());
      return false;
    }
  }

  public static Boolean updateDbItemSize(
    final Connection conn,
    final Mailbox mbox,
    final BlobInfoFromDb blob,
    final long size
  )
  {
    int p = 1;
    try
    {
      // Unlike the volume update, the dumpster table is chosen from the blob's own flag.
      final PreparedStatement stmt = buildStatement( conn, mbox, blob, "size", blob.isDumpster() );

      stmt.setLong(p++, size);
      p = ZimbraDatabase.setMailboxId( stmt, mbox, p );
      stmt.setInt(p++, blob.getItemId().interpret( ZimbraItemData.ITEM_ID_INTERPRETER ) );
      stmt.setInt(p++, blob.getModContent());

      return execute( conn, stmt, blob );
    }
    catch (final SQLException ex)
    {
      ZELog.powerstore.warn("Error updating volume info of the blob..."+ex.toString());
      return false;
    }
  }

  public static Boolean updateDbItemDigest(
    final Connection conn,
    final Mailbox mbox,
    final BlobInfoFromDb blob,
    final String digest
  )
  {
    int p = 1;
    try
    {
      // As with size, the blob's dumpster flag decides which table holds the digest.
      final PreparedStatement stmt = buildStatement( conn, mbox, blob, "blob_digest", blob.isDumpster() );

      stmt.setString(p++, digest);
      p = ZimbraDatabase.setMailboxId( stmt, mbox, p );
      stmt.setInt(p++, blob.getItemId().interpret( ZimbraItemData.ITEM_ID_INTERPRETER ) );
      stmt.setInt(p++, blob.getModContent());

      return execute( conn, stmt, blob );
    }
    catch (final SQLException ex)
    {
      ZELog.powerstore.warn("Error updating volume info of the blob..."+ex.toString());
      return false;
    }
  }

  public static Boolean deleteDbItem(
    final Connection conn,
    final Mailbox mbox,
    final BlobInfoFromDb blob
  )
  {
    return deleteDbItem( conn, mbox.getId(), blob );
  }

  public static Boolean deleteDbItem(
    final Connection conn,
    final int mailboxId,
    final BlobInfoFromDb blob
  )
  {
    int p = 1;
    // The table name is taken from the mailbox group that the mailbox id belongs to.
    final int mailboxGroupId = ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId);
    try
    {
      final StringBuilder sb = new StringBuilder( "DELETE FROM " );
      // Revision rows are matched by item_id and item rows by id. Both also match mod_content, so
      // only that revision's row is deleted.
      if( blob.isRevision() )
        sb.append( ZimbraDatabase.getRevisionTableName( mailboxGroupId, blob.isDumpster() ) );
      else
        sb.append( ZimbraDatabase.getItemTableName( mailboxGroupId, blob.isDumpster() ) );

      sb.append( " WHERE " ).append( ZimbraDatabase.IN_THIS_MAILBOX_AND );

      if( ! blob.isRevision() )
        sb.append( "id = ? AND mod_content = ?" );
      else
        sb.append( "item_id = ? AND mod_content = ?" );

      // The statement is closed inside execute. An SQLException here is logged and gives false.
      final PreparedStatement stmt = conn.prepareStatement( sb.toString() );

      p = ZimbraDatabase.setMailboxId( stmt, mailboxId, p );
      stmt.setInt(p++, blob.getItemId().interpret( ZimbraItemData.ITEM_ID_INTERPRETER ) );
      stmt.setInt(p++, blob.getModContent());

      return execute( conn, stmt, blob );
    }
    catch (final SQLException ex)
    {
      ZELog.powerstore.warn("Error deleting item ..." + ex.toString() );
      return false;
    }
  }

  /**
   * The placeholder order is fixed: the new value, then the mailbox clause's parameters, then the
   * item id, then mod_content. Callers bind in that order. For example, the SQL is "UPDATE <table>
   * SET size = ? WHERE " + IN_THIS_MAILBOX_AND + "id = ? AND mod_content = ?".
   */
  private static PreparedStatement buildStatement(
    final Connection conn,
    final Mailbox mbox,
    final BlobInfoFromDb blob,
    final String column,
    final boolean dumpster
  )
    throws SQLException
  {
    final String table;
    if( blob.isRevision() )
      table = ZimbraDatabase.getRevisionTableName( mbox, dumpster );
    else
      table = ZimbraDatabase.getItemTableName( mbox, dumpster );

    final StringBuilder sb = new StringBuilder()
        .append( "UPDATE " )
        .append( table )
        .append( " SET " )
        .append( column )
        .append( " = ? WHERE " )
        .append( ZimbraDatabase.IN_THIS_MAILBOX_AND );

    if( ! blob.isRevision() )
      sb.append("id = ? AND mod_content = ?");
    else
      sb.append( "item_id = ? AND mod_content = ?" );

    return conn.prepareStatement( sb.toString() );
  }

  public static Boolean execute(
    final Connection conn,
    final PreparedStatement stmt,
    final BlobInfoFromDb blob
  )
  {
    final int numRows;
    try
    {
      // The update is committed right after it runs. On an SQLException the method logs and
      // returns false. The finally block still closes the statement and ignores a ZimbraException
      // from closing.
      numRows = stmt.executeUpdate();
      conn.commit();
      ZELog.powerstore.debug("Updated: "+numRows+" "+ blob.toString());
    }
    catch (final SQLException e)
    {
      ZELog.powerstore.warn("Error updating volume info of the blob..."+e.toString());
      return false;
    }
    finally
    {
      try {
        ZimbraDatabase.closeStatement(stmt);
      } catch (final ZimbraException ignored) {
      }
    }
    // Zero rows means no row matched the id and mod_content. The statement text is logged and the
    // method returns false.
    if (numRows == 0)
    {
      ZELog.powerstore.err("No rows updated with the following query: " + stmt.toString() );
    }
    return numRows > 0;
  }

  /**
   * Each element's toString is joined inside parentheses with no quoting. For example, [1, 2, 3]
   * gives "(1, 2, 3)" and an empty list gives "()".
   */
  public static <T> String listAsSQLString(final List<T> array)
  {
    if( array.isEmpty() )
      return "()";

    final StringBuilder sb = new StringBuilder().append( "(" );
    final int size = array.size();
    for( int i = 0; i < size; i++ )
    {
      sb.append( array.get( i ).toString() );
      if( i != size - 1 )
        sb.append( ", " );
    }
    sb.append( ")" );
    return sb.toString();
  }

  /**
   * Builds a one-line description of the blob's item. If a ZimbraException occurs while reading
   * the item, the default text is returned instead.
   */
  public static String getInfoMissingBlob(final AbstractBlobInfo blob)
  {
    String infos = "No info available for this item.";
    try
    {
      Item item = blob.getMailItem();
      StringBuilder sb = new StringBuilder()
        .append( "Item id: " ).append( item.getId() )
        .append( " - Type: " ).append( Item.getNameForType( item.getType() ) );

      // An item with an empty name is described by its subject instead.
      if( item.getName().isEmpty() )
        sb.append( " - Subject: " ).append( item.getSubject() );
      else
        sb.append( " - Name: " ).append( item.getName() );

      sb.append( " - Revision: " ).append( blob.getModContent() );
      infos = sb.toString();
    }
    catch( final ZimbraException e )
    {
      ZELog.powerstore.warn("Can't retrieve information for this item: "+e.getMessage());
    }
    return infos;
  }

  private static CheckBlobResult isSizeAndDigestEquals(
    final AbstractBlobInfo blob,
    final File fileBlob,
    final Pair<Set<String>, Long> blobInfo
  )
    throws ZxError
  {
    final CheckBlobResult result = new CheckBlobResult(blob);
    final String expectedDigest = blob.getDigest();
    // blobInfo holds the set of computed digests and the number of bytes read. The digest is
    // checked first, and the size is compared only when the expected digest is in the set.
    if (!blobInfo.getFirst().contains(expectedDigest))
    {
      final Iterator<String> digests = blobInfo.getFirst().iterator();
      String message = fileBlob.getPath() + ". Expected: " + expectedDigest + " - Found SHA256: " + digests.next();
      message += " SHA1: " + digests.next();
      message += " SHA384: " + digests.next();

      return new CheckBlobResult(
        CheckBlobResult.Status.SIZE_DIGEST_MISMATCH,
        "Digest Mismatch for file " + message,
        blob
      );
    }
    else if (blob.getSize() != blobInfo.getSecond())
    {
      // A size mismatch reports the expected size, the bytes read, and the file's size on disk
      // from syncAndGet.
      return new CheckBlobResult(
        CheckBlobResult.Status.SIZE_DIGEST_MISMATCH,
        "Size Mismatch for file " + fileBlob.getPath() +
          ". Expected: " + blob.getSize() +
          " - Read: " + blobInfo.getSecond() +
          " - File size: " + fileBlob.size().syncAndGet(),
        blob
      );
    }

    // Both checks passed, so this returns the result built from the blob alone at the start.
    return result;
  }

  public static CheckBlobResult isSizeAndDigestEquals(
    final AbstractBlobInfo blob,
    final File fileBlob
  )
    throws ZxError
  {
    final Pair<Set<String>, Long> blobInfo;
    try
    {
      // Any exception while computing digests becomes a SIZE_DIGEST_MISMATCH result instead of
      // being thrown. Only a ZxError from the comparison step can propagate.
      blobInfo = VfsUtils.computeDigests(fileBlob, blob.getSize());
    }
    catch (final Exception e)
    {
      return new CheckBlobResult(
        CheckBlobResult.Status.SIZE_DIGEST_MISMATCH,
        "Unable to calculate blob digest: " + e.getMessage() + " for item " + blob.getItemId(),
        blob
      );
    }

    return isSizeAndDigestEquals(blob, fileBlob, blobInfo);
  }

  public static CheckBlobResult isSizeAndDigestEquals(
    final DriveBlobInfoFromDb blob,
    final File fileBlob
  )
    throws ZxError
  {
    InputStream inputStream = null;
    GZIPInputStream gzipInputStream = null;
    final Pair<Set<String>, Long> blobInfo;
    try
    {
      // For a Drive blob the digest is taken from the blob's own file. It passes through gzip
      // unless the compression is NO_COMPRESSION, so the digest covers the uncompressed content.
      // fileBlob is used only in the comparison's messages and size report.
      inputStream = blob.getFile().openInputStreamWrapper();
      if (BlobCompression.NO_COMPRESSION.equals(blob.getCompression()))
      {
        blobInfo = VfsUtils.computeUncompressedDigest(inputStream);
      }
      else
      {
        gzipInputStream = new GZIPInputStream(inputStream);
        blobInfo = VfsUtils.computeUncompressedDigest(gzipInputStream);
      }
    }
    catch (final Exception e)
    {
      return new CheckBlobResult(
        CheckBlobResult.Status.SIZE_DIGEST_MISMATCH,
        "Unable to calculate blob digest: " + e.getMessage() + " for item " + blob.getItemId(),
        blob
      );
    }
    finally
    {
      // Either stream may still be null if opening failed, and both are closed quietly.
      ZEUtils.closeQuietly(inputStream, gzipInputStream);
    }

    return isSizeAndDigestEquals(blob, fileBlob, blobInfo);
  }

  public static BlobInfoFromPath getBlobInfoFromPath(
    final StoreAccessorProvider storeAccessorProvider,
    final String volumeId,
    final String path
  )
    throws ZxError
  {
    // The volume id picks the StoreAccessor, which then parses the absolute path into blob info.
    final StoreAccessor storeAccessor = storeAccessorProvider.get(volumeId);
    return storeAccessor.fromPath(new AbsolutePath(path));
  }

  public static BlobInfoFromPath getBlobInfoFromPath(
    final DriveStoreProvider driveStoreProvider,
    final String volumeId,
    final String filename
  )
    throws ZxError
  {
    final DriveFileName driveFileName = DriveFileName.fromName(filename);
    // The info is built from the parsed drive file name, a MailboxData with id -1, and the
    // volume's drive store.
    return new BlobInfoFromPath(new MailboxData(-1), new DriveItemData(driveFileName), driveStoreProvider.get(volumeId));
  }
}
