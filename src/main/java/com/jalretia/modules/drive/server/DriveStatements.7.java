package com.jalretia.modules.drive.server;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.accessor.DriveVisitor;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.index.DriveIndexStatus;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import org.openzal.zal.lib.Clock;

/**
 * Holds the SQL for drive nodes, tombstones and per-user custom entries. Some queries differ by
 * schema version, because current_version exists on drive.node only from version 10.
 */
public class DriveStatements
{
  private final DbHelper mDbHelper;
  private final Clock    mClock;

  public void deleteTombstone( DbHelper.DbConnection connection, final String nodeId ) throws SQLException
  {
    mDbHelper.executeQuery(
      connection,
      "DELETE FROM drive.tombstone WHERE node_id = ?",
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          preparedStatement.setString( 1, nodeId );
          // init returns the index of the next unbound parameter, here 2 after the single id.
          return 2;
        }
      }
    );
  }

  public void deleteNode( final String nodeId, final String owner ) throws SQLException
  {
    DbHelper.DbConnection connection = mDbHelper.beginTransaction();
    try
    {
      // All three steps share one transaction. The earlier tombstone for the node is removed
      // before the new one is added, stamped with the clock's current time.
      deleteNode( connection, nodeId );
      deleteTombstone( connection, nodeId );
      addTombstone( connection, owner, nodeId, mClock.now() );
      commitAndClose( connection );
    }
    catch( Exception ex )
    {
      // Any failure rolls back the node and tombstone changes together and is rethrown unchanged.
      mDbHelper.rollbackAndClose( connection );
      throw ex;
    }
    finally
    {
      ZEUtils.closeQuietly( connection );
    }
  }

  public void deleteNode( DbHelper.DbConnection connection, final String nodeId ) throws SQLException
  {
    mDbHelper.executeQuery(
      connection,
      "DELETE FROM drive.node WHERE node_id = ? ",
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          preparedStatement.setString( 1, nodeId );

          return 2;
        }
      }
    );
  }

  /**
   * Each node is deleted in its own transaction. A failure stops the loop, and nodes deleted
   * before it stay deleted.
   */
  public void delete( Iterator<Container> ids ) throws SQLException
  {
    while( ids.hasNext() ) {
      Container node = ids.next();
      deleteNode( node.getString( "nodeId" ), node.getString( "ownerId" ) );
    }
  }

  public void visit( final String ownerId, final String nodeId, final Optional<Integer> version, final DriveVisitor<Container> visitor ) throws SQLException
  {
    // A missing or empty node visits nothing. A folder visits itself and all descendants, deepest
    // first. A file visits only itself. Other node types visit nothing.
    Container node = getNode( ownerId, nodeId, version, Optional.empty() );
    try {
      if( node != null && !node.isEmpty() ) {
        DriveNodeType nodeType = DriveNodeType.fromString( node.getString( "nodeType" ) );
        if( DriveNodeType.Folder == nodeType ) {
          Iterator<Container> nodes = buildAllChildrenIterator( ownerId, nodeId );
          // The visitor can stop the walk early by returning false from continueVisit.
          while( nodes.hasNext() && visitor.continueVisit() ) {
            visitor.visit( nodes.next() );
          }
        } else if( DriveNodeType.File == nodeType ) {
          visitor.visit( node );
        }
      }
    } finally {
      // endVisit runs on every path, including a missing node or an exception.
      visitor.endVisit();
    }
  }

  public Iterator<Container> buildAllNodesWith( final DriveIndexStatus indexStatus ) throws SQLException
  {
    // Before schema 10, the revision joined is the highest version per node. From 10 on, it is the
    // one equal to the node's current_version.
    String query                         = " SELECT _SELECT_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever  FROM drive.node AS nodes _INNER_JOIN_CURRENT_REVISION_  WHERE _WHERE_";
      // schemas before version 10 have no current_version column on drive.node
      query = (getDBVersion() < 10)?
        query.replace( "_SELECT_NODE_INFO_", "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id " )
          .replace("_INNER_JOIN_CURRENT_REVISION_", "INNER JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = revision.version AND   inner_target_revision.node_id = revision.node_id) AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id ") :
        query.replace( "_SELECT_NODE_INFO_", "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version ")
          .replace("_INNER_JOIN_CURRENT_REVISION_", "INNER JOIN drive.revision AS target_revision ON target_revision.node_id IS NULL OR (nodes.node_id = target_revision.node_id AND target_revision.version = current_version)" );
    // The placeholder becomes a filter on index_status, bound below from indexStatus.toCode().
    query = query.replaceAll( "_WHERE_", "index_status = ?" );

    return mDbHelper.buildIterator(
      query,
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          // Index status is bound by its numeric code.
          preparedStatement.setLong( i++, indexStatus.toCode() );

          return i;
        }
      },
      new DbHelper.ResultSetFactory<Container>()
      {
        @Override
        public Container create( ResultSetHelper rs, DbHelper.DbConnection connection ) throws SQLException
        {
          return buildNodeContainer( rs );
        }
      }
    );
  }

  public Iterator<Container> buildDeepChildrenIterator( final String ownerId, final String nodeId ) throws SQLException
  {
    // The anchor row gets path "/" + node_id and level 0. Each child appends "/" + its id to its
    // parent's path. Its level is the number of slashes in the parent path, so a child of "/a" is
    // level 1 and a child of "/a/b" is level 2. The CHAR(65536) casts make the anchor's path
    // column wide enough for the longest concatenated path. Ordering by path lists each folder
    // before its contents.
    String query                         = " WITH RECURSIVE nodes (path,level, _SELECT_NODE_INFO_RECURSIVE_ ) AS ( SELECT CONCAT(RTRIM(CAST('/' AS CHAR(65536))),RTRIM(CAST(node_id AS CHAR(65536)))) AS path, 0 AS level, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_  FROM drive.node WHERE owner_id = ? AND RTRIM(node_id) = ?  UNION  SELECT CONCAT_WS(RTRIM(CAST('/' AS CHAR(65536))), nodes.path, RTRIM(CAST(node.node_id AS CHAR(65536)))), LENGTH(nodes.path) - LENGTH(REPLACE(nodes.path, '/', '')), _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_  FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id ) SELECT path,level, _SELECT_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever  FROM nodes _LEFT_JOIN_CURRENT_REVISION_  ORDER BY path ASC  LIMIT ? OFFSET ? ";
    // The three replacements must run longest placeholder first. _SELECT_NODE_INFO_ is a prefix of
    // _SELECT_NODE_INFO_RECURSIVE_, which is itself a prefix of
    // _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_. Replacing a shorter one earlier would corrupt
    // the longer ones.
    query = (getDBVersion() < 10)?
      query.replaceAll( "_SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_", "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id" )
        .replaceAll("_SELECT_NODE_INFO_RECURSIVE_", "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id" )
        .replace( "_SELECT_NODE_INFO_", "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id " )
        .replace("_LEFT_JOIN_CURRENT_REVISION_", "LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = revision.version AND   inner_target_revision.node_id = revision.node_id) AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id " ) :
      query.replaceAll( "_SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_", "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id,node.current_version" )
        .replaceAll("_SELECT_NODE_INFO_RECURSIVE_", "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id,current_version" )
        .replace( "_SELECT_NODE_INFO_", "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version ")
        .replace("_LEFT_JOIN_CURRENT_REVISION_", "LEFT JOIN drive.revision AS target_revision ON target_revision.node_id IS NULL OR (target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version) " );

    return mDbHelper.buildGlobalIterator(
      query,
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          preparedStatement.setString( 1, ownerId );
          preparedStatement.setString( 2, nodeId );
          // Returning 3 leaves the LIMIT and OFFSET placeholders, positions 3 and 4, unset here;
          // the page size 100 is passed alongside.
          return 3;
        }
      },
      new DbHelper.ResultSetFactory<Container>()
      {
        @Override
        public Container create( ResultSetHelper rs, DbHelper.DbConnection connection ) throws SQLException
        {
          return buildNodeContainer( ownerId, rs );
        }
      },
      100
    );
  }

  public Iterator<Container> buildAllChildrenIterator( final String ownerId, final String nodeId ) throws SQLException
  {
    // Returns the start node at level 1 and all of its descendants, deepest level first, so the
    // start node comes last. The anchor also matches a node with no owner when node_type is 0.
    // Every revision row is joined, not only the current one, so a file yields one row per
    // revision. The share and link joins are collapsed by GROUP BY into the shared and linked
    // flags.
    return mDbHelper.buildGlobalIterator(
      "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? UNION  SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) SELECT nodes.level, nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id ,target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked  FROM nodes LEFT JOIN drive.revision AS target_revision ON nodes.node_id = target_revision.node_id LEFT JOIN drive.share ON nodes.node_id=share.node_id LEFT JOIN drive.link ON nodes.node_id=link.node_id GROUP BY level,node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever ORDER BY level DESC  LIMIT ? OFFSET ? ",
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          preparedStatement.setString( 1, ownerId );
          preparedStatement.setString( 2, nodeId );
          return 3;
        }
      },
      new DbHelper.ResultSetFactory<Container>()
      {
        @Override
        public Container create( ResultSetHelper rs, DbHelper.DbConnection connection ) throws SQLException
        {
          return buildNodeContainer( ownerId, rs );
        }
      },
      100
    );
  }

  public DbHelper.DbConnection beginConnection() throws SQLException
  {
    return mDbHelper.beginConnection();
  }

  public DbHelper.DbConnection beginTransaction() throws SQLException
  {
    return mDbHelper.beginTransaction();
  }

  /**
   * A null connection is ignored. A failed commit is logged with sensitive data stripped and is
   * not rethrown.
   */
  public void commitAndClose( DbHelper.DbConnection connection )
  {
    if( connection != null )
    {
      try
      {
        connection.commitAndClose();
      }
      catch( SQLException ex )
      {
        ZELog.drive.err( ZEUtils.exceptionToStringStripSensitiveData( ex ) );
      }
    }
  }

  public void close( DbHelper.DbConnection connection )
  {
    if( connection != null )
    {
      connection.close();
    }
  }

  /**
   * A null connection is ignored. A failed rollback is only logged.
   */
  public void rollbackAndClose( DbHelper.DbConnection connection )
  {
    if( connection != null )
    {
      try
      {
        connection.rollbackAndClose();
      }
      catch( SQLException ex )
      {
        ZELog.drive.err( ZEUtils.exceptionToStringStripSensitiveData( ex ) );
      }
    }
  }

  public Container getCustomEntry( DbHelper.DbConnection connection, final String requester, final String nodeId ) throws SQLException
  {
    final Container customEntry = new ContainerImpl();

    mDbHelper.executeQuery(
      connection,
      " SELECT  IFNULL(star,FALSE) AS star"
      + ",color,extra "
      + " FROM drive.custom WHERE node_id = ? AND user_id = ? ",
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          preparedStatement.setString( i++, nodeId );
          preparedStatement.setString( i++, requester );

          return i;
        }
      },
      new DbHelper.ResultSetFactory<Void>()
      {
        @Override
        public Void create( ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception
        {
          int i = 1;
          // A NULL star is read as false through the IFNULL in the query.
          customEntry.putBoolean( "star", rs.getNonnullBoolean( "STAR" ) );
          Short color = rs.getShort( "COLOR" );
          // A NULL color leaves the key absent rather than storing a value.
          if( color != null ) {
            customEntry.putLong( "color", (long) color );
          }
          customEntry.putString( "extra", rs.getNonnullString( "EXTRA" ) );
          return null;
        }
      }
    );

    // With no stored row, defaults are returned: star false, extra empty, and no color key.
    if( customEntry.isEmpty() )
    {
      customEntry.putBoolean( "star", false );
      customEntry.putString( "extra", "" );
    }

    return customEntry;
  }

  public void setCustomEntry( final String requester, final String nodeId, Container customEntry ) throws DriveException
  {
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mDbHelper.beginTransaction();
      setCustomEntry( connection, requester, nodeId, customEntry );
      connection.commitAndClose();
    }
    catch( SQLException ex )
    {
      // SQL errors become DriveDbException. Anything else becomes DriveException. Both cases roll
      // back first.
      mDbHelper.rollbackAndClose( connection );
      throw new DriveDbException( ex );
    }
    catch( Throwable ex )
    {
      mDbHelper.rollbackAndClose( connection );
      throw new DriveException( ex );
    }
    finally
    {
      ZEUtils.closeQuietly( connection );
    }
  }

  public void setCustomEntry( DbHelper.DbConnection connection, final String requester, final String nodeId, Container customEntry ) throws SQLException
  {
    // Read, merge, delete, insert. The given fields are merged over the stored entry, or over the
    // defaults when no row exists, and the row is then rewritten whole. Runs on the caller's
    // connection; committing is left to the caller.
    final Container oldCustomEntry = getCustomEntry( connection, requester, nodeId );
    final Container newCustomEntry = ZEUtils.mergeContainers( oldCustomEntry, customEntry );

    mDbHelper.executeQuery(
      connection,
      "DELETE FROM drive.custom WHERE node_id = ? AND user_id = ? ",
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          preparedStatement.setString( i++, nodeId );
          preparedStatement.setString( i++, requester );

          return i;
        }
      }
    );

    mDbHelper.executeQuery(
      connection,
      "INSERT INTO drive.custom (node_id,user_id,star,color,extra) VALUES (?,?,?,?,?)",
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          preparedStatement.setString( i++, nodeId );
          preparedStatement.setString( i++, requester );
          preparedStatement.setBoolean( i++, newCustomEntry.getBoolean( "star" ) );
          if( newCustomEntry.has( "color" ) )
          {
            Long color = newCustomEntry.getLong( "color" );
            // The Long is narrowed with shortValue(), so values outside the SMALLINT range wrap.
            // For example, 70000 is stored as 4464.
            preparedStatement.setShort( i++, color.shortValue() );
          }
          else
          {
            // With no color in the merged entry, the column is stored as SQL NULL.
            preparedStatement.setNull( i++, Types.SMALLINT );
          }
          preparedStatement.setString( i++, newCustomEntry.optString( "extra", "" ) );

          return i;
        }
      }
    );
  }

  /**
   * Inserts the values exactly as given, with no read, merge or delete of an existing row for the
   * same node and user.
   */
  public void addRawCustomEntry( DbHelper.DbConnection connection, final String node_id, final String user_id, final boolean star, final Optional<Short> color,  final String extra ) throws SQLException
  {
    mDbHelper.executeQuery(
      connection,
      "INSERT INTO drive.custom (node_id,user_id,star,color,extra) VALUES (?,?,?,?,?)",
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          preparedStatement.setString( i++, node_id );
          preparedStatement.setString( i++, user_id );
          preparedStatement.setBoolean( i++, star );
          if( color.hasValue() )
          {
            preparedStatement.setShort( i++, color.get() );
          }
          else
          {
            preparedStatement.setNull( i++, Types.SMALLINT );
          }
          preparedStatement.setString( i++, extra );

          return i;
        }
      }
    );
  }

  public void updateNodeInfo(
    final String nodeId,
    final Optional<String> name,
    final Optional<String> description,
    final Optional<String> author,
    final Optional<Long> updatedTimestamp,
    final Optional<Integer> currentVersion ) throws SQLException
  {
    // A plain connection with no explicit transaction, closed quietly afterwards.
    DbHelper.DbConnection dbConnection = mDbHelper.beginConnection();
    try
    {
      updateNodeInfo( dbConnection, nodeId, name, description, author, updatedTimestamp, currentVersion );
    }
    finally
    {
      ZEUtils.closeQuietly( dbConnection );
    }
  }

  public void updateNodeInfo(
    DbHelper.DbConnection connection,
    final String nodeId,
    final Optional<String> name,
    final Optional<String> description,
    final Optional<String> author,
    final Optional<Long> updatedTimestamp,
    final Optional<Integer> currentVersion ) throws SQLException
  {
    // The SET clause is built only from the options that have a value. updated_timestamp is always
    // written.
    String set = "";
    if( name.hasValue() )
    {
      set += ", name = ?";
    }

    if( description.hasValue() ) {
      set += ", description = ? ";
    }

    if( author.hasValue() ) {
      set += ", editor_id = ? ";
    }

    // Computed once and reused in the binder, so the clause and its parameter stay in step. On
    // schemas before 10, currentVersion is dropped without error.
    final boolean existCurrentVersion = currentVersion.hasValue() && getDBVersion( connection ) >= 10;
    if( existCurrentVersion ) {
      set += ", current_version = ? ";
    }

    mDbHelper.executeQuery(
      connection,
      "UPDATE drive.node SET updated_timestamp =? _SET_ WHERE node_id = ? ".replace( "_SET_", set ),
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          // Bind order must match the order the SET fragments were appended above. For example,
          // with only name and author present, the parameters are timestamp, name, author, nodeId;
          // 4 values are bound and 5 is returned.
          int i = 1;
          // When no timestamp is given, the clock's current time is used.
          preparedStatement.setLong( i++, updatedTimestamp.hasValue() ? updatedTimestamp.get() : mClock.now() );
          if( name.hasValue() )
          {
            preparedStatement.setString( i++, name.getValue() );
          }

          if( description.hasValue() ) {
            preparedStatement.setString( i++, description.getValue() );
          }

          if( author.hasValue() ) {
            preparedStatement.setString( i++, author.getValue() );
          }

          if( existCurrentVersion ){
            preparedStatement.setInt( i++, currentVersion.getValue() );
          }

          preparedStatement.setString( i++, nodeId );

          return i;
        }
      }
    );
  }

  public void updateIndexStatus( final String nodeId, final int status ) throws SQLException
  {
    // Runs as its own transaction through executeTransactionQuery.
    mDbHelper.executeTransactionQuery(
      "UPDATE drive.node SET index_status = ? WHERE node_id = ? ",
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          preparedStatement.setInt( i++, status );
          preparedStatement.setString( i++, nodeId );

          return i;
        }
      }
    );
  }

  public void updateFileVersion( String node_id, int version, Map<String,Object> columnsToUpdate ) throws SQLException
  {
    // A plain connection with no explicit transaction, closed quietly whether or not the update
    // throws.
    DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try
    {
      updateFileVersion( connection, node_id, version, columnsToUpdate );
    }
    finally
    {
      ZEUtils.closeQuietly( connection );
    }
  }
}
