/*
 * Handles blob-check results for blobs sitting on deleted volumes, either reporting how many were
 * found or, when the operation asks for a database fix, deleting their rows. process() first
 * counts mail and drive results; without the fix flag it stores those counts on the operation
 * context and returns. With the flag it sorts item results and then revision results into plain,
 * dumpster and drive sets, deletes the mail rows on one legacy connection committed at the end,
 * and deletes drive versions through DriveStatements on a connection of its own. Counts of fixed
 * blobs are added to the context, and feedback() is called along the way.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.SimpleCounter;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.powerstore.operations.ZECheckBlobOperation;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.openzal.zal.Connection;
import org.openzal.zal.MailboxData;
import org.openzal.zal.lib.ZimbraDatabase;

public class BlobsOnDeletedVolumeResultProcessor extends BlobResultProcessor {

  /**
   * The NO_FIX keys are set to the counts found, while the FIX keys are added to with the counts
   * of blobs sent for deletion.
   */
  private static final String KEY_TO_INCREMENT_NO_FIX_ZIMBRA = "numBlobsOnDeletedVolumes";
  private static final String KEY_TO_INCREMENT_FIX_ZIMBRA    = "numMissingBlobsDBFixed";
  private static final String KEY_TO_INCREMENT_NO_FIX_DRIVE  = "numDriveBlobsOnDeletedVolumes";
  private static final String KEY_TO_INCREMENT_FIX_DRIVE     = "numMissingDriveBlobsDBFixed";
  private final DriveStatements mDriveStatements;
  /**
   * Running total across the item and revision passes of one fixing process() call.
   */
  private int mZimbraBlobsDeleted;

  public BlobsOnDeletedVolumeResultProcessor( final Connection zimbraConnection,
                                              final ZECheckBlobOperation op,
                                              final CheckBlobResultStore checkBlobResultStore,
                                              final DriveStatements driveStatements) {
    // The inherited lookups that would need a mailbox or the two providers are overridden below to
    // throw.
    super(new MailboxData(-1), zimbraConnection, op, checkBlobResultStore, null, null);
    mDriveStatements = driveStatements;
  }

  /**
   * Counts every item result and every revision result once, by item kind: mail items raise
   * zimbraCounter, drive items raise driveCounter.
   */
  private void countItems( CheckBlobResultStore checkBlobResultStore, final SimpleCounter zimbraCounter, final SimpleCounter driveCounter ) {
    final ItemData.InterpreterNoException<Void> countResultInterpreter = new ItemData.InterpreterNoException<Void>() {
      @Override
      public Void interpret( ZimbraItemData item ) throws RuntimeException {
        zimbraCounter.increment();
        return null;
      }

      @Override
      public Void interpret( DriveItemData item ) throws RuntimeException {
        driveCounter.increment();
        return null;
      }
    };
    checkBlobResultStore.getItemResults().forEach(
      checkBlobResult -> checkBlobResult.getBlobInfo().getItemId().interpret(countResultInterpreter)
    );
    checkBlobResultStore.getRevisionResults().forEach(
      checkBlobResult -> checkBlobResult.getBlobInfo().getItemId().interpret(countResultInterpreter)
    );
  }

  public void process() {

    final SimpleCounter zimbraCounter = new SimpleCounter();
    final SimpleCounter driveCounter = new SimpleCounter();
    final CheckBlobResultStore checkBlobResultStore = getCheckBlobResults();
    Connection connection = null;

    // Counting happens before the flag check, so both the reporting path and the failure path have
    // totals to store.
    countItems( checkBlobResultStore, zimbraCounter, driveCounter );

    if(!mOp.fixDBOnMissingBlob()){
      mOp.getContext().setAttr(KEY_TO_INCREMENT_NO_FIX_ZIMBRA, zimbraCounter.get());
      mOp.getContext().setAttr(KEY_TO_INCREMENT_NO_FIX_DRIVE, driveCounter.get());
      mOp.feedback();
      return;
    }

    try{
      // Reset so that a second fixing call does not build on the previous call's total.
      mZimbraBlobsDeleted = 0;
      connection = ZimbraDatabase.getConnectionLegacy();

      // Items are processed before revisions, and both use the same connection.
      if(checkBlobResultStore.hasItemResults()){
        processItemsResults(checkBlobResultStore, connection);
      }

      if(checkBlobResultStore.hasRevisionResults()){
        processRevisionResults(checkBlobResultStore, connection);
      }

      // Reached only when both passes finish without an exception; an exception skips the commit
      // and the context update and stores the found counts instead.
      connection.commit();
      mOp.getContext().add( KEY_TO_INCREMENT_FIX_ZIMBRA, mZimbraBlobsDeleted );
    }
    catch(Exception e){
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      mOp.getContext().setAttr(KEY_TO_INCREMENT_NO_FIX_ZIMBRA, zimbraCounter.get());
      mOp.getContext().setAttr(KEY_TO_INCREMENT_NO_FIX_DRIVE, driveCounter.get());
      mOp.feedback();
    }
    finally{
      // The connection is closed on every path, and feedback() runs here whatever the outcome.
      if(connection != null){
        connection.close();
      }
      mOp.feedback();
    }
  }

  /**
   * Fills the %d placeholder with the mailbox group, e.g. group 7 turns mboxgroup%d.mail_item into
   * mboxgroup7.mail_item.
   */
  private String buildQuery( final String query, final int mboxgroup ) {
    return String.format( query, mboxgroup );
  }

  private String dumpsterOrNot( final boolean dumpster ) {
    if( dumpster ) {
      return "_dumpster ";
    }
    return " ";
  }

  private String itemOrRevisionTable( final boolean revision ) {
    if( revision ) {
      return ".revision";
    }
    return ".mail_item";
  }

  private String itemOrRevisionField( final boolean revision ) {
    if( revision ) {
      return " item_id ";
    }
    return " id ";
  }

  /**
   * Builds a parameterized delete with the group number left as %d. For example dumpster=true,
   * revision=false gives DELETE FROM mboxgroup%d.mail_item_dumpster WHERE mailbox_id = ? AND
   * mod_content = ? AND id = ?, while revision=true targets the revision table and matches on
   * item_id instead of id.
   */
  private String buildTemplateQuery( final boolean dumpster, final boolean revision ) {
    return "DELETE FROM mboxgroup%d".concat(itemOrRevisionTable(revision)).concat(dumpsterOrNot(dumpster)).concat(" WHERE mailbox_id = ? AND mod_content = ? AND ").concat(itemOrRevisionField(revision)).concat(" = ?") ;
  }

  /**
   * Binds mailbox id, mod content and item id to the three placeholders in that order. Only the
   * mail item case of the interpreter is written; blobs reach here only from the plain and
   * dumpster sets, which hold mail items alone. The statement is closed even if execution fails.
   */
  private void executeQuery( final Connection connection, final String query, final BlobInfoDeletedVolume info )
    throws SQLException {
    final String currentQuery = buildQuery(query, info.getMailboxGroup());
    PreparedStatement stmt = null;

    try{
      stmt = connection.prepareStatement(currentQuery);

      int pos = 1;
      stmt.setInt(pos++, info.getMailboxData().getId());
      stmt.setInt(pos++, info.getModContent());
      stmt.setInt(pos++, info.getItemId().interpret( new ItemData.InterpreterNoException<Integer>() {
        @Override
        public Integer interpret( ZimbraItemData item ) throws RuntimeException {
          return item.getId();
        }
      } ));
      stmt.execute();
    }
    finally{
      ZimbraDatabase.closeStatement(stmt);
    }
  }

  private void processResults(Connection connection, String query, final Collection<BlobInfoDeletedVolume> info) throws SQLException {

    for(BlobInfoDeletedVolume blobInfo: info) {
      executeQuery(connection, query, blobInfo);
    }
  }

  /**
   * Puts one result into exactly one of the three sets: drive items into drive, mail items by
   * their dumpster flag. The cast requires each result's blob info to be a BlobInfoDeletedVolume,
   * otherwise a ClassCastException is thrown. Since the sets are HashSets, equal infos are deleted
   * only once.
   */
  private void blobsDiversification(final  CheckBlobResult checkBlobResult, final  Collection<BlobInfoDeletedVolume> notDumpster, final Collection<BlobInfoDeletedVolume> dumpster, final Collection<BlobInfoDeletedVolume> drive) {
    final BlobInfoDeletedVolume blob = (BlobInfoDeletedVolume) checkBlobResult.getBlobInfo();
    checkBlobResult.getBlobInfo().getItemId().interpret( new ItemData.InterpreterNoException<Void>() {
      @Override
      public Void interpret( final ZimbraItemData zimbraItem ) throws RuntimeException {
        if( blob.isDumpster() ) {
          dumpster.add( blob );
        } else {
          notDumpster.add( blob );
        }
        return null;
      }

      @Override
      public Void interpret( final DriveItemData driveItem ) throws RuntimeException {
        drive.add( blob );
        return null;
      }
    } );
  }

  /**
   * Works like processItemsResults but on revision results, so the deletes target the revision
   * tables and match on item_id.
   */
  private void processRevisionResults(final CheckBlobResultStore checkBlobResults, final Connection connection) throws SQLException, DriveException {
    final Collection<BlobInfoDeletedVolume> notDumpster = new HashSet<>();
    final Collection<BlobInfoDeletedVolume> dumpster    = new HashSet<>();
    final Collection<BlobInfoDeletedVolume> drive       = new HashSet<>();
    checkBlobResults.getRevisionResults().forEach(
      ( CheckBlobResult revision ) -> blobsDiversification( revision, notDumpster, dumpster, drive )
    );

    processResults( connection, true, notDumpster, dumpster, drive );
  }

  /*
   * add - to show with feedback() -
   * the modification on the database,
   * after the commit
   */
  private void processItemsResults(final CheckBlobResultStore checkBlobResults, final Connection connection) throws SQLException, DriveException {

    final Collection<BlobInfoDeletedVolume> notDumpster = new HashSet<>();
    final Collection<BlobInfoDeletedVolume> dumpster    = new HashSet<>();
    final Collection<BlobInfoDeletedVolume> drive       = new HashSet<>();
    checkBlobResults.getItemResults().forEach(
      ( CheckBlobResult item ) -> blobsDiversification( item, notDumpster, dumpster, drive )
    );

    processResults( connection, false, notDumpster, dumpster, drive );
  }

  /**
   * Deletes plain rows, then dumpster rows, then drive versions; an SQLException stops the
   * remaining steps and leaves it to the catch in process().
   */
  private void processResults(
    final Connection connection,
    final boolean isRevision,
    final Collection<BlobInfoDeletedVolume> notDumpster,
    final Collection<BlobInfoDeletedVolume> dumpster,
    final Collection<BlobInfoDeletedVolume> drive
  ) throws SQLException, DriveException {
    String query = buildTemplateQuery(false, isRevision);
    processResults(connection, query, notDumpster);

    query = buildTemplateQuery(true, isRevision);
    processResults(connection, query, dumpster);

    // Counts the number of blobs sent for deletion, not the number of rows actually deleted.
    mZimbraBlobsDeleted += notDumpster.size() + dumpster.size();
    mOp.feedback();
    processDriveResults( drive );
    mOp.feedback();
  }

  /**
   * Deletes each drive blob's version, then runs one cleanup of nodes left without revisions, even
   * when the set is empty. The connection comes from DriveStatements and is closed quietly in
   * finally; the drive counter is added to only if every step succeeds. As both the item and
   * revision passes call this, the counter grows across the two calls.
   */
  public void processDriveResults( final Collection<BlobInfoDeletedVolume> blobs )
    throws SQLException, DriveException {
    final DbHelper.DbConnection dbConnection;
    DbHelper.DbConnection tempConnection = null;
    try {
      tempConnection = mDriveStatements.beginConnection();
      for( BlobInfoDeletedVolume blob : blobs ) {
        final DbHelper.DbConnection finalDbConnection = tempConnection;
        // Only the drive item case is written; callers pass sets built by blobsDiversification,
        // which hold drive items only.
        blob.getItemId().interpret( new ItemData.Interpreter<Void, SQLException>() {
          @Override
          public Void interpret( final DriveItemData item ) throws SQLException {
            mDriveStatements.deleteVersion( finalDbConnection, item.getId(), item.getVersion() );
            return null;
          }
        } );
      }
      mDriveStatements.deleteNodeWithoutRevisions( tempConnection );
    } finally {
      dbConnection = tempConnection;
      ZEUtils.closeQuietly( dbConnection );
    }
    mOp.getContext().add( KEY_TO_INCREMENT_FIX_DRIVE, blobs.size() );
  }

  // throws not implemented errors
  @Override
  protected ArrayList<BlobInfoFromPath> retrieveBlobInfoFromFs(final AbstractBlobInfo blobToSearch) {
    throw new UnsupportedOperationException();
  }

  // throws not implemented errors
  @Override
  protected ArrayList<BlobInfoFromDb> retrieveBlobInfoFromDb(final String query, final boolean isRevision, final boolean isDumpster) {
    throw new UnsupportedOperationException();
  }

  // throws not implemented errors
  @Override
  protected MailboxData getMailboxData() {
    throw new UnsupportedOperationException();
  }

}
