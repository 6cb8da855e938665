package com.jalretia.modules.drive.server;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.exceptions.DriveDbException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.lib.Clock;

public class DriveStatements
{
  private final Clock    mClock;
  private final DbHelper mDbHelper;

  public Iterator<Container> getAllExpiredVersions(final String ownerId, final long expirationDays) throws SQLException
  {
    String getAllVersionsQuery =
        "SELECT node.node_id, node.name, target_revision.mime_type,target_revision.size,target_revision.digest,"
            + "target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id,"
            + " target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.node INNER JOIN drive.revision AS target_revision "
            + "ON target_revision.node_id = node.node_id "
            + "WHERE node.owner_id = ? AND target_revision.keep_forever = false AND target_revision.timestamp < ? "
            + "AND (node.node_id, target_revision.version) NOT IN ( "
            + "  SELECT node.node_id, MAX(revision.VERSION) "
            + "   FROM drive.NODE "
            + "   INNER JOIN drive.revision AS revision ON revision.node_id = node.node_id "
            + "   WHERE node.owner_id = ? "
            + "   GROUP BY node.node_id)";

    return mDbHelper.buildIterator(
        getAllVersionsQuery,
        new DbHelper.ParametersFactory()
        {
          @Override
          public int init(PreparedStatement preparedStatement)
              throws SQLException
          {
            preparedStatement.setString(1, ownerId);
            // The cutoff is in milliseconds. For example, 30 days gives now minus 2,592,000,000
            // ms.
            preparedStatement.setLong(2, mClock.now() - (expirationDays * Duration.ofDays(1).toMillis()));
            preparedStatement.setString(3, ownerId);
            // Returns the index of the next unbound placeholder. All three are already bound here.
            return 4;
          }
        },
        new DbHelper.ResultSetFactory<Container>()
        {
          @Override
          public Container create(final ResultSetHelper rs, final DbHelper.DbConnection connection)
              throws Exception
          {
            // Version 9 is passed because this query always selects keep_forever.
            Container revisionContainer = buildRevisionContainer(rs, 9);
            revisionContainer.putString("nodeId", rs.getNonnullString("NODE_ID"));
            revisionContainer.putString("name", rs.getNonnullString("NAME"));
            return revisionContainer;
          }
        }
    );
  }

  public Iterator<Container> getAllExcessVersions(final String ownerId, final long maxVersions) throws SQLException
  {
    String getAllVersionsQuery =
        "SELECT node.node_id, node.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,"
            + "target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, "
            + "target_revision.version,target_revision.is_autosave,target_revision.keep_forever "
            + "FROM drive.REVISION as target_revision "
            + "INNER JOIN DRIVE.NODE ON NODE.NODE_ID = target_revision.NODE_ID "
            + "WHERE node.owner_id=? "
            + "AND target_revision.VERSION <= "
            + "  (SELECT VERSION " + "  FROM drive.REVISION " + "  where REVISION.NODE_ID = node.NODE_ID " + "  AND NOT KEEP_FOREVER "
            + "  ORDER BY REVISION.VERSION DESC " + "  LIMIT 1 " + "  OFFSET ?) " + "AND NOT target_revision.KEEP_FOREVER";

    return mDbHelper.buildIterator(
        getAllVersionsQuery,
        new DbHelper.ParametersFactory()
        {
          @Override
          public int init(PreparedStatement preparedStatement)
              throws SQLException
          {
            preparedStatement.setString(1, ownerId);
            preparedStatement.setLong(2, maxVersions);
            return 3;
          }
        },
        new DbHelper.ResultSetFactory<Container>()
        {
          @Override
          public Container create(final ResultSetHelper rs, final DbHelper.DbConnection connection)
              throws Exception
          {
            Container revisionContainer = buildRevisionContainer(rs, 9);
            revisionContainer.putString("nodeId", rs.getNonnullString("NODE_ID"));
            revisionContainer.putString("name", rs.getNonnullString("NAME"));
            return revisionContainer;
          }
        }
    );
  }

  public Iterator<String> getAllUsers() throws SQLException {
    String getAllUsersQuery =
            "SELECT DISTINCT node.owner_id AS user_id " +
                    "FROM drive.node " +
                    "UNION " +
                    "SELECT DISTINCT share.target_uuid AS user_id " +
                    "FROM drive.share " +
                    " LIMIT ? OFFSET ? ";

    return mDbHelper.buildGlobalIterator(
            getAllUsersQuery,
            new DbHelper.ParametersFactory() {
              @Override
              public int init(final PreparedStatement preparedStatement)
                throws SQLException
              {
                // No filter placeholders here, so LIMIT and OFFSET are positions 1 and 2, left to
                // the global iterator, which pages 100 rows at a time.
                return 1;
              }
            },
            new DbHelper.ResultSetFactory<String>() {
              @Override
              public String create(final ResultSetHelper rs, final DbHelper.DbConnection connection)
                throws Exception
              {
                return rs.getString("USER_ID");
              }
            },
            100
    );
  }

  public Iterator<Container> getNodesMarkedForDeletion (final long retention, final String accountId) throws SQLException
  {
    String retrieveNodesMarkedForDelete =
      "SELECT node.node_id, node.owner_id " +
      "FROM drive.node " +
      "WHERE node.deleted " +
      "AND node.updated_timestamp < ? " +
      "AND node.owner_id = ? " +
      "LIMIT ? OFFSET ? ";

    return mDbHelper.buildGlobalIterator(
      retrieveNodesMarkedForDelete,
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init(final PreparedStatement preparedStatement)
          throws SQLException
        {
          // retention is in milliseconds, the same unit as mClock.now(). For example, 86,400,000
          // keeps nodes deleted within the last day.
          preparedStatement.setLong(1, mClock.now() - retention);
          preparedStatement.setString(2, accountId);
          // Positions 3 and 4 (LIMIT and OFFSET) are left for the global iterator.
          return 3;
        }
      },
      new DbHelper.ResultSetFactory<Container>()
      {
        @Override
        public Container create(final ResultSetHelper rs, final DbHelper.DbConnection connection)
          throws Exception
        {
          Container container = new ContainerImpl();
          container.putString("nodeId", rs.getNonnullString("NODE_ID"));
          container.putString("ownerId", rs.getNonnullString("OWNER_ID"));
          return container;
        }
      },
      100
    );
  }

  public List<Container> getAllVersions(final DbHelper.DbConnection connection, final String nodeId)
      throws SQLException
  {
    final List<Container> versions = new ArrayList<>();
    final int dbVersion = getDBVersion(connection);
    String getAllVersionsQuery;
    // keep_forever is selected only from db version 9 on. The same version is passed to
    // buildRevisionContainer, so the columns it reads match the query. A failed version lookup
    // gives 0 and falls back to the older column set.
    if(dbVersion >= 9)
    {
      getAllVersionsQuery =
          "SELECT node.node_id, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,"
              + "target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,"
              + "target_revision.keep_forever "
              + "FROM drive.node INNER JOIN drive.revision AS target_revision ON target_revision.node_id = node.node_id "
              + "WHERE node.node_id = ? "
              + "ORDER BY target_revision.version ASC";
    }
    else
    {
      getAllVersionsQuery =
          "SELECT node.node_id, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,"
              + "target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave "
              + "FROM drive.node INNER JOIN drive.revision AS target_revision ON target_revision.node_id = node.node_id "
              + "WHERE node.node_id = ? "
              + "ORDER BY target_revision.version ASC";
    }
    mDbHelper.query(
      connection,
      getAllVersionsQuery,
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init(PreparedStatement preparedStatement)
            throws SQLException
        {
          preparedStatement.setString(1, nodeId);
          return 2;
        }
      },
      new DbHelper.ResultSetFactory()
      {
        @Override
        public Object create(ResultSetHelper rs, DbHelper.DbConnection connection)
            throws Exception
        {
          versions.add(buildRevisionContainer(rs, dbVersion));
          return null;
        }
      }
    );
    return versions;
  }

  public List<Container> getAllVersions(final String nodeId) throws SQLException
  {
    // The connection is opened here and always closed, even when the query throws.
    final DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try
    {
      return getAllVersions(connection, nodeId);
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  public static final String sTABLES[] = {"DRIVE.NODE", "DRIVE.REVISION", "DRIVE.SHARE", "DRIVE.LINK", "DRIVE.CUSTOM",
      "DRIVE.ACTIVITY", "DRIVE.TOMBSTONE"};

  /**
   * Type 0 selects rows changed at or after the sequence, type 1 counts revision blobs, type 2
   * counts rows and type 3 fetches a single row. An unknown table or type gives "", which callers
   * treat as nothing to run.
   */
  private static String buildQuery(String table, int type)
  {
    String query = "";

    switch(type)
    {
      case 0:
      {
        // Table names are matched case-sensitively here, but case 1 ignores case.
        switch(table)
        {
          case "DRIVE.NODE":
            query = "SELECT * from drive.node WHERE owner_id = ? AND node.updated_timestamp >= ?";
            break;
          case "DRIVE.REVISION":
            query =
                "SELECT * from drive.revision INNER JOIN drive.node ON revision.node_id = node.node_id WHERE node.owner_id = ? AND node.updated_timestamp >= ?";
            break;
          case "DRIVE.SHARE":
            query =
                "SELECT * from drive.share INNER JOIN drive.node ON share.node_id = node.node_id WHERE node.owner_id = ? AND node.updated_timestamp >= ?";
            break;
          case "DRIVE.LINK":
            query =
                "SELECT * from drive.link INNER JOIN drive.node ON link.node_id = node.node_id WHERE node.owner_id = ? AND node.updated_timestamp >= ?";
            break;
          case "DRIVE.CUSTOM":
            // Only the user id is filtered here, with no timestamp, so custom rows are included
            // whatever the sequence.
            query = "SELECT * from drive.custom  WHERE user_id = ?";
            break;
          case "DRIVE.ACTIVITY":
            query =
                "SELECT * from drive.activity INNER JOIN drive.node ON activity.node_id = node.node_id WHERE node.owner_id = ? AND node.updated_timestamp >= ?";
            break;
          case "DRIVE.TOMBSTONE":
            query = "SELECT * from drive.tombstone WHERE tombstone.owner_id = ? AND tombstone.timestamp >= ?";
            break;
          default:
        }
      }
      break;
          /* Blobs Query */
      case 1:
      {
        // Only revisions contribute blobs; every other table yields "" and is left out of the
        // union.
        if(table.equalsIgnoreCase("DRIVE.REVISION"))
        {
          query =
              "SELECT COUNT(*) AS blobs_count,SUM(revision.size) AS blobs_size from drive.revision INNER JOIN drive.node ON revision.node_id = node.node_id WHERE node.owner_id = ? AND node.updated_timestamp >= ?";

        }
      }
      break;
          /* Items Query */
      case 2:
      {
        // Every "*" in the type-0 query becomes a count column. Each type-0 query has exactly one
        // "*", so the result is a single-row count with the same filters.
        query = buildQuery(table, 0).replace("*", "COUNT(*) AS items_count");
      }
      break;
      case 3:
      {
        query = buildQuery(table, 0) + " LIMIT 1";
      }
      break;
      default:
        query = "";
    }
    return query;
  }

  public Long countItems(final DriveUser driveUser, long sequence)
      throws DriveDbException
  {
    DbHelper.DbConnection connection = null;
    final AtomicLong items = new AtomicLong(0);

    try
    {
      // UNION ALL is required here: plain UNION would merge tables that happen to report the same
      // count, so a node count of 5 and a share count of 5 would add up to 5 instead of 10.
      final StringBuilder sqlCountItems = new StringBuilder("SELECT SUM(items_count) AS sum_items FROM (");
      boolean firstItem = true;
      for(int i = 0; i<sTABLES.length; i++)
      {
        String s = buildQuery(sTABLES[i], 2);
        if(!s.isEmpty())
        {
          if(!firstItem)
          {
            sqlCountItems.append(" UNION ALL ");
          }
          firstItem = false;
          sqlCountItems.append(s);
        }
      }
      sqlCountItems.append(")");
      connection = mDbHelper.beginConnection();
      mDbHelper.query(
          sqlCountItems.toString(),
          new ParameterFactoryDriveUser(driveUser, sequence),
          new DbHelper.ResultSetFactory()
          {
            public Object create(ResultSetHelper rs, DbHelper.DbConnection connection)
                throws Exception
            {
              Long n = rs.getLong("sum_items");
              // SUM over no rows is NULL, in which case the count stays 0.
              if(n != null)
              {
                items.set(n);
              }
              return null;
            }
          }
      );
    }
    catch(SQLException e)
    {
      throw new DriveDbException(e);
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
    return items.get();
  }

  public Pair<Long,Long> countBlobsAndSize(final DriveUser driveUser, long sequence)
      throws DriveDbException
  {
    DbHelper.DbConnection connection = null;
    final AtomicLong blobs = new AtomicLong(0);
    final AtomicLong size = new AtomicLong(0);
    try
    {
      StringBuilder sqlCountBlobs = new StringBuilder(
          "SELECT SUM(blobs_count) AS sum_blobs,SUM(blobs_size) AS size FROM (");
      boolean firstBlob = true;
      for(int i = 0; i<sTABLES.length; i++)
      {
        String s = buildQuery(sTABLES[i], 1);
        if(!s.isEmpty())
        {
          if(!firstBlob)
          {
            sqlCountBlobs.append(" UNION ALL ");
          }
          firstBlob = false;
          sqlCountBlobs.append(s);
        }
      }
      sqlCountBlobs.append(")");
      connection = mDbHelper.beginConnection();
      mDbHelper.query(
          sqlCountBlobs.toString(),
          new ParameterFactoryDriveUser(driveUser, sequence),
          new DbHelper.ResultSetFactory()
          {
            public Object create(ResultSetHelper rs, DbHelper.DbConnection connection)
                throws Exception
            {
              Long n = rs.getLong("sum_blobs");
              if(n != null)
              {
                blobs.set(n);
              }
              Long m = rs.getLong("size");
              // SUM(size) is NULL when there are no revisions, so the size stays 0.
              if(m != null)
              {
                size.set(m);
              }
              return null;
            }
          }
      );
    }
    catch(SQLException e)
    {
      throw new DriveDbException(e);
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
    return Pair.of(blobs.get(), size.get());
  }

  public void copyTable(String table, DriveUser driveUser, long sequence, DbHelper.ResultSetFactory resultSetFactory)
      throws DriveDbException
  {
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mDbHelper.beginConnection();
      copyTable(connection, table, driveUser, sequence, resultSetFactory);
    }
    catch(SQLException e)
    {
      throw new DriveDbException(e);
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  public void copyTable(DbHelper.DbConnection connection, String table, DriveUser driveUser, long sequence,
      DbHelper.ResultSetFactory resultSetFactory)
      throws SQLException
  {
    String sql = buildQuery(table, 0);
    // An unknown table yields no query, so resultSetFactory is never called.
    if(!sql.isEmpty())
    {
      mDbHelper.executeQuery(connection, sql, new ParameterFactoryDriveUser(driveUser, sequence), resultSetFactory);
    }
  }

  public void createLuceneTable(DbHelper.DbConnection connection)
      throws DriveDbException
  {
    try
    {
      // A TEMPORARY table is visible only to this connection. IF NOT EXISTS makes repeated calls
      // on the same connection harmless.
      mDbHelper.executeQuery(
          connection,
          "CREATE TEMPORARY TABLE IF NOT EXISTS drive.lucene (  node_id CHAR(36) NOT NULL,  score   INTEGER  NOT NULL)"
      );
    }
    catch(SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  public int getDBVersion()
  {
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mDbHelper.beginConnection();
      return getDBVersion(connection);
    }
    catch(SQLException e)
    {
      // A connection failure also reports version 0, the same as an unreadable version.
      return 0;
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  public int getDBVersion(DbHelper.DbConnection connection)
  {
    final AtomicInteger currentVersion = new AtomicInteger(0);
    try
    {
      mDbHelper.query(
          connection,
          "SELECT version FROM drive.dbinfo LIMIT 1;",
          new DbHelper.ResultSetFactory()
          {
            @Override
            public Object create(ResultSetHelper rs, DbHelper.DbConnection connection)
                throws Exception
            {
              // LIMIT 1 reads a single row. An empty dbinfo table leaves the version at 0.
              currentVersion.set(rs.getNonnullInt("VERSION"));
              return null;
            }
          }
      );
    }
    catch(SQLException e)
    {
      // an unreadable version is reported as 0
    }
    return currentVersion.get();
  }

  public void deleteNodeWithoutRevisions(DbHelper.DbConnection dbConnection)
      throws DriveDbException
  {
    try
    {
      // Only type-2 nodes with no revision row at all are removed. The root id literal keeps its
      // trailing blanks and must match the stored id exactly to stay exempt.
      mDbHelper.executeQuery(
          dbConnection,
          "DELETE FROM drive.node WHERE node.node_id <> 'LOCAL_ROOT                          ' AND node.node_type = 2 AND node.node_id NOT IN (SELECT node.node_id FROM drive.node INNER JOIN drive.revision ON revision.node_id = node.node_id)"
      );
    }
    catch(SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  private static class ParameterFactoryDriveUser
      implements DbHelper.ParametersFactory
  {
    private final DriveUser mDriveUser;
    private final long      mSequence;

    public ParameterFactoryDriveUser(DriveUser driveUser, long sequence)
    {
      mDriveUser = driveUser;
      mSequence = sequence;
    }

    public int init(PreparedStatement preparedStatement)
        throws SQLException
    {
      // Each placeholder is bound by the SQL type the driver reports, not by position: BIGINT gets
      // the sequence and everything else gets the user uuid. This lets one factory serve both the
      // two-placeholder queries and the single-placeholder DRIVE.CUSTOM query.
      for(int i = 1; i<=preparedStatement.getParameterMetaData().getParameterCount(); i++)
      {
        final int type = preparedStatement.getParameterMetaData().getParameterType(i);
        if(type == Types.BIGINT)
        {
          preparedStatement.setLong(i, mSequence);
        }
        else
        {
          preparedStatement.setString(i, mDriveUser.getUuid());
        }
      }
      return 0;
    }
  }

  public Iterator<String> conversationIds() throws SQLException {
    return mDbHelper.buildIterator(
            "SELECT DISTINCT conversation_id FROM drive.chat_file_reference " +
                    "UNION " +
                    "SELECT DISTINCT conversation_id FROM drive.chat_folder_reference",
            p -> 1,
            (rs, connection) -> rs.getString("conversation_id")
    );
  }

  public int fixShares(final DbHelper.DbConnection connection, final String newTarget, final String oldTarget) throws SQLException
  {
    return mDbHelper.executeQuery(
      connection,
      "UPDATE drive.share SET share.target_uuid=? where share.target_uuid=?",
      p -> {
          int i = 1;
          p.setString(i++, newTarget);
          p.setString(i++, oldTarget);
          return i;
      }
    );
  }

  public Iterator<String> getNodePath(String nodeId) throws SQLException {
    return mDbHelper.buildIterator(
            "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( " +
                    "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
                    "FROM drive.node " +
                    "WHERE RTRIM(node.node_id) = ? " +
                    "UNION " +
                    "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
                    "FROM nodes " +
                    "INNER JOIN drive.node ON nodes.folder_id = node.node_id" +
                    ") " +
                    "SELECT nodes.node_id " +
                    "FROM nodes",
            p -> {
              int i = 1;
              p.setString(i++, nodeId);
              return i;
            },
            (rs, connection) -> rs.getString("NODE_ID")
    );
  }
}
