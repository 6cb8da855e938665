package com.jalretia.modules.drive.server;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.TeamInspector;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.drive.DriveItemIdFactory;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.accessor.SortBy;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.search.DriveSearchQuery;
import com.jalretia.utils.PackageVendor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import org.openzal.zal.lib.Clock;

public class DriveStatements {


  /**
   * The full ordering on owner, node and version keeps pages stable across LIMIT/OFFSET calls.
   * _WHERE_VOLUME_ID_ must be replaced before execution.
   */
  public static final String sGET_ITEMS_ON_VOLUME_WITH_SIZE = "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision INNER JOIN drive.node ON node.node_id = revision.node_id WHERE _WHERE_VOLUME_ID_ ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC  LIMIT ? OFFSET ? ";
  public static final String sGET_ITEMS_ON_VOLUME_MORE_FIELDS          = "SELECT node.owner_id, revision.node_id, node.deleted, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision INNER JOIN drive.node ON node.node_id = revision.node_id WHERE _WHERE_VOLUME_ID_ _WHERE_OWNER_IDS_ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC  LIMIT ? OFFSET ? ";

  public static final String sGET_ITEMS_OWNED_BY_ON_VOLUME = "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision INNER JOIN drive.node ON node.node_id = revision.node_id WHERE _WHERE_VOLUME_ID_  AND node.owner_id = ? ORDER BY revision.node_id ASC, revision.version ASC  LIMIT ? OFFSET ? ";

  /**
   * Moves one revision, identified by node and version, to another volume.
   */
  private static final String sUPDATE_VERSION_STORE = "UPDATE drive.revision SET revision.volume_id = ? WHERE revision.node_id = ? AND revision.version = ?";
  public static final String sGET_ALL_NODES_BY_OWNER       = "SELECT node.node_id, node.owner_id FROM drive.node WHERE node.owner_id = ?  LIMIT ? OFFSET ? ";
  /**
   * The cutoff is inclusive: tombstones stamped exactly at it are deleted.
   */
  public static final String sDELETE_EXPIRED_TOMBSTONES    = "DELETE FROM drive.tombstone WHERE timestamp <= ?  ";
  private static final String sGET_MAX_REVISION_NODES_WITH = " SELECT _SELECT_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever  FROM drive.node AS nodes _INNER_JOIN_CURRENT_REVISION_  WHERE _WHERE_";
  /**
   * Only nodes flagged deleted and last updated strictly before the cutoff are returned.
   */
  private static final String sGET_NODES_MARKED_FOR_DELETION_WITH_OWNER_ID      = "SELECT node.node_id, node.owner_id FROM drive.node WHERE node.deleted AND node.updated_timestamp < ? AND node.owner_id = ? LIMIT ? OFFSET ? ";
  /**
   * UNION removes ids that appear both as owners and as share targets.
   */
  private static final String sGET_ALL_USERS                          = "SELECT DISTINCT node.owner_id AS user_id FROM drive.node UNION SELECT DISTINCT share.target_uuid AS user_id FROM drive.share  LIMIT ? OFFSET ? ";
  /**
   * Each node's highest version is never returned, even when it is expired. owner_id is bound
   * twice, as owner, cutoff, owner.
   */
  private static final String sGET_ALL_USER_EXPIRED_VERSIONS          = "SELECT node.node_id, node.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.node INNER JOIN drive.revision AS target_revision ON target_revision.node_id = node.node_id WHERE node.owner_id = ? AND target_revision.keep_forever = false AND target_revision.timestamp < ? AND (node.node_id, target_revision.version) NOT IN (   SELECT node.node_id, MAX(revision.VERSION)    FROM drive.NODE    INNER JOIN drive.revision AS revision ON revision.node_id = node.node_id    WHERE node.owner_id = ?    GROUP BY node.node_id)";
  /**
   * For each node the subquery takes the non-keep-forever version at the given offset, counting
   * down from the newest. Everything up to it is returned. For example, with versions 1 to 5 and
   * offset 2 the pick is 3, so 1, 2 and 3 come back and the two newest stay. A node with no more
   * such versions than the offset yields nothing.
   */
  private static final String sGET_ALL_USER_EXCESS_VERSIONS           = "SELECT node.node_id, node.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.REVISION as target_revision INNER JOIN DRIVE.NODE ON NODE.NODE_ID = target_revision.NODE_ID WHERE node.owner_id=? AND target_revision.VERSION <=   (SELECT VERSION   FROM drive.REVISION   where REVISION.NODE_ID = node.NODE_ID   AND NOT KEEP_FOREVER   ORDER BY REVISION.VERSION DESC   LIMIT 1   OFFSET ?) AND NOT target_revision.KEEP_FOREVER";
  private static final String sGET_ALL_VERSIONS_V9                    = "SELECT node.node_id, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.node INNER JOIN drive.revision AS target_revision ON target_revision.node_id = node.node_id WHERE node.node_id = ? ORDER BY target_revision.version ASC";
  /**
   * Schemas before version 9 have no keep_forever column.
   */
  private static final String sGET_ALL_VERSIONS_PRE_V9                = "SELECT node.node_id, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave FROM drive.node INNER JOIN drive.revision AS target_revision ON target_revision.node_id = node.node_id WHERE node.node_id = ? ORDER BY target_revision.version ASC";
  private static final String sGET_DB_VERSION                         = "SELECT version FROM drive.dbinfo";
  /**
   * Removes type-2 nodes that have no revision rows, but always keeps the LOCAL_ROOT node.
   */
  private static final String sDELETE_NODE_WITHOUT_REVISIONS =
      "DELETE FROM drive.node WHERE node.node_id <> 'LOCAL_ROOT                          ' AND node.node_type = 2 AND node.node_id NOT IN (SELECT node.node_id FROM drive.node INNER JOIN drive.revision ON revision.node_id = node.node_id)";

  private static final String sCONVERSATION_ID_ITERATOR =
    "SELECT DISTINCT conversation_id FROM drive.chat_file_reference UNION SELECT DISTINCT conversation_id FROM drive.chat_folder_reference";

  private static final String sFIX_SHARES = "UPDATE drive.share SET share.target_uuid=? where share.target_uuid=?";

  /**
   * Walks upward through folder_id from the start node, which is level 1, collecting it and all
   * its ancestors. The stored id is right-trimmed before it is compared with the bound value.
   */
  public static final String sGET_NODE_PATH = "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE RTRIM(node.node_id) = ? UNION SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) SELECT nodes.node_id FROM nodes";

  public static final String[] sTABLES = new String[] {
    "DRIVE.NODE"
    , "DRIVE.REVISION"
    , "DRIVE.SHARE"
    , "DRIVE.LINK"
    , "DRIVE.CUSTOM"
    , "DRIVE.ACTIVITY"
    , "DRIVE.TOMBSTONE"
  };

  private final DbHelper mDbHelper;
  private final PackageVendor mPackageVendor;
  private final TeamInspector mTeamInspector;
  private final Clock                   mClock;


  @Inject
  public DriveStatements(
    DriveDbHandler driveDbHandler,
    PackageVendor packageVendor,
    TeamInspector teamInspector,
    Clock clock
  )
  {
    mDbHelper = new DbHelper(driveDbHandler);
    mPackageVendor = packageVendor;
    mTeamInspector = teamInspector;
    mClock = clock;
  }

  /**
   * Throws when the query lacks the _ORDER_ token; otherwise every occurrence is replaced.
   */
  public String applyOrder(String query, String order) {
    if (!query.contains("_ORDER_")) {
      throw new UnsupportedOperationException();
    } else {
      return query.replace("_ORDER_", order);
    }
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  public void getItemId(UUID nodeId, DriveItemIdFactory factory) throws DriveDbException {
    throw new UnsupportedOperationException();
  }


  /**
   * Owns its transaction, rolling back on any failure. A DriveError is rethrown as is, SQL errors
   * are wrapped in DriveDbException and anything else in DriveException.
   */
  public String addDirectory(String owner_id, String folder_id, String name, String description, String author) throws DriveError {
    DbHelper.DbConnection connection = null;
    try {
      connection = mDbHelper.beginTransaction();
      String nodeId = addNode(connection, owner_id, folder_id, name, description, DriveNodeType.Folder.toShort(), author);
      connection.commitAndClose();
      return nodeId;
    } catch (SQLException e) {
      mDbHelper.rollbackAndClose(connection);
      throw new DriveDbException(e);
    } catch (DriveError e) {
      mDbHelper.rollbackAndClose(connection);
      throw e;
    } catch (Throwable t) {
      mDbHelper.rollbackAndClose(connection);
      throw new DriveException(t);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Runs inside the caller's transaction without committing.
   */
  public String addDirectory(DbHelper.DbConnection connection, String owner_id, String folder_id, String name, String description, String author) throws DriveError {
    return addNode( connection, owner_id, folder_id, name, description, DriveNodeType.Folder.toShort(), author);
  }

  public void addFileVersion(
    DbHelper.DbConnection connection,
    final String node_id,
    final int version,
    final String mime_type,
    final long size,
    final String digest,
    final short driveCompression,
    final String author,
    final long timestamp,
    final String volume_id,
    final boolean autosave,
    final boolean keepForever
  )
    throws SQLException {

    // The schema version is read on every insert, because from version 9 the revision table has
    // keep_forever. The placeholder count, 11 or 10, must match the bindings below.
    int dbVersion = getDBVersion(connection);

    String query;
    if(dbVersion >= 9) {
      query = "INSERT INTO drive.revision (node_id,version,mime_type,size,digest,compressed,editor_id,timestamp,volume_id,is_autosave,keep_forever) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    } else {
      query = "INSERT INTO drive.revision (node_id,version,mime_type,size,digest,compressed,editor_id,timestamp,volume_id,is_autosave) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    mDbHelper.executeQuery(
      connection,
      query,
      new DbHelper.ParametersFactory() {
        @Override
        public int init(PreparedStatement pps) throws SQLException {
          int i = 1;
          pps.setString(i++, node_id);
          pps.setInt(i++, version);
          pps.setString(i++, mime_type);
          pps.setLong(i++, size);
          pps.setString(i++, digest);
          pps.setShort(i++, driveCompression);
          pps.setString(i++, author);
          pps.setLong(i++, timestamp);
          pps.setString(i++, volume_id);
          pps.setBoolean(i++, autosave);

          // This must use the same test as the query choice above, or the parameter count won't
          // match the SQL.
          if(dbVersion >= 9) {
            pps.setBoolean(i++, keepForever);
          }

          // Returns the next free parameter index.
          return i;
        }


      }
    );

    // The node update runs on the caller's connection and is not committed here. The caller
    // decides commit or rollback for both the revision and the node.
    updateNodeInfo(connection, node_id, Optional.empty(), Optional.empty(), Optional.of(author), Optional.of(timestamp), Optional.of(version));
  }

  public Iterator<Container> search(
    final DbHelper.DbConnection connection,
    final String user_id,
    final Collection<String> groupIds,
    final DriveSearchQuery query,
    final int limit,
    final Collection<SortBy> sortOpt
  )
    throws SQLException
  {

    // my_files walks down from rows with no owner and no folder into the user's children.
    // shared_by_me_depth grows once a share exists on the node or an ancestor. shared_to_me starts
    // at depth 1 from shares targeted at the user or groups, with shared_by_me_depth fixed at -1.
    // Both mark a node when an ancestor is deleted. nodes unions them and drops node_type 0.
    return mDbHelper.buildIterator(
      connection,
      buildSearchQuery(
        "WITH RECURSIVE my_files(depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ ) AS ( SELECT 0, 0, false, node.name,false,false, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ FROM drive.node WHERE node.owner_id IS NULL AND node.folder_id IS NULL UNION SELECT my_files.depth + 1, CASE WHEN (share.target_uuid IS NOT NULL OR my_files.shared_by_me) THEN my_files.shared_by_me_depth + 1 ELSE my_files.shared_by_me_depth END , my_files.is_ancestor_deleted OR my_files.deleted, CONCAT_WS(RTRIM(CAST('/' AS CHAR(65536))), my_files.path, node.name), share.target_uuid IS NOT NULL OR my_files.shared_by_me,false, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ FROM my_files, drive.node LEFT OUTER JOIN drive.share ON node.node_id = share.node_id WHERE node.folder_id = my_files.node_id AND node.owner_id = ? ) ,shared_to_me(depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ ) AS ( SELECT 1, -1, false, name,false,true, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ FROM drive.node JOIN drive.share ON share.node_id = node.node_id WHERE share.target_uuid = ? _GROUP_SHARES_ UNION SELECT shared_to_me.depth + 1, -1, shared_to_me.is_ancestor_deleted OR shared_to_me.deleted, CONCAT_WS(RTRIM(CAST('/' AS CHAR(65536))), shared_to_me.path, node.name),false,true, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ FROM shared_to_me, drive.node WHERE node.folder_id = shared_to_me.node_id ) ,nodes(depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ ) AS ( SELECT depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ FROM shared_to_me WHERE node_type != 0 UNION SELECT depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ FROM my_files WHERE node_type != 0 ) SELECT DISTINCT _SELECT_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever " +
        ", " +
        " COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked " +
        ", " +
        " IFNULL(star,FALSE) AS star,color,extra " +
        ", lucene.score " +
        "FROM nodes _JOIN_LUCENE_ LEFT JOIN drive.share ON nodes.node_id = share.node_id LEFT JOIN drive.link ON nodes.node_id = link.node_id _LEFT_JOIN_CURRENT_REVISION_ LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ? _FILTER_ GROUP BY _GROUP_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever " +
        ", " +
        " star,color,extra " +
        ", lucene.score " +
        "_ORDER_ LIMIT ?",
        query,
        sortOpt,
        groupIds),
      new DbHelper.ParametersFactory() {
        @Override
        public int init(final PreparedStatement preparedStatement) throws SQLException {
          int i = 1;

          preparedStatement.setString(i++, user_id);
          // One value is bound per group id, matching the one '?' per group that buildSearchQuery
          // puts in place of _GROUP_SHARES_. The same collection must reach both methods.
          for (String group: groupIds) {
            preparedStatement.setString(i++, group);
          }
          preparedStatement.setString(i++, user_id);
          preparedStatement.setString(i++, user_id);
          // The filter values are bound after the custom.user_id value and before LIMIT.
          // toSQLWhereCondition must emit exactly as many '?' as this call binds.
          i = query.setPreparedStatement(preparedStatement, i);

          preparedStatement.setInt(i++, limit);
          return i;
        }
      },
      new DbHelper.ResultSetFactory<Container>() {
        @Override
        public Container create(ResultSetHelper rs, DbHelper.DbConnection connection) throws SQLException {
          return buildNodeContainer(rs);
        }
      }
    );
  }

  public String buildSearchQuery(String generalQuery,
    DriveSearchQuery query, Collection<SortBy> sortOpt, Collection<String> groupIds) {

    if(groupIds.isEmpty()) {
      generalQuery = generalQuery.replaceAll("_GROUP_SHARES_", "");
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("OR share.target_uuid IN (");
      for (String group: groupIds) {
        sb.append("?,");
      }
      // This swaps the trailing comma for the closing parenthesis. It is only reached with at
      // least one group, so the comma always exists. For example, two groups give "OR
      // share.target_uuid IN (?,?)".
      sb.replace(sb.length() - 1, sb.length(), ")");
      generalQuery = generalQuery.replace("_GROUP_SHARES_", sb.toString());
    }
    // From DB version 10 the current revision is joined through node.current_version
    if(this.getDBVersion() < 10)  {
      // The three _SELECT_NODE_INFO_ tokens must be replaced longest first. _SELECT_NODE_INFO_ is
      // a prefix of the other two, so replacing it earlier would corrupt them. The same order is
      // kept in the branch below.
      generalQuery =
        generalQuery
          .replaceAll(
            "_SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_",
            "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id"
          )
          .replaceAll(
            "_SELECT_NODE_INFO_RECURSIVE_",
            "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id"
          )
          .replace(
            "_SELECT_NODE_INFO_",
            "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
          )
          .replace(
            "_LEFT_JOIN_CURRENT_REVISION_",
            "LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = revision.version AND   inner_target_revision.node_id = revision.node_id) as target_revision ON target_revision.node_id = nodes.node_id "
          )
          .replace(
            "_GROUP_NODE_INFO_",
            "node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
          );
    } else {
      generalQuery =
        generalQuery
          .replaceAll(
            "_SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_",
            "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id,node.current_version"
          )
          .replaceAll(
            "_SELECT_NODE_INFO_RECURSIVE_",
            "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id,current_version"
          )
          .replace(
            "_SELECT_NODE_INFO_",
            "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version "
          )
          .replace(
            "_LEFT_JOIN_CURRENT_REVISION_",
            "LEFT JOIN drive.revision AS target_revision ON target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version "
          )
          .replace(
            "_GROUP_NODE_INFO_",
            "node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version "
          );
    }


    // An INNER JOIN keeps only nodes that have a lucene row. The LEFT JOIN keeps every node,
    // leaving score null where no row exists.
    return generalQuery
      .replace("_JOIN_LUCENE_",
        query.hasLuceneInteractions() ?
          "INNER JOIN drive.lucene ON lucene.node_id = nodes.node_id" :
          "LEFT JOIN drive.lucene ON lucene.node_id = nodes.node_id")
      .replace("_FILTER_", query.toSQLWhereCondition())
      .replace("_ORDER_", sortSQLCondition(sortOpt))
      ;
  }

}
