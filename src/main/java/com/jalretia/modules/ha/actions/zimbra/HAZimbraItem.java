/*
 * Restores one backed-up mail item, held in a key/value container, into its mailbox group's
 * database tables and fetches its blobs. restoreSingleItem runs on one connection from
 * zimbraDatabaseHelper: it turns foreign-key checks off, writes the mail_item row, and updates
 * flags. It then adds an appointment row for some types, the revision rows with their blobs, and
 * an optional data-source row, and commits. The helper methods write through the caller's
 * connection and never commit themselves, so they rely on restoreSingleItem to commit.
 * buildMetadata walks an item's "states" and fetches each state's and each revision's blob before
 * wrapping the states in a Metadata.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.modules.ha.BlobReplicaManager;
import com.jalretia.modules.ha.HAVolumesMapper;
import com.jalretia.modules.powerstore.ZimbraItemData;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.ZimbraDatabase;

public abstract class HAZimbraItem<T> extends HAZimbraAction<T>
{
  public final static String NAME  = "zimbraItem";
  /**
   * The %s is filled with a qualified table name; the 25 placeholders are bound in this column
   * order. MySQL REPLACE deletes any row with the same key before inserting, so restoring the same
   * item twice overwrites it instead of failing.
   */
  private static final String MAIL_ITEM_QUERY =
      "REPLACE INTO %s (mailbox_id, id, type, parent_id, folder_id, prev_folders, index_id, "
      + "imap_id, date, size, locator, blob_digest, unread, flags, tags, tag_names, sender, "
      + "recipients, subject, name, metadata, mod_metadata, change_date,mod_content, uuid) "
      + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  /**
   * Twelve placeholders, bound in column order by insertRevisions for each revision.
   */
  private static final String REVISION_QUERY =
      "REPLACE INTO %s (mailbox_id, item_id, version, date, size, locator, "
      + "blob_digest, name, metadata, mod_metadata, change_date,mod_content) VALUES "
      +     "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String APPOINTMENT_QUERY =
      "REPLACE INTO %s (mailbox_id, uid, item_id, start_time, end_time) VALUES (?, ?, ?, ?, ?)";
  private static final String DATASOURCE_QUERY =
      "REPLACE INTO %s (mailbox_id, data_source_id, item_id, folder_id, remote_id, "
      + "metadata) VALUES (?, ?, ?, ?, ?, ?)";
  /**
   * MySQL session settings on the shared connection. With checks off, rows can be inserted even
   * when rows they reference are not present yet.
   */
  private static final String DISABLE_FOREIGN_KEYS_CHECKS = "SET FOREIGN_KEY_CHECKS=0;";
  private static final String ENABLE_FOREIGN_KEYS_CHECKS  = "SET FOREIGN_KEY_CHECKS=1;";

  protected final Provisioning              provisioning;
  protected final ZimbraDatabaseHelper      zimbraDatabaseHelper;
  protected final HAVolumesMapper           volumesMapper;
  protected final BlobReplicaManager        blobReplicaManager;
  /**
   * mailItemDumper is stored for subclasses and not used by the methods here.
   */
  protected final MailItemDumper            mailItemDumper;
  /**
   * Applied right after the mail_item row is written, on the same connection.
   */
  private final   HAUpdateFlags             updateFlags;

  @Inject
  public HAZimbraItem(
      final MailboxManager mailboxManager,
      final Provisioning provisioning,
      final ZimbraDatabaseHelper zimbraDatabaseHelper,
      final HAVolumesMapper volumesMapper,
      final BlobReplicaManager replicaManager,
      final MailItemDumper mailItemDumper,
      final HAUpdateFlags updateFlags
  )
  {
    super( mailboxManager, provisioning );
    this.provisioning = provisioning;
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
    this.volumesMapper = volumesMapper;
    this.blobReplicaManager = replicaManager;
    this.mailItemDumper = mailItemDumper;
    this.updateFlags = updateFlags;
  }

  /**
   * Errors inside the statement block are logged and not rethrown, so a failed restore leaves
   * nothing committed and the caller is not told. The server name is needed only when the item has
   * a locator.
   */
  protected void restoreSingleItem(
      String accountId,
      Mailbox mbox,
      int mboxId,
      IContainer singleItemContainer,
      String server
  )
  {
    // The container holds numbers as Long, and intValue keeps only the low 32 bits; for example
    // 4294967297 becomes 1.
    final int itemIdInt = ((Long) singleItemContainer.get( "id" )).intValue();

    ZELog.ha.info( "Insert zimbra item " + itemIdInt + " in mailbox " + mboxId );
    zimbraDatabaseHelper.withConnection( connection -> {
      // A failure to disable the checks is swallowed by Try, and the insert still runs.
      Try.of( () -> executeAndClose( connection.prepareStatement( DISABLE_FOREIGN_KEYS_CHECKS ) ) );
      PreparedStatement statement = connection.prepareStatement(
          String.format( MAIL_ITEM_QUERY, qualifyTableName( ZimbraDatabase.getMailboxGroupFromMailboxId( mboxId ), "mail_item" ) )
      );

      try {
        // Each field below advances idx exactly once, in either its value or its NULL branch.
        // Dropping or adding a step would shift every later value into the wrong column.
        int idx = 1;
        statement.setInt( idx++, mboxId );
        statement.setInt( idx++, itemIdInt );

        final byte type = ((Long) singleItemContainer.get( "type" )).byteValue();
        statement.setInt( idx++, type );

        final Long parentId = singleItemContainer.getOrDefault( "parent_id", null );
        // A parent id of zero or less is written as NULL. For example, 0 becomes NULL and 7 stays
        // 7.
        if ( Objects.nonNull( parentId ) && parentId > 0L )
        {
          statement.setInt( idx++, parentId.intValue() );
        }
        else
        {
          statement.setNull( idx++, Types.INTEGER );
        }

        // Unlike parent_id, a folder id of 0 is kept as 0; only an absent value becomes NULL.
        final Long folderId = singleItemContainer.getOrDefault( "folder_id", null );
        if ( Objects.nonNull( folderId ) )
        {
          statement.setInt( idx++, folderId.intValue() );
        }
        else
        {
          statement.setNull( idx++, Types.INTEGER );
        }

        final String prevFolders = singleItemContainer.getOrDefault( "prev_folders", null );
        if ( Objects.nonNull( prevFolders ) )
        {
          statement.setString( idx++, prevFolders );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        // index_id: these item types are not indexed
        switch (type)
        {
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

        final Long imapId = singleItemContainer.getOrDefault( "imap_id", null );
        if ( Objects.nonNull( imapId ) )
        {
          statement.setInt( idx++, imapId.intValue() );
        }
        else
        {
          statement.setNull( idx++, Types.INTEGER );
        }

        // Required field: a missing "date" fails on unboxing, the error is caught below, and
        // nothing is committed.
        statement.setInt( idx++, ((Long) singleItemContainer.get( "date" )).intValue() );

        statement.setLong( idx++, singleItemContainer.get( "size" ) );

        // The column gets the locator mapped by server name, while the blob fetch maps it against
        // the Server object. A missing server name throws from requireNonNull, so the item is not
        // restored.
        final String locator = singleItemContainer.getOrDefault( "locator", null );
        if ( Objects.nonNull( locator ) )
        {
          statement.setString( idx++, volumesMapper.map( Objects.requireNonNull( server ), locator ) );
          final Server serverObj = provisioning.getServerByName( server );
          // The blob fetch runs before the row is inserted. Its failure is only logged, so the row
          // is still written and committed without the blob.
          Try
              .of( () -> {
                blobReplicaManager.retrieveBlob(
                    mbox.getMailboxData(),
                    new ZimbraItemData( itemIdInt, ((Long) singleItemContainer.get( "mod_content" )).intValue() ),
                    volumesMapper.map( serverObj, locator ),
                    (String) singleItemContainer.get( "blob-path" ),
                    (IContainer) singleItemContainer.get( "store-descriptor" ),
                    serverObj
                );
                return null;
              } )
              .ifFailure( e -> ZELog.ha.err( ZEUtils.exceptionToString( e ) ) );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        final String blobDigest = singleItemContainer.getOrDefault( "blob_digest", null );
        if ( Objects.nonNull( blobDigest ) )
        {
          statement.setString( idx++, blobDigest );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        // Only types 5, 16 and 1 store the unread count. The others store NULL and pass 0 to
        // updateFlags below.
        int unread = 0;
        if ( type == 5 || type == 16 || type == 1 )
        {
          unread = ((Long) singleItemContainer.get( "unread" )).intValue();
          statement.setInt( idx++, unread );
        }
        else
        {
          statement.setNull( idx++, Types.INTEGER );
        }

        statement.setInt( idx++, ((Long) singleItemContainer.get( "flags" )).intValue() );
        // Tags are bound as a long, not narrowed to int like flags.
        statement.setLong( idx++, singleItemContainer.get( "tags" ) );

        final String tagNames = singleItemContainer.getOrDefault( "tag_names", null );
        if ( Objects.nonNull( tagNames ) )
        {
          statement.setString( idx++, tagNames );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        final String sender = singleItemContainer.getOrDefault( "sender", null );
        if ( Objects.nonNull( sender ) )
        {
          statement.setString( idx++, sender );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        final String recipient = singleItemContainer.getOrDefault( "recipients", null );
        if ( Objects.nonNull( recipient ) )
        {
          statement.setString( idx++, recipient );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        final String subject = singleItemContainer.getOrDefault( "subject", null );
        if ( Objects.nonNull( subject ) )
        {
          statement.setString( idx++, subject );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        final String name = singleItemContainer.getOrDefault( "name", null );
        if ( Objects.nonNull( name ) )
        {
          statement.setString( idx++, name );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        final String metadata = singleItemContainer.getOrDefault( "metadata", null );
        if ( Objects.nonNull( metadata ) )
        {
          statement.setString( idx++, metadata );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        statement.setInt( idx++, ((Long) singleItemContainer.get( "mod_metadata" )).intValue() );

        // A change date of 0 or less is stored as NULL; for example, 0 becomes NULL.
        final int dateChanged = ((Long) singleItemContainer.get( "change_date" )).intValue();

        if ( dateChanged > 0 )
        {
          statement.setInt( idx++, dateChanged );
        }
        else
        {
          statement.setNull( idx++, Types.INTEGER );
        }

        statement.setInt( idx++, ((Long) singleItemContainer.get( "mod_content" )).intValue() );

        final String uuid = singleItemContainer.getOrDefault( "uuid", null );
        if ( Objects.nonNull( uuid ) )
        {
          statement.setString( idx++, uuid );
        }
        else
        {
          statement.setNull( idx++, Types.VARCHAR );
        }

        // The dependent writes below use this same connection, so they join the commit further
        // down.
        statement.executeUpdate();

        updateFlags.updateFlags( connection, mbox, itemIdInt, ((Long) singleItemContainer.get( "flags" )).intValue(), unread );

        // Types 11 and 15 also get an appointment row, built from the item's metadata string.
        if ( type == 11 || type == 15 )
        {
          insertRecordOnAppointment( connection, itemIdInt, (String) singleItemContainer.get( "metadata" ), mboxId );
        }

        insertRevisions( connection, mbox, mboxId, (IContainerList<IContainer>) singleItemContainer.get( "revisions" ), itemIdInt, server );

        // An absent "datasource" defaults to an empty container, which insertDatasource skips.
        insertDatasource( connection, itemIdInt, mbox, singleItemContainer.getOrDefault( "datasource", new Container() ) );

        // The commit is reached only if every write and the revision blob fetches succeeded. Any
        // exception jumps to the catch, skips the commit, and leaves cache clearing undone.
        connection.commit();

        // Caches are cleared only after the commit, and only for types 1, 2, 3, 10 and 13.
        switch (type)
        {
          case 1:
          case 2:
          case 3:
          case 10:
          case 13:
            mbox.clearCache( type );
            break;
          default:
            // Do nothing
            break;
        }
      }
      catch ( Exception e )
      {
        ZELog.ha.err( ZEUtils.exceptionToString( e ) );
      }
      finally {
        // Checks are turned back on whether the restore succeeded or failed, and the statement is
        // closed afterwards.
        Try.of( () -> executeAndClose( connection.prepareStatement( ENABLE_FOREIGN_KEYS_CHECKS ) ) );
        statement.close();
      }
      return null;
    } )
       .getOrThrow();
  }

  /**
   * Each revision is written before its blob is fetched; the caller commits. A failing fetch
   * throws, which skips the revisions after it. An empty list writes nothing.
   */
  public void insertRevisions(
      Connection connection,
      Mailbox mbox,
      int mailboxId,
      IContainerList<IContainer> revisions,
      int itemId,
      String server
  )
      throws SQLException
  {
    ZELog.ha.debug( "Insert revisions for zimbra item " + itemId + " in mailbox " + mailboxId );

    // The revisions table comes from the mailbox group derived from the mailbox id, as for
    // mail_item.
    String query = String.format(
        REVISION_QUERY, qualifyTableName( ZimbraDatabase.getMailboxGroupFromMailboxId( mailboxId ), "revisions" )
    );

    PreparedStatement statement = null;
    for ( IContainer revision : revisions )
    {
      // A fresh statement is prepared for each revision, and the finally block closes it before
      // the next one.
      statement = connection.prepareStatement( query );

      try {
        int idx = 1;
        statement.setInt( idx++, mailboxId );
        statement.setInt( idx++, itemId );
        statement.setInt( idx++, ((Long) revision.get( "version" )).intValue() );
        statement.setLong( idx++, (Long) revision.get( "date" ) );
        statement.setLong( idx++, (Long) revision.get( "size" ) );
        // Revision fields are bound as given, with no NULL branches. The locator column keeps the
        // stored value, while the fetch below uses the mapped one.
        statement.setString( idx++, (String) revision.get( "locator" ) );
        statement.setString( idx++, (String) revision.get( "blob_digest" ) );
        statement.setString( idx++, (String) revision.get( "name" ) );
        statement.setString( idx++, (String) revision.get( "metadata" ) );
        statement.setInt( idx++, ((Long) revision.get( "mod_metadata" )).intValue() );
        // change_date is narrowed to int before being bound as a long.
        statement.setLong( idx++, ((Long) revision.get( "change_date" )).intValue() );
        statement.setInt( idx++, ((Long) revision.get( "mod_content" )).intValue() );
        statement.executeUpdate();
        // The server is looked up again for every revision.
        final Server serverObj = provisioning.getServerByName( server );
        blobReplicaManager.retrieveBlob(
            mbox.getMailboxData(),
            new ZimbraItemData( itemId, ((Long) revision.get( "mod_content" )).intValue() ),
            volumesMapper.map( serverObj, (String) revision.get( "locator" ) ),
            (String) revision.get( "blob-path" ),
            (IContainer) revision.get( "store-descriptor" ),
            serverObj
        );
      }
      finally {
        ZEUtils.closeQuietly( statement );
      }
    }
  }

  /**
   * Parses the item's metadata and writes one appointment row. The stripped-meta map's "u" value
   * fills uid, "aps" fills start_time and "ape" fills end_time. The last two are Long millisecond
   * values turned into Timestamps.
   */
  private void insertRecordOnAppointment(
      Connection connection,
      int itemId,
      String metadata,
      int newMailboxId
  )
      throws SQLException
  {
    ZELog.ha.debug( "Insert appointment data for zimbra item " + itemId + " in mailbox " + newMailboxId );
    ZimbraMetadata calendarMetadata = new ZimbraMetadata( metadata );
    // A missing "aps" or "ape" key throws on unboxing, which fails the whole restore before the
    // commit.
    Map<String, Object> calendarDataMap = calendarMetadata.stripMeta().getMap();

    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(
          String.format(
              APPOINTMENT_QUERY,
              qualifyTableName( ZimbraDatabase.getMailboxGroupFromMailboxId( newMailboxId ), "appointment" )
          )
      );

      // Pre-increment from 0 gives the same 1-based positions as the post-increment style above.
      int idx = 0;

      statement.setInt( ++idx, newMailboxId );
      statement.setString( ++idx, (String) calendarDataMap.get( "u" ) );
      statement.setInt( ++idx, itemId );
      statement.setTimestamp( ++idx, new Timestamp( ((Long) calendarDataMap.get( "aps" )).longValue() ) );
      statement.setTimestamp( ++idx, new Timestamp( ((Long) calendarDataMap.get( "ape" )).longValue() ) );

      statement.executeUpdate();
    }

    finally {
      ZEUtils.closeQuietly( statement );
    }
  }

  /**
   * Writes at most one data_source_item row. The table group and mailbox id come from the Mailbox
   * object rather than from the mailbox id passed to restoreSingleItem.
   */
  private void insertDatasource(
      Connection connection,
      int itemId,
      Mailbox mailbox,
      final IContainer data
  )
      throws SQLException
  {
    // An empty container means the item has no data source, so nothing is written.
    if ( data.isEmpty() )
    {
      return;
    }
    ZELog.ha.debug( "Insert datasource for zimbra item " + itemId + " in mailbox " + mailbox.getId() );

    String query = String.format( DATASOURCE_QUERY, qualifyTableName( mailbox.getSchemaGroupId(), "data_source_item" ) );
    PreparedStatement preparedStatement = null;

    try {
      preparedStatement = connection.prepareStatement( query );
      int pos = 0;
      preparedStatement.setInt( ++pos, mailbox.getId() );
      preparedStatement.setString( ++pos, (String) data.get( "data_source_id" ) );
      preparedStatement.setInt( ++pos, itemId );
      preparedStatement.setInt( ++pos, ((Long) data.get( "folder_id" )).intValue() );
      preparedStatement.setString( ++pos, (String) data.get( "remote_id" ) );
      preparedStatement.setString( ++pos, (String) data.get( "metadata" ) );
      // "folder_id" is required here; a missing value fails on unboxing.
      preparedStatement.execute();
    }
    finally {
      ZEUtils.closeQuietly( preparedStatement );
    }
  }

  /**
   * Prefixes a table with its group schema; for example, group 3 and "mail_item" give
   * "mboxgroup3.mail_item".
   */
  private String qualifyTableName(int groupId, String tableName)
  {
    return "mboxgroup".concat( String.valueOf( groupId ) ).concat( "." ).concat( tableName );
  }

  /**
   * Closes the statement even when execute throws. Callers ignore the returned boolean.
   */
  private static boolean executeAndClose(PreparedStatement statement) throws SQLException
  {
    try {
      return statement.execute();
    }
    finally {
      statement.close();
    }
  }

  /**
   * Each state fetches its own blob when it carries a "store-descriptor", then one blob per entry
   * in its "revisions". The blob location and content version come from the "loc" and "modc" keys
   * of the parsed metadata. The source server is read once per state from the item's
   * "source-server".
   */
  private Metadata buildMetadata(Mailbox mailbox, BackupZimbraItemId itemId, IContainer item)
  {
    List<MetadataState> metadataStates = ((ContainerList<IContainer>) item.get( "states" ))
        .stream()
        .map( it -> {
          try
          {
            Server server = provisioning.getServerByName( (String) item.get( "source-server" ) );
            if ( it.has( "store-descriptor" ) )
            {
              Map<String, Object> metadataMap = new ZimbraMetadata( (String) it.get( "metadata" ) ).getMap();
              blobReplicaManager.retrieveBlob(
                  mailbox.getMailboxData(),
                  new ZimbraItemData( itemId.getMailboxId(), ((Long) metadataMap.get( "modc" )).intValue() ),
                  volumesMapper.map( server, (String) metadataMap.get( "loc" ) ),
                  (String) it.get( "blob-path" ),
                  (IContainer) it.get( "store-descriptor" ),
                  server
              );
            }

            if ( it.has( "revisions" ) )
            {
              Iterable<IContainer> revisions = (Iterable<IContainer>) it.get( "revisions" );
              for (IContainer revision : revisions)
              {
                Map<String, Object> metadataMap = new ZimbraMetadata( (String) revision.get( "metadata" ) ).getMap();
                blobReplicaManager.retrieveBlob(
                    mailbox.getMailboxData(),
                    new ZimbraItemData( itemId.getMailboxId(), ((Long) metadataMap.get( "modc" )).intValue() ),
                    volumesMapper.map( server, (String) metadataMap.get( "loc" ) ),
                    (String) revision.get( "blob-path" ),
                    (IContainer) revision.get( "store-descriptor" ),
                    server
                );
              }
            }

            // The state is copied by serializing the container to JSON and parsing it back.
            return new MetadataStateImpl( ZEUtils.buildContainer( it.toJsonString() ) );
          }
          catch (JSONException e)
          {
            ZELog.ha.warn( ZEUtils.exceptionToString( e ) );
            return new MetadataStateImpl( new ContainerImpl() );
          }
        } )
        .collect( Collectors.toList() );

    return new MetadataImpl( itemId, metadataStates );
  }
}
