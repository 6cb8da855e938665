package com.jalretia.modules.drive.server;

import com.jalretia.lib.TeamInspector;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.utils.PackageVendor;
import org.openzal.zal.lib.Clock;

/**
 * SQL statements used for drive node, revision, share and chat reference queries.
 */
public class DriveStatements
{
  private final DbHelper        mDbHelper;
  private final PackageVendor   mPackageVendor;
  private final TeamInspector   mTeamInspector;
  private final Clock           mClock;

  /**
   * Two placeholders: the limit is bound before the offset.
   */
  public static final String sLIMIT_OFFSET = " LIMIT ? OFFSET ? ";

  /**
   * Returns one row per node with revisions: the row with that node's highest version, found by
   * joining back to the per-node MAX. Nodes with no revisions produce no row. This variant has no
   * keep_forever column.
   */
  @Deprecated
  public static final String sMAX_REVISION_PRE_V9 = "SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave " +
                                           " FROM drive.revision " +
                                           "INNER JOIN (" +
                                           "   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id" +
                                           ") AS inner_target_revision ON inner_target_revision.version = revision.version AND " +
                                           "  inner_target_revision.node_id = revision.node_id";
  /**
   * Same highest-version lookup as the pre-V9 form, with keep_forever added as the last column.
   */
  @Deprecated
  public static final String sMAX_REVISION_V9 = "SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever " +
                                            " FROM drive.revision " +
                                            "INNER JOIN (" +
                                            "   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id" +
                                            ") AS inner_target_revision ON inner_target_revision.version = revision.version AND " +
                                            "  inner_target_revision.node_id = revision.node_id";


  public static final String sSELECT_REVISION_INFO_PRE_V9 = "target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave ";
  public static final String sSELECT_REVISION_INFO_V9 = "target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever ";

  /**
   * RTRIM strips trailing spaces from folder_id, and the result is aliased back to folder_id. The
   * trailing space lets these lists be spliced straight in front of FROM.
   */
  public static final String sSELECT_NODE_INFO_PRE_V10          = "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id ";
  /**
   * node_id and folder_id are left unqualified so they match the select aliases, including the
   * trimmed folder_id. Keep this list in step with the select list above.
   */
  public static final String sSELECT_NODE_INFO_GROUP_BY_PRE_V10 = "node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id ";
  /**
   * Same as the pre-V10 list, plus nodes.current_version.
   */
  public static final String sSELECT_NODE_INFO_V10              = "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version ";
  public static final String sSELECT_NODE_INFO_GROUP_BY_V10     = "node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version ";
  /**
   * Bound in order: owner, limit, offset. Ownerless LocalStore nodes are listed for every owner.
   * This uses the pre-V10 list, so current_version is never returned.
   */
  private static final String sLIST_ROOTS                       =
    "SELECT " + sSELECT_NODE_INFO_PRE_V10 +
    " FROM drive.node AS nodes" +
    " WHERE nodes.node_type IN ("+ DriveNodeType.LocalStore.toShort() +")" +
    " AND (nodes.owner_id IS NULL OR nodes.owner_id = ?) " +
    " ORDER BY nodes.node_id DESC " +
    sLIMIT_OFFSET;



  /**
   * LEFT join keyed by user, so each user sees their own custom row. Nodes without a custom row
   * still appear, with NULL custom columns.
   */
  private static final String sLEFT_JOIN_CUSTOM = "LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ? ";
  private static final String sLEFT_JOIN_CURRENT_REVISION_PRE_V9 = "LEFT JOIN (" + sMAX_REVISION_PRE_V9 + ") as target_revision ON target_revision.node_id = nodes.node_id ";
  private static final String sLEFT_JOIN_CURRENT_REVISION_PRE_V10 = "LEFT JOIN (" + sMAX_REVISION_V9 + ") as target_revision ON target_revision.node_id = nodes.node_id ";
  /**
   * The OR is not wrapped, so the NULL test is one alternative for the whole ON clause.
   */
  private static final String sLEFT_JOIN_CURRENT_REVISION_WITH_NULL_NODE_ID_PRE_V10 = "LEFT JOIN (" + sMAX_REVISION_V9 + ") AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id ";
  /**
   * INNER variant: nodes with no matching revision row are dropped.
   */
  private static final String sINNER_JOIN_CURRENT_REVISION_WITH_NULL_NODE_ID_PRE_V10 = "INNER JOIN (" + sMAX_REVISION_V9 + ") AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id ";
  /**
   * From V10 the current revision comes from nodes.current_version, not from a MAX subquery.
   */
  private static final String sLEFT_JOIN_CURRENT_REVISION_V10 = "LEFT JOIN drive.revision AS target_revision ON target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version ";
  /**
   * The parentheses keep node and version matching together as one alternative to the NULL test.
   */
  private static final String sLEFT_JOIN_CURRENT_REVISION_WITH_NULL_NODE_ID_V10 = "LEFT JOIN drive.revision AS target_revision ON target_revision.node_id IS NULL OR (target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version) ";
  private static final String sINNER_JOIN_CURRENT_REVISION_WITH_NULL_NODE_ID_V10 = "INNER JOIN drive.revision AS target_revision ON target_revision.node_id IS NULL OR (nodes.node_id = target_revision.node_id AND target_revision.version = current_version)";


  /**
   * Underscore tokens are placeholders, substituted before the statement is prepared. _SELECT_ has
   * no trailing space, so its replacement must end in one. Parameters start with the custom user
   * id, then the owner, then any bound by the substituted parts. The share and link joins repeat
   * node rows, so aggregate selects need _GROUP_BY_.
   */
  private static final String sQUERY_NODES_JOIN_REVISION_SHARE = "_SELECT_" +
    "FROM drive.node AS nodes " +
    "_LEFT_JOIN_CURRENT_REVISION_ " +
    "LEFT JOIN drive.share ON nodes.node_id=share.node_id " +
    "LEFT JOIN drive.link ON nodes.node_id=link.node_id " +
    "LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ? " +
    "WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)) " +

    "_NODE_TYPE_ " +
    "_FOLDER_ " +
    "_STORE_ " +
    "_DELETED_ " +
    "_GROUP_BY_ " +
    "_ORDER_ " +
    "_OFFSET_LIMIT_ ";


  /**
   * Same template without the revision, share, link and custom joins, so the owner is the first
   * parameter.
   */
  private static final String sQUERY_NODES = "_SELECT_" +
    "FROM drive.node AS nodes " +
    "WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)) " +

    "_NODE_TYPE_ " +
    "_FOLDER_ " +
    "_STORE_ " +
    "_DELETED_ " +
    "_GROUP_BY_ " +
    "_ORDER_ " +
    "_OFFSET_LIMIT_ ";


  // Column lists for the recursive queries
  public static final String sSELECT_NODE_INFO_RECURSIVE_PRE_V10                 = "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id";
  /**
   * Bare names for the CTE header and node-qualified names for its SELECTs. Both lists must keep
   * the same columns in the same order.
   */
  public static final String sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 = "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id";
  public static final String sSELECT_NODE_INFO_RECURSIVE_V10                     = "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id,current_version";
  public static final String sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_V10     = "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id,node.current_version";

  // Node query extra params
  public static final String sSELECT_SHARED_LINKED = " COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked ";


  public static final String sSELECT_CHAT_FOLDER_REFERENCE = "SELECT chat_folder_reference.node_id FROM drive.chat_folder_reference " +
                                                             "WHERE chat_folder_reference.conversation_id = ?";

  /**
   * LIMIT 1 returns at most one folder, even if several referenced folders of that conversation
   * belong to the user.
   */
  public static final String sSELECT_CHAT_FOLDER_REFERENCE_FOR_USER =
    "SELECT chat_folder_reference.node_id\n" +
    "  FROM drive.chat_folder_reference\n" +
    "  INNER JOIN drive.node ON node.node_id = chat_folder_reference.node_id\n" +
    "  WHERE chat_folder_reference.conversation_id = ? AND node.owner_id = ?  LIMIT 1";

  public static final String sSELECT_CHAT_FILE_REFERENCE   = "SELECT chat_file_reference.node_id FROM drive.chat_file_reference " +
                                                             "WHERE chat_file_reference.conversation_id = ? AND chat_file_reference.message_id = ?";
  public static final String sINSERT_CHAT_FOLDER_REFERENCE = "INSERT INTO drive.chat_folder_reference(node_id, timestamp, conversation_id) " +
                                                             "VALUES (?,?,?)";
  public static final String sINSERT_CHAT_FILE_REFERENCE   = "INSERT INTO drive.chat_file_reference(node_id, timestamp, conversation_id, message_id) " +
                                                             "VALUES (?,?,?,?)";

  public static final String sSELECT_CHAT_FILE_INFO_BY_NODE = "SELECT chat_file_reference.conversation_id, chat_file_reference.message_id FROM drive.chat_file_reference WHERE chat_file_reference.node_id = ?";





  /**
   * The revision columns include keep_forever, so the joined revision source must have that
   * column. Parameters: name, folder id, owner, after any bound by the join.
   */
  private static final String sGET_NODE_BY_NAME = "SELECT _SELECT_NODE_INFO_ ,target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever " +
                                                  "FROM drive.node AS nodes " +
                                                  "_LEFT_JOIN_CURRENT_REVISION_ " +
                                                  "WHERE nodes.name = ? AND RTRIM(nodes.folder_id) = ? AND (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0))";

  /**
   * star defaults to FALSE when the user has no custom row. color and extra stay NULL.
   */
  public static final String sSELECT_CUSTOM_INFO = " IFNULL(star,FALSE) AS star,color,extra ";

  /**
   * Must list the same custom columns as sSELECT_CUSTOM_INFO for grouped queries.
   */
  public static final String sSELECT_CUSTOM_GROUP_BY = " star,color,extra ";

  /**
   * Walks folder_id links upward from the given node and keeps the ancestor whose folder_id is
   * NULL. UNION drops repeated rows, so revisiting the same node adds nothing. Both parameters
   * take the starting node id; the second is echoed back so the outer query can join on it.
   */
  private static final String sGET_NODE_ROOT = "WITH RECURSIVE root_table (node_id, folder_id, name) AS (" +
                                               " SELECT node.node_id, node.folder_id, node.name FROM drive.node WHERE node.node_id = ?" +
                                               " UNION" +
                                               " SELECT node.node_id, node.folder_id, node.name FROM root_table" +
                                               " INNER JOIN drive.node ON root_table.folder_id = node.node_id" +
                                               ") SELECT ? AS starting_node_id, node_id, folder_id, name FROM root_table " +
                                               "WHERE folder_id IS NULL";


  /**
   * Joins every revision, then filters on version, so this fetches one specific revision.
   * Parameters in text order: any from _SELECT_, the two root ids, the custom user if _CUSTOM_
   * adds the join, then version, owner and node id.
   */
  private static final String sGET_VERSION =
    "_SELECT_FROM drive.node AS nodes " +
    "LEFT JOIN drive.revision AS target_revision ON target_revision.node_id = nodes.node_id " +

    "LEFT JOIN drive.share ON nodes.node_id=share.node_id " +
    "LEFT JOIN drive.link ON nodes.node_id=link.node_id " +
    "LEFT JOIN (" + sGET_NODE_ROOT + ") AS node_root ON node_root.starting_node_id = nodes.node_id " +
    "_CUSTOM_ " +

    "WHERE target_revision.version = ? AND (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)) " +
    "AND RTRIM(nodes.node_id) = ? " +

    "_GROUP_ ";

  /**
   * Like sGET_VERSION, but the revision comes from _LEFT_JOIN_CURRENT_REVISION_ and no version
   * parameter is bound.
   */
  public static final String sGET_LAST_VERSION = "_SELECT_FROM drive.node AS nodes " +
                                                 "_LEFT_JOIN_CURRENT_REVISION_ " +
                                                 "LEFT JOIN drive.share ON nodes.node_id=share.node_id " +
                                                 "LEFT JOIN drive.link ON nodes.node_id=link.node_id " +
                                                 "LEFT JOIN (" + sGET_NODE_ROOT + ") AS node_root ON node_root.starting_node_id = nodes.node_id " +
                                                 "_CUSTOM_ " +
                                                 "WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0))" +
                                                 " AND RTRIM(nodes.node_id) = ? _GROUP_ ";

  /**
   * No owner filter: this returns file nodes of every owner.
   */
  private static final String sGET_EVERY_NODE_WITH_TYPE_FILE_PRE_V9 = "SELECT nodes.node_id, nodes.node_type, nodes.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave " +
                                                                      "FROM drive.node as nodes " +
                                                                      "LEFT JOIN (" + sMAX_REVISION_PRE_V9 + ") as target_revision ON target_revision.node_id = nodes.node_id WHERE nodes.node_type = 2";
  private static final String sGET_EVERY_NODE_WITH_TYPE_FILE_V9 = "SELECT nodes.node_id, nodes.node_type, nodes.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever " +
                                                                  "FROM drive.node as nodes " +
                                                                  "LEFT JOIN (" + sMAX_REVISION_V9 + ") as target_revision ON target_revision.node_id = nodes.node_id WHERE nodes.node_type = 2";

  /**
   * Also returns nodes.current_version, so a NULL revision can be told apart from an unset current
   * version.
   */
  private static final String sGET_EVERY_NODE_WITH_TYPE_FILE_V10 = "SELECT nodes.node_id, nodes.node_type, nodes.name, nodes.current_version, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever" +
                                                                   " FROM drive.node as nodes" +
                                                                   " LEFT JOIN drive.revision AS target_revision ON target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version"  +
                                                                   " WHERE nodes.node_type = 2";

  /**
   * current_version is not set here.
   */
  private static final String sINSERT_NODE = "INSERT INTO drive.node (owner_id,node_id,folder_id,name,node_type,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * owner_id and node_type are not changed here; sMOVE_NODE changes the owner.
   */
  private static final String sUPDATE_NODE = "UPDATE drive.node SET folder_id=?,name=?,description=?,index_status=?,deleted=?,creator_id=?,editor_id=?,creation_timestamp=?,updated_timestamp=? WHERE node_id = ?";

  private static final String sINSERT_REVISION_PRE_V9 = "INSERT INTO drive.revision (node_id,version,mime_type,size,digest,compressed,editor_id,timestamp,volume_id,is_autosave) VALUES (?,?,?,?,?,?,?,?,?,?)";
  private static final String sINSERT_REVISION_V9     = "INSERT INTO drive.revision (node_id,version,mime_type,size,digest,compressed,editor_id,timestamp,volume_id,is_autosave,keep_forever) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

  /**
   * _UPDATE_PARAMS_ becomes the SET list. Its parameters are bound before node_id and version.
   */
  private static final String sUPDATE_REVISION    = "UPDATE drive.revision SET _UPDATE_PARAMS_ WHERE node_id = ? AND version = ?";

  /**
   * Uses the V9 column list, so the revision table must have keep_forever.
   */
  private static final String sGET_REVISION_DETAILS = "SELECT "+ sSELECT_REVISION_INFO_V9 +"FROM drive.revision as target_revision WHERE node_id = ? AND version = ?";

  /**
   * Moving can change the owner as well as the parent folder.
   */
  private static final String sMOVE_NODE         = "UPDATE drive.node SET owner_id = ?, folder_id = ?, updated_timestamp = ? WHERE node_id = ? ";

  private static final String sDELETE_SINGLE_REVISION = "DELETE FROM drive.revision WHERE revision.node_id = ? AND revision.version = ?";
  private static final String sDELETE_REVISIONS       = "DELETE FROM drive.revision WHERE revision.node_id = ?";
  /**
   * Removes only the node row; revisions are deleted separately with sDELETE_REVISIONS.
   */
  private static final String sDELETE_NODE            = "DELETE FROM drive.node WHERE node_id = ? ";

  private static final String sDELETE_TOMBSTONE = "DELETE FROM drive.tombstone WHERE node_id = ?";
  private static final String sADD_TOMBSTONE    = "INSERT INTO drive.tombstone (node_id, owner_id, timestamp) VALUES (?, ?, ?)";

  /**
   * Yields a CTE named nodes for a SELECT appended by the caller. level is 1 for the start node
   * and grows by one per folder step downward. Only the start node is checked against the owner.
   * Descendants are included whatever their owner_id.
   */
  public static final String sRECURSIVE_DOWN = "WITH RECURSIVE nodes(level, "+ sSELECT_NODE_INFO_RECURSIVE_PRE_V10 +") AS (" +
                                               " SELECT 1, "+ sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 +" FROM drive.node " +
                                               "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ?" +
                                               " UNION " +
                                               " SELECT level + 1, "+ sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 +
                                               " FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) ";

  /**
   * Mirror of sRECURSIVE_DOWN that follows folder_id upward. level 2 is the parent, 3 the
   * grandparent, and so on.
   */
  public static final String sRECURSIVE_UP = "WITH RECURSIVE nodes(level, " + sSELECT_NODE_INFO_RECURSIVE_PRE_V10 + ") AS (" +
                                             " SELECT 1, " + sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 + " FROM drive.node " +
                                             "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ?" +
                                             " UNION" +
                                             " SELECT level + 1, "+ sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 +
                                             " FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) ";

}
