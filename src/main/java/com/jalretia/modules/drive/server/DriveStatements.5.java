package com.jalretia.modules.drive.server;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.DbHelper.DbConnection;
import com.jalretia.lib.db.DbHelper.ParametersFactory;
import com.jalretia.lib.db.DbHelper.ResultSetFactory;
import com.jalretia.lib.db.ResultSetHelper;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.exceptions.DriveDbException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * SQL reads on the drive schema. Queries are assembled by replacing placeholder markers, with
 * shapes that depend on the schema version returned by getDBVersion.
 */
public class DriveStatements {

  private final DbHelper mDbHelper;

  /**
   * Runs a node query whose parts are filled in here and returns a single node container.
   * requesterId, when present, adds that user's star, color and extra columns.
   */
  private Container getNodeSearch(
    DbConnection connection,
    String ownerId,
    String baseQuery,
    int databaseVersion,
    DbHelper.ParametersFactory parametersFactory,
    Optional<String> requesterId
  ) throws SQLException {
    AtomicReference<Container> reference = new AtomicReference<>();
    String rootDetails =
      "node_root.node_id AS PARENT_ROOT_ID, node_root.name AS PARENT_ROOT_NAME ";
    String custom = "";
    String select;
    String revisionInitialJoin;
    String group;
    // Picks how the current revision is joined, by schema version. Version 10 joins the revision
    // whose version equals nodes.current_version. Version 9 and older resolve the latest revision
    // per node with a MAX(version) subquery. Every version other than 9 and 10 takes the branch
    // without keep_forever.
    switch (databaseVersion) {
      case 9:
        select =
          " SELECT nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
          + ",target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked ,"
          + rootDetails;
        revisionInitialJoin =
          "LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision"
          + " INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision"
          + " GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = "
          + "revision.version AND   inner_target_revision.node_id = "
          + "revision.node_id) as target_revision ON target_revision.node_id = nodes.node_id ";
        // The select mixes node and revision columns with the COUNT aggregates on share and link,
        // so every non-aggregated selected column must also be listed here. A column added to one
        // string in a branch needs the same column in the other.
        group =
          " GROUP BY node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
            + ", target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , PARENT_ROOT_ID, PARENT_ROOT_NAME";
        break;
      case 10:
        select =
          " SELECT nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
            + ",target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked ,"
            + rootDetails;
        revisionInitialJoin =
          "LEFT JOIN drive.revision"
            + " AS target_revision ON target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version ";
        group =
          " GROUP BY node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
            + ", target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , PARENT_ROOT_ID, PARENT_ROOT_NAME";
        break;
      default:
        select =
          " SELECT nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
            + ",target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave , COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked ,"
            + rootDetails;
        revisionInitialJoin =
          "LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave  FROM drive.revision"
            + " INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision"
            + " GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = "
            + "revision.version AND   inner_target_revision.node_id = "
            + "revision.node_id) as target_revision ON target_revision.node_id = nodes.node_id ";
        group =
          " GROUP BY node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
            + ", target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave , PARENT_ROOT_ID, PARENT_ROOT_NAME";
        break;
    }
    // star falls back to FALSE when the user has no custom row. color and extra stay null in that
    // case.
    if (requesterId.hasValue()) {
      select += ", IFNULL(star,FALSE) AS star,color,extra ";
      // Adds one more "?" placeholder. The caller's parametersFactory must bind the requester id
      // at the position this join lands on inside baseQuery, so it must match the placement of
      // _CUSTOM_.
      custom = "LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ? ";
      group += ", star,color,extra ";
    }
    // baseQuery must contain the placeholders _SELECT_, _LEFT_JOIN_CURRENT_REVISION_, _CUSTOM_ and
    // _GROUP_. A placeholder that is absent is simply not replaced. _CUSTOM_ becomes an empty
    // string when there is no requester.
    mDbHelper.executeQuery(
      connection,
      baseQuery
        .replace("_SELECT_", select)
        .replace("_LEFT_JOIN_CURRENT_REVISION_", revisionInitialJoin)
        .replace("_CUSTOM_", custom)
        .replace("_GROUP_", group),
      parametersFactory,
      new ResultSetFactory() {
        @Override
        public Object create(ResultSetHelper rs, DbConnection connection)
          throws Exception {
          // Each row overwrites the reference, so with several rows only the last one is returned.
          reference.set(buildNodeContainer(ownerId, rs, true));
          return null;
        }
      }
    );
    // An empty result gives an empty container, never null.
    if (reference.get() == null) return new ContainerImpl();
    else return reference.get();
  }


  /**
   * Returns an iterator over every node of type 2 with the revision columns joined in.
   * SQLException is wrapped in DriveDbException.
   */
  public Iterator<Container> getEveryNodeWithTypeFile(DbConnection connection)
    throws DriveDbException {
    try {
      String query;
      // Same version split as getNodeSearch, restricted to nodes of type 2. Only the version 10
      // query also selects nodes.current_version.
      switch (getDBVersion(connection)) {
        case 9:
          query =
            "SELECT nodes.node_id, nodes.node_type, nodes.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.node"
            + " as nodes LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision"
            + " INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision"
            + " GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = "
            + "revision.version AND   inner_target_revision.node_id = "
            + "revision.node_id) as target_revision ON target_revision.node_id = nodes.node_id WHERE nodes.node_type = 2";
          break;
        case 10:
          query =
            "SELECT nodes.node_id, nodes.node_type, nodes.name, nodes.current_version, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.node"
            + " as nodes LEFT JOIN drive.revision"
            + " AS target_revision ON target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version WHERE nodes.node_type = 2";
          break;
        default:
          query =
            "SELECT nodes.node_id, nodes.node_type, nodes.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave FROM drive.node"
            + " as nodes LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave  FROM drive.revision"
            + " INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision"
            + " GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = "
            + "revision.version AND   inner_target_revision.node_id = "
            + "revision.node_id) as target_revision ON target_revision.node_id = nodes.node_id WHERE nodes.node_type = 2";
          break;
      }
      return mDbHelper.buildIterator(
        connection,
        query,
        new DbHelper.ParametersFactory() {
          @Override
          public int init(PreparedStatement preparedStatement) throws SQLException {
            // The query has no placeholders, so nothing is bound and the next free index stays 1.
            return 1;
          }
        },
        new ResultSetFactory() {
          @Override
          public Object create(ResultSetHelper rs, DbConnection connection)
            throws Exception {
            Container result = new ContainerImpl();
            result.putString("nodeId", rs.getNonnullString("NODE_ID"));
            result.putString("name", rs.getNonnullString("NAME"));
            result.putLong("nodeType", rs.getNonnullInt("NODE_TYPE"));
            result.putLong("version", rs.getNonnullInt("VERSION"));
            result.putLong("size", rs.getNonnullInt("SIZE"));
            result.putString("digest", rs.getNonnullString("DIGEST"));
            // The stored short is turned into a BlobCompression constant and kept by its name.
            result.putString("compressed", BlobCompression.fromShort(rs.getNonnullShort("COMPRESSED")).name());
            result.putString("mimeType", rs.getNonnullString("MIME_TYPE"));
            result.putString("volumeId", rs.getNonnullString("VOLUME_ID"));
            return result;
          }
        }
      );
    } catch (SQLException e) {
      throw new DriveDbException(e);
    }
  }

  /**
   * Opens its own connection and always closes it, even when the lookup throws.
   */
  public Container getNode(String ownerId, String item_id, Optional<Integer> version, Optional<String> requester)
    throws SQLException {
    DbConnection connection = mDbHelper.beginConnection();
    try {
      return getNode(connection, ownerId, item_id, version, requester);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Same lookup as the overload below, on a fresh connection that is closed afterwards.
   */
  @Nullable
  public Container getNodeByName(DriveUser owner, String folderId, String name) throws SQLException {
    DbConnection connection = mDbHelper.beginConnection();
    try {
      return getNodeByName(connection, owner, folderId, name);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Finds a node by exact name within a folder, with its current revision columns.
   */
  @Nullable
  public Container getNodeByName(DbConnection connection, DriveUser owner, String folderId, String name)
    throws SQLException {
    // The owner condition also matches nodes with no owner and type 0, so those are found for any
    // owner. folder_id is compared after RTRIM, so trailing spaces stored in the column do not
    // prevent a match.
    String query =
      "SELECT _SELECT_NODE_INFO_ "
        + ",target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever"
        + " FROM drive.node"
        + " AS nodes "
        + "_LEFT_JOIN_CURRENT_REVISION_ "
        + "WHERE nodes.name = ?"
        + " AND "
        + "RTRIM(nodes.folder_id) = ?"
        + " AND "
        + "(nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0))";
    // Below schema 10 the latest revision comes from MAX(version). From 10 on it is
    // nodes.current_version, which is also added to the selected columns.
    if (getDBVersion(connection) < 10) {
      query =
        query
          .replace(
            "_SELECT_NODE_INFO_",
            "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id "
          )
          .replace(
            "_LEFT_JOIN_CURRENT_REVISION_",
            "LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision"
              + " INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision"
              + " GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = "
              + "revision.version AND   inner_target_revision.node_id = "
              + "revision.node_id) AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id "
          );
    } else {
      query =
        query
          .replace(
            "_SELECT_NODE_INFO_",
            "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version "
          )
          .replace(
            "_LEFT_JOIN_CURRENT_REVISION_",
            "LEFT JOIN drive.revision"
              + " AS target_revision ON target_revision.node_id IS NULL OR (target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version) "
          );
    }
    AtomicReference<Container> reference = new AtomicReference<Container>();
    mDbHelper.executeQuery(
      connection,
      query,
      new ParametersFactory() {
        @Override
        public int init(PreparedStatement preparedStatement) throws SQLException {
          // Binding order is name, folderId, owner uuid, matching the order of the three "?" in
          // the WHERE clause. The method returns the next free index.
          int i = 1;
          preparedStatement.setString(i++, name);
          preparedStatement.setString(i++, folderId);
          preparedStatement.setString(i++, owner.getUuid());
          return i;
        }
      },
      new ResultSetFactory() {
        @Override
        public Object create(ResultSetHelper rs, DbConnection connection)
          throws Exception {
          reference.set(buildNodeContainer(owner, rs));
          return null;
        }
      }
    );

    // Returns null when no row matched. With several matching rows, the last row read wins.
    return reference.get();
  }

  /**
   * Returns null both when the node is missing and when it has no version entry.
   */
  @Nullable
  public Integer getVersion(String ownerId, String item_id) throws SQLException {
    Container node = getNode(ownerId, item_id, Optional.empty(), Optional.empty());
    if (node == null) return null;
    if (node.has("version")) return node.getInt("version");
    return null;
  }

  /**
   * Counts folders that are not deleted under the given folder uuid.
   */
  public int countFolders(DriveUser owner, String uuid) throws SQLException {
    AtomicInteger count = new AtomicInteger(0);
    mDbHelper.query(
      buildListNodesQuery(
        "_SELECT_FROM drive.node AS nodes WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)) _NODE_TYPE_ _FOLDER_ _STORE_ _DELETED_ _GROUP_BY_ _ORDER_ _OFFSET_LIMIT_ ",
        true,
        1,
        Optional.of(false),
        Collections.emptyList()
      ),
      new DbHelper.ParametersFactory() {
        @Override
        public int init(PreparedStatement preparedStatement) throws SQLException {
          // Bound in the order owner uuid, node type, then the folder uuid twice. This order must
          // follow the placeholders left by buildListNodesQuery once it has filled _NODE_TYPE_,
          // _FOLDER_ and the other markers.
          int i = 1;
          preparedStatement.setString(i++, owner.getUuid());
          preparedStatement.setShort(i++, DriveNodeType.Folder.toShort());
          preparedStatement.setString(i++, uuid);
          preparedStatement.setString(i++, uuid);
          return i;
        }
      },
      new ResultSetFactory() {
        @Override
        public Object create(ResultSetHelper rs, DbConnection connection)
          throws Exception {
          // Reads the COUNT_NODES column produced by buildListNodesQuery. If no row comes back,
          // the count stays 0.
          count.set(rs.getNonnullInt("COUNT_NODES"));
          return null;
        }
      }
    );
    return count.get();
  }

  /**
   * Same as countFolders, except the deleted flag is true, so only trashed folders are counted.
   */
  public int countDeletedFolders(DriveUser owner, String uuid) throws SQLException {
    AtomicInteger count = new AtomicInteger(0);
    mDbHelper.query(
      buildListNodesQuery(
        "_SELECT_FROM drive.node AS nodes WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)) _NODE_TYPE_ _FOLDER_ _STORE_ _DELETED_ _GROUP_BY_ _ORDER_ _OFFSET_LIMIT_ ",
        true,
        1,
        Optional.of(true),
        Collections.emptyList()
      ),
      new DbHelper.ParametersFactory() {
        @Override
        public int init(PreparedStatement preparedStatement) throws SQLException {
          int i = 1;
          preparedStatement.setString(i++, owner.getUuid());
          preparedStatement.setShort(i++, DriveNodeType.Folder.toShort());
          preparedStatement.setString(i++, uuid);
          preparedStatement.setString(i++, uuid);
          return i;
        }
      },
      new ResultSetFactory() {
        @Override
        public Object create(ResultSetHelper rs, DbConnection connection)
          throws Exception {
          count.set(rs.getNonnullInt("COUNT_NODES"));
          return null;
        }
      }
    );
    return count.get();
  }

  /**
   * Same query as countFolders, but bound with the file type.
   */
  public int countFiles(DriveUser owner, String uuid) throws SQLException {
    AtomicInteger count = new AtomicInteger(0);
    mDbHelper.query(
      buildListNodesQuery(
        "_SELECT_FROM drive.node AS nodes WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)) _NODE_TYPE_ _FOLDER_ _STORE_ _DELETED_ _GROUP_BY_ _ORDER_ _OFFSET_LIMIT_ ",
        true,
        1,
        Optional.of(false),
        Collections.emptyList()
      ),
      new DbHelper.ParametersFactory() {
        @Override
        public int init(PreparedStatement preparedStatement) throws SQLException {
          int i = 1;
          preparedStatement.setString(i++, owner.getUuid());
          preparedStatement.setShort(i++, DriveNodeType.File.toShort());
          preparedStatement.setString(i++, uuid);
          preparedStatement.setString(i++, uuid);
          return i;
        }
      },
      new ResultSetFactory() {
        @Override
        public Object create(ResultSetHelper rs, DbConnection connection)
          throws Exception {
          count.set(rs.getNonnullInt("COUNT_NODES"));
          return null;
        }
      }
    );
    return count.get();
  }

  public boolean folderHasFilesRecursive(DriveUser owner, String fromFolderUUID)
    throws SQLException {
    AtomicBoolean hasFile = new AtomicBoolean(false);
    // Walks the tree downward from fromFolderUUID: the anchor row is that node (owned by the
    // owner, or an ownerless root of type 0), and each step adds the children whose folder_id
    // equals a node already found. Ownership is checked only on the final select, not during the
    // walk. Deleted nodes are not filtered out, so a file in the trash still counts.
    mDbHelper.query(
      "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? UNION  SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) SELECT nodes.node_id FROM nodes WHERE nodes.node_type = ? AND nodes.owner_id = ? LIMIT 1",
      (PreparedStatement preparedStatement) -> {
        preparedStatement.setString(1, owner.getUuid());
        preparedStatement.setString(2, fromFolderUUID);
        // Type 2 is the same file type that getEveryNodeWithTypeFile filters on. The LIMIT 1 in
        // the query stops at the first match, so this answers "any file" and not "how many".
        preparedStatement.setInt(3, 2);
        preparedStatement.setString(4, owner.getUuid());
        // Four parameters were bound, so 5 is the next free index.
        return 5;
      },
      (ResultSetHelper rs, DbConnection connection) -> {
        String node_id = rs.getString("NODE_ID");
        // Any row means at least one file was found. With no row the flag stays false.
        hasFile.set(Optional.of(node_id).hasValue());
        return null;
      }
    );
    return hasFile.get();
  }

  /**
   * Counts trashed files. It differs from countFiles only in the deleted flag.
   */
  public int countDeletedFiles(DriveUser owner, String uuid) throws SQLException {
    AtomicInteger count = new AtomicInteger(0);
    mDbHelper.query(
      buildListNodesQuery(
        "_SELECT_FROM drive.node AS nodes WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)) _NODE_TYPE_ _FOLDER_ _STORE_ _DELETED_ _GROUP_BY_ _ORDER_ _OFFSET_LIMIT_ ",
        true,
        1,
        Optional.of(true),
        Collections.emptyList()
      ),
      new DbHelper.ParametersFactory() {
        @Override
        public int init(PreparedStatement preparedStatement) throws SQLException {
          int i = 1;
          preparedStatement.setString(i++, owner.getUuid());
          preparedStatement.setShort(i++, DriveNodeType.File.toShort());
          preparedStatement.setString(i++, uuid);
          preparedStatement.setString(i++, uuid);
          return i;
        }
      },
      new ResultSetFactory() {
        @Override
        public Object create(ResultSetHelper rs, DbConnection connection)
          throws Exception {
          count.set(rs.getNonnullInt("COUNT_NODES"));
          return null;
        }
      }
    );
    return count.get();
  }
}
