/*
 * Copies one mail item, sent as a container, into the local mailbox database, and pulls the blobs
 * it refers to. On the sending side, buildMessage adds the account id, the action name, the local
 * server id and store descriptors to the item container. On the receiving side, internalReplicate
 * reads those keys back and writes the mail_item row. Depending on the item type and the keys
 * present, it then writes appointment, revision, data-source and tagged-item rows on the same
 * connection, with foreign-key checks switched off meanwhile. insertRevisions and
 * insertTaggedItems commit by themselves, so a later rollback can only undo rows they have not yet
 * committed.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.modules.ha.BlobReplicaManager;
import com.jalretia.modules.ha.HAVolumesMapper;
import com.jalretia.modules.powerstore.ZimbraItemData;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Each message carries a single item plus the related rows that belong to it; the type parameter
 * is the account and item container that buildMessage receives.
 */
public class HAZimbraMailItemWithRelatedTables
  extends HAZimbraAction<Pair<Account, IContainer>>
{

  /**
   * Written into every built message under "action", so the receiving side can tell which handler
   * the message is for.
   */
  public static final String NAME                 = "zimbraItemForScan";
  /**
   * The %s becomes the table name from qualifyTableName. REPLACE INTO overwrites any row with the
   * same key, so replaying the same item rewrites it rather than failing. The 25 placeholders
   * follow this column order, and the set calls in internalReplicate must bind them in exactly
   * this order.
   */
  private static final String MAIL_ITEM_QUERY =
    "REPLACE INTO %s (mailbox_id, id, type, parent_id, folder_id, prev_folders, index_id,"
    + " imap_id, date, size, locator, blob_digest, unread, flags, tags,"
    + " tag_names, sender, recipients, subject, name, metadata, mod_metadata,"
    + " change_date,mod_content, uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
    + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String REVISION_QUERY =
    "REPLACE INTO %s (mailbox_id, item_id, version, date, size, locator, blob_digest,"
    + " name, metadata, mod_metadata, change_date,mod_content) VALUES (?, ?, ?, ?, ?, ?, ?," +
    " ?, ?, ?, ?, ?)";
  private static final String APPOINTMENT_QUERY =
    "REPLACE INTO %s (mailbox_id, uid, item_id, start_time, end_time) VALUES (?, ?, ?, ?, ?)";
  private static final String DATASOURCE_QUERY =
    "REPLACE INTO %s (mailbox_id, data_source_id, item_id, folder_id, remote_id, metadata) VALUES"
    + " (?, ?, ?, ?, ?, ?)";
  private static final String TAGGED_ITEM_QUERY =
    "REPLACE INTO %s (mailbox_id, tag_id, item_id) VALUES (?, ?, ?)";
  /**
   * A MySQL session setting; while it is 0, child rows can be written before or without their
   * parent rows.
   */
  private static final String DISABLE_FOREIGN_KEYS_CHECKS = "SET FOREIGN_KEY_CHECKS=0;";
  private static final String ENABLE_FOREIGN_KEYS_CHECKS  = "SET FOREIGN_KEY_CHECKS=1;";
  protected final Provisioning               provisioning;
  protected final ZimbraDatabaseHelper       zimbraDatabaseHelper;
  protected final HAVolumesMapper            volumesMapper;
  protected final BlobReplicaManager         blobReplicaManager;
  protected final MailItemDumper             mailItemDumper;
  private final   HAUpdateFlags              updateFlags;

  @Inject
  public HAZimbraMailItemWithRelatedTables( MailboxManager mailboxManager,
                                            Provisioning provisioning,
                                            ZimbraDatabaseHelper zimbraDatabaseHelper,
                                            HAVolumesMapper volumesMapper,
                                            BlobReplicaManager blobReplicaManager,
                                            MailItemDumper mailItemDumper,
                                            HAUpdateFlags updateFlags
  )
  {
    super( mailboxManager, provisioning );
    this.provisioning = provisioning;
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
    this.volumesMapper = volumesMapper;
    this.blobReplicaManager = blobReplicaManager;
    this.mailItemDumper = mailItemDumper;
    this.updateFlags = updateFlags;
  }

  @Override
  protected void internalReplicate( IContainer singleItemContainer, Mailbox mbox )
  {
    // Set by buildMessage to the sending server's id; null here makes the locator branch throw at
    // requireNonNull.
    String server = singleItemContainer.getOrDefault( "source-server", null );
    int    mboxId         = mbox.getId();
    // The container must hold "id" as a Long or this cast throws; intValue keeps only the low 32
    // bits.
    int itemIdInt = ((Long) singleItemContainer.get( "id" )).intValue();
    ZELog.backup.info(
      "Insert zimbra item " + itemIdInt + " in mailbox " + mboxId + " from scan" );
    // The lambda's outcome goes to getOrThrow, so any exception escaping it, including the wrapped
    // one from the catch, reaches the caller of internalReplicate.
    zimbraDatabaseHelper.withConnection( ( connection ) -> {
      Try.of( () -> {
        // The returned Try is never inspected, so a failure to disable the checks is ignored and
        // the insert still goes ahead.
        try( PreparedStatement fkStatement = connection.prepareStatement( DISABLE_FOREIGN_KEYS_CHECKS ) ) {
          return fkStatement.execute();
        }
      } );
      PreparedStatement statement = connection.prepareStatement(
        String.format( MAIL_ITEM_QUERY, qualifyTableName( ZimbraDatabase.getMailboxGroupFromMailboxId( mboxId ), "mail_item" ) ) );
      try {
        // idx starts at 1 and each column takes exactly one slot in either branch; a branch that
        // skipped or doubled the increment would shift every later value into the wrong column.
        int idx = 1;
        statement.setInt( idx++, mboxId );
        statement.setInt( idx++, itemIdInt );
        byte type = ((Long) singleItemContainer.get( "type" )).byteValue();
        statement.setInt( idx++, type );
        Long parentId = singleItemContainer.getOrDefault( "parent_id", null );
        // A parent_id of 0 or below is stored as NULL, the same as a missing one.
        if( Objects.nonNull( parentId ) && parentId > 0 ) {
          statement.setInt( idx++, parentId.intValue() );
        } else {
          statement.setNull( idx++, Types.INTEGER );
        }
        Long folderId = singleItemContainer.getOrDefault( "folder_id", null );
        if( Objects.nonNull( folderId ) ) {
          statement.setInt( idx++, folderId.intValue() );
        } else {
          statement.setNull( idx++, Types.INTEGER );
        }
        String prevFolders = singleItemContainer.getOrDefault( "prev_folders", null );
        if( Objects.nonNull( prevFolders ) ) {
          statement.setString( idx++, prevFolders );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        // index_id stays null for these item types
        switch( type ) {
          case -1:
          case 1:
          case 2:
          case 3:
          case 4:
          case 10:
          case 12:
          case 13:
            statement.setNull( idx++, Types.INTEGER );
            break;
          default:
            statement.setInt( idx++, 0 );
            break;
        }
        Long imapId = singleItemContainer.getOrDefault( "imap_id", null );
        if( Objects.nonNull( imapId ) ) {
          statement.setInt( idx++, imapId.intValue() );
        } else {
          statement.setNull( idx++, Types.INTEGER );
        }
        statement.setInt( idx++, ((Long) singleItemContainer.get( "date" )).intValue() );
        statement.setLong( idx++, (Long) singleItemContainer.get( "size" ) );
        // With a locator, the column gets the locator as remapped by volumesMapper for the source
        // server. The blob fetch failures are only logged, so the row is written even when the
        // blob could not be retrieved.
        String locator = singleItemContainer.getOrDefault( "locator", null );
        if( Objects.nonNull( locator ) ) {
          statement.setString(
            idx++,
            volumesMapper.map( Objects.requireNonNull( server ), locator )
          );
          Server serverObj = ZEUtils.getServerByNameOrId( provisioning, server );
          Try.of( () -> {
            blobReplicaManager.retrieveBlob(
              mbox.getMailboxData(),
              new ZimbraItemData(
                itemIdInt,
                ((Long) singleItemContainer.get( "mod_content" )).intValue()
              ),
              volumesMapper.map( serverObj, locator ),
              (String) singleItemContainer.get( "blob-path" ),
              (IContainer) singleItemContainer.get( "store-descriptor" ),
              serverObj
            );
            return null;
          } ).ifFailure( e -> ZELog.ha.err( ZEUtils.exceptionToString( e ) ) );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        String blobDigest = singleItemContainer.getOrDefault( "blob_digest", null );
        if( Objects.nonNull( blobDigest ) ) {
          statement.setString( idx++, blobDigest );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        // Stays 0 for types without an unread count; this 0 is also what updateFlags receives for
        // them.
        int unread = 0;
        switch( type ) {
          // Only types 16, 1 and 5 read "unread" and must carry it as a Long; every other type
          // gets NULL in the column.
          case 16: //fallthrough
          case 1: //fallthrough
          case 5:
            unread = ((Long) singleItemContainer.get( "unread" )).intValue();
            statement.setInt( idx++, unread );
            break;
          default:
            statement.setNull( idx++, Types.INTEGER );
        }
        statement.setInt( idx++, ((Long) singleItemContainer.get( "flags" )).intValue() );
        statement.setLong( idx++, (Long) singleItemContainer.get( "tags" ) );
        String tagNames = singleItemContainer.getOrDefault( "tag_names", null );
        if( Objects.nonNull( tagNames ) ) {
          statement.setString( idx++, tagNames );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        String sender = singleItemContainer.getOrDefault( "sender", null );
        if( Objects.nonNull( sender ) ) {
          statement.setString( idx++, sender );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        String recipient = singleItemContainer.getOrDefault( "recipients", null );
        if( Objects.nonNull( recipient ) ) {
          statement.setString( idx++, recipient );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        String subject = singleItemContainer.getOrDefault( "subject", null );
        if( Objects.nonNull( subject ) ) {
          statement.setString( idx++, subject );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        String name = singleItemContainer.getOrDefault( "name", null );
        if( Objects.nonNull( name ) ) {
          statement.setString( idx++, name );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        String metadata = singleItemContainer.getOrDefault( "metadata", null );
        if( Objects.nonNull( metadata ) ) {
          statement.setString( idx++, metadata );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }
        statement.setInt( idx++, ((Long) singleItemContainer.get( "mod_metadata" )).intValue() );
        // A change_date of 0 or below is stored as NULL.
        int dateChanged = ((Long) singleItemContainer.get( "change_date" )).intValue();
        if( dateChanged > 0 ) {
          statement.setInt( idx++, dateChanged );
        } else {
          statement.setNull( idx++, Types.INTEGER );
        }
        statement.setInt( idx++, ((Long) singleItemContainer.get( "mod_content" )).intValue() );
        String uuid = singleItemContainer.getOrDefault( "uuid", null );
        if( Objects.nonNull( uuid ) ) {
          statement.setString( idx++, uuid );
        } else {
          statement.setNull( idx++, Types.VARCHAR );
        }

        statement.executeUpdate();
        // Runs after the mail_item row is written, with the same flags value and the unread count
        // chosen above.
        updateFlags.updateFlags( connection, mbox, itemIdInt, ((Long) singleItemContainer.get( "flags" )).intValue(), unread );

        // Types 11 and 15 also get an appointment row, parsed from the item's metadata string,
        // which must then be present.
        if( type == 11 || type == 15 ) {
          insertRecordOnAppointment(
            connection,
            itemIdInt,
            (String) singleItemContainer.get( "metadata" ),
            mboxId
          );
        }

        // Each related-table step runs only when its key is present, so an item without revisions,
        // data source or tags writes only mail_item and, where it applies, appointment.
        if( singleItemContainer.has( "revisions" ) ) {
          insertRevisions(
            connection,
            mbox,
            mboxId,
            (IContainerList) singleItemContainer.get( "revisions" ),
            itemIdInt,
            server
          );
        }
        if( singleItemContainer.has( "datasource" ) ) {
          insertDatasource(
            connection,
            itemIdInt,
            mbox,
            (IContainer) singleItemContainer.get( "datasource" )
          );
        }
        if( singleItemContainer.has( "taggedItems" ) ) {
          insertTaggedItems(
            connection,
            itemIdInt,
            mboxId,
            (IContainerList) singleItemContainer.get( "taggedItems" )
          );
        }
        // Commits mail_item, the appointment row, the data-source row and anything else not
        // already committed by insertRevisions or insertTaggedItems.
        connection.commit();
        // Clears the mailbox cache only for types 1, 2, 3, 10 and 13; the missing break is
        // harmless because default is empty.
        switch( type ) {
          case 1:
          case 2:
          case 3:
          case 10:
          case 13:
            mbox.clearCache( type );
          default:
        }
      } catch( Exception e ) {
        // Rollback cannot undo revision or tagged-item rows those helpers already committed; the
        // exception is then rethrown wrapped, so the caller still sees the failure.
        ZELog.ha.err( ZEUtils.exceptionToString( e ) );
        connection.rollback();
        throw new RuntimeException( e );
      } finally {
        // Runs on both success and failure, so the session's foreign-key checks are turned back
        // on; a failure here is again ignored.
        Try.of( () -> {
          try( PreparedStatement fkStatement = connection.prepareStatement( ENABLE_FOREIGN_KEYS_CHECKS ) ) {
            return fkStatement.execute();
          }
        } );
        statement.close();
      }
      return null;
    } ).getOrThrow();
  }

  /**
   * Prepares and closes one statement per tag entry, then commits once after the loop; an empty
   * list writes nothing and only commits.
   */
  private void insertTaggedItems( final Connection connection,
                                  int itemId,
                                  final int mailboxId, IContainerList<IContainer> taggedItems )
    throws SQLException
  {
    ZELog.ha.debug(
      "Insert tagged item for zimbra item " + itemId + " in mailbox " + mailboxId + " from scan" );
    String query = String.format(
      TAGGED_ITEM_QUERY,
      qualifyTableName( ZimbraDatabase.getMailboxGroupFromMailboxId( mailboxId ), "tagged_item" )
    );

    PreparedStatement statement = null;
    for( IContainer taggedItem : taggedItems ) {
      statement = connection.prepareStatement( query );
      try {
        // Starts at 0 with pre-increment, so the first bind is slot 1, matching mailbox_id.
        int idx = 0;
        statement.setInt( ++idx, mailboxId );
        statement.setInt( ++idx, ((Long) taggedItem.get( "tag_id" )).intValue() );
        statement.setInt( ++idx, itemId );
        statement.execute();
      } finally {
        ZEUtils.closeQuietly( statement );
      }
    }
    connection.commit();
  }

  /**
   * Each revision row is committed as soon as it is written, then its blob is fetched. Unlike the
   * main item's blob, a fetch failure here propagates to the caller, and that revision's row stays
   * committed.
   */
  public void insertRevisions( final Connection connection,
                               Mailbox mbox,
                               final int mailboxId,
                               IContainerList<IContainer> revisions,
                               int itemId,
                               String server )
    throws SQLException
  {
    ZELog.ha.debug(
      "Insert revisions for zimbra item " + itemId + " in mailbox " + mailboxId + " from scan" );
    String query = String.format(
      REVISION_QUERY, qualifyTableName( ZimbraDatabase.getMailboxGroupFromMailboxId( mailboxId ),
      "revisions"
    )
    );
    PreparedStatement statement = null;
    for( IContainer revision : revisions ) {
      statement = connection.prepareStatement( query );

      try {
        // Binds the 12 placeholders of REVISION_QUERY in its column order; each revision must
        // carry version, date, size, mod_metadata, change_date and mod_content as Long values.
        int idx = 1;
        statement.setInt( idx++, mailboxId );
        statement.setInt( idx++, itemId );
        statement.setInt( idx++, ((Long) revision.get( "version" )).intValue() );
        statement.setLong( idx++, (Long) revision.get( "date" ) );
        statement.setLong( idx++, (Long) revision.get( "size" ) );
        statement.setString( idx++, (String) revision.get( "locator" ) );
        statement.setString( idx++, (String) revision.get( "blob_digest" ) );
        statement.setString( idx++, (String) revision.get( "name" ) );
        statement.setString( idx++, (String) revision.get( "metadata" ) );
        statement.setInt( idx++, ((Long)revision.get( "mod_metadata" )).intValue() );
        statement.setLong( idx++, ((Long) revision.get( "change_date" )).intValue() );
        statement.setInt( idx++, ((Long)revision.get( "mod_content" )).intValue() );
        statement.executeUpdate();

        connection.commit();
        // The server is looked up again for every revision, using the same server name or id each
        // time.
        Server serverObj = ZEUtils.getServerByNameOrId( provisioning, server );

        blobReplicaManager.retrieveBlob(
          mbox.getMailboxData(),
          new ZimbraItemData( itemId, ((Long)revision.get( "mod_content" )).intValue() ),
          volumesMapper.map( serverObj, (String) revision.get( "locator" ) ),
          (String) revision.get( "blob-path" ),
          (IContainer) revision.get( "store-descriptor" ),
          serverObj
        );
      } finally {
        ZEUtils.closeQuietly( statement );
      }
    }
  }

  /**
   * The appointment row uses the uid and the start and end times from the item's metadata. The
   * metadata is parsed with ZimbraMetadata and unwrapped with stripMeta, then read as a map under
   * the keys "u", "aps" and "ape".
   */
  private void insertRecordOnAppointment( final Connection connection,
                                          final int itemId,
                                          String metadata,
                                          int newMailboxId
  )
    throws SQLException
  {
    ZELog.ha.debug( "Insert appointment data for zimbra item " + itemId + " in mailbox "
                    + newMailboxId );
    ZimbraMetadata calendarMetadata = new ZimbraMetadata( metadata );
    Map<String, Object> calendarDataMap = calendarMetadata.stripMeta().getMap();
    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(
        String.format(
          APPOINTMENT_QUERY,
          qualifyTableName( ZimbraDatabase.getMailboxGroupFromMailboxId( newMailboxId ), "appointment" )
        )
      );

      int idx = 0;
      statement.setInt( ++idx, newMailboxId );
      statement.setString( ++idx, (String) calendarDataMap.get( "u" ) );
      statement.setInt( ++idx, itemId );
      // java.sql.Timestamp takes milliseconds since the epoch, so "aps" and "ape" must be Long
      // millisecond values; a missing key fails the unboxing.
      statement.setTimestamp( ++idx, new Timestamp( (Long) calendarDataMap.get( "aps" ) ) );
      statement.setTimestamp( ++idx, new Timestamp( (Long) calendarDataMap.get( "ape" ) ) );
      statement.executeUpdate();
    } finally {
      ZEUtils.closeQuietly( statement );
    }
  }

  /**
   * Nothing is committed here; the row becomes durable with the commit in internalReplicate, and a
   * rollback there removes it.
   */
  private void insertDatasource( Connection connection,
                                 int itemId,
                                 Mailbox mailbox,
                                 IContainer data
  )
    throws SQLException
  {
    ZELog.ha.debug( "Insert datasource for zimbra item " + itemId + " in mailbox " + mailbox.getId() );
    String query = String.format(
      DATASOURCE_QUERY,
      qualifyTableName( mailbox.getSchemaGroupId(), "data_source_item" )
    );
    PreparedStatement preparedStatement = null;
    try {
      preparedStatement = connection.prepareStatement( query );
      int pos = 0;
      preparedStatement.setInt( ++pos, mailbox.getId() );
      preparedStatement.setString( ++pos, (String) data.get( "data_source_id" ) );
      preparedStatement.setInt( ++pos, itemId );
      preparedStatement.setInt( ++pos, ((Long)data.get( "folder_id" )).intValue() );
      preparedStatement.setString( ++pos, (String) data.get( "remote_id" ) );
      preparedStatement.setString( ++pos, (String) data.get( "metadata" ) );
      preparedStatement.execute();

    } finally {
      ZEUtils.closeQuietly( preparedStatement );
    }
  }

  /**
   * Builds a schema-qualified name; for example, group 7 and "mail_item" give
   * "mboxgroup7.mail_item".
   */
  private String qualifyTableName( int groupId, String tableName )
  {
    return "mboxgroup".concat( String.valueOf( groupId ) ).concat( "." ).concat( tableName );
  }

  /**
   * Runs on the sending side. It copies the item container and adds the keys that
   * internalReplicate reads: the account id, this action's name, and this server's id as
   * "source-server".
   */
  @Override
  public Optional<IContainer> buildMessage( Pair<Account, IContainer> message )
  {
    String accountId = message.getLeft().getId();
    IContainer result = ContainerUtils.buildContainer( message.getRight() );
    result.put( "accountId", IContainer.Value.from( accountId ) );
    result.put( "action", IContainer.Value.from( NAME ) );
    result.put( "source-server", IContainer.Value.from( provisioning.getLocalServer().getId() ) );
    // Looks up the account's mailbox and passes the result container along with the item id, so
    // store-descriptor data can be attached to the message before it is returned. The item id must
    // be a Long here.
    blobReplicaManager.addStoreDescriptors( mailboxManager.getMailboxByAccountId( accountId ), ((Long) result.get( "id" )).intValue(), result );
    return Optional.of( result );
  }
}
