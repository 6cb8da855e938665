package com.jalretia.modules.drive.server;

/**
 * SQL query string constants used for recursive node lookups, sharing, custom data,
 * search and depth listing in the drive module.
 */
public class DriveStatements {

  /**
   * Recursive query: it allows to retrieve all the elements in the path (beginning from a specific item) up to the roots
   */
  public static final String sRECURSIVE_UP_NO_OWNER = "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) "
      +
        "AS ( "
        +
        "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
        +
        "FROM drive.node "
        +
        "WHERE RTRIM(node.node_id) = ? "
        +
        "UNION "
        +
        "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
        +
        "FROM nodes "
        +
        "INNER JOIN drive.node ON nodes.folder_id = node.node_id) ";


  /**
   * Recursive query: it allows to retrieve all the elements starting from a specific item down to the leaves
   */
  public static final String sGET_ALL_CHILDREN =
      "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) "
          +
          "AS ( "
          +
          "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
          +
          "FROM drive.node "
          +
          "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? "
          +
          "UNION  "
          +
          "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
          +
          "FROM nodes "
          +
          "INNER JOIN drive.node ON nodes.node_id = node.folder_id)"
          +
          " SELECT nodes.level, nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id ,target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked "
          +
          " FROM nodes LEFT JOIN drive.revision AS target_revision ON nodes.node_id = target_revision.node_id LEFT JOIN drive.share ON nodes.node_id=share.node_id "
          +
          "LEFT JOIN drive.link ON nodes.node_id=link.node_id" +
          " GROUP BY level,node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever ORDER BY level DESC  "
          +
          "LIMIT ? " +
          "OFFSET ? ";


  /**
   * Checks whether the subtree under an item holds a node of the given type owned by the given user
   */
  public static final String sHAS_FILES_RECURSIVE =
      "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) "
          +
          "AS ( "
          +
          "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
          +
          "FROM drive.node "
          +
          "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? "
          +
          "UNION  "
          +
          "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
          +
          "FROM nodes "
          +
          "INNER JOIN drive.node ON nodes.node_id = node.folder_id) "

          +
          "SELECT nodes.node_id FROM nodes WHERE nodes.node_type = ? AND nodes.owner_id = ? LIMIT 1";


  /**
   * Remove the 'to be removed' mark from an item and all its ancestors
   */
  public static final String sREMOVE_MARK_FOR_DELETION =
      "UPDATE drive.node "
          +
          "SET node.deleted = ?, node.updated_timestamp = ? "
          +
          "WHERE node.node_id IN (WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) "
          +
          "AS ( "
          +
          "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
          +
          "FROM drive.node "
          +
          "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? "
          +
          "UNION "
          +
          "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
          +
          "FROM nodes "
          +
          "INNER JOIN drive.node ON nodes.folder_id = node.node_id) "
          +
          "SELECT nodes.node_id FROM nodes)";


  /**
   * Mark the tree for deletion
   */
  public static final String sMARK_FOR_DELETION =
      "UPDATE drive.node "
          +
          "SET node.deleted = ?, node.updated_timestamp = ? "
          +
          "WHERE node.node_id IN (WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) "
          +
          "AS ( "
          +
          "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
          +
          "FROM drive.node "
          +
          "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? "
          +
          "UNION  "
          +
          "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id "
          +
          "FROM nodes "
          +
          "INNER JOIN drive.node ON nodes.node_id = node.folder_id) "
          +
          "SELECT nodes.node_id FROM nodes)";


  /** Per-user custom data (star, color, extra) of a node */
  private static final String sSELECT_CUSTOM =
      " SELECT  IFNULL(star,FALSE) AS star,color,extra "
          +
          " FROM drive.custom "
          +
          "WHERE node_id = ? AND user_id = ? ";

  /**
   * Parameters follow the column order node_id, user_id, star, color, extra.
   */
  private static final String sINSERT_CUSTOM =
      "INSERT INTO drive.custom (node_id,user_id,star,color,extra) VALUES (?,?,?,?,?)";

  /**
   * Removes only the given user's row for the node; other users' custom data is kept.
   */
  private static final String sDELETE_CUSTOM =
      "DELETE FROM drive.custom "
          +
          "WHERE node_id = ? AND user_id = ? ";

  /**
   * _SET_ is replaced by extra assignments, each starting with a comma, or by nothing. The
   * timestamp is always the first parameter and node_id the last, so node_id's index shifts with
   * each added assignment.
   */
  private static final String sUPDATE_INFO =
      "UPDATE drive.node "
          +
          "SET updated_timestamp =? _SET_ "
          +
          "WHERE node_id = ? ";

  /**
   * Binds the status first, then the node id.
   */
  private static final String sUPDATE_INDEX_STATUS =

      "UPDATE drive.node "
          +
          "SET index_status = ? "
          +
          "WHERE node_id = ? ";

  /**
   * Move to another user the ownership of all the elements under a folder
   */

  private static final String sUPDATE_OWNER =
      "UPDATE drive.node "
          +
          "SET node.owner_id = ? " +
          "WHERE node.node_id IN ( " +
          "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) " +
          "AS ( " +
          "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
          "FROM drive.node " +
          "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? "
          +
          "UNION  " +
          "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
          "FROM nodes " +
          "INNER JOIN drive.node ON nodes.node_id = node.folder_id) " +
          "SELECT nodes.node_id FROM nodes)";
  /** constants for searching */
  private static final String sNODE_DELETED = "(SELECT tmp.deleted FROM drive.node AS tmp WHERE tmp.node_id = node.folder_id)";
  /**
   * Widened to CHAR(65536), then right-trimmed to drop the fixed-width padding. The anchor select
   * of a recursive table fixes its column types, so a wide anchor leaves room for the path to grow
   * as segments are appended.
   */
  private static final String sSLASH = "RTRIM(CAST('/' AS CHAR(65536)))";
  /**
   * Counts levels from the first shared node on the path, inclusive. For root (0) → A not shared
   * (0) → B shared (1) → C (2), only B and its descendants get values above 0.
   */
  private static final String sSHARED_BY_ME_LEVEL_CASE =
      "CASE WHEN (share.target_uuid IS NOT NULL OR my_files.shared_by_me) THEN my_files.shared_by_me_depth + 1 ELSE my_files.shared_by_me_depth END ";
  /**
   * Anchored on nodes with neither owner nor parent, at depth 0. Only children owned by the bound
   * user are followed, so a foreign-owned node cuts off its whole subtree. A child inherits
   * is_ancestor_deleted when its parent is deleted or already carries the flag. A node with
   * several shares joins once per share, but those rows are identical and UNION merges them.
   */
  public static final String sMY_FILES_SEARCH_TABLE = "my_files(depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ ) " +
      "AS ( " +
      "SELECT 0, 0, false, node.name,false,false, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ " +
      "FROM drive.node " +
      "WHERE node.owner_id IS NULL AND node.folder_id IS NULL " +
      "UNION " +
      "SELECT my_files.depth + 1, " + sSHARED_BY_ME_LEVEL_CASE +
      ", my_files.is_ancestor_deleted OR my_files.deleted" +
      ", CONCAT_WS(" + sSLASH + ", my_files.path, node.name), " +
      "share.target_uuid IS NOT NULL OR my_files.shared_by_me,false, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ " +
      "FROM my_files, drive.node LEFT OUTER JOIN drive.share ON node.node_id = share.node_id " +
      "WHERE node.folder_id = my_files.node_id AND node.owner_id = ? ) ";
  /**
   * Starts from the nodes shared to the target with depth 1, and marks shared_by_me_depth as -1
   * throughout. Descendants are followed without any owner filter, so everything under a shared
   * node is included. Paths begin at the shared node's name.
   */
  public static final String sSHARED_TO_ME_SEARCH_TABLE = "shared_to_me(depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ ) " +
      "AS ( " +
      "SELECT 1, -1, false, name,false,true, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ " +
      "FROM drive.node " +
      "JOIN drive.share ON share.node_id = node.node_id " +
      "WHERE share.target_uuid = ? _GROUP_SHARES_ " +
      "UNION " +
      "SELECT shared_to_me.depth + 1, -1, shared_to_me.is_ancestor_deleted OR shared_to_me.deleted" +
      ", CONCAT_WS(" + sSLASH + ", " +
      "shared_to_me.path, node.name),false,true, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ " +
      "FROM shared_to_me, drive.node " +
      "WHERE node.folder_id = shared_to_me.node_id ) ";
  /**
   * Type 0 rows are used only as ancestors while recursing and are dropped here. A node reachable
   * both as the user's own and as shared differs in the shared_by_me and shared_to_me columns, so
   * UNION keeps both rows.
   */
  public static final String sNODES_SEARCH_TABLE = "nodes(depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ ) " +
      "AS ( SELECT depth, shared_by_me_depth, is_ancestor_deleted, path, shared_by_me, shared_to_me, _SELECT_NODE_INFO_RECURSIVE_ " +
      "FROM shared_to_me " +
      "WHERE node_type != 0 " +
      "UNION " +
      "SELECT depth, " +
      "shared_by_me_depth, " +
      "is_ancestor_deleted, " +
      "path, " +
      "shared_by_me, " +
      "shared_to_me, " +
      "_SELECT_NODE_INFO_RECURSIVE_ " +
      "FROM my_files " +
      "WHERE node_type != 0 " +
      ") ";
  /** recursive queries */
  public static final String sSEARCH_RECURSIVE = "WITH RECURSIVE " +
      sMY_FILES_SEARCH_TABLE +
      "," + sSHARED_TO_ME_SEARCH_TABLE +
      "," + sNODES_SEARCH_TABLE;
  /**
   * Every placeholder must be replaced before the statement is prepared. Parameters bind in this
   * order: owner for my_files, share target, anything added by _GROUP_SHARES_, the custom user id,
   * anything added by _FILTER_, then LIMIT. The share and link joins multiply rows; GROUP BY
   * collapses them, and COUNT(...) > 0 turns each into a flag.
   */
  private static final String sSEARCH_BASE = sSEARCH_RECURSIVE +
      "SELECT DISTINCT _SELECT_NODE_INFO_ " +
      ", target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever " +
      ",  COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked " +
      ",  IFNULL(star,FALSE) AS star,color,extra " +
      ", lucene.score" +
      " FROM " +
      "nodes " +
      "_JOIN_LUCENE_ " +
      "LEFT JOIN drive.share ON nodes.node_id = share.node_id " +
      "LEFT JOIN drive.link ON nodes.node_id = link.node_id " +
      "_LEFT_JOIN_CURRENT_REVISION_ " +
      "LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ? _FILTER_ " +
      "GROUP BY _GROUP_NODE_INFO_ " +
      ", target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever " +
      ",  star,color,extra " +
      ", lucene.score" +
      " _ORDER_ " +
      "LIMIT ?";

  /**
   * Keeps only nodes that have a score row.
   */
  private static final String sLUCENE_INNER_JOIN = "INNER JOIN drive.lucene ON lucene.node_id = nodes.node_id";
  /**
   * Keeps nodes without a score row; their lucene.score is NULL.
   */
  private static final String sLUCENE_LEFT_JOIN = "LEFT JOIN drive.lucene ON lucene.node_id = nodes.node_id";
  /**
   * IF NOT EXISTS lets the statement run repeatedly on the same connection. A temporary table is
   * visible only to the connection that created it, so scores must be inserted and searched on one
   * connection.
   */
  private static final String sCREATE_TEMPORARY_LUCENE = "CREATE TEMPORARY TABLE IF NOT EXISTS drive.lucene (  " +
                                                "node_id CHAR(36) NOT NULL,  " +
                                                "score   INTEGER  NOT NULL" +
                                                ")";
  /**
   * Binds node id first, then the integer score.
   */
  private static final String sINSERT_LUCENE = "INSERT INTO drive.lucene(node_id,score) VALUES (?,?)";

  /**
   * Query to compute depth of items in one single operation, instead of iterating over each of them and compute the depth of each item at a time
   */
  private static final String sDEPTH_INITIAL_RECURSIVE_QUERY =
      " SELECT CONCAT(" + sSLASH + ",RTRIM(CAST(node_id AS CHAR(65536)))) AS path, 0 AS level, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ "
          +
          " FROM drive.node " +
          "WHERE owner_id = ? AND RTRIM(node_id) = ? ";
  /**
   * The level of a child is the number of '/' in its parent's path: the anchor path "/r" gives its
   * children level 1, and "/r/a" gives grandchildren level 2. This holds only while node ids
   * contain no '/'.
   */
  private static final String sDEPTH_SEQUENTIAL_RECURSIVE_QUERY =
      " SELECT CONCAT_WS(" + sSLASH + ", nodes.path, RTRIM(CAST(node.node_id AS CHAR(65536)))), " +
          "LENGTH(nodes.path) - LENGTH(REPLACE(nodes.path, '/', '')), _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ " +
          " FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id ";
  /**
   * Parameters bind in this order: owner, start node id, LIMIT, OFFSET. Only the start node is
   * checked against the owner; its descendants are taken whatever their owner. Sorting by path
   * puts every parent before its children, because a prefix sorts first.
   */
  public static final String sDEPTH_RECURSIVE_QUERY =
      " WITH RECURSIVE nodes (path,level, _SELECT_NODE_INFO_RECURSIVE_ ) "
          +
          "AS (" +
          sDEPTH_INITIAL_RECURSIVE_QUERY +
          " UNION " +
          sDEPTH_SEQUENTIAL_RECURSIVE_QUERY +
          ") "
          +
          "SELECT path,level, _SELECT_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever "
          +
          " FROM nodes _LEFT_JOIN_CURRENT_REVISION_" +
          " ORDER BY path ASC " +
          " LIMIT ? " +
          "OFFSET ? ";

  /**
   * Sums every revision, not only the current one, so each kept version counts toward the total.
   * With no matching rows, SUM yields NULL rather than 0.
   */
  public static final String sGET_SIZE = "SELECT SUM(revision.size) AS total_size "
      +
      "FROM drive.node "
      +
      "INNER JOIN drive.revision ON revision.node_id = node.node_id "
      +
      "WHERE node.owner_id = ? ";

  /**
   * The ordering on owner, node and version keeps LIMIT/OFFSET pages stable between calls.
   * _WHERE_VOLUME_ID_ must be replaced with the volume condition before use.
   */
  public static final String sGET_ITEMS_ON_VOLUME = "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type " +
      " FROM drive.revision " +
      "INNER JOIN drive.node ON node.node_id = revision.node_id " +
      "WHERE _WHERE_VOLUME_ID_ " +
      "ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC " +
      " LIMIT ? " +
      "OFFSET ? ";

}
