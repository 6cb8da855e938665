package com.jalretia.modules.drive.server;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveNameAlreadyExists;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;

public class DriveStatements {

  private final DbHelper mDbHelper;
  private final Clock mClock;

  /**
   * Opens its own connection and closes it after the query.
   */
  public Container getFileVersionDetails ( String node_id, int version ) throws SQLException
  {
    DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      return getFileVersionDetails( connection, node_id, version );
    } finally {
      ZEUtils.closeQuietly( connection );
    }
  }

  /**
   * Uses the caller's connection and leaves it open. Returns null when no revision matches node_id
   * and version.
   */
  public Container getFileVersionDetails (
      DbHelper.DbConnection connection,
      final String node_id,
      final int version
      )
    throws SQLException
  {
    final AtomicReference<Container> result = new AtomicReference<>();
    mDbHelper.executeQuery(
        connection,
        "SELECT " +
          "target_revision.mime_type," +
          "target_revision.size," +
          "target_revision.digest," +
          "target_revision.compressed," +
          "target_revision.editor_id," +
          "target_revision.timestamp, " +
          "target_revision.volume_id, " +
          "target_revision.version," +
          "target_revision.is_autosave," +
          "target_revision.keep_forever " +
          "FROM drive.revision as target_revision " +
          "WHERE node_id = ? AND version = ?",
        new DbHelper.ParametersFactory() {
          @Override
          public int init ( PreparedStatement preparedStatement ) throws SQLException
          {
            int i = 1;
            preparedStatement.setString(i++, node_id);
            preparedStatement.setInt(i++, version);
            return i;
          }
        },
        new DbHelper.ResultSetFactory() {
          @Override
          public Object create ( ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception
          {
            result.set( buildRevisionContainer( rs, 9 ) );
            return null;
          }
        }
    );

    return result.get();
  }

  public void updateFileVersion (
      DbHelper.DbConnection connection,
      final String node_id,
      final int version,
      final Map<String, Object> columnsToUpdate
      )
    throws SQLException
  {
    mDbHelper.executeQuery(
        connection,
        buildUpdateRevisionQuery( "UPDATE drive.revision SET _UPDATE_PARAMS_ WHERE node_id = ? AND version = ?", columnsToUpdate ),
        new DbHelper.ParametersFactory() {
          @Override
          public int init ( PreparedStatement preparedStatement ) throws SQLException
          {
            int i = 1;
            // Values are bound by walking the same map that built the SET list, so the
            // placeholders line up only if the map is not changed between the two walks.
            for( Map.Entry<String, Object> entry : columnsToUpdate.entrySet() )
            {
              preparedStatement.setObject( i++, entry.getValue() );
            }
            // node_id and version come after all the SET values, matching their place in the WHERE
            // clause.
            preparedStatement.setString(i++, node_id);
            preparedStatement.setInt(i++, version);
            return i;
          }
        }
    );
  }

  /**
   * Each map key is pasted into the SQL text as given, so keys must be column names of
   * drive.revision. Example: {size=10, digest=d} gives "UPDATE drive.revision SET size=?,digest=?
   * WHERE node_id = ? AND version = ?".
   */
  private String buildUpdateRevisionQuery(
      String originalQuery,
      Map<String, Object> columnsMap
      )
  {
    final StringBuilder queryBuilder = new StringBuilder();
    columnsMap.forEach(
        ( column, value ) -> {
          queryBuilder.append( column );
          queryBuilder.append( "=?," );
        }
    );

    // Drops the trailing comma. An empty map leaves nothing to drop, so substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    final String resultParams = queryBuilder.substring( 0, queryBuilder.length() - 1 );
    return originalQuery.replace( "_UPDATE_PARAMS_", resultParams);
  }

  /**
   * Moves a node into targetNodeId under destinationOwnerId. Both updates run in one transaction,
   * so a failure in either rolls back the move.
   */
  public void updateNodePosition (
      final String sourceNodeId,
      final String destinationOwnerId,
      final String targetNodeId
      )
    throws DriveError
  {
    DbHelper.DbConnection connection = null;
    try {
      connection = mDbHelper.beginTransaction();

      final String destinationFolderId = targetNodeId;

      mDbHelper.executeQuery(
          connection,
          "UPDATE drive.node SET owner_id = ?, folder_id = ?, updated_timestamp = ? WHERE node_id = ? ",
          new DbHelper.ParametersFactory() {
            @Override
            public int init ( PreparedStatement preparedStatement ) throws SQLException
            {
              int i = 1;
              preparedStatement.setString(i++, destinationOwnerId);
              preparedStatement.setString(i++, destinationFolderId);
              preparedStatement.setLong(i++, mClock.now());
              preparedStatement.setString(i++, sourceNodeId);
              return i;
            }
          }
      );

      // Propagate the new owner to every node below the moved one
      mDbHelper.executeQuery(
          connection,
          "UPDATE drive.node SET node.owner_id = ? WHERE node.node_id IN ( " +
            "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( " +
            "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
            "FROM drive.node " +
            "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) " +
            "AND RTRIM(node.node_id) = ? " +
            "UNION " +
            " SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) SELECT nodes.node_id FROM nodes)",
          new DbHelper.ParametersFactory() {
            @Override
            public int init ( PreparedStatement preparedStatement ) throws SQLException
            {
              int i = 1;
              // The new owner is bound twice: once as the value to set, and once to find the moved
              // node. The first UPDATE has already given that node this owner, so it must run
              // first or the recursion finds nothing.
              preparedStatement.setString(i++, destinationOwnerId);
              preparedStatement.setString(i++, destinationOwnerId);
              // RTRIM lets a padded node_id still match the id as passed. The recursion then takes
              // every node whose folder_id is a node already found, so the whole subtree gets the
              // new owner.
              preparedStatement.setString(i++, sourceNodeId);
              return i;
            }
          }
      );

      commitAndClose(connection);
    }
    catch ( SQLIntegrityConstraintViolationException e )
    {
      rollbackAndClose(connection);
      // Only this exact message prefix counts as a name clash. Any other integrity violation is
      // reported as a plain database error.
      if ( e.getMessage().startsWith("integrity constraint violation: unique constraint or index violation;") )
      {
        try {
          // Looks up the node's name for the error. If the lookup fails or has no name, the error
          // falls back to carrying the node id.
          final Container info = getNode(destinationOwnerId, sourceNodeId, Optional.<Integer>empty(), Optional.<String>empty());
          if ( info != null && info.has("name") )
          {
            throw new DriveNameAlreadyExists( info.getString("name") );
          }
        } catch ( DriveNameAlreadyExists driveNameAlreadyExists ) {
          throw driveNameAlreadyExists;
        } catch ( Exception ex ) {
          ZELog.drive.warn( ZEUtils.exceptionToString(ex) );
        }
        throw new DriveNameAlreadyExists( sourceNodeId );
      }
      else
      {
        throw new DriveDbException(e);
      }
    }
    catch ( SQLException e )
    {
      rollbackAndClose(connection);
      throw new DriveDbException(e);
    }
    finally {
      // Runs on every path, including after commitAndClose or rollbackAndClose have already
      // handled the connection.
      ZEUtils.closeQuietly(connection);
    }
  }

  public int getDatabaseVersion ()
  {
    return 10;
  }

  /**
   * Sums the size of every revision, not just the latest, of all nodes owned by userId.
   */
  public long getSize (final String userId) throws SQLException
  {
    final AtomicLong size = new AtomicLong(0);
    DbHelper.DbConnection connection = null;
    try {
      connection = mDbHelper.beginConnection();
      mDbHelper.executeQuery(
        connection,
        "SELECT SUM(revision.size) AS total_size FROM drive.node " +
          "INNER JOIN drive.revision ON revision.node_id = node.node_id " +
          "WHERE node.owner_id = ? ",
        new DbHelper.ParametersFactory() {
          @Override
          public int init (final PreparedStatement preparedStatement ) throws SQLException
          {
            int i = 1;
            preparedStatement.setString( i++, userId );
            return i;
          }
        },
        new DbHelper.ResultSetFactory<Void>() {
          @Override
          public Void create ( final ResultSetHelper rs, final DbHelper.DbConnection connection ) throws Exception
          {
            // SUM over no rows yields NULL, and the check keeps the result at 0 in that case.
            final Long totalSize = rs.getLong("TOTAL_SIZE");
            if (totalSize != null) {
              size.set(totalSize);
            }
            return null;
          }
        }
      );
      return size.get();
    } finally {
      ZEUtils.closeQuietly( connection );
    }
  }

  public Iterator<Container> volumeBlobsIterator ( final Collection<String> volumeIds ) throws SQLException
  {
    return volumeBlobsIterator( volumeIds, Optional.<String>empty() );
  }

  public Iterator<Container> volumeBlobsIterator ( final Collection<String> volumeIds, final String ownerId ) throws SQLException
  {
    return volumeBlobsIterator( volumeIds, Optional.of(ownerId) );
  }

  /**
   * Pages through revisions 100 rows at a time with LIMIT/OFFSET. The ORDER BY gives a fixed row
   * order so that pages do not skip or repeat rows.
   */
  private Iterator<Container> volumeBlobsIterator ( final Collection<String> volumeIds, final Optional<String> ownerId ) throws SQLException
  {
    final StringBuilder whereVolumeId = new StringBuilder();
    // Several ids use "IN (?,?,?)" for three ids, with one placeholder per id. A single id uses "=
    // ?".
    if ( volumeIds.size() > 1 )
    {
      whereVolumeId.append( "revision.volume_id IN (" );
      for ( String volumeId : volumeIds )
      {
        whereVolumeId.append( "?," );
      }
      // Turn the trailing comma into the closing parenthesis
      whereVolumeId.replace( whereVolumeId.length() - 1, whereVolumeId.length(), ")" );
    }
    else
    {
      whereVolumeId.append( "revision.volume_id = ?" );
    }
    String query;
    // With an owner filter, owner_id is constant, so it is left out of the ordering.
    if( ownerId.hasValue() )
    {
      query =
        "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type " +
          "FROM drive.revision " +
          "INNER JOIN drive.node ON node.node_id = revision.node_id " +
          "WHERE _WHERE_VOLUME_ID_  " +
          "AND node.owner_id = ? " +
          "ORDER BY revision.node_id ASC, revision.version ASC  " +
          "LIMIT ? OFFSET ? ";
    }
    else
    {
      query =
        "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type  FROM drive.revision " +
          "INNER JOIN drive.node ON node.node_id = revision.node_id " +
          "WHERE _WHERE_VOLUME_ID_ " +
          "ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC  " +
          "LIMIT ? OFFSET ? ";
    }

    return mDbHelper.buildGlobalIterator(
      query.replace( "_WHERE_VOLUME_ID_", whereVolumeId.toString() ),
      new DbHelper.ParametersFactory() {
        @Override
        public int init ( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          // Binding order follows the SQL: volume ids first, then the owner. The returned index is
          // where the LIMIT and OFFSET placeholders begin.
          for ( String volumeId : volumeIds )
          {
            preparedStatement.setString( i++, volumeId );
          }
          if ( ownerId.hasValue() )
          {
            preparedStatement.setString( i++, ownerId.getValue() );
          }
          return i;
        }
      },
      new DbHelper.ResultSetFactory<Container>() {
        @Override
        public Container create ( ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception
        {
          final Container container = new ContainerImpl();
          container.putString( "nodeId", rs.getString("NODE_ID") );
          container.putString( "version", rs.getString("VERSION") );
          container.putString( "compressed", BlobCompression.fromShort( rs.getNonnullShort("COMPRESSED") ).name() );
          container.putString( "ownerId", rs.getString("OWNER_ID") );
          container.putString( "volumeId", rs.getString("VOLUME_ID") );
          container.putLong( "size", rs.getNonnullLong("SIZE") );
          container.putString( "digest", rs.getString("DIGEST") );
          container.putString( "mimeType", rs.getString("MIME_TYPE") );
          return container;
        }
      },
      100
    );
  }

  /**
   * Same paging as the other volume iterators. Here size is returned as a string and no mime type
   * is included.
   */
  public Iterator<Container> volumeBlobsIteratorWithSize ( final String volumeId ) throws SQLException
  {
    final StringBuilder whereVolumeId = new StringBuilder();
    whereVolumeId.append( "revision.volume_id = ?" );
    String query =
      "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision " +
        "INNER JOIN drive.node ON node.node_id = revision.node_id " +
        "WHERE _WHERE_VOLUME_ID_ " +
        "ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC  " +
        "LIMIT ? OFFSET ? ";

    return mDbHelper.buildGlobalIterator(
      query.replace( "_WHERE_VOLUME_ID_", whereVolumeId.toString() ),
      preparedStatement -> {
        int i = 1;
        preparedStatement.setString( i++, volumeId );
        return i;
      },
      (rs, connection) -> {
        final Container container = new ContainerImpl();
        container.putString( "nodeId", rs.getString("NODE_ID") );
        container.putString( "version", rs.getString("VERSION") );
        container.putString( "compressed", BlobCompression.fromShort( rs.getNonnullShort("COMPRESSED") ).name() );
        container.putString( "ownerId", rs.getString("OWNER_ID") );
        container.putString( "volumeId", rs.getString("VOLUME_ID") );
        container.putString( "size", rs.getString("SIZE") );
        container.putString( "digest", rs.getString("DIGEST") );
        return container;
      },
      100
    );
  }

  /**
   * An empty ownerIds drops the owner filter, so revisions of every owner on the volume are
   * returned.
   */
  public Iterator<Container> volumeBlobsIterator ( final String volumeId, Collection<String> ownerIds ) throws SQLException
  {
    final StringBuilder whereVolumeId = new StringBuilder();
    whereVolumeId.append( "revision.volume_id = ?" );
    String query = ("SELECT node.owner_id, revision.node_id, node.deleted, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision " +
      "INNER JOIN drive.node ON node.node_id = revision.node_id " +
      "WHERE _WHERE_VOLUME_ID_ _WHERE_OWNER_IDS_" +
      "ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC  " +
      "LIMIT ? OFFSET ? ").replace( "_WHERE_VOLUME_ID_", whereVolumeId.toString());

    if( ownerIds.isEmpty() )
    {
      query = query.replace( "_WHERE_OWNER_IDS_", "");
    }
    else
    {
      // The trailing space keeps the owner list apart from the ORDER BY that follows the
      // placeholder.
      query = query.replace( "_WHERE_OWNER_IDS_", " AND node.owner_id in " +
        ZimbraDatabase.suitableNumberOfVariables(ownerIds) + " ");
    }

    return mDbHelper.buildGlobalIterator(
      query,
      preparedStatement -> {
        int i = 1;
        preparedStatement.setString( i++, volumeId );
        for( String ownerId:ownerIds )
        {
          preparedStatement.setString( i++, ownerId );
        }
        return i;
      },
      (rs, connection) -> {
        final Container container = new ContainerImpl();
        container.putString( "nodeId", rs.getString("NODE_ID") );
        container.putString( "version", rs.getString("VERSION") );
        container.putString( "compressed", BlobCompression.fromShort( rs.getNonnullShort("COMPRESSED") ).name() );
        container.putString("deleted", rs.getString("DELETED"));
        container.putString( "size", rs.getString("SIZE") );
        container.putString( "digest", rs.getString("DIGEST") );
        container.putString( "ownerId", rs.getString("OWNER_ID") );
        container.putString( "volumeId", rs.getString("VOLUME_ID") );
        return container;
      },
      100
    );
  }

  public Iterator<Container> blobsOnDeletedVolumesIterator ( final Collection<String> volumeIds, Collection<String> ownerIds ) throws SQLException
  {
    // Selects revisions whose volume is not among volumeIds. The ids passed are the volumes to
    // exclude.
    String query = ("SELECT node.owner_id, revision.node_id, node.deleted, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision " +
      "INNER JOIN drive.node ON node.node_id = revision.node_id " +
      "WHERE _WHERE_VOLUME_ID_ _WHERE_OWNER_IDS_" +
      "ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC  " +
      "LIMIT ? OFFSET ? ").replace( "_WHERE_VOLUME_ID_", "revision.volume_id NOT IN " + ZimbraDatabase.suitableNumberOfVariables(volumeIds));

    if( ownerIds.isEmpty() )
    {
      query = query.replace( "_WHERE_OWNER_IDS_", "");
    }
    else
    {
      query = query.replace( "_WHERE_OWNER_IDS_", " AND node.owner_id in " +
        ZimbraDatabase.suitableNumberOfVariables(ownerIds) );
    }

    return mDbHelper.buildGlobalIterator(
      query,
      preparedStatement -> {
        int i = 1;
        // Volume ids are bound before owner ids because their placeholders come first in the WHERE
        // clause.
        for( String volumeId:volumeIds )
        {
          preparedStatement.setString( i++, volumeId );
        }
        for( String ownerId:ownerIds )
        {
          preparedStatement.setString( i++, ownerId );
        }
        return i;
      },
      (rs, connection) -> {
        final Container container = new ContainerImpl();
        container.putString( "nodeId", rs.getString("NODE_ID") );
        container.putString( "version", rs.getString("VERSION") );
        container.putString( "compressed", BlobCompression.fromShort( rs.getNonnullShort("COMPRESSED") ).name() );
        container.putString("deleted", rs.getString("DELETED"));
        container.putString( "size", rs.getString("SIZE") );
        container.putString( "digest", rs.getString("DIGEST") );
        container.putString( "ownerId", rs.getString("OWNER_ID") );
        container.putString( "volumeId", rs.getString("VOLUME_ID") );
        return container;
      },
      100
    );
  }

  /**
   * Changes only which volume a single revision points to. It does not touch the revision's
   * content.
   */
  public void updateRevisionStore (
    final DbHelper.DbConnection connection,
    final String nodeId,
    final int version,
    final String destinationVolumeId
  ) throws SQLException
  {
    mDbHelper.executeQuery(
      connection,
      "UPDATE drive.revision SET revision.volume_id = ? WHERE revision.node_id = ? AND revision.version = ?",
      new DbHelper.ParametersFactory() {
        @Override
        public int init ( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          preparedStatement.setString( i++, destinationVolumeId );
          preparedStatement.setString( i++, nodeId );
          preparedStatement.setInt( i++, version );
          return i;
        }
      }
    );
  }

  /**
   * Removes every revision of the node on the caller's connection.
   */
  public void deleteVersions ( final DbHelper.DbConnection connection, final String nodeId ) throws SQLException
  {
    mDbHelper.executeQuery(
      connection,
      "DELETE FROM drive.revision WHERE revision.node_id = ?",
      new DbHelper.ParametersFactory() {
        @Override
        public int init ( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          preparedStatement.setString( i++, nodeId );
          return i;
        }
      }
    );
  }

  /**
   * Opens its own connection for the single delete and closes it even if the delete fails.
   */
  public void deleteVersion ( final String nodeId, final int version ) throws SQLException
  {
    DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      deleteVersion( connection, nodeId, version );
    } finally {
      ZEUtils.closeQuietly( connection );
    }
  }

  public void deleteVersion ( final DbHelper.DbConnection connection, final String nodeId, final int version )
    throws SQLException
  {
    mDbHelper.executeQuery(
      connection,
      "DELETE FROM drive.revision WHERE revision.node_id = ? AND revision.version = ?",
      new DbHelper.ParametersFactory() {
        @Override
        public int init ( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          preparedStatement.setString( i++, nodeId );
          preparedStatement.setInt( i++, version );
          return i;
        }
      }
    );
  }

  /**
   * A volume counts as referenced if any revision or preview still uses it. LIMIT 1 applies to the
   * union, so one row is enough.
   */
  public boolean isVolumeReferenced ( final String volumeId )
  {
    try {
      final Iterator<String> iterator = mDbHelper.buildIterator(
        "SELECT node_id FROM drive.revision WHERE volume_id = ? UNION SELECT node_id FROM drive.preview WHERE volume_id = ? LIMIT 1",
        new DbHelper.ParametersFactory() {
          @Override
          public int init ( PreparedStatement preparedStatement ) throws SQLException
          {
            int i = 1;
            preparedStatement.setString( i++, volumeId );
            preparedStatement.setString( i++, volumeId );
            return i;
          }
        },
        new DbHelper.ResultSetFactory<String>() {
          @Override
          public String create ( ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception
          {
            return rs.getString("NODE_ID");
          }
        }
      );

      return iterator.hasNext();

    } catch (SQLException e) {
      // A query failure is reported as "not referenced".
      return false;
    }
  }

  /**
   * Deletes tombstones at or before timestamp (inclusive) in a transaction of its own.
   */
  public int deleteExpiredTombstones ( final long timestamp ) throws SQLException
  {
    return mDbHelper.executeTransactionQuery(
      "DELETE FROM drive.tombstone WHERE timestamp <= ?  ",
      new DbHelper.ParametersFactory() {
        @Override
        public int init ( PreparedStatement preparedStatement ) throws SQLException
        {
          preparedStatement.setLong( 1, timestamp );
          // Only one parameter is bound, and 2 is the next free index.
          return 2;
        }
      }
    );
  }

  public Iterator<Container> getAllNodesByOwner ( final String ownerId ) throws SQLException
  {
    return mDbHelper.buildGlobalIterator(
      "SELECT node.node_id, node.owner_id FROM drive.node WHERE node.owner_id = ?  LIMIT ? OFFSET ? ",
      new DbHelper.ParametersFactory() {
        @Override
        public int init ( PreparedStatement preparedStatement ) throws SQLException
        {
          preparedStatement.setString( 1, ownerId );
          // The owner takes index 1, and the LIMIT and OFFSET placeholders follow from index 2.
          return 2;
        }
      },
      new DbHelper.ResultSetFactory<Container>() {
        @Override
        public Container create ( ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception
        {
          final Container container = new ContainerImpl();
          container.putString( "nodeId", rs.getNonnullString("NODE_ID") );
          container.putString( "ownerId", rs.getNonnullString("OWNER_ID") );
          return container;
        }
      },
      100
    );
  }
}
