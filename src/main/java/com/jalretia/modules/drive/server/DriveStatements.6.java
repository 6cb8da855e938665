package com.jalretia.modules.drive.server;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.TeamInspector;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.SortBy;
import com.jalretia.utils.PackageVendor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;
import org.openzal.zal.lib.Clock;

public class DriveStatements {

  private static final String SQL_INSERT_TOMBSTONE =
      "INSERT INTO drive.tombstone (node_id, owner_id, timestamp) VALUES (?, ?, ?)";
  // Walks up from the node through its parent folders
  private static final String SQL_UPDATE_UNMARK_DELETION =
      "UPDATE drive.node SET node.deleted = ?, node.updated_timestamp = ? WHERE node.node_id IN (WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? UNION SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) SELECT nodes.node_id FROM nodes)";
  // Walks down from the node through all its descendants
  private static final String SQL_UPDATE_MARK_DELETION =
      "UPDATE drive.node SET node.deleted = ?, node.updated_timestamp = ? WHERE node.node_id IN (WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? UNION  SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) SELECT nodes.node_id FROM nodes)";

  private final DbHelper     mDbHelper;
  private final PackageVendor     mPackageVendor;
  private final TeamInspector mTeamInspector;
  private final Clock             mClock;


  /**
   * Fills the placeholders of a SQL template in place. A placeholder missing from the template is
   * silently skipped, because String.replace does nothing when there is no match.
   */
  public String buildListNodesQuery(
      String query,
      boolean count,
      int types,
      Optional<Boolean> filterDeleted,
      Collection<SortBy> sortOpt
  )
  {
    // A count query drops the revision join, ordering, paging and grouping. The template must
    // still contain the filter placeholders, which are filled the same way for both modes.
    if (count) {
      query = query.replace("_SELECT_", "SELECT count(nodes.node_id) AS count_nodes ")
          .replace("_LEFT_JOIN_CURRENT_REVISION_", "")
          .replace("_ORDER_", "")
          .replace("_OFFSET_LIMIT_", "")
          .replace("_GROUP_BY_", "");
    } else {
      // Before schema version 10 the current revision is taken as the highest version of each
      // node. From version 10 on, nodes.current_version points at it directly, and that column is
      // also selected and grouped.
      if (getDBVersion() < 10) {
        query = query.replace("_SELECT_", "SELECT nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id , "
                        + "target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , "
                        + " COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked , IFNULL(star,FALSE) AS star,color,extra ")
                .replace(
                    "_LEFT_JOIN_CURRENT_REVISION_",
                    "LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision INNER JOIN ("
                    + "   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id) AS inner_target_revision ON "
                    + "inner_target_revision.version = revision.version AND "
                    + "  inner_target_revision.node_id = revision.node_id) AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id "
                )
                .replace(
                    "_GROUP_BY_",
                    " GROUP BY node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id , "
                        + "target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , "
                        + "star,color,extra "
                );
      } else {
        query = query.replace("_SELECT_", "SELECT nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version , "
                        + "target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , "
                        + " COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked , IFNULL(star,FALSE) AS star,color,extra ")
                .replace(
                    "_LEFT_JOIN_CURRENT_REVISION_",
                    "LEFT JOIN drive.revision AS target_revision ON "
                    + "target_revision.node_id IS NULL OR (target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version) "
                )
                .replace(
                    "_GROUP_BY_",
                    " GROUP BY node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version , "
                        + "target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , "
                        + "star,color,extra "
                );

      }
      // Adds two bind parameters, limit first, then offset. Only list queries page, so count
      // queries take two fewer values.
      query = query.replace("_OFFSET_LIMIT_", " LIMIT ? OFFSET ? ")
          .replace("_ORDER_", sortNode(sortOpt));
    }

    // Adds one placeholder per requested type; for example, types = 3 gives "AND nodes.node_type
    // IN (?,?,?)". The caller must bind exactly that many values. Zero or a negative value removes
    // the type filter.
    if (types > 0) {
      final StringBuilder sb = new StringBuilder();
      sb.append("AND nodes.node_type IN (");

      for (int i = 0; i < types; i++) {
        sb.append("?");
        if (i < types - 1) {
          sb.append(",");
        }
      }

      sb.append(")");

      query = query.replace("_NODE_TYPE_", sb.toString());
    }
    else {
      query = query.replace("_NODE_TYPE_", "");
    }

    // Always adds two bind parameters: the folder id, and a node id that matches a node of type 2
    // directly. RTRIM lets padded ids compare equal to the trimmed value.
    query = query.replace("_FOLDER_",
        "AND (RTRIM(nodes.folder_id) = ? OR (nodes.node_type = 2 AND RTRIM(nodes.node_id) = ?))"
    ).replace("_STORE_", "");

    // With no value the query returns deleted and non-deleted nodes alike.
    if (filterDeleted.hasValue()) {
      query = query.replace("_DELETED_", filterDeleted.getValue() ? "AND deleted = TRUE" : "AND deleted = FALSE");
    } else {
      query = query.replace("_DELETED_", "");
    }

    return query;
  }

  /**
   * An empty collection yields a single space, so the _ORDER_ placeholder disappears without
   * breaking the surrounding SQL.
   */
  private String sortSQLCondition(final Collection<SortBy> sortOpt) {
    final StringBuilder sb = new StringBuilder();
    final Iterator<SortBy> it = sortOpt.iterator();

    if (it.hasNext()) {
      sb.append("ORDER BY ");
    }

    while (it.hasNext()) {
      final SortBy sortBy = it.next();

      switch (sortBy) {
        case dateDesc:
          sb.append("nodes.updated_timestamp DESC");
          break;
        case dateAsc:
          sb.append("nodes.updated_timestamp ASC");
          break;
        case nameDesc:
          sb.append("nodes.name DESC");
          break;
        case nameAsc:
          sb.append("nodes.name ASC");
          break;
        case sizeDesc:
          sb.append("target_revision.size DESC");
          break;
        case sizeAsc:
          sb.append("target_revision.size ASC");
          break;
        case ownerDesc:
          sb.append("nodes.owner_id DESC");
          break;
        case ownerAsc:
          sb.append("nodes.owner_id ASC");
          break;
        case lastEditorDesc:
          // Sorts by the revision editor first and falls back to the node editor, in line with
          // lastUpdateEditorId in the node container.
          sb.append("target_revision.editor_id DESC, nodes.editor_id DESC");
          break;
        case lastEditorAsc:
          sb.append("target_revision.editor_id ASC, nodes.editor_id ASC");
          break;
        case luceneScoreDesc:
          // Valid only in queries that join a source aliased as lucene.
          sb.append("lucene.score DESC");
          break;
        case nodeIdAsc:
          sb.append("nodes.node_id ASC");
          break;
        case nodeTypeAsc:
          sb.append("nodes.node_type ASC");
          break;
        case deletedAsc:
          sb.append("nodes.deleted ASC");
          break;
      }

      if (it.hasNext()) {
        sb.append(",");
      }
    }

    sb.append(" ");

    return sb.toString();
  }

  /**
   * The TreeSet orders keys by PriorityComparator rather than by the caller's order, and drops
   * entries the comparator treats as equal. The fixed keys added here act as tie-breakers, so rows
   * with equal user sort values still come out in a repeatable order across LIMIT/OFFSET pages.
   */
  private String sortNode(final Collection<SortBy> sortOpt) {
    Set<SortBy> sort = new TreeSet<>(new SortBy.PriorityComparator());
    sort.addAll(sortOpt);
    sort.add(SortBy.deletedAsc);
    sort.add(SortBy.nodeTypeAsc);
    sort.add(SortBy.nameAsc);
    sort.add(SortBy.nodeIdAsc);
    return sortSQLCondition(sort);
  }


  /**
   * Only the two local root ids are accepted; any other id throws. The owner defaults to the
   * requesting user when none is given.
   */
  private Container buildNodeRootContainer(
      final String userId,
      final String rootName,
      final String rootID,
      final Optional<String> owner
  )
  {
    final Container container = new ContainerImpl();

    container.putString("name", rootName);
    container.putString("nodeId", rootID);
    container.putString("ownerId", owner.hasValue() ? owner.getValue() : userId);
    switch (rootID) {
      case "LOCAL_ROOT":
        container.putString("type", "local");
        break;
      case "LOCAL_CHAT_ROOT":
        container.putString("type", "local_chat");
        break;
      default:
        throw new RuntimeException("Could not find any type for root: " + rootID);
    }
    container.putBoolean("isPersonal", false);


    if (rootID.equals("LOCAL_CHAT_ROOT")) {
      container.putString("chatType", mPackageVendor.isSoldByZimbra() ? "connect" : "team");
      // Chat counts as enabled only when it is enabled for the user and the zimlet is enabled too.
      container.putBoolean(
          "chatEnabled",
          mTeamInspector.isTeamEnabledForUser(userId) && mTeamInspector.isTeamZimletEnabled()
      );
    }

    return container;
  }

  private Container buildNodeContainer(final String owner, final ResultSetHelper rs)
      throws SQLException
  {
    final Container container = buildNodeContainerInternal(rs, false);
    container.putString("ownerId", owner);
    return container;
  }

  private Container buildNodeContainer(final DriveUser owner, final ResultSetHelper rs)
      throws SQLException
  {
    final Container container = buildNodeContainerInternal(rs, false);
    container.putString("ownerId", owner.getUuid());
    return container;
  }

  /**
   * The owner is copied only when present, because rows matched with a null owner (type 0 nodes in
   * the recursive queries) have none.
   */
  private Container buildNodeContainer(final ResultSetHelper rs)
      throws SQLException
  {
    final Container container = buildNodeContainerInternal(rs, false);
    String owner_id = rs.getString("OWNER_ID");
    if (owner_id != null) {
      container.putString("ownerId", owner_id);
    }
    return container;
  }

  private Container buildNodeContainer(
      final String owner,
      final ResultSetHelper rs,
      final boolean considerRootParameters
  ) throws SQLException
  {
    final Container container = buildNodeContainerInternal(rs, considerRootParameters);
    container.putString("ownerId", owner);
    return container;
  }

  /**
   * Shared by all queries. Optional columns are read only when the result set has them, so one
   * builder serves different select lists.
   */
  private Container buildNodeContainerInternal(
      final ResultSetHelper rs,
      final boolean considerRootParameters
  ) throws SQLException
  {
    String revision_mime_type = null;
    Long revision_size = null;
    String revision_digest = null;
    BlobCompression revision_compressed = BlobCompression.NO_COMPRESSION;
    String revision_author_id = null;
    Long revision_timestamp = null;
    String revision_volume_id = null;
    Integer revision_version = null;
    Boolean revision_is_autosave = null;

    String parent_root_id = null;
    String parent_root_name = null;

    String node_uuid = rs.getString("NODE_ID");
    final Short node_type = rs.getNonnullShort("NODE_TYPE");
    final String name = rs.getString("NAME");
    final String parent_node_uuid = rs.getString("FOLDER_ID");
    final String description = rs.getString("DESCRIPTION");
    final Integer index_status = rs.getNonnullInt("INDEX_STATUS");
    final Long creation = rs.getNonnullLong("CREATION_TIMESTAMP");
    final Long updated = rs.getNonnullLong("UPDATED_TIMESTAMP");
    final Boolean deleted = rs.getNonnullBoolean("DELETED");

    final String node_creator_id = rs.getString("CREATOR_ID");
    final String node_editor_id = rs.getString("EDITOR_ID");

    final DriveNodeType nodeType = DriveNodeType.fromShort(node_type);
    // Parent root columns are required in the result set only when the caller asks for them, and
    // never for a LocalStore node.
    if (considerRootParameters && !nodeType.equals(DriveNodeType.LocalStore)) {
      parent_root_id = rs.getString("PARENT_ROOT_ID");
      parent_root_name = rs.getString("PARENT_ROOT_NAME");
    }

    final Container container = new ContainerImpl();
    // A null name is returned as an empty string, so clients always receive the key.
    container.putString("name", (name == null ? "" : name));
    container.putString("nodeId", node_uuid);

    switch (nodeType) {
      case Folder:
      case File:
      case LocalStore:
        // The lower-cased enum name, e.g. Folder becomes "folder".
        final String nodeTypeString = nodeType.name().toLowerCase();
        container.putString("nodeType", nodeTypeString);
        if (DriveNodeType.File.equals(nodeType)) {
          // A null MIME_TYPE means the revision join found no row, so every revision field stays
          // unset.
          if (rs.getString("MIME_TYPE") != null) {
            revision_mime_type = rs.getString("MIME_TYPE");
            revision_size = rs.getLong("SIZE");
            revision_digest = rs.getString("DIGEST");
            Short compressed = rs.getShort("COMPRESSED");
            if (compressed != null) {
              revision_compressed = BlobCompression.fromShort(compressed);
            }
            revision_author_id = rs.getString("EDITOR_ID");
            revision_timestamp = rs.getLong("TIMESTAMP");
            revision_volume_id = rs.getString("VOLUME_ID");
            revision_version = rs.getInt("VERSION");
            revision_is_autosave = rs.getBoolean("IS_AUTOSAVE");
          }

        }

        if (rs.hasColumn("SHARED")) {
          Boolean shared = rs.getBoolean("SHARED");
          if (shared != null) {
            container.putBoolean("shared", shared);
          }
        }

        if (rs.hasColumn("LINKED")) {
          Boolean linked = rs.getBoolean("LINKED");
          if (linked != null) {
            container.putBoolean("linked", linked);
          }
        }

        if (rs.hasColumn("STAR")) {
          Boolean star = rs.getBoolean("STAR");
          if (star != null) {
            container.putBoolean("star", star);
          }
        }

        if (rs.hasColumn("COLOR")) {
          Short color = rs.getShort("COLOR");
          if (color != null) {
            container.putLong("color", color);
          }
        }

        if (rs.hasColumn("EXTRA")) {
          String extra = rs.getString("EXTRA");
          if (extra != null) {
            container.putString("extra", extra);
          }
        }

        if (revision_mime_type != null) {
          container.putString("mimeType", revision_mime_type);
        }
        if (revision_size != null) {
          container.putLong("size", revision_size);
        }
        if (revision_digest != null) {
          container.putString("digest", revision_digest);
        }
        // Always present; defaults to NO_COMPRESSION for folders, stores and files without a
        // revision.
        container.putString("compressed", revision_compressed.name());

        if (revision_volume_id != null) {
          container.putString("volumeId", revision_volume_id);
        }
        if (revision_version != null) {
          container.putLong("version", revision_version);
        }
        if (revision_is_autosave != null) {
          container.putBoolean("isAutosave", revision_is_autosave);
        }

        // Prefers the editor of the current revision and falls back to the node's editor.
        if (revision_author_id != null) {
          container.putString("lastUpdateEditorId", revision_author_id);
        } else if (node_editor_id != null) {
          container.putString("lastUpdateEditorId", node_editor_id);
        }
        container.putLong("lastUpdate", updated);

        if (parent_node_uuid != null) {
          container.putString("parentNodeId", parent_node_uuid);
        }

        container.putString("description", description);
        container.putLong("indexStatus", index_status);
        container.putLong("creationDate", creation);

        if (parent_root_id != null && parent_root_name != null) {
          container.putContainer(
              "parent_root",
              buildNodeRootContainer(
                  rs.getNonnullString("OWNER_ID"),
                  parent_root_name,
                  parent_root_id,
                  Optional.empty()
              )
          );
        }
        container.putBoolean("deleted", deleted);
        if (node_creator_id != null) {
          container.putString("creatorId", node_creator_id);
        }

        if (rs.hasColumn("LEVEL")) {
          container.putLong("level", rs.getNonnullInt("LEVEL"));
        }

        if (rs.hasColumn("SCORE")) {
          final Integer score = rs.getInt("SCORE");
          if (score != null) {
            container.putLong("score", score);
          }
        }

        return container;
    }
    // Only reached for node types other than Folder, File and LocalStore.
    throw new UnsupportedOperationException();
  }

  private Container buildRevisionContainer(
      final ResultSetHelper rs,
      int dbVersion
  ) throws SQLException
  {
    Container version = new ContainerImpl();

    version.putString("volumeId", rs.getNonnullString("VOLUME_ID"));
    version.putString("digest", rs.getNonnullString("DIGEST"));
    version.putString("mimeType", rs.getNonnullString("MIME_TYPE"));
    version.putString("compressed", BlobCompression.fromShort(rs.getNonnullShort("COMPRESSED")).name());
    version.putLong("version", rs.getNonnullInt("VERSION"));
    version.putLong("size", rs.getNonnullInt("SIZE"));
    version.putString("lastUpdateEditorId", rs.getNonnullString("EDITOR_ID"));
    version.putLong("timestamp", rs.getNonnullLong("TIMESTAMP"));
    version.putBoolean("isAutosave", rs.getNonnullBoolean("IS_AUTOSAVE"));
    // keep_forever exists only from schema version 9, so older rows omit keepForever.
    if (dbVersion >= 9) {
      version.putBoolean("keepForever", rs.getNonnullBoolean("KEEP_FOREVER"));
    }
    return version;
  }

  /**
   * Returns null when the node is not found or has no volumeId, as with folders or files without a
   * revision.
   */
  @Nullable
  public String getStore(String ownerId, String uuid, Optional<Integer> version) throws SQLException
  {
    Container node = getNode(ownerId, uuid, version, Optional.empty());
    if(node != null && node.has("volumeId")) {
      return node.getString("volumeId");
    }
    return null;
  }

  @Nullable
  public String getStore(String ownerId, String uuid) throws SQLException
  {
    // Opens its own connection and always closes it, even when the lookup throws.
    final DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      return getStore(connection, ownerId, uuid);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  @Nullable
  public String getStore(
      DbHelper.DbConnection connection,
      final String ownerId,
      final String uuid,
      Optional<Integer> version
  ) throws SQLException
  {
    // Unlike the variant without a connection, this one does not check for a missing node.
    Container node = getNode(connection, ownerId, uuid, version, Optional.empty());
    if (node.has("volumeId")) {
      return node.getString("volumeId");
    }
    return null;
  }

  @Nullable
  public String getStore(
      final DbHelper.DbConnection connection,
      final String ownerId,
      final String uuid
  ) throws SQLException
  {
    return getStore(connection, ownerId, uuid, Optional.empty());
  }

  public void markForDeletion(
      final String ownerId,
      final String nodeId,
      final boolean markedForDeletion
  ) throws SQLException
  {
    // Both statements bind their values in the same order: deleted flag, update timestamp, owner,
    // node id. Changing the order of the placeholders in either SQL string breaks this shared
    // factory.
    DbHelper.ParametersFactory parametersFactory = new DbHelper.ParametersFactory()
    {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException
      {
        int i = 1;
        preparedStatement.setBoolean(i++, markedForDeletion);
        // The clock is read each time the parameters are bound, so the two statements of an
        // un-mark may record slightly different timestamps.
        preparedStatement.setLong(i++, mClock.now());
        preparedStatement.setString(i++, ownerId);
        preparedStatement.setString(i++, nodeId);
        // Returns the next free parameter index, 5 after four bindings.
        return i;
      }
    };

    final DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      // Un-marking first clears the flag on the node and every ancestor folder, so a restored node
      // is not left inside a folder that is still marked deleted. Marking touches only the node
      // and its descendants, so its ancestors stay untouched.
      if (!markedForDeletion) {
        mDbHelper.executeQuery(connection, SQL_UPDATE_UNMARK_DELETION, parametersFactory);
      }
      // This runs in both cases. With the same bound values it sets the flag on the node and all
      // its descendants, so restoring a folder also restores its contents.
      mDbHelper.executeQuery(connection, SQL_UPDATE_MARK_DELETION, parametersFactory);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Runs on the caller's connection and leaves it open; closing it is the caller's job.
   */
  public void addTombstone(
      final DbHelper.DbConnection connection,
      final String ownerId, final String nodeId,
      final long timestamp
  ) throws SQLException
  {
    mDbHelper.executeQuery(connection, SQL_INSERT_TOMBSTONE, new DbHelper.ParametersFactory()
    {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException
      {
        preparedStatement.setString(1, nodeId);
        preparedStatement.setString(2, ownerId);
        preparedStatement.setLong(3, timestamp);
        return 4;
      }
    });
  }

}
