/*
 * Exports a drive owner's nodes as nested Container trees for backup and rebuilds nodes from such
 * containers. For export, a node row is read with SELECT * and turned into a Container by toJson.
 * The rows of the share, link, custom, activity and revision tables with the same node_id are then
 * attached as lists, and the revision list is also reshaped into the backup's digest and revisions
 * entries. The sequence is a string form of an updated_timestamp. getSequence produces it, and
 * dumpAllNodes and tombstoneSince filter on timestamp >= sequence, reading an empty sequence as
 * -1. restoreItem reverses the export inside a connection the caller supplies, and the two count
 * methods aggregate the whole revision table.
 */
package com.jalretia.modules.drive.server;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.jalretia.lib.json.JSONException;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.LocalDriveAccessor;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;

import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.openzal.zal.lib.Clock;

public class BackupStatements {
   /**
    * Columns dropped when the node row itself is serialized; node_id stays in so
    * extractBackupState can read it and restoreItem can find the node again.
    */
   private static final Set<String> sSkipsetOnlyOwner = Collections.singleton("owner_id");
   /**
    * Columns dropped from child-table rows, where node_id would only repeat the parent's id;
    * initial capacity 2 with load factor 1.0 holds both entries without resizing.
    */
   private static final HashSet<String> sSkipset = new HashSet<>(2, 1.0f);

   static {
      sSkipset.add("owner_id");
      sSkipset.add("node_id");
   }

   @Inject
   public BackupStatements(
      final DriveStatements driveStatements,
      final DriveAclStatements driveAclStatements,
      final DriveDbHandler driveDbHandler,
      final Clock clock
   )
   {
      mDriveStatements = driveStatements;
      mDriveAclStatements = driveAclStatements;
      // Every query in this class goes through this helper, whether it opens its own connection or
      // uses one passed in.
      mDbHelper = new DbHelper(
         driveDbHandler
      );
      mClock = clock;
   }

   /**
    * Returns the owner's largest updated_timestamp as a decimal string, or "" when the query
    * yields no row; dumpAllNodes and tombstoneSince read "" as -1, so every row matches.
    */
   public String getSequence(final DriveUser owner) throws DriveDbException
   {
      try
      {
         Iterator<Long> iterator = mDbHelper.buildIterator(
            sSELECT_MAX_TIMESTAMP,
            new DbHelper.ParametersFactory()
            {
               @Override
               public int init(PreparedStatement preparedStatement) throws SQLException
               {
                  preparedStatement.setString(1, owner.getUuid());
                  // init returns the next unused parameter index, one past the last one bound: one
                  // parameter is set here, so it returns 2.
                  return 2;
               }
            },
            new DbHelper.ResultSetFactory<Long>()
            {
               @Override
               public Long create(
                  ResultSetHelper rs,
                  DbHelper.DbConnection connection
               ) throws SQLException, DriveDbException, IOException, JSONException
               {
                  return rs.getLong("MAX_TIMESTAMP");
               }
            }
         );

         if (!iterator.hasNext())
         {
            return "";
         }

         return String.valueOf(iterator.next());
      }
      catch (SQLException e)
      {
         throw new DriveDbException(e);
      }
   }

   /**
    * Restores one node from a metadata container built by extractBackupState, using the caller's
    * connection and leaving commit to the caller. The node's versions and row are deleted before
    * anything is written, so restoring over an existing node replaces it instead of merging.
    * Revisions, shares, links (only when restoreLinks) and custom entries follow. The result holds
    * one WrittenVersionInfo per revision actually written. SQLException becomes DriveDbException,
    * DriveError passes through unchanged, and anything else is wrapped in DriveException.
    */
   public Collection<WrittenVersionInfo> restoreItem(
      DbHelper.DbConnection connection,
      final DriveUser user,
      final String volumeId,
      final Container container,
      boolean restoreLinks,
      LocalDriveAccessor.UpdateDistributedShareInfo updateDistributedShareInfo
   ) throws DriveError
   {
      // Schema version stored at dump time; each revision is passed through DriveMigration
      // starting from it.
      int databaseVersion = container.getInt("database_version");
      Collection<WrittenVersionInfo> versions = new LinkedList<>();

      try
      {
         final String node_id = container.getString("node_id");
         final String creator_id = container.getString("creator_id");

         mDriveStatements.deleteVersions(connection, node_id);
         mDriveStatements.deleteNode(connection, node_id);

         // The owner is the restoring user's uuid, not a dumped value: owner_id is dropped from
         // the node row at dump time by sSkipsetOnlyOwner.
         mDriveStatements.upsertNode(
            connection,
            user.getUuid(),
            node_id,
            container.getString("folder_id"),
            container.getString("name"),
            container.getString("description"),
            (short) container.getInt("node_type"),
            creator_id,
            container.getBoolean("deleted"),
            container.optString("editor_id", creator_id),
            container.getLong("creation_timestamp"),
            container.getLong("updated_timestamp")
         );

         Iterable<Container> revisions = container.getListContainer("revision");
         for (Container revision : revisions)
         {
            // A revision that migrates to an empty container is skipped: it is neither returned
            // nor written.
            revision = DriveMigration.migrate(revision, "DRIVE.REVISION", databaseVersion, 10);
            if (revision.isEmpty())
            {
               continue;
            }

            versions.add(
               new WrittenVersionInfo(
                  node_id,
                  revision.getInt("version"),
                  revision.getString("digest"),
                  revision.getLong("size"),
                  BlobCompression.fromShort((short) revision.getLong("compressed")),
                  revision.getString("mime_type")
               )
            );

            mDriveStatements.addFileVersion(
               connection,
               node_id,
               revision.getInt("version"),
               revision.getString("mime_type"),
               revision.getLong("size"),
               revision.getString("digest"),
               (short) revision.getLong("compressed"),
               revision.getString("editor_id"),
               revision.getLong("timestamp"),
               volumeId,
               revision.optBoolean("is_autosave", false),
               revision.optBoolean("keep_forever", false)
            );
         }

         // share, link and custom lists are optional; a missing key restores nothing for that
         // table.
         Iterable<Container> shares = container.optListContainer("share", Collections.<Container>emptyList());
         for (Container share : shares)
         {
            // No expire_date key means an empty Optional; an explicit value is kept as a long.
            Optional<Long> expire_date = Optional.empty();
            if (share.has("expire_date"))
            {
               expire_date = Optional.of(share.getLong("expire_date"));
            }

            mDriveAclStatements.setRights(
               connection,
               share.getString("target_uuid"),
               node_id,
               (short) share.getInt("rights"),
               expire_date,
               share.getLong("timestamp")
            );

            // Each share target, and below each link target, is registered with the node id in
            // updateDistributedShareInfo.
            updateDistributedShareInfo.add(share.getString("target_uuid"), node_id);
         }

         // Links are recreated with mClock.now() as their time, not a timestamp taken from the
         // dump.
         if (restoreLinks)
         {
            Iterable<Container> links = container.optListContainer("link", Collections.<Container>emptyList());
            for (Container link : links)
            {
               Optional<String> password = Optional.empty();
               if (link.has("target_password"))
               {
                  password = Optional.of(link.getString("target_password"));
               }

               Optional<Long> expire_date = Optional.empty();
               if (link.has("expire_date"))
               {
                  expire_date = Optional.of(link.getLong("expire_date"));
               }

               Optional<Short> item_type = Optional.empty();
               if (link.has("item_type"))
               {
                  item_type = Optional.of((short) link.getInt("item_type"));
               }

               mDriveAclStatements.addLink(
                  connection,
                  link.getString("target_uuid"),
                  node_id,
                  link.optBoolean("public", false),
                  mClock.now(),
                  item_type,
                  password,
                  expire_date
               );

               updateDistributedShareInfo.add(link.getString("target_uuid"), node_id);
            }
         }

         Iterable<Container> customs = container.optListContainer("custom", Collections.<Container>emptyList());
         for (Container custom : customs)
         {
            Optional<Short> color = Optional.empty();
            if (custom.has("color"))
            {
               // color is read as a long and narrowed to short.
               color = Optional.of((short) custom.getLong("color"));
            }

            mDriveStatements.addRawCustomEntry(
               connection,
               node_id,
               custom.getString("user_id"),
               custom.optBoolean("star", false),
               color,
               custom.optString("extra", "")
            );
         }

         return versions;
      }
      catch (SQLException e)
      {
         throw new DriveDbException(e);
      }
      catch (DriveError e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new DriveException(e);
      }
   }

   /**
    * Lazily pages through the owner's nodes whose updated_timestamp is at least the sequence. Rows
    * are sorted by node_id, which gives successive LIMIT/OFFSET windows the same order. Each row
    * is expanded by extractBackupState on the connection handed to the result factory. A
    * non-numeric sequence makes Long.parseLong throw NumberFormatException when the parameters are
    * bound.
    */
   @Nonnull
   public Iterator<Container> dumpAllNodes(
      final DriveUser owner,
      final String sequence
   )
      throws DriveDbException
   {
      try
      {
         return mDbHelper.buildGlobalIterator(
            sSELECT_ALL_NODE_INFO
               + sWHERE_SEQUENCE_BIGGER_OR_EQUAL_THAN
               + " ORDER BY drive.node.node_id "
               + " LIMIT ? OFFSET ? ",
            new DbHelper.ParametersFactory()
            {
               @Override
               public int init(PreparedStatement preparedStatement) throws SQLException
               {
                  preparedStatement.setString(1, owner.getUuid());
                  // Example: sequence "42" keeps nodes with updated_timestamp >= 42; "" binds -1.
                  // The LIMIT and OFFSET placeholders at indexes 3 and 4 are not bound here.
                  preparedStatement.setLong(2, sequence.isEmpty() ? -1L : Long.parseLong(sequence));
                  return 3;
               }
            },
            new DbHelper.ResultSetFactory<Container>()
            {
               @Override
               public Container create(
                  ResultSetHelper rs,
                  DbHelper.DbConnection connection
               ) throws SQLException, DriveDbException, IOException, JSONException
               {
                  return extractBackupState(rs, connection);
               }
            },
            100
         );
      }
      catch (SQLException e)
      {
         throw new DriveDbException(e);
      }
   }

   /**
    * Lists node ids from tombstone rows with timestamp >= sequence, each wrapped as a
    * BackupDriveItemId carrying the user's uuid. There is no DISTINCT, so a node with several
    * tombstone rows appears once per row. Those entries are adjacent because of the ordering.
    */
   public Iterator<BackupItemId> tombstoneSince(
      final DriveUser user,
      final String sequence
   ) throws DriveDbException
   {
      DbHelper.DbConnection connection = null;
      try
      {
         connection = mDriveStatements.beginConnection();
         final DbHelper.DbConnection finalConnection = connection;
         return mDbHelper.buildGlobalIterator(
            sSELECT_ALL_TOMBSTONES
            + " ORDER BY drive.tombstone.node_id, drive.tombstone.timestamp "
            + " LIMIT ? OFFSET ? ",
            new DbHelper.ParametersFactory() {
               @Override
               public int init(PreparedStatement preparedStatement) throws SQLException {
                  preparedStatement.setString(1, user.getUuid());
                  preparedStatement.setLong(2, sequence.isEmpty() ? -1L : Long.parseLong(sequence));
                  return 3;
               }
            },
            new DbHelper.ResultSetFactory<BackupItemId>() {
               @Override
               public BackupItemId create(ResultSetHelper rs, DbHelper.DbConnection connection) throws SQLException, DriveDbException, IOException, JSONException {
                  final String backupId = rs.getString("NODE_ID");
                  return new BackupDriveItemId(user.getUuid(), backupId);
               }
            },
            100
         );
      }
      catch (SQLException e)
      {
         throw new DriveDbException(e);
      }
      finally
      {
         ZEUtils.closeQuietly(connection);
      }
   }


   /**
    * Dumps one node chosen by owner uuid and node uuid, giving an empty Optional when no row
    * matches. next() is called inside the try, so the container is fully built before the finally
    * closes the connection.
    */
   public Optional<Container> dumpNodeId(
      final DriveNodeId nodeId
   ) throws DriveDbException
   {
      DbHelper.DbConnection connection = null;

      try
      {
         connection = mDriveStatements.beginConnection();
         final DbHelper.DbConnection finalConnection = connection;
         Iterator<Container> iterator = mDbHelper.buildIterator(
            finalConnection,
            sSELECT_ALL_NODE_INFO
               + sWHERE_SPECIFIC_NODE_ID,
            new DbHelper.ParametersFactory()
            {
               @Override
               public int init(PreparedStatement preparedStatement) throws SQLException
               {
                  preparedStatement.setString(1, nodeId.getOwner().getUuid());
                  preparedStatement.setString(2, nodeId.getUuid());
                  return 3;
               }
            },
            new DbHelper.ResultSetFactory<Container>()
            {
               @Override
               public Container create(
                  ResultSetHelper rs,
                  DbHelper.DbConnection connection
               ) throws SQLException, DriveDbException, IOException, JSONException
               {

                  return extractBackupState(rs, finalConnection);
               }
            }
         );

         if (iterator.hasNext())
         {
            return new Optional<>(iterator.next());
         }
         return Optional.empty();
      }
      catch (SQLException e)
      {
         throw new DriveDbException(e);
      }
      finally
      {
         ZEUtils.closeQuietly(connection);
      }
   }

   /**
    * Builds one backup entry: backupState holds metadata, type "drive" and, when revisions exist,
    * digest and revisions. metadata holds the node columns except owner_id, the five child-table
    * lists, database_version and, when revisions exist, version.
    */
   @Nonnull
   private Container extractBackupState(
      ResultSetHelper rs,
      final DbHelper.DbConnection dbConnection
   )
      throws IOException, SQLException, JSONException, DriveDbException
   {
      Container metadata;

      // node_id is read from the same current row after toJson, and keys every child-table query
      // below.
      metadata = toJson(rs.getResultSet(), sSkipsetOnlyOwner);
      final String nodeId = rs.getString("node_id");

      addNodeTable(dbConnection, "share", metadata, nodeId, sSkipset);
      addNodeTable(dbConnection, "link", metadata, nodeId, sSkipset);
      addNodeTable(dbConnection, "custom", metadata, nodeId, sSkipset);
      addNodeTable(dbConnection, "activity", metadata, nodeId, sSkipset);
      // restoreItem reads this value back as the starting version for revision migration.
      metadata.putLong("database_version", mDriveStatements.getDatabaseVersion());

      Container backupState = new ContainerImpl();
      backupState.putContainer("metadata", metadata);
      backupState.putString("type", "drive");

      // The revision table is added last because it writes into both metadata and backupState.
      addRevisionTable(dbConnection, metadata, backupState, nodeId);

      return backupState;
   }

   /**
    * Puts every revision row into metadata, then wraps each one for backupState. The revision with
    * the largest timestamp is taken out of the wrapped list: its digest goes on backupState and
    * its version on metadata. Example: timestamps [5, 9, 7] select index 1, so revisions keeps the
    * entries from index 0 and 2. With equal maxima the strict > keeps the first. If no timestamp
    * exceeds 0, index 0 is chosen. With no revisions, none of digest, version or revisions is
    * written.
    */
   private void addRevisionTable(
      final DbHelper.DbConnection dbConnection,
      final Container metadata,
      final Container backupState,
      final String nodeId
   ) throws JSONException, SQLException, IOException
   {
      final List<Container> dumpedRevisions = getContainers(dbConnection, "revision", sSkipset, nodeId);
      metadata.putListContainer("revision", dumpedRevisions);

      final List<Container> backupRevisions = new ArrayList<>(dumpedRevisions.size());
      int mostRecentRevisionIdx = 0;

      long mostRecentRevisionTimestamp = 0;
      for (int idx = 0; idx < dumpedRevisions.size(); idx++)
      {
         Container dumpedRevision = dumpedRevisions.get(idx);
         final long currentTimestamp = dumpedRevision.getLong("timestamp");

         if(currentTimestamp > mostRecentRevisionTimestamp)
         {
            mostRecentRevisionIdx = idx;
            mostRecentRevisionTimestamp = currentTimestamp;
         }
         Container backupRevision = new ContainerImpl();
         backupRevision.putContainer("metadata", dumpedRevision);
         backupRevision.putString("digest", dumpedRevision.getString("digest"));
         backupRevision.putString("type", "drive");

         backupRevision.putLong("version", dumpedRevision.getInt("version"));

         backupRevisions.add(backupRevision);
      }

      if (backupRevisions.size() > 0)
      {
         Container mostRecentRevision = backupRevisions.remove(mostRecentRevisionIdx);
         backupState.putString("digest", mostRecentRevision.getString("digest"));
         metadata.putLong("version", mostRecentRevision.getLong("version"));
         backupState.putListContainer("revisions", backupRevisions);
      }
   }

   /**
    * Stores the rows of drive.<tableName> for the node under the key tableName, turning
    * SQLException into DriveDbException.
    */
   private void addNodeTable(
      final DbHelper.DbConnection connection,
      final String tableName,
      final Container container,
      final String nodeId,
      Set<String> skipset
   ) throws DriveDbException, IOException, JSONException
   {
      try
      {
         final List<Container> entries = getContainers(connection, tableName, skipset, nodeId);
         container.putListContainer(tableName, new ContainerListContainer(entries));
      }
      catch (SQLException e)
      {
         throw new DriveDbException(e);
      }
   }

   /**
    * tableName is spliced into the SQL text by replacing every _TABLE_NAME_; only node_id is bound
    * as a parameter.
    */
   @Nonnull
   private List<Container> getContainers(
      final DbHelper.DbConnection connection,
      final String tableName,
      final Set<String> skipset,
      final String nodeId
   )
      throws SQLException, IOException, JSONException
   {
      final List<Container> entries = new ArrayList<>(16);

      // Rows are collected by the factory's side effect on entries; the iterator returned by
      // buildIterator is not used.
      mDbHelper.buildIterator(
         connection,
         sSELECT_ALL_GENERIC_INFO
            .replace("_TABLE_NAME_", tableName),
         new DbHelper.ParametersFactory()
         {
            @Override
            public int init(PreparedStatement preparedStatement) throws SQLException
            {
               preparedStatement.setString(1, nodeId);
               return 2;
            }
         },
         new DbHelper.ResultSetFactory<Void>()
         {
            @Override
            public Void create(
               ResultSetHelper rs,
               DbHelper.DbConnection connection
            ) throws SQLException, DriveDbException, IOException, JSONException
            {
               entries.add(
                  toJson(rs.getResultSet(), skipset)
               );
               return null;
            }
         }
      );

      return entries;
   }

   /**
    * Turns the result set's current row into a Container keyed by lowercased column name. Columns
    * named in skipset are skipped, and NULL columns produce no key. Text becomes a trimmed string,
    * BIT and BOOLEAN become booleans, the integer types become longs, and DATE and TIMESTAMP
    * become epoch milliseconds. Any other column type throws RuntimeException, which aborts the
    * whole row.
    */
   public static Container toJson(
      ResultSet rs,
      Set<String> skipset
   ) throws SQLException
   {
      ResultSetMetaData metaResultSet = rs.getMetaData();
      int numColumns = metaResultSet.getColumnCount();
      Container container = new ContainerImpl();

      for (int idx = 1; idx <= numColumns; idx++)
      {
         int type = metaResultSet.getColumnType(idx);
         // Lowercasing happens before the skipset lookup, so set entries must be lowercase:
         // "NODE_ID" becomes "node_id" and matches sSkipset.
         final String key = metaResultSet.getColumnName(idx).toLowerCase();

         if (skipset.contains(key))
         {
            continue;
         }

         Object value = null;

         switch (type)
         {
            /* Character types are stored as strings */
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            {
               value = rs.getString(idx);
               if (!rs.wasNull())
               {
                  container.putString(key, (String) value);
               }
               break;
            }

            case Types.BIT:
            case Types.BOOLEAN:
            {
               value = rs.getBoolean(idx);
               if (!rs.wasNull())
               {
                  container.putBoolean(key, (Boolean) value);
               }
               break;
            }

            /* Small integer types are read as shorts and stored as longs */
            case Types.TINYINT:
            case Types.SMALLINT:
            {
               // TINYINT is read through getShort as well, then widened to long.
               value = (long) rs.getShort(idx);
               if (!rs.wasNull())
               {
                  container.putLong(key, (Long) value);
               }
               break;
            }

            case Types.BIGINT:
            {
               value = rs.getLong(idx);
               if (!rs.wasNull())
               {
                  container.putLong(key, (Long)value);
               }
               break;
            }

            case Types.INTEGER:
            {
               value = (long) rs.getInt(idx);
               if (!rs.wasNull())
               {
                  container.putLong(key, (Long) value);
               }
               break;
            }

            case Types.DATE:
            {
               // DATE and TIMESTAMP test the returned object for null instead of calling wasNull.
               Date date = rs.getDate(idx);
               if (date != null)
               {
                  value = date.getTime();
                  container.putLong(key, (Long) value);
               }
               break;
            }

            case Types.TIMESTAMP:
            {
               Timestamp time = rs.getTimestamp(idx);
               if (time != null)
               {
                  value = time.getTime();
                  container.putLong(key, (Long) value);
               }
               break;
            }

            default:
            {
               /* That's unsupported, then panic */
               throw new RuntimeException("Unsupported column type " + type);
            }
         }

         // Only the string case leaves a String in value; the entry stored untrimmed above is
         // overwritten, so "ab  " ends up as "ab". A NULL string leaves value null and adds
         // nothing.
         if (value instanceof String)
         {
            value = ((String)value).trim();
            container.putString(key, (String) value);
         }

      }

      return container;
   }

   /**
    * Immutable description of one revision written by restoreItem; only code in this package can
    * construct it.
    */
   public static class WrittenVersionInfo
   {
      private final String mNodeId;
      private final int mVersion;
      private final String mDigest;
      private final long mSize;
      private final BlobCompression mCompression;
      private final String mMimeType;

      WrittenVersionInfo(
         String nodeId,
         int version,
         String digest,
         long size,
         BlobCompression compression,
         String mimeType
      )
      {
         mNodeId = nodeId;
         mVersion = version;
         mDigest = digest;
         mSize = size;
         mCompression = compression;
         mMimeType = mimeType;
      }

      public String getNodeUuid()
      {
         return mNodeId;
      }

      public int getVersion()
      {
         return mVersion;
      }

      public String getDigest()
      {
         return mDigest;
      }

      public long getSize()
      {
         return mSize;
      }

      public BlobCompression getCompression() { return mCompression; }

      public String getMimeType()
      {
         return mMimeType;
      }
   }

   /**
    * Counts distinct (node_id, version) pairs over the whole revision table, not per owner; the
    * result stays -1 only if the row callback never runs.
    */
   public long countItems() throws SQLException
   {
      DbHelper.DbConnection dbConnection = null;
      try
      {
         dbConnection = mDbHelper.beginConnection();
         AtomicLong itemCount = new AtomicLong(-1L);

         mDbHelper.query(dbConnection, COUNT_FILES, (rs, connection) -> {
            // rs.getLong returns a primitive that is boxed, so ofNullable always holds a value and
            // set always runs; the returned AtomicLong only satisfies the callback's return type.
            java.util.Optional.ofNullable(rs.getLong("itemcount")).ifPresent(itemCount::set);
            return itemCount;
         });

         return itemCount.get();
      }
      finally
      {
         ZEUtils.closeQuietly(dbConnection);
      }
   }

   /**
    * Sums revision sizes over the whole table, not per owner, using the same AtomicLong pattern as
    * countItems.
    */
   public long countTotalSize() throws SQLException
   {
      DbHelper.DbConnection dbConnection = null;
      try
      {
         dbConnection = mDbHelper.beginConnection();
         AtomicLong totalSize = new AtomicLong(-1L);

         mDbHelper.query(dbConnection, SUM_SIZE, (rs, connection) -> {
            java.util.Optional.ofNullable(rs.getLong("totalsize")).ifPresent(totalSize::set);
            return totalSize;
         });

         return totalSize.get();
      }
      finally
      {
         ZEUtils.closeQuietly(dbConnection);
      }
   }

   /**
    * Binds owner_id first and the minimum timestamp second; callers append ORDER BY and paging.
    */
   public static final String sSELECT_ALL_TOMBSTONES =
      "SELECT drive.tombstone.node_id "
      + " FROM drive.tombstone "
      + " WHERE drive.tombstone.owner_id = ? "
      + " AND drive.tombstone.timestamp >= ? ";

   /**
    * Prefix that binds owner_id first; the AND fragments below are appended after it.
    */
   public static final String sSELECT_ALL_NODE_INFO =
      "SELECT * "
         + " FROM drive.node "
         + " WHERE drive.node.owner_id = ? ";

   public static final String sSELECT_MAX_TIMESTAMP =
      "SELECT MAX(updated_timestamp) AS max_timestamp FROM drive.node "
         + " WHERE owner_id = ? ";

   /**
    * Adds a second parameter to sSELECT_ALL_NODE_INFO, matching index 2 in dumpAllNodes.
    */
   public static final String sWHERE_SEQUENCE_BIGGER_OR_EQUAL_THAN =
      " AND updated_timestamp >= ? ";

   /**
    * Ends with LIMIT 1, so it must be the last fragment appended.
    */
   public static final String sWHERE_SPECIFIC_NODE_ID =
      " AND drive.node.node_id = ? "
         + " LIMIT 1 ";


   /**
    * _TABLE_NAME_ is a text marker replaced by getContainers, not a bind parameter.
    */
   public static final String sSELECT_ALL_GENERIC_INFO =
      "SELECT * "
         + " FROM drive._TABLE_NAME_ "
         + " WHERE drive._TABLE_NAME_.node_id = ? ";

   public static final String COUNT_FILES = "SELECT COUNT(DISTINCT(revision.node_id, revision.version)) AS itemcount FROM drive.revision";
   public static final String SUM_SIZE = "SELECT SUM(revision.size) AS totalsize FROM drive.revision";

   private final DriveStatements mDriveStatements;
   private DriveAclStatements mDriveAclStatements;
   private final DbHelper mDbHelper;
   private final Clock mClock;
}
