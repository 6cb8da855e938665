/*
 * Finds where a mail or drive item's blobs live, from database rows and by scanning local store
 * volumes, as shared groundwork for blob-check result processors. Subclasses supply process(); the
 * base version throws. Database lookups run a caller-supplied select and turn each row into a
 * BlobInfoFromDb, resolving the store accessor through the provider. File system lookups branch on
 * the item kind through an interpreter: mail items are matched by a file name pattern under each
 * local mailbox directory, and drive items by walking a drive directory on each local volume's
 * VFS. Both file system searches pass over volumes that skipVolume rejects.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.walker.DirectoryWalker;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.operations.ZECheckBlobOperation;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.openzal.zal.Connection;
import org.openzal.zal.MailboxData;
import org.openzal.zal.StoreVolume;

@SuppressWarnings("WeakerAccess")
public abstract class BlobResultProcessor {

  protected static final String MAIL_ITEM           = "mail_item";
  protected static final String MAIL_ITEM_DUMPSTER  = "mail_item_dumpster";
  protected static final String REVISION            = "revision";
  protected static final String REVISION_DUMPSTER   = "revision_dumpster";

  protected final ZECheckBlobOperation  mOp;
  private final   MailboxData           mMboxData;
  private final   Connection            mConnection;
  private final   CheckBlobResultStore  mCheckBlobResultStore;
  private final StoreAccessorProvider   mStoreAccessorProvider;
  private final DriveStoreProvider      mDriveStoreProvider;

  public BlobResultProcessor(final MailboxData mboxData,
                             final Connection zimbraConnection,
                             final ZECheckBlobOperation op,
                             final CheckBlobResultStore checkBlobResultStore,
                             final StoreAccessorProvider storeAccessorProvider,
                             DriveStoreProvider driveStoreProvider) {
    mMboxData              = mboxData;
    mConnection            = zimbraConnection;
    mOp                    = op;
    mCheckBlobResultStore  = checkBlobResultStore;
    mStoreAccessorProvider = storeAccessorProvider;
    mDriveStoreProvider    = driveStoreProvider;
  }

  protected MailboxData getMailboxData() {
    return mMboxData;
  }

  protected ZELegacyOperationContext getContext() {
    return mOp.getContext();
  }

  protected Integer getMailboxGroup() {
    return mMboxData.getSchemaGroupId();
  }

  private Connection getConnection() {
    return mConnection;
  }

  protected CheckBlobResultStore getCheckBlobResults() {
    return mCheckBlobResultStore;
  }

  @SuppressWarnings("unused")
  public void process() {
    throw new UnsupportedOperationException("Not implemented!");
  }

  /**
   * Runs the given select query and builds a blob info for each row.
   * Rows that cannot be converted are skipped.
   *
   * @param  query        Select query for the right database.
   * @param  isRevision   Specifies if the searched blob item or a revision
   * @param  isDumpster   Specifies if looks in the dumpster.
   * @return The blob infos read from the database
   */
  protected ArrayList<BlobInfoFromDb> retrieveBlobInfoFromDb(final String query, final boolean isRevision, final boolean isDumpster) throws SQLException {

    final ArrayList<BlobInfoFromDb> infos = new ArrayList<>();
    // The statement and result set are closed by try-with-resources, and the list is returned even
    // when no row matches.
    try (java.sql.PreparedStatement stmt = this.getConnection().prepareStatement(query);
         final ResultSet rs = stmt.executeQuery()) {
    BlobInfoFromDb info;
    while (rs.next()) {
      try {
        // Columns are read by position, so the query must select at least six columns in this
        // order: item id, volume id as a short, a long, an int, a string, then the mailbox id. The
        // volume id's decimal text is the key for the store accessor provider, e.g. a short 3
        // becomes "3".
        info = new BlobInfoFromDb(
          new MailboxData( rs.getInt(6) ),
          new ZimbraItemData( rs.getInt(1), rs.getInt(4), isRevision ),
          rs.getLong(3),
          rs.getString(5),
          isDumpster,
          mStoreAccessorProvider.get(String.valueOf(rs.getShort(2)))
        );
        infos.add(info);
      } catch (final Exception e) {
        continue;
      }
    }
    }
    return infos;
  }

  /**
   * Looks for the blobs of the given item on the local volumes of the file system.
   *
   * @param  blobToSearch  Blob information on searched message
   * @return A list of blob infos of the files found for the item of the param
   */
  protected ArrayList<BlobInfoFromPath> retrieveBlobInfoFromFs(final AbstractBlobInfo blobToSearch) {
     return blobToSearch.getItemId().interpret( new ItemData.InterpreterNoException<ArrayList<BlobInfoFromPath>>() {
       @Override
       public ArrayList<BlobInfoFromPath> interpret(final ZimbraItemData item) throws RuntimeException {
         final ArrayList<BlobInfoFromPath> infos = new ArrayList<>();
         // Matches names that start with the item id's string form followed by a dash and end in
         // .msg; e.g. if the id renders as 257, it accepts 257-4.msg but not 2570-4.msg.
         final FilenameFilter filter = new WildcardFileFilter(blobToSearch.getItemId() + "-*.msg");
         for (final StoreVolume volume : StoreVolume.getAll()) {
           if( skipVolume(volume) ) {
             continue;
           }
           // Each remaining volume is asked for this mailbox's directory, and a volume where that
           // directory does not exist is passed over.
           final String mailboxPath = volume.getMailboxDir(blobToSearch.mMailboxData.getId(), volume.getType());

           final File mailboxDirectory = new File(mailboxPath);
           if (!mailboxDirectory.exists()) {
             continue;
           }

           // Only the immediate subdirectories of the mailbox directory are searched; files lying
           // directly in it or nested deeper are not looked at.
           for (final String subDirPath : mailboxDirectory.list(DirectoryFileFilter.INSTANCE)) {
             final File dirPath = new File(mailboxPath + File.separator + subDirPath);

             for (final String fileFound : dirPath.list(filter)) {
               final String foundFilePath = dirPath.getPath() + File.separator + fileFound;

               try {
                 // A path the utility cannot turn into a blob info is logged as a warning and
                 // skipped, so the other matches are still returned.
                 final BlobInfoFromPath info = ZEPowerstoreUtils.getBlobInfoFromPath(mStoreAccessorProvider, volume.getId(), foundFilePath);
                 infos.add(info);
               } catch (final ZxError error) {
                 ZELog.powerstore.warn(error.getMessage());
               }
             }
           }
         }
         return infos;
       }

       @Override
       public ArrayList<BlobInfoFromPath> interpret(DriveItemData item) throws RuntimeException {
         ArrayList<BlobInfoFromPath> blobsFromPath = new ArrayList<>();
         for( StoreVolume volume : StoreVolume.getAll() ) {
           if( skipVolume( volume ) ) {
             continue;
           }

           try {
             final String volumeId = volume.getId();
             final StoreAccessor driveStore = mDriveStoreProvider.get( volumeId );
             // Drive blobs are looked for only under the "drive" directory at the root of each
             // volume's VFS.
             final Directory driveRoot = driveStore.getVfs().getRoot().resolveDirectory( "drive" );
             if( driveRoot.exists().syncAndGet() ) {
                DriveFileWithCertainNameWalker walker =
                  new DriveFileWithCertainNameWalker( item.getId(), mDriveStoreProvider, volumeId );
                blobsFromPath.addAll( walker.doInspectDirectory( driveRoot ) );
             }
           } catch(Exception e) {
             ZELog.powerstore.warn( ZEUtils.exceptionToString( e ) );
           }
         }
         return blobsFromPath;
       }
     });
  }

  /**
   * Returns true for volumes neither search should scan; because || stops at the first true
   * operand, the accessor lookup only runs for volumes whose type is not 10.
   */
  private boolean skipVolume( StoreVolume volume ) {
    return
      // skip index volume
      volume.getType() == 10 ||
      // skip remote volume
      !StoreType.LOCAL.equals( mStoreAccessorProvider.get( volume.getId() ).getType() ) ;
  }

  /**
   * Collects blob infos for VFS files whose name equals the given item id, walking below a start
   * directory.
   */
  private static class DriveFileWithCertainNameWalker extends DirectoryWalker<BlobInfoFromPath> {

    private final String             mName;
    private final String             mVolumeId;
    private final DriveStoreProvider mProvider;

    public DriveFileWithCertainNameWalker( String name, DriveStoreProvider provider, String volumeId ) {
      mName = name;
      mProvider = provider;
      mVolumeId = volumeId;
    }

    @Override
    protected void handleFile( com.jalretia.lib.vfs.File file, int depth, Collection<BlobInfoFromPath> results ) throws VfsError {
      // The name must match in full, and the info is built from the volume id and that name alone.
      // A ZxError is rethrown as VfsError, which ends the whole walk.
      if( file.getName().equals( mName ) ) {
        try {
          results.add( ZEPowerstoreUtils.getBlobInfoFromPath( mProvider, mVolumeId, mName ) );
        } catch( ZxError error ) {
          throw new VfsError( error );
        }
      }
    }

    /**
     * Results go into a HashSet, so equal infos are kept once. If the walk fails, the error is
     * logged and an empty set is returned, discarding anything already collected.
     */
    Collection<BlobInfoFromPath> doInspectDirectory( Directory directory ) {
      final Collection<BlobInfoFromPath> blobs = new HashSet<BlobInfoFromPath>();
      try{
        walk( directory, blobs );
        return blobs;
      } catch ( VfsError vfsError ) {
        ZELog.powerstore.err( ZEUtils.exceptionToString( vfsError ) );
      }
      return Collections.emptySet();
    }
  }
}
