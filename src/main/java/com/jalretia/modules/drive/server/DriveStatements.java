/*
 * Builds and runs the SQL for drive nodes (stores, folders, files), their revisions, shares,
 * links, per-user custom data, tombstones and chat references, and turns the rows into Container
 * maps. Most statements are text templates whose tokens (_SELECT_, _LEFT_JOIN_CURRENT_REVISION_,
 * _GROUP_BY_, _ORDER_ and others) are replaced at call time. The column lists and the way the
 * current revision is joined depend on the schema version read from drive.dbinfo. From version 10
 * the join uses node.current_version; before that it picks each node's MAX(version), and
 * keep_forever is only read from version 9. Every statement goes through one DbHelper built around
 * the injected DriveDbHandler. Methods taking a DbConnection leave commit and close to the caller;
 * the others open and close their own connection or transaction.
 */
package com.jalretia.modules.drive.server;

import com.jalretia.lib.TeamInspector;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.utils.PackageVendor;
import org.openzal.zal.lib.Clock;
import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.ResultSetHelper;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.drive.DriveItemIdFactory;
import com.jalretia.modules.drive.accessor.SortBy;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.search.DriveSearchQuery;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import com.jalretia.lib.ContainerImpl;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.names.FilenameConflictResolver;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.exceptions.DriveNameAlreadyExists;
import com.jalretia.modules.drive.index.DriveIndexStatus;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import com.jalretia.lib.db.DbHelper.DbConnection;
import com.jalretia.lib.db.DbHelper.ParametersFactory;
import com.jalretia.lib.db.DbHelper.ResultSetFactory;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import java.util.Set;
import java.util.TreeSet;
import com.jalretia.modules.drive.accessor.DriveVisitor;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.openzal.zal.lib.ZimbraDatabase;
import java.time.Duration;
import java.util.ArrayList;
import org.apache.commons.lang3.tuple.Pair;

/**
 * SQL statements used for drive node, revision, share and chat reference queries.
 */
public class DriveStatements
{
  /**
   * Built in the constructor from the DriveDbHandler; every statement, iterator and transaction in
   * this class goes through it.
   */
  private final DbHelper        mDbHelper;
  /**
   * Read only when a LOCAL_CHAT_ROOT container is built, to choose the chatType value.
   */
  private final PackageVendor   mPackageVendor;
  /**
   * Read only for LOCAL_CHAT_ROOT containers, where both of its checks must pass for chatEnabled
   * to be true.
   */
  private final TeamInspector   mTeamInspector;
  /**
   * Time source for creation, update, tombstone and chat-reference timestamps, and for the cutoffs
   * in getAllExpiredVersions and getNodesMarkedForDeletion. The subtraction of
   * Duration.ofDays(1).toMillis() there puts its values in milliseconds.
   */
  private final Clock           mClock;

  /**
   * LIMIT comes before OFFSET, so any binder for this fragment must set the page size first and
   * the offset second.
   */
  public static final String sLIMIT_OFFSET = " LIMIT ? OFFSET ? ";

  /**
   * For each node, joins the revision row whose version equals that node's MAX(version), so only
   * the newest revision survives. Example: node A with versions 1, 2 and 3 gives the inner pair
   * (A, 3), and the join keeps only version 3. A node without revisions yields no row at all. This
   * column list has no keep_forever.
   */
  @Deprecated
  public static final String sMAX_REVISION_PRE_V9 = "SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave " +
                                           " FROM drive.revision " +
                                           "INNER JOIN (" +
                                           "   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id" +
                                           ") AS inner_target_revision ON inner_target_revision.version = revision.version AND " +
                                           "  inner_target_revision.node_id = revision.node_id";
  /**
   * Same newest-revision selection as the constant above, with keep_forever added to the column
   * list; that column is read from schema version 9.
   */
  @Deprecated
  public static final String sMAX_REVISION_V9 = "SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever " +
                                            " FROM drive.revision " +
                                            "INNER JOIN (" +
                                            "   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id" +
                                            ") AS inner_target_revision ON inner_target_revision.version = revision.version AND " +
                                            "  inner_target_revision.node_id = revision.node_id";


  /**
   * Revision columns read from the alias target_revision, so they only work after one of the joins
   * below has been applied; this list has no keep_forever.
   */
  public static final String sSELECT_REVISION_INFO_PRE_V9 = "target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave ";
  /**
   * Version 9 list of target_revision columns; the same list as above plus keep_forever.
   */
  public static final String sSELECT_REVISION_INFO_V9 = "target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever ";

  /**
   * Node columns for schemas before 10. folder_id is RTRIMmed and aliased back to folder_id, so
   * row readers see the folder id without trailing padding.
   */
  public static final String sSELECT_NODE_INFO_PRE_V10          = "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id ";
  /**
   * GROUP BY companion of the select list above. Queries that also count share and link rows must
   * group on every non-aggregated column, so the two lists have to change together.
   */
  public static final String sSELECT_NODE_INFO_GROUP_BY_PRE_V10 = "node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id ";
  /**
   * Version 10 node columns; the same list as the pre-10 one plus nodes.current_version.
   */
  public static final String sSELECT_NODE_INFO_V10              = "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version ";
  /**
   * GROUP BY companion of the version 10 select list, with current_version added.
   */
  public static final String sSELECT_NODE_INFO_GROUP_BY_V10     = "node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version ";
  /**
   * Lists store roots: nodes whose type is LocalStore, owned by the given user or by nobody.
   * Newest node id comes first, and the query is paged through the trailing LIMIT ? OFFSET ?. The
   * only marker bound by the caller is the owner.
   */
  private static final String sLIST_ROOTS                       =
    "SELECT " + sSELECT_NODE_INFO_PRE_V10 +
    " FROM drive.node AS nodes" +
    " WHERE nodes.node_type IN ("+ DriveNodeType.LocalStore.toShort() +")" +
    " AND (nodes.owner_id IS NULL OR nodes.owner_id = ?) " +
    " ORDER BY nodes.node_id DESC " +
    sLIMIT_OFFSET;



  /**
   * Per-user custom row join; its marker takes the requesting user, not the owner, so star and
   * color are those of the person looking.
   */
  private static final String sLEFT_JOIN_CUSTOM = "LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ? ";
  /**
   * Pre-9 current revision: a derived table of each node's highest-version row, left-joined so
   * nodes without revisions still appear with null revision columns.
   */
  private static final String sLEFT_JOIN_CURRENT_REVISION_PRE_V9 = "LEFT JOIN (" + sMAX_REVISION_PRE_V9 + ") as target_revision ON target_revision.node_id = nodes.node_id ";
  /**
   * Same MAX(version) left join, built on the version 9 revision list that includes keep_forever;
   * used below schema 10.
   */
  private static final String sLEFT_JOIN_CURRENT_REVISION_PRE_V10 = "LEFT JOIN (" + sMAX_REVISION_V9 + ") as target_revision ON target_revision.node_id = nodes.node_id ";
  /**
   * Like the join above, but the ON clause also accepts revision rows whose node_id is NULL.
   */
  private static final String sLEFT_JOIN_CURRENT_REVISION_WITH_NULL_NODE_ID_PRE_V10 = "LEFT JOIN (" + sMAX_REVISION_V9 + ") AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id ";
  /**
   * Inner form of the join above; nodes with no matching revision row are dropped from the result.
   */
  private static final String sINNER_JOIN_CURRENT_REVISION_WITH_NULL_NODE_ID_PRE_V10 = "INNER JOIN (" + sMAX_REVISION_V9 + ") AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id ";
  /**
   * Version 10 current revision: a direct join on node_id plus version = nodes.current_version,
   * with no per-node MAX subquery.
   */
  private static final String sLEFT_JOIN_CURRENT_REVISION_V10 = "LEFT JOIN drive.revision AS target_revision ON target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version ";
  private static final String sLEFT_JOIN_CURRENT_REVISION_WITH_NULL_NODE_ID_V10 = "LEFT JOIN drive.revision AS target_revision ON target_revision.node_id IS NULL OR (target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version) ";
  /**
   * Inner version 10 join; only nodes with a revision row at current_version (or a revision row
   * with NULL node_id) come through.
   */
  private static final String sINNER_JOIN_CURRENT_REVISION_WITH_NULL_NODE_ID_V10 = "INNER JOIN drive.revision AS target_revision ON target_revision.node_id IS NULL OR (nodes.node_id = target_revision.node_id AND target_revision.version = current_version)";


  /**
   * Listing template with revision, share, link and custom joins. Marker order is custom.user_id,
   * owner, then whatever _NODE_TYPE_, _FOLDER_, _DELETED_ and _OFFSET_LIMIT_ expand to, which is
   * the order listNodes binds in.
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
   * Same listing template without joins; the count methods use this text with count mode, so no
   * revision or custom markers appear.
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
   * Recursive column lists: the plain form names the CTE columns and the node.-qualified form
   * feeds the recursive SELECTs. The V10 forms add current_version, and the two of a pair must
   * keep the same column count and order.
   */
  public static final String sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 = "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id";
  public static final String sSELECT_NODE_INFO_RECURSIVE_V10                     = "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id,current_version";
  public static final String sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_V10     = "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id,node.current_version";

  // Node query extra params
  public static final String sSELECT_SHARED_LINKED = " COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked ";


  /**
   * All folder node ids linked to one chat conversation.
   */
  public static final String sSELECT_CHAT_FOLDER_REFERENCE = "SELECT chat_folder_reference.node_id FROM drive.chat_folder_reference " +
                                                             "WHERE chat_folder_reference.conversation_id = ?";

  /**
   * A conversation's folder node, limited to one owned by the given account; LIMIT 1 returns a
   * single row even if several match.
   */
  public static final String sSELECT_CHAT_FOLDER_REFERENCE_FOR_USER =
    "SELECT chat_folder_reference.node_id\n" +
    "  FROM drive.chat_folder_reference\n" +
    "  INNER JOIN drive.node ON node.node_id = chat_folder_reference.node_id\n" +
    "  WHERE chat_folder_reference.conversation_id = ? AND node.owner_id = ?  LIMIT 1";

  /**
   * File node attached to one message of one conversation.
   */
  public static final String sSELECT_CHAT_FILE_REFERENCE   = "SELECT chat_file_reference.node_id FROM drive.chat_file_reference " +
                                                             "WHERE chat_file_reference.conversation_id = ? AND chat_file_reference.message_id = ?";
  /**
   * Binds node_id, timestamp, conversation_id in that order.
   */
  public static final String sINSERT_CHAT_FOLDER_REFERENCE = "INSERT INTO drive.chat_folder_reference(node_id, timestamp, conversation_id) " +
                                                             "VALUES (?,?,?)";
  public static final String sINSERT_CHAT_FILE_REFERENCE   = "INSERT INTO drive.chat_file_reference(node_id, timestamp, conversation_id, message_id) " +
                                                             "VALUES (?,?,?,?)";

  /**
   * Reverse lookup: the conversation and message a file node is attached to.
   */
  public static final String sSELECT_CHAT_FILE_INFO_BY_NODE = "SELECT chat_file_reference.conversation_id, chat_file_reference.message_id FROM drive.chat_file_reference WHERE chat_file_reference.node_id = ?";





  /**
   * Node by name within a folder for an owner. The folder is matched through RTRIM, so a padded
   * stored folder_id still equals an unpadded argument.
   */
  private static final String sGET_NODE_BY_NAME = "SELECT _SELECT_NODE_INFO_ ,target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever " +
                                                  "FROM drive.node AS nodes " +
                                                  "_LEFT_JOIN_CURRENT_REVISION_ " +
                                                  "WHERE nodes.name = ? AND RTRIM(nodes.folder_id) = ? AND (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0))";

  /**
   * A custom row that is absent or has a null star reads as FALSE instead of NULL.
   */
  public static final String sSELECT_CUSTOM_INFO = " IFNULL(star,FALSE) AS star,color,extra ";

  public static final String sSELECT_CUSTOM_GROUP_BY = " star,color,extra ";

  /**
   * Walks up from one node through folder_id until a node with no folder, which is the root.
   * Example: file F in folder D in root R gives rows F, D and R; only R has a null folder_id, so
   * the result is (F, R, null, name of R). The starting id is bound twice, once for the anchor and
   * once as starting_node_id, so the outer join can match it. UNION drops rows already produced.
   */
  private static final String sGET_NODE_ROOT = "WITH RECURSIVE root_table (node_id, folder_id, name) AS (" +
                                               " SELECT node.node_id, node.folder_id, node.name FROM drive.node WHERE node.node_id = ?" +
                                               " UNION" +
                                               " SELECT node.node_id, node.folder_id, node.name FROM root_table" +
                                               " INNER JOIN drive.node ON root_table.folder_id = node.node_id" +
                                               ") SELECT ? AS starting_node_id, node_id, folder_id, name FROM root_table " +
                                               "WHERE folder_id IS NULL";


  /**
   * Like sGET_LAST_VERSION, but joins every revision and keeps only the one whose version equals
   * the bound value. A node lacking that version yields no row.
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
   * Node with its current revision, shares, links, root and optional custom data. Markers: the
   * root CTE's two ids, the custom user if present, then owner and node id.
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
   * Every node_type 2 node with its newest revision, pre-9 columns; nodes without revisions keep
   * null revision columns through the LEFT JOIN.
   */
  private static final String sGET_EVERY_NODE_WITH_TYPE_FILE_PRE_V9 = "SELECT nodes.node_id, nodes.node_type, nodes.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave " +
                                                                      "FROM drive.node as nodes " +
                                                                      "LEFT JOIN (" + sMAX_REVISION_PRE_V9 + ") as target_revision ON target_revision.node_id = nodes.node_id WHERE nodes.node_type = 2";
  private static final String sGET_EVERY_NODE_WITH_TYPE_FILE_V9 = "SELECT nodes.node_id, nodes.node_type, nodes.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever " +
                                                                  "FROM drive.node as nodes " +
                                                                  "LEFT JOIN (" + sMAX_REVISION_V9 + ") as target_revision ON target_revision.node_id = nodes.node_id WHERE nodes.node_type = 2";

  /**
   * Version 10 form: adds nodes.current_version and joins on it, not on MAX(version).
   */
  private static final String sGET_EVERY_NODE_WITH_TYPE_FILE_V10 = "SELECT nodes.node_id, nodes.node_type, nodes.name, nodes.current_version, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever" +
                                                                   " FROM drive.node as nodes" +
                                                                   " LEFT JOIN drive.revision AS target_revision ON target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version"  +
                                                                   " WHERE nodes.node_type = 2";

  /**
   * Twelve markers, bound in this column order by the fullest addNode overload.
   */
  private static final String sINSERT_NODE = "INSERT INTO drive.node (owner_id,node_id,folder_id,name,node_type,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * The node's owner_id and node_type are not in the SET list, so an update never moves a node to
   * another account or changes its type.
   */
  private static final String sUPDATE_NODE = "UPDATE drive.node SET folder_id=?,name=?,description=?,index_status=?,deleted=?,creator_id=?,editor_id=?,creation_timestamp=?,updated_timestamp=? WHERE node_id = ?";

  /**
   * Pre-9 revision insert, ten columns, no keep_forever.
   */
  private static final String sINSERT_REVISION_PRE_V9 = "INSERT INTO drive.revision (node_id,version,mime_type,size,digest,compressed,editor_id,timestamp,volume_id,is_autosave) VALUES (?,?,?,?,?,?,?,?,?,?)";
  private static final String sINSERT_REVISION_V9     = "INSERT INTO drive.revision (node_id,version,mime_type,size,digest,compressed,editor_id,timestamp,volume_id,is_autosave,keep_forever) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

  /**
   * _UPDATE_PARAMS_ becomes a "col=?" list built from a map; the key markers come after it, so the
   * key values are bound last.
   */
  private static final String sUPDATE_REVISION    = "UPDATE drive.revision SET _UPDATE_PARAMS_ WHERE node_id = ? AND version = ?";

  /**
   * Reads keep_forever as well, so it needs a version 9 schema or later.
   */
  private static final String sGET_REVISION_DETAILS = "SELECT "+ sSELECT_REVISION_INFO_V9 +"FROM drive.revision as target_revision WHERE node_id = ? AND version = ?";

  /**
   * Moves a single row; descendants keep their old owner unless a recursive owner update follows.
   */
  private static final String sMOVE_NODE         = "UPDATE drive.node SET owner_id = ?, folder_id = ?, updated_timestamp = ? WHERE node_id = ? ";

  /**
   * Removes one revision; the other revisions and the node row stay.
   */
  private static final String sDELETE_SINGLE_REVISION = "DELETE FROM drive.revision WHERE revision.node_id = ? AND revision.version = ?";
  private static final String sDELETE_REVISIONS       = "DELETE FROM drive.revision WHERE revision.node_id = ?";
  private static final String sDELETE_NODE            = "DELETE FROM drive.node WHERE node_id = ? ";

  /**
   * Removes every tombstone row of a node id.
   */
  private static final String sDELETE_TOMBSTONE = "DELETE FROM drive.tombstone WHERE node_id = ?";
  private static final String sADD_TOMBSTONE    = "INSERT INTO drive.tombstone (node_id, owner_id, timestamp) VALUES (?, ?, ?)";

  /**
   * Downward recursion: starts at the node (owner or ownerless with type 0), level 1, and adds
   * children by folder_id with level + 1. The recursive part has no owner filter, so children
   * owned by others are included.
   */
  public static final String sRECURSIVE_DOWN = "WITH RECURSIVE nodes(level, "+ sSELECT_NODE_INFO_RECURSIVE_PRE_V10 +") AS (" +
                                               " SELECT 1, "+ sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 +" FROM drive.node " +
                                               "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ?" +
                                               " UNION " +
                                               " SELECT level + 1, "+ sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 +
                                               " FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) ";

  /**
   * Upward recursion: same anchor, but each step joins the parent (node_id = previous folder_id),
   * so the rows are the node and its ancestors up to the root.
   */
  public static final String sRECURSIVE_UP = "WITH RECURSIVE nodes(level, " + sSELECT_NODE_INFO_RECURSIVE_PRE_V10 + ") AS (" +
                                             " SELECT 1, " + sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 + " FROM drive.node " +
                                             "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ?" +
                                             " UNION" +
                                             " SELECT level + 1, "+ sSELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_PRE_V10 +
                                             " FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) ";


  // ---- merged from DriveStatements.2.java ----
  /*
   * SQL query string constants used for recursive node lookups, sharing, custom data,
   * search and depth listing in the drive module.
   */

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
   * Plain five-column insert; a second call for the same node and user adds another row unless a
   * key on the table rejects it.
   */
  private static final String sINSERT_CUSTOM =
      "INSERT INTO drive.custom (node_id,user_id,star,color,extra) VALUES (?,?,?,?,?)";

  private static final String sDELETE_CUSTOM =
      "DELETE FROM drive.custom "
          +
          "WHERE node_id = ? AND user_id = ? ";

  /**
   * _SET_ is appended after updated_timestamp, so each extra column must begin with a comma.
   */
  private static final String sUPDATE_INFO =
      "UPDATE drive.node "
          +
          "SET updated_timestamp =? _SET_ "
          +
          "WHERE node_id = ? ";

  /**
   * Changes only index_status; updated_timestamp is left as it was.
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
   * A one-character '/' expression obtained by trimming a CHAR(65536) cast. It is used as the
   * CONCAT_WS separator and as the start of depth paths, so the path expressions are built from a
   * wide character type rather than from the width of the first value.
   */
  private static final String sSLASH = "RTRIM(CAST('/' AS CHAR(65536)))";
  /**
   * A node's shared-by-me depth grows by one when it has a share or any ancestor was shared by the
   * user. Example: root 0, shared folder 1, its child 2; a sibling of the shared folder with no
   * share stays at 0.
   */
  private static final String sSHARED_BY_ME_LEVEL_CASE =
      "CASE WHEN (share.target_uuid IS NOT NULL OR my_files.shared_by_me) THEN my_files.shared_by_me_depth + 1 ELSE my_files.shared_by_me_depth END ";
  /**
   * My-files tree: anchored at nodes with no owner and no folder (depth 0, path = name), then
   * children owned by the bound user, one level at a time. Path is joined with '/';
   * is_ancestor_deleted turns true below any deleted node; shared_by_me stays true below a shared
   * node.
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
   * Shared-to-me tree: anchored at nodes shared to the bound id or, through _GROUP_SHARES_, to its
   * groups, at depth 1 with shared_by_me_depth -1. Descendants are added without an owner filter,
   * so everything below a share is reachable.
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
   * Union of both trees, with node_type 0 rows removed from each; UNION also merges identical rows
   * reached through both trees.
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
   * Search select over the union tree: node columns, current revision, shared/linked flags, custom
   * data and lucene.score. Every non-aggregate column is grouped; _FILTER_ and _ORDER_ are filled
   * per query, and the final marker is the row limit.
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
   * Inner lucene join: only nodes with a score row in the temporary table are kept.
   */
  private static final String sLUCENE_INNER_JOIN = "INNER JOIN drive.lucene ON lucene.node_id = nodes.node_id";
  private static final String sLUCENE_LEFT_JOIN = "LEFT JOIN drive.lucene ON lucene.node_id = nodes.node_id";
  /**
   * Temporary scoring table. A temporary table belongs to the session that created it, so the
   * creation, the addLucene inserts and the search must share one connection.
   */
  private static final String sCREATE_TEMPORARY_LUCENE = "CREATE TEMPORARY TABLE IF NOT EXISTS drive.lucene (  " +
                                                "node_id CHAR(36) NOT NULL,  " +
                                                "score   INTEGER  NOT NULL" +
                                                ")";
  /**
   * One score row per call; duplicates of a node_id are not prevented by this table's definition.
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
   * Recursive step of the depth query: the child path appends its id, and the level is the number
   * of '/' in the parent path. Example: anchor "/A" (level 0); child path "/A/B" gets LENGTH("/A")
   * - LENGTH("A") = 1; grandchild gets 2 from "/A/B".
   */
  private static final String sDEPTH_SEQUENTIAL_RECURSIVE_QUERY =
      " SELECT CONCAT_WS(" + sSLASH + ", nodes.path, RTRIM(CAST(node.node_id AS CHAR(65536)))), " +
          "LENGTH(nodes.path) - LENGTH(REPLACE(nodes.path, '/', '')), _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_ " +
          " FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id ";
  /**
   * Subtree of one owned node in path order, with the current revision of each and LIMIT/OFFSET
   * paging; _LEFT_JOIN_CURRENT_REVISION_ and the column tokens are filled per schema version.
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
   * Sums the size of every revision, not just the current ones, of all nodes owned by the user.
   */
  public static final String sGET_SIZE = "SELECT SUM(revision.size) AS total_size "
      +
      "FROM drive.node "
      +
      "INNER JOIN drive.revision ON revision.node_id = node.node_id "
      +
      "WHERE node.owner_id = ? ";

  /**
   * Revision blobs on one or more volumes, ordered owner, node, version, so LIMIT/OFFSET pages see
   * a fixed order.
   */
  public static final String sGET_ITEMS_ON_VOLUME = "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type " +
      " FROM drive.revision " +
      "INNER JOIN drive.node ON node.node_id = revision.node_id " +
      "WHERE _WHERE_VOLUME_ID_ " +
      "ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC " +
      " LIMIT ? " +
      "OFFSET ? ";


  // ---- merged from DriveStatements.3.java ----


  public static final String sGET_ITEMS_ON_VOLUME_WITH_SIZE = "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision INNER JOIN drive.node ON node.node_id = revision.node_id WHERE _WHERE_VOLUME_ID_ ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC  LIMIT ? OFFSET ? ";
  /**
   * Adds node.deleted and an optional owner filter; the _WHERE_OWNER_IDS_ replacement must end
   * with a space, since ORDER follows it directly.
   */
  public static final String sGET_ITEMS_ON_VOLUME_MORE_FIELDS          = "SELECT node.owner_id, revision.node_id, node.deleted, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision INNER JOIN drive.node ON node.node_id = revision.node_id WHERE _WHERE_VOLUME_ID_ _WHERE_OWNER_IDS_ORDER BY node.owner_id ASC, revision.node_id ASC, revision.version ASC  LIMIT ? OFFSET ? ";

  /**
   * Owner-restricted variant; with a single owner the order needs only node and version.
   */
  public static final String sGET_ITEMS_OWNED_BY_ON_VOLUME = "SELECT node.owner_id, revision.node_id, revision.version, revision.compressed, revision.volume_id, revision.size, revision.digest, revision.mime_type FROM drive.revision INNER JOIN drive.node ON node.node_id = revision.node_id WHERE _WHERE_VOLUME_ID_  AND node.owner_id = ? ORDER BY revision.node_id ASC, revision.version ASC  LIMIT ? OFFSET ? ";

  /**
   * Moves one revision's recorded volume; blob bytes are not touched by SQL.
   */
  private static final String sUPDATE_VERSION_STORE = "UPDATE drive.revision SET revision.volume_id = ? WHERE revision.node_id = ? AND revision.version = ?";
  /**
   * Paged node ids of one owner.
   */
  public static final String sGET_ALL_NODES_BY_OWNER       = "SELECT node.node_id, node.owner_id FROM drive.node WHERE node.owner_id = ?  LIMIT ? OFFSET ? ";
  /**
   * Inclusive cutoff: a tombstone stamped exactly at the bound time is removed.
   */
  public static final String sDELETE_EXPIRED_TOMBSTONES    = "DELETE FROM drive.tombstone WHERE timestamp <= ?  ";
  /**
   * _INNER_JOIN_CURRENT_REVISION_ drops nodes without a current revision; _WHERE_ receives the
   * filter.
   */
  private static final String sGET_MAX_REVISION_NODES_WITH = " SELECT _SELECT_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever  FROM drive.node AS nodes _INNER_JOIN_CURRENT_REVISION_  WHERE _WHERE_";
  /**
   * Deleted nodes of one owner whose last update is older than the bound time.
   */
  private static final String sGET_NODES_MARKED_FOR_DELETION_WITH_OWNER_ID      = "SELECT node.node_id, node.owner_id FROM drive.node WHERE node.deleted AND node.updated_timestamp < ? AND node.owner_id = ? LIMIT ? OFFSET ? ";
  /**
   * Every id that owns a node or is the target of a share; LIMIT and OFFSET apply to the
   * deduplicated union.
   */
  private static final String sGET_ALL_USERS                          = "SELECT DISTINCT node.owner_id AS user_id FROM drive.node UNION SELECT DISTINCT share.target_uuid AS user_id FROM drive.share  LIMIT ? OFFSET ? ";
  /**
   * Old, not-kept revisions of an owner's nodes, excluding each node's highest version so the
   * newest one never expires.
   */
  private static final String sGET_ALL_USER_EXPIRED_VERSIONS          = "SELECT node.node_id, node.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.node INNER JOIN drive.revision AS target_revision ON target_revision.node_id = node.node_id WHERE node.owner_id = ? AND target_revision.keep_forever = false AND target_revision.timestamp < ? AND (node.node_id, target_revision.version) NOT IN (   SELECT node.node_id, MAX(revision.VERSION)    FROM drive.NODE    INNER JOIN drive.revision AS revision ON revision.node_id = node.node_id    WHERE node.owner_id = ?    GROUP BY node.node_id)";
  /**
   * Not-kept revisions at or below the not-kept version found at the bound offset, counting down
   * from the newest.
   */
  private static final String sGET_ALL_USER_EXCESS_VERSIONS           = "SELECT node.node_id, node.name, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.REVISION as target_revision INNER JOIN DRIVE.NODE ON NODE.NODE_ID = target_revision.NODE_ID WHERE node.owner_id=? AND target_revision.VERSION <=   (SELECT VERSION   FROM drive.REVISION   where REVISION.NODE_ID = node.NODE_ID   AND NOT KEEP_FOREVER   ORDER BY REVISION.VERSION DESC   LIMIT 1   OFFSET ?) AND NOT target_revision.KEEP_FOREVER";
  /**
   * All revisions of one node in ascending version order, with keep_forever.
   */
  private static final String sGET_ALL_VERSIONS_V9                    = "SELECT node.node_id, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever FROM drive.node INNER JOIN drive.revision AS target_revision ON target_revision.node_id = node.node_id WHERE node.node_id = ? ORDER BY target_revision.version ASC";
  /**
   * Pre-9 variant without keep_forever.
   */
  private static final String sGET_ALL_VERSIONS_PRE_V9                = "SELECT node.node_id, target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave FROM drive.node INNER JOIN drive.revision AS target_revision ON target_revision.node_id = node.node_id WHERE node.node_id = ? ORDER BY target_revision.version ASC";
  /**
   * Schema version row.
   */
  private static final String sGET_DB_VERSION                         = "SELECT version FROM drive.dbinfo";
  /**
   * Deletes node_type 2 rows that have no revision at all. The row whose id equals the padded
   * 'LOCAL_ROOT' literal is excluded by that literal.
   */
  private static final String sDELETE_NODE_WITHOUT_REVISIONS =
      "DELETE FROM drive.node WHERE node.node_id <> 'LOCAL_ROOT                          ' AND node.node_type = 2 AND node.node_id NOT IN (SELECT node.node_id FROM drive.node INNER JOIN drive.revision ON revision.node_id = node.node_id)";

  /**
   * Conversation ids referenced by file or folder attachments, deduplicated by UNION.
   */
  private static final String sCONVERSATION_ID_ITERATOR =
    "SELECT DISTINCT conversation_id FROM drive.chat_file_reference UNION SELECT DISTINCT conversation_id FROM drive.chat_folder_reference";

  /**
   * Re-points every share from one target id to another; returns the affected count through
   * executeQuery.
   */
  private static final String sFIX_SHARES = "UPDATE drive.share SET share.target_uuid=? where share.target_uuid=?";

  /**
   * Id of the node and of every ancestor up to the root, with no owner filter.
   */
  public static final String sGET_NODE_PATH = "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE RTRIM(node.node_id) = ? UNION SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) SELECT nodes.node_id FROM nodes";

  /**
   * Tables handled by buildQuery; countItems and countBlobsAndSize loop over this array, so a name
   * with no case in buildQuery yields an empty query and is skipped.
   */
  public static final String[] sTABLES = new String[] {
    "DRIVE.NODE"
    , "DRIVE.REVISION"
    , "DRIVE.SHARE"
    , "DRIVE.LINK"
    , "DRIVE.CUSTOM"
    , "DRIVE.ACTIVITY"
    , "DRIVE.TOMBSTONE"
  };


  /**
   * Creates its own DbHelper around the handler, so every statement of this class runs through
   * that single helper.
   */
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
   * Replaces every _ORDER_ token with the given text; a query without the token throws
   * UnsupportedOperationException instead of returning unchanged.
   */
  public String applyOrder(String query, String order) {
    if (!query.contains("_ORDER_")) {
      throw new UnsupportedOperationException();
    } else {
      return query.replace("_ORDER_", order);
    }
  }

  /**
   * Always throws UnsupportedOperationException, whatever the arguments.
   */
  public void getItemId(UUID nodeId, DriveItemIdFactory factory) throws DriveDbException {
    throw new UnsupportedOperationException();
  }


  /**
   * Creates a folder in its own transaction and returns the new random node id. SQL errors become
   * DriveDbException, a DriveError passes through unchanged, and anything else becomes
   * DriveException; every failure path rolls back first.
   */
  public String addDirectory(String owner_id, String folder_id, String name, String description, String author) throws DriveError {
    DbHelper.DbConnection connection = null;
    try {
      connection = mDbHelper.beginTransaction();
      String nodeId = addNode(connection, owner_id, folder_id, name, description, DriveNodeType.Folder.toShort(), author);
      connection.commitAndClose();
      return nodeId;
    } catch (SQLException e) {
      // Rollback comes before the wrap, so no half-written node row outlives the failed call.
      mDbHelper.rollbackAndClose(connection);
      throw new DriveDbException(e);
    } catch (DriveError e) {
      mDbHelper.rollbackAndClose(connection);
      throw e;
    } catch (Throwable t) {
      mDbHelper.rollbackAndClose(connection);
      throw new DriveException(t);
    } finally {
      // Runs on every path; after a successful commitAndClose it is a second, quiet close.
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Uses the caller's connection and does not commit, so the folder becomes visible only when the
   * caller commits.
   */
  public String addDirectory(DbHelper.DbConnection connection, String owner_id, String folder_id, String name, String description, String author) throws DriveError {
    return addNode( connection, owner_id, folder_id, name, description, DriveNodeType.Folder.toShort(), author);
  }

  /**
   * Inserts one revision row and then points the node at it. The INSERT text is chosen from the
   * schema version read on the same connection. After the insert, updateNodeInfo sets editor_id to
   * the author and updated_timestamp to the revision timestamp, and from version 10 also
   * current_version to the new version. Example: version 3 at time t makes the node report editor
   * author, updated t, current_version 3.
   */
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

    // A failed version read gives 0, which selects the ten-column pre-9 insert.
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

          // The same version test as the query choice, so the eleventh marker is bound only when
          // the INSERT text has one.
          if(dbVersion >= 9) {
            pps.setBoolean(i++, keepForever);
          }

          return i;
        }


      }
    );

    // Name and description are passed empty, so they stay unchanged; current_version is written
    // only when the schema is version 10 or later.
    updateNodeInfo(connection, node_id, Optional.empty(), Optional.empty(), Optional.of(author), Optional.of(timestamp), Optional.of(version));
  }

  /**
   * Full-text and tree search for a user and their groups, returning up to limit node containers.
   * The lucene table must already be filled on this connection when the query uses lucene, and
   * buildSearchQuery expands the tokens first.
   */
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

          // Values bound: user, each group, user, user. The text's slots are my_files owner,
          // shared_to_me target, the group IN list, then custom user. With groups G1 and G2 the
          // target gets G1 and the IN list gets (G2, user): the same set of share targets as user
          // plus G1 and G2.
          preparedStatement.setString(i++, user_id);
          for (String group: groupIds) {
            preparedStatement.setString(i++, group);
          }
          preparedStatement.setString(i++, user_id);
          preparedStatement.setString(i++, user_id);
          // The filter's own markers follow the custom-user marker, matching where _FILTER_ sits
          // in the text; the query returns the next free index.
          i = query.setPreparedStatement(preparedStatement, i);

          // The limit is the very last marker in the text.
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

  /**
   * Expands the search template's tokens: group markers, version-dependent column lists and
   * revision join, lucene join type, filter and order. The result is plain SQL whose marker order
   * search binds.
   */
  public String buildSearchQuery(String generalQuery,
    DriveSearchQuery query, Collection<SortBy> sortOpt, Collection<String> groupIds) {

    // With no groups the token vanishes and shares are matched only against the user's id.
    if(groupIds.isEmpty()) {
      generalQuery = generalQuery.replaceAll("_GROUP_SHARES_", "");
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("OR share.target_uuid IN (");
      for (String group: groupIds) {
        sb.append("?,");
      }
      // Turns the trailing comma into the closing parenthesis. Example: three groups give "OR
      // share.target_uuid IN (?,?,?)".
      sb.replace(sb.length() - 1, sb.length(), ")");
      generalQuery = generalQuery.replace("_GROUP_SHARES_", sb.toString());
    }
    // From DB version 10 the current revision is joined through node.current_version
    if(this.getDBVersion() < 10)  {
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
      // Replacement order matters: _SELECT_NODE_INFO_ is a prefix of _SELECT_NODE_INFO_RECURSIVE_,
      // which is a prefix of the _WITH_TABLE_NAME_ token, so the longest must go first. The tokens
      // hold only letters and underscores, so replaceAll's regular expressions match them
      // literally.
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


    // Queries with lucene interactions require a score row; otherwise the left join keeps every
    // node with a null score.
    return generalQuery
      .replace("_JOIN_LUCENE_",
        query.hasLuceneInteractions() ?
          "INNER JOIN drive.lucene ON lucene.node_id = nodes.node_id" :
          "LEFT JOIN drive.lucene ON lucene.node_id = nodes.node_id")
      .replace("_FILTER_", query.toSQLWhereCondition())
      .replace("_ORDER_", sortSQLCondition(sortOpt))
      ;
  }


  // ---- merged from DriveStatements.4.java ----

  public void addLucene(DbHelper.DbConnection connection, final String node_id, final int score) throws SQLException
  {
    // Adds one score row to the session's temporary lucene table; it must use the connection on
    // which createLuceneTable ran and the search will run.
    mDbHelper.query(connection, "INSERT INTO drive.lucene(node_id,score) VALUES (?,?)",
        new DbHelper.ParametersFactory()
        {
          @Override
          public int init(PreparedStatement preparedStatement)
              throws SQLException
          {
            int i = 1;
            preparedStatement.setString(i++, node_id);
            preparedStatement.setInt(i++, score);
            return i;
          }
        });
  }

  /**
   * Generates a random UUID for the node and delegates.
   */
  public String addFile(String owner, String folder_id, String name, String description, String volume_id, int version, String mime_type, long size, String digest, short driveCompression, String author, boolean autosave)
      throws DriveError
  {
    return addFile(owner, UUID.randomUUID().toString(), folder_id, name, description, volume_id, version, mime_type, size, digest, driveCompression, author, autosave);
  }

  /**
   * Creates the node and its first revision in one transaction and returns uuid. The revision is
   * stamped with the clock's current time and keepForever false. If either insert fails the whole
   * transaction is rolled back, so no node is left without its revision.
   */
  public String addFile(String owner, String uuid, String folder_id, String name, String description, String volume_id, int version, String mime_type, long size, String digest, short driveCompression, String author, boolean autosave)
      throws DriveError
  {
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mDbHelper.beginTransaction();
      // The 8-argument addNode fills in NOT_INDEXED, current timestamps and author as both creator
      // and editor.
      addNode(connection, owner, uuid, folder_id, name, description, DriveNodeType.File.toShort(), author);
      // Also calls updateNodeInfo, which sets the node's editor and updated time again and, from
      // version 10, its current_version.
      addFileVersion(connection, uuid, version, mime_type, size, digest, driveCompression, author, mClock.now(), volume_id, autosave, false);
      connection.commitAndClose();
      return uuid;
    }
    catch (SQLIntegrityConstraintViolationException e)
    {
      mDbHelper.rollbackAndClose(connection);
      throw new DriveDbException(e);
    }
    catch (SQLException e)
    {
      mDbHelper.rollbackAndClose(connection);
      throw new DriveDbException(e);
    }
    catch (DriveError e)
    {
      mDbHelper.rollbackAndClose(connection);
      throw e;
    }
    catch (Throwable e)
    {
      mDbHelper.rollbackAndClose(connection);
      throw new DriveException(e);
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Random node id; the returned string is that id.
   */
  public String addNode(DbHelper.DbConnection connection, final String owner_id, String folder_id, final String name, final String description, final short nodeType, final String creator_id) throws DriveError
  {
    String node_id = UUID.randomUUID().toString();
    return addNode(connection, owner_id, node_id, folder_id, name, description, nodeType, creator_id);
  }

  /**
   * Defaults for a new node: NOT_INDEXED, creation and update both from the clock (two separate
   * reads), not deleted, and the creator also as editor.
   */
  public String addNode(DbHelper.DbConnection connection, String owner_id, String node_id, String folder_id, String name, String description, short nodeType, String creator_id) throws DriveError
  {
    return addNode(connection, owner_id, node_id, folder_id, name, description, nodeType, DriveIndexStatus.NOT_INDEXED.toCode(), mClock.now(), mClock.now(), false, creator_id, creator_id);
  }

  /**
   * Only reorders parameters into the 13-argument form below; the two overloads list creator,
   * deleted, editor and timestamps in different orders, so positional mistakes compile silently.
   */
  public String addNode(DbHelper.DbConnection connection, final String owner_id, final String node_id, final String folder_id, final String name, final String description, final short nodeType, final short index_status, final long creation_timestamp, final long updated_timestamp, final boolean deleted, final String creator_id, final String editor_id)
      throws DriveError
  {
    return addNode(connection, owner_id, node_id, folder_id, name, description, nodeType, index_status, creator_id, deleted, editor_id, creation_timestamp, updated_timestamp);
  }

  /**
   * Inserts one node row and returns node_id. Duplicate detection relies on the driver message:
   * texts starting with either known unique-violation prefix become DriveNameAlreadyExists for the
   * name. Any other integrity or SQL error becomes DriveDbException.
   */
  public String addNode(DbHelper.DbConnection connection, final String owner_id, final String node_id, final String folder_id, final String name, final String description, final short nodeType, final short index_status, final String creator_id, final boolean deleted, final String editor_id, final long creation_timestamp, final long updated_timestamp)
      throws DriveError
  {
    try
    {
      mDbHelper.query(connection, "INSERT INTO drive.node (owner_id,node_id,folder_id,name,node_type,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
          new DbHelper.ParametersFactory()
          {
            @Override
            public int init(PreparedStatement preparedStatement)
                throws SQLException
            {
              int i = 1;
              preparedStatement.setString(i++, owner_id);
              preparedStatement.setString(i++, node_id);
              preparedStatement.setString(i++, folder_id);
              preparedStatement.setString(i++, name);
              preparedStatement.setShort(i++, nodeType);
              preparedStatement.setString(i++, description);
              preparedStatement.setInt(i++, index_status);
              preparedStatement.setLong(i++, creation_timestamp);
              preparedStatement.setLong(i++, updated_timestamp);
              preparedStatement.setBoolean(i++, deleted);
              preparedStatement.setString(i++, creator_id);
              preparedStatement.setString(i++, editor_id);
              return i;
            }
          });
      return node_id;
    }
    catch (SQLIntegrityConstraintViolationException e)
    {
      // The two prefixes cover the unique-violation wording of two different database engines; any
      // other wording falls through to DriveDbException.
      if (e.getMessage().startsWith("integrity constraint violation: unique constraint or index violation")
          || e.getMessage().startsWith("Duplicate entry"))
      {
        // Reports the name, not the id, even though the violated key is not identified by the
        // message.
        throw new DriveNameAlreadyExists(name);
      }
      throw new DriveDbException(e);
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * Inserts the node if this owner cannot see it, otherwise overwrites its fields. On insert, a
   * name conflict triggers one retry with FilenameConflictResolver.increamentFileName(name); a
   * second conflict propagates. The update leaves owner_id and node_type unchanged.
   */
  public void upsertNode(DbHelper.DbConnection connection, final String owner_id, final String node_id, final String folder_id, final String name, final String description, final short driveNodeType, final String creator_id, final boolean deleted, final String editor_id, final long creation_timestamp, final long updated_timestamp)
      throws SQLException, DriveError
  {
    // Lookup is owner-filtered and has no version; the empty container getNodeSearch returns on no
    // row is what sends control to the insert.
    final Container node = getNode(connection, owner_id, node_id, Optional.<Integer>empty(), Optional.<String>empty());
    if (node.isEmpty())
    {
      try
      {
        addNode(connection, owner_id, node_id, folder_id, name, description, driveNodeType, DriveIndexStatus.NOT_INDEXED.toCode(), creator_id, deleted, editor_id, creation_timestamp, updated_timestamp);
      } catch (DriveNameAlreadyExists e) {
        // Only one retry: the incremented name is not checked again before the second insert.
        addNode(connection, owner_id, node_id, folder_id, FilenameConflictResolver.increamentFileName(name), description, driveNodeType, DriveIndexStatus.NOT_INDEXED.toCode(), creator_id, deleted, editor_id, creation_timestamp, updated_timestamp);
      }

    }
    else
    {
      // Every listed column is overwritten, including creator and creation time, with the caller's
      // values.
      mDbHelper.executeQuery(connection, "UPDATE drive.node SET folder_id=?,name=?,description=?,index_status=?,deleted=?,creator_id=?,editor_id=?,creation_timestamp=?,updated_timestamp=? WHERE node_id = ?", new DbHelper.ParametersFactory()
          {
            @Override
            public int init(PreparedStatement preparedStatement) throws SQLException
            {
              int i = 1;
              preparedStatement.setString(i++, folder_id);
              preparedStatement.setString(i++, name);
              preparedStatement.setString(i++, description);
              // The stored index status is ignored; an upsert always resets it to NOT_INDEXED.
              preparedStatement.setInt(i++, DriveIndexStatus.NOT_INDEXED.toCode());
              preparedStatement.setBoolean(i++, deleted);
              preparedStatement.setString(i++, creator_id);
              preparedStatement.setString(i++, editor_id);
              preparedStatement.setLong(i++, creation_timestamp);
              preparedStatement.setLong(i++, updated_timestamp);
              preparedStatement.setString(i++, node_id);
              return i;
            }
          });
    }
  }

  /**
   * Conversation and message of a file node, keyed nodeId, conversationId, messageId. If several
   * rows match, the last row read wins.
   */
  public Optional<Container> getFileChatAttachmentByNode(final String nodeId)
      throws SQLException
  {
    final AtomicReference<Container> out     = new AtomicReference<>();

    mDbHelper.query("SELECT chat_file_reference.conversation_id, chat_file_reference.message_id"
                    + " FROM drive.chat_file_reference"
                    + " WHERE chat_file_reference.node_id = ?",
            new DbHelper.ParametersFactory()
            {
              @Override
              public int init(PreparedStatement preparedStatement)
                  throws SQLException
              {
                int i = 1;
                preparedStatement.setString(i++, nodeId);
                return i;
              }
            }, new DbHelper.ResultSetFactory<Object>()
            {
              @Override
              public Object create(ResultSetHelper rs, DbHelper.DbConnection connection)
                  throws Exception
              {
                final Container info = new ContainerImpl();
                info.putString("nodeId", nodeId);
                info.putString("conversationId", rs.getString("CONVERSATION_ID"));
                info.putString("messageId", rs.getString("MESSAGE_ID"));
                // Each row overwrites the reference, so only the last one remains.
                out.set(info);
                return null;
              }
            });
    return Optional.of(out.get());

  }


  /**
   * Node id attached to one conversation message; the last matching row wins.
   */
  public Optional<String> getFileChatAttachment(final String conversationId, final String messageId)
      throws SQLException
  {
    final AtomicReference<String> out     = new AtomicReference<>();

    mDbHelper.query("SELECT chat_file_reference.node_id"
            + " FROM drive.chat_file_reference WHERE chat_file_reference.conversation_id = ? AND chat_file_reference.message_id = ?",
            new DbHelper.ParametersFactory()
            {
              @Override
              public int init(PreparedStatement preparedStatement)
                  throws SQLException
              {
                int i = 1;
                preparedStatement.setString(i++, conversationId);
                preparedStatement.setString(i++, messageId);
                return i;
              }
            }, new DbHelper.ResultSetFactory<Object>()
            {
              @Override
              public Object create(ResultSetHelper rs, DbHelper.DbConnection connection)
                  throws Exception
              {
                out.set(rs.getString("NODE_ID"));
                return null;
              }
            });
    return Optional.of(out.get());
  }


  /**
   * Records a folder as belonging to a conversation in its own transaction, stamped with the
   * clock's current time, and returns the node id it was given.
   */
  public String addFolderChatAttachmentReference(final String nodeId, final String conversationId)
      throws DriveDbException
  {
    try
    {
      // executeTransactionQuery runs and commits on its own connection, not on a caller's.
      mDbHelper.executeTransactionQuery("INSERT INTO drive.chat_folder_reference(node_id, timestamp, conversation_id) VALUES (?,?,?)",
                      new DbHelper.ParametersFactory()
                      {
                        @Override
                        public int init(PreparedStatement preparedStatement)
                            throws SQLException
                        {
                          int i = 1;
                          preparedStatement.setString(i++, nodeId);
                          preparedStatement.setLong(i++, mClock.now());
                          preparedStatement.setString(i++, conversationId);
                          return i;
                        }
                      });
      return nodeId;
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * Same as the folder reference plus the message id, in its own transaction.
   */
  public String addFileChatAttachmentReference(final String nodeId, final String conversationId, final String messageId)
      throws DriveDbException
  {
    try
    {
      mDbHelper.executeTransactionQuery("INSERT INTO drive.chat_file_reference(node_id, timestamp, conversation_id, message_id) VALUES (?,?,?,?)",
                      new DbHelper.ParametersFactory()
                      {
                        @Override
                        public int init(PreparedStatement preparedStatement)
                            throws SQLException
                        {
                          int i = 1;
                          preparedStatement.setString(i++, nodeId);
                          preparedStatement.setLong(i++, mClock.now());
                          preparedStatement.setString(i++, conversationId);
                          preparedStatement.setString(i++, messageId);
                          return i;
                        }
                      });
      return nodeId;
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * One folder node for a conversation that the account owns; LIMIT 1 picks a single row when
   * several match.
   */
  public Optional<String> getChatConversationFolderIdForUser(final String conversationId, final String accountId)
      throws SQLException
  {
    final AtomicReference<String> out     = new AtomicReference<>();

    mDbHelper.query("SELECT chat_folder_reference.node_id\n"
                    + "  FROM drive.chat_folder_reference\n"
                    + "  INNER JOIN drive.node ON node.node_id = chat_folder_reference.node_id\n"
                    + "  WHERE chat_folder_reference.conversation_id = ? AND node.owner_id = ? "
                    + " LIMIT 1",
            new DbHelper.ParametersFactory()
            {
              @Override
              public int init(PreparedStatement preparedStatement)
                  throws SQLException
              {
                int i = 1;
                preparedStatement.setString(i++, conversationId);
                preparedStatement.setString(i++, accountId);
                return i;
              }
            }, new DbHelper.ResultSetFactory<Object>()
            {
              @Override
              public Object create(ResultSetHelper rs, DbHelper.DbConnection connection)
                  throws Exception
              {
                out.set(rs.getString("NODE_ID"));
                return null;
              }
            });
    return Optional.of(out.get());
  }

  /**
   * All folder ids for a conversation, in the order rows are read.
   */
  public List<String> getChatConversationFolderIds(final String conversationId)
      throws SQLException
  {
    final LinkedList<String> folderIdList     = new LinkedList<>();

    mDbHelper.query("SELECT chat_folder_reference.node_id"
                    + " FROM drive.chat_folder_reference"
                    + " WHERE chat_folder_reference.conversation_id = ?",
            new DbHelper.ParametersFactory()
            {
              @Override
              public int init(PreparedStatement preparedStatement)
                  throws SQLException
              {
                int i = 1;
                preparedStatement.setString(i++, conversationId);
                return i;
              }
            }, new DbHelper.ResultSetFactory<Object>()
            {
              @Override
              public Object create(ResultSetHelper rs, DbHelper.DbConnection connection)
                  throws Exception
              {
                folderIdList.add(rs.getString("NODE_ID"));
                return null;
              }
            });
    return folderIdList;
  }

  //LISTING METHODS
  public Iterator<Container> listRoots(final DriveUser user) throws DriveError
  {
    try
    {
      // Pages through store roots ten at a time; each row becomes a root container through
      // buildNodeRootContainer. That method throws for any node id other than LOCAL_ROOT and
      // LOCAL_CHAT_ROOT.
      return mDbHelper.buildGlobalIterator(sLIST_ROOTS,
                           new DbHelper.ParametersFactory()
                           {
                             @Override
                             public int init(PreparedStatement preparedStatement) throws SQLException
                             {
                               preparedStatement.setString(1, user.getUuid());
                               // Only the owner is bound; 2 is the next free marker, ahead of the
                               // LIMIT and OFFSET markers.
                               return 2;
                             }
                           },
                           new DbHelper.ResultSetFactory<Container>()
                           {
                             @Override
                             public Container create(ResultSetHelper rs, DbHelper.DbConnection connection) throws Exception
                             {
                               // The stored owner wins over the user id when it has a value.
                               return buildNodeRootContainer(user.getUuid(), rs.getNonnullString("NAME"), rs.getNonnullString("NODE_ID"), Optional.of(rs.getString("OWNER_ID")));
                             }
                           },
                           10);
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * Lists the children of folder_id visible to owner, 100 rows per page, with custom data for
   * requester. Folders and files are both listed (two type markers), deleted and non-deleted
   * alike, sorted by sortNode. The whole result is iterated across pages.
   */
  public Iterator<Container> listNodes(final DriveUser requester, final DriveUser owner, final String folder_id, final Collection<SortBy> sortOpt) throws DriveDbException
  {
    try
    {
      final DbHelper.ResultSetFactory<Container> resultSetFactory = new DbHelper.ResultSetFactory<Container>()
      {
        @Override
        public Container create(ResultSetHelper rs, DbHelper.DbConnection connection) throws SQLException
        {
          return buildNodeContainer(owner, rs);
        }
      };

      // The init binds six values and returns 7, the next free marker, ahead of the LIMIT and
      // OFFSET markers it leaves unset.
      return mDbHelper.buildGlobalIterator(buildListNodesQuery("_SELECT_FROM drive.node AS nodes _LEFT_JOIN_CURRENT_REVISION_"
                                                                    + " LEFT JOIN drive.share ON nodes.node_id=share.node_id"
                                                                    + " LEFT JOIN drive.link ON nodes.node_id=link.node_id"
                                                                    + " LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ?"
                                                                    + " WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)"
                                                                    + ") "
                                                                    + "_NODE_TYPE_" + ' '
                                                                    + "_FOLDER_" + ' '
                                                                    + "_STORE_" + ' '
                                                                    + "_DELETED_" + ' '
                                                                    + "_GROUP_BY_" + ' '
                                                                    + "_ORDER_" + ' '
                                                                    + "_OFFSET_LIMIT_" + ' '
          , false, 2, Optional.sEmptyInstance, sortOpt),
                                           new DbHelper.ParametersFactory()
                                           {
                                             @Override
                                             public int init(PreparedStatement preparedStatement) throws SQLException
                                             {
                                               int i = 1;
                                               // The first marker is custom.user_id, so star and
                                               // color reflect the requester while ownership is
                                               // checked against owner.
                                               preparedStatement.setString(i++, requester.getUuid());
                                               preparedStatement.setString(i++, owner.getUuid());
                                               preparedStatement.setShort(i++, DriveNodeType.Folder.toShort());
                                               preparedStatement.setShort(i++, DriveNodeType.File.toShort());
                                               // Bound twice for _FOLDER_: children whose folder is
                                               // this id, or a node_type 2 node whose own id it is.
                                               // A file's id thus lists the file itself.
                                               preparedStatement.setString(i++, folder_id);
                                               preparedStatement.setString(i++, folder_id);
                                               return i;
                                             }
                                           },
                                           resultSetFactory,
                                           100);
    }
    catch (
        SQLException e)
    {
      ZELog.drive.err(ZEUtils.exceptionToString(e));
      throw new DriveDbException(e);
    }

  }

  /**
   * Single page of the same listing with the caller's limit and offset; an absent offset means 0.
   */
  public Iterator<Container> listNodes(final DriveUser requester, final DriveUser owner, final String folder_id, final Optional<Integer> offsetOpt, final int limit, final Collection<SortBy> sortOpt) throws DriveDbException
  {
    // Absent offset means start from the first row.
    final int offset = offsetOpt.hasValue() ? offsetOpt.getValue() : 0;

    try
    {
      final DbHelper.ResultSetFactory<Container> resultSetFactory = new DbHelper.ResultSetFactory<Container>()
      {
        @Override
        public Container create(ResultSetHelper rs, DbHelper.DbConnection connection) throws SQLException
        {
          return buildNodeContainer(owner, rs);
        }
      };

      return mDbHelper.buildIterator(buildListNodesQuery("_SELECT_FROM drive.node AS nodes _LEFT_JOIN_CURRENT_REVISION_"
                                                                 + " LEFT JOIN drive.share ON nodes.node_id=share.node_id"
                                                                 + " LEFT JOIN drive.link ON nodes.node_id=link.node_id"
                                                                 + " LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ?"
                                                                 + " WHERE (nodes.owner_id = ? OR (nodes.owner_id IS NULL AND nodes.node_type = 0)"
                                                                 + ") "
                                                                 + "_NODE_TYPE_" + ' '
                                                                 + "_FOLDER_" + ' '
                                                                 + "_STORE_" + ' '
                                                                 + "_DELETED_" + ' '
                                                                 + "_GROUP_BY_" + ' '
                                                                 + "_ORDER_" + ' '
                                                                 + "_OFFSET_LIMIT_" + ' ',
                                                               false, 2, Optional.sEmptyInstance, sortOpt),
                                    new DbHelper.ParametersFactory()
                                    {
                                      @Override
                                      public int init(PreparedStatement preparedStatement) throws SQLException
                                      {
                                        int i = 1;
                                        preparedStatement.setString(i++, requester.getUuid());
                                        preparedStatement.setString(i++, owner.getUuid());
                                        preparedStatement.setShort(i++, DriveNodeType.Folder.toShort());
                                        preparedStatement.setShort(i++, DriveNodeType.File.toShort());
                                        preparedStatement.setString(i++, folder_id);
                                        preparedStatement.setString(i++, folder_id);
                                        // Limit before offset, matching the " LIMIT ? OFFSET ? "
                                        // text written by buildListNodesQuery.
                                        preparedStatement.setInt(i++, limit);
                                        preparedStatement.setInt(i++, offset);
                                        return i;
                                      }
                                    },
                                    resultSetFactory);
    }
    catch (
        SQLException e)
    {
      ZELog.drive.err(ZEUtils.exceptionToString(e));
      throw new DriveDbException(e);
    }

  }

  /**
   * One node as a container, on the caller's connection. With a version it joins all revisions and
   * keeps the requested one; without, it uses the current-revision join. A requester adds custom
   * data. The root lookup is part of the query, and no row yields an empty container.
   */
  public Container getNode(DbHelper.DbConnection connection, final String ownerId, final String item_id, final Optional<Integer> version, final Optional<String> requesterId) throws SQLException
  {
    if (version.hasValue())
    {
      // target_revision.version = ? in WHERE turns the left join into a filter, so a folder or a
      // file without this version returns no row.
      return getNodeSearch(connection, ownerId, "_SELECT_FROM drive.node AS nodes LEFT JOIN drive.revision AS target_revision ON target_revision.node_id = nodes.node_id "
                                           + "LEFT JOIN drive.share ON nodes.node_id=share.node_id "
                                           + "LEFT JOIN drive.link ON nodes.node_id=link.node_id "
                                           + "LEFT JOIN (WITH RECURSIVE root_table (node_id, folder_id, name) AS ( SELECT node.node_id, node.folder_id, node.name FROM drive.node WHERE node.node_id = ? "
                                           + "UNION SELECT node.node_id, node.folder_id, node.name FROM root_table INNER JOIN drive.node ON root_table.folder_id = node.node_id) "
                                           + "SELECT ? AS starting_node_id, node_id, folder_id, name FROM root_table WHERE folder_id IS NULL) AS node_root ON node_root.starting_node_id = nodes.node_id "
                                           + "_CUSTOM_" + ' '
                                           + "WHERE target_revision.version = ? "
                                           + "AND (nodes." + "owner_id" + " = ? "
                                           + "OR (nodes." + "owner_id" + " IS NULL AND nodes." + "node_type" + " = 0)) AND RTRIM(nodes.node_id) = ? " + "_GROUP_ ", getDBVersion(connection), new DbHelper.ParametersFactory()
      {
        @Override
        public int init(PreparedStatement preparedStatement) throws SQLException
        {
          int i = 1;
          // Marker order follows the text: root anchor id, starting_node_id, custom user only when
          // _CUSTOM_ expands, version, owner, node id.
          preparedStatement.setString(i++, item_id);
          preparedStatement.setString(i++, item_id);
          // Only bound when getNodeSearch also expands _CUSTOM_ into the custom join, which
          // happens on the same condition.
          if (requesterId.hasValue())
          {
            preparedStatement.setString(i++, requesterId.getValue());
          }
          preparedStatement.setInt(i++, version.getValue());
          preparedStatement.setString(i++, ownerId);
          preparedStatement.setString(i++, item_id);
          return i;
        }
      }, requesterId);
    }

    // Current-revision form; identical binding minus the version marker.
    return getNodeSearch(connection, ownerId, "_SELECT_FROM drive.node AS nodes " + "_LEFT_JOIN_CURRENT_REVISION_" + ' '
                                         + "LEFT JOIN drive.share ON nodes.node_id=share.node_id "
                                         + "LEFT JOIN drive.link ON nodes.node_id=link.node_id "
                                         + "LEFT JOIN (WITH RECURSIVE root_table (node_id, folder_id, name) AS ( SELECT node.node_id, node.folder_id, node.name FROM drive.node WHERE node.node_id = ? "
                                         + "UNION SELECT node.node_id, node.folder_id, node.name FROM root_table INNER JOIN drive.node ON root_table.folder_id = node.node_id) "
                                         + "SELECT ? AS starting_node_id, node_id, folder_id, name FROM root_table WHERE folder_id IS NULL) AS node_root ON node_root.starting_node_id = nodes.node_id "
                                         + "_CUSTOM_" + ' ' + "WHERE " + "(" + "nodes." + "owner_id" + " = ? "
                                         + "OR (" + "nodes." + "owner_id" + " IS NULL AND " + "nodes." + "node_type" + " = 0)) AND RTRIM(nodes.node_id) = ? "
                                         + "_GROUP_ ", getDBVersion(connection), new DbHelper.ParametersFactory()
    {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException
      {
        int i = 1;
        preparedStatement.setString(i++, item_id);
        preparedStatement.setString(i++, item_id);
        if (requesterId.hasValue())
        {
          preparedStatement.setString(i++, requesterId.getValue());
        }
        preparedStatement.setString(i++, ownerId);
        preparedStatement.setString(i++, item_id);
        return i;
      }
    }, requesterId);
  }



  // ---- merged from DriveStatements.5.java ----

  private Container getNodeSearch(
    DbConnection connection,
    String ownerId,
    String baseQuery,
    int databaseVersion,
    DbHelper.ParametersFactory parametersFactory,
    Optional<String> requesterId
  ) throws SQLException {
    // Fills the node query's tokens for the schema version and runs it. The last row read becomes
    // the result, built with the owner argument and root details; no row returns an empty
    // ContainerImpl.
    AtomicReference<Container> reference = new AtomicReference<>();
    String rootDetails =
      "node_root.node_id AS PARENT_ROOT_ID, node_root.name AS PARENT_ROOT_NAME ";
    String custom = "";
    String select;
    String revisionInitialJoin;
    String group;
    // Exact match on the version: 9 and 10 have their own texts, and every other value, including
    // 0 from a failed read, takes the pre-9 columns.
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
      // Pre-9 text: no keep_forever in the select, the join or the GROUP BY.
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
    // Select, join and GROUP BY gain custom columns together, so the grouped columns stay
    // complete.
    if (requesterId.hasValue()) {
      select += ", IFNULL(star,FALSE) AS star,color,extra ";
      custom = "LEFT JOIN drive.custom ON custom.node_id = nodes.node_id AND custom.user_id = ? ";
      group += ", star,color,extra ";
    }
    // _SELECT_ is replaced first; none of the replacement texts contains another token, so the
    // order of these replaces does not change the result.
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
          reference.set(buildNodeContainer(ownerId, rs, true));
          return null;
        }
      }
    );
    // A missing row is reported as an empty container, not null, so callers test isEmpty.
    if (reference.get() == null) return new ContainerImpl();
    else return reference.get();
  }


  /**
   * Returns an iterator over every node of type 2 with the revision columns joined in; a node
   * without a revision has only nodeId, name and nodeType.
   * SQLException is wrapped in DriveDbException.
   */
  public Iterator<Container> getEveryNodeWithTypeFile(DbConnection connection)
    throws DriveDbException {
    try {
      String query;
      // Schema version chosen on the caller's connection, with the same three-way split as
      // getNodeSearch.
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
            // The query has no markers; 1 is the next free index.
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
            // A file node with no revision row gets null revision columns from the LEFT JOIN: it
            // is returned with the node columns alone.
            if (rs.getInt("VERSION") == null) return result;
            result.putLong("version", rs.getNonnullInt("VERSION"));
            result.putLong("size", rs.getNonnullLong("SIZE"));
            result.putString("digest", rs.getNonnullString("DIGEST"));
            // The stored short is turned into the BlobCompression constant name.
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
   * Opens a plain connection for the lookup and closes it quietly afterwards.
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
   * Node by name in a folder, or null when no row matches (the reference stays unset). The
   * container gets ownerId from owner, whatever the row holds.
   */
  @Nullable
  public Container getNodeByName(DbConnection connection, DriveUser owner, String folderId, String name)
    throws SQLException {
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
    // Below 10 the join picks MAX(version) rows; from 10 the row at current_version.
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
    // Binds name, folder id, owner, the order the markers appear in.
    mDbHelper.executeQuery(
      connection,
      query,
      new ParametersFactory() {
        @Override
        public int init(PreparedStatement preparedStatement) throws SQLException {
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

    // Null when no row was read, unlike getNode's empty container.
    return reference.get();
  }

  /**
   * Current version number, or null. The version key is set only for file nodes whose current
   * revision row was found, so folders give null.
   */
  @Nullable
  public Integer getVersion(String ownerId, String item_id) throws SQLException {
    Container node = getNode(ownerId, item_id, Optional.empty(), Optional.empty());
    if (node == null) return null;
    // Returned as an int even though the container stores it as a long.
    if (node.has("version")) return node.getInt("version");
    return null;
  }

  /**
   * Counts direct non-deleted folders under uuid for owner, with one type marker and the shared
   * folder condition.
   */
  public int countFolders(DriveUser owner, String uuid) throws SQLException {
    AtomicInteger count = new AtomicInteger(0);
    // Count mode removes the select list, revision join, order, paging and grouping, so the only
    // markers are owner, one type and the two folder ids.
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
   * Same count with deleted = TRUE, so only folders flagged deleted are counted; their deleted
   * state comes from markForDeletion.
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
   * Non-deleted direct files under uuid; the second folder marker also counts a node_type 2 node
   * whose own id is uuid.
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

  /**
   * True when the subtree starting at fromFolderUUID holds a node_type 2 node owned by owner. The
   * start node is level 1 of the recursion, so a matching start node itself counts.
   */
  public boolean folderHasFilesRecursive(DriveUser owner, String fromFolderUUID)
    throws SQLException {
    AtomicBoolean hasFile = new AtomicBoolean(false);
    // LIMIT 1 stops at the first match; nodes owned by others are walked through but cannot
    // satisfy the final owner test.
    mDbHelper.query(
      "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? UNION  SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) SELECT nodes.node_id FROM nodes WHERE nodes.node_type = ? AND nodes.owner_id = ? LIMIT 1",
      (PreparedStatement preparedStatement) -> {
        preparedStatement.setString(1, owner.getUuid());
        preparedStatement.setString(2, fromFolderUUID);
        // The node_type marker gets the literal 2, and the owner is bound again for the final
        // filter.
        preparedStatement.setInt(3, 2);
        preparedStatement.setString(4, owner.getUuid());
        return 5;
      },
      (ResultSetHelper rs, DbConnection connection) -> {
        String node_id = rs.getString("NODE_ID");
        hasFile.set(Optional.of(node_id).hasValue());
        return null;
      }
    );
    // Stays false when no row is returned.
    return hasFile.get();
  }

  /**
   * Direct deleted files under uuid, with the same folder-or-self condition as countFiles.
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

  // ---- merged from DriveStatements.6.java ----

  private static final String SQL_INSERT_TOMBSTONE =
      "INSERT INTO drive.tombstone (node_id, owner_id, timestamp) VALUES (?, ?, ?)";
  // Walks up from the node through its parent folders
  private static final String SQL_UPDATE_UNMARK_DELETION =
      "UPDATE drive.node SET node.deleted = ?, node.updated_timestamp = ? WHERE node.node_id IN (WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? UNION SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) SELECT nodes.node_id FROM nodes)";
  // Walks down from the node through all its descendants
  private static final String SQL_UPDATE_MARK_DELETION =
      "UPDATE drive.node SET node.deleted = ?, node.updated_timestamp = ? WHERE node.node_id IN (WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? UNION  SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) SELECT nodes.node_id FROM nodes)";


  /**
   * Fills the listing template's tokens. count selects count_nodes and strips joins, order, paging
   * and grouping. types sets how many node_type markers follow; filterDeleted picks TRUE, FALSE or
   * no filter. Callers must bind custom user if present, owner, the types, folder id twice, then
   * limit and offset.
   */
  public String buildListNodesQuery(
      String query,
      boolean count,
      int types,
      Optional<Boolean> filterDeleted,
      Collection<SortBy> sortOpt
  )
  {
    // The count templates used here have no revision, custom or share joins, so only the tokens
    // are emptied.
    if (count) {
      query = query.replace("_SELECT_", "SELECT count(nodes.node_id) AS count_nodes ")
          .replace("_LEFT_JOIN_CURRENT_REVISION_", "")
          .replace("_ORDER_", "")
          .replace("_OFFSET_LIMIT_", "")
          .replace("_GROUP_BY_", "");
    } else {
      // Reads the version on its own connection; below 10 the join uses MAX(version), from 10
      // current_version.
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
      // Paging and ordering exist only in list mode; in count mode both were removed above.
      query = query.replace("_OFFSET_LIMIT_", " LIMIT ? OFFSET ? ")
          .replace("_ORDER_", sortNode(sortOpt));
    }

    // One marker per type. Example: types = 2 gives "AND nodes.node_type IN (?,?)"; 0 or less
    // gives no type filter.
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

    // _FOLDER_ always has two markers and _STORE_ is always removed.
    query = query.replace("_FOLDER_",
        "AND (RTRIM(nodes.folder_id) = ? OR (nodes.node_type = 2 AND RTRIM(nodes.node_id) = ?))"
    ).replace("_STORE_", "");

    // An absent Optional lists both deleted and non-deleted nodes.
    if (filterDeleted.hasValue()) {
      query = query.replace("_DELETED_", filterDeleted.getValue() ? "AND deleted = TRUE" : "AND deleted = FALSE");
    } else {
      query = query.replace("_DELETED_", "");
    }

    return query;
  }

  /**
   * Turns sort keys into an ORDER BY clause in the collection's iteration order. Example:
   * [nameAsc, dateDesc] gives "ORDER BY nodes.name ASC,nodes.updated_timestamp DESC ". Size and
   * editor keys refer to target_revision and the score key to lucene, so the query must join
   * those.
   */
  private String sortSQLCondition(final Collection<SortBy> sortOpt) {
    final StringBuilder sb = new StringBuilder();
    final Iterator<SortBy> it = sortOpt.iterator();

    // An empty collection yields only a space, so the query has no ORDER BY.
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
          sb.append("target_revision.editor_id DESC, nodes.editor_id DESC");
          break;
        case lastEditorAsc:
          sb.append("target_revision.editor_id ASC, nodes.editor_id ASC");
          break;
        case luceneScoreDesc:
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

      // A comma only between keys, never after the last.
      if (it.hasNext()) {
        sb.append(",");
      }
    }

    // The trailing space keeps the clause apart from the LIMIT that follows it in the templates.
    sb.append(" ");

    return sb.toString();
  }

  /**
   * Sort keys for listings: the caller's keys plus deletedAsc, nodeTypeAsc, nameAsc and nodeIdAsc.
   * The set orders them with SortBy.PriorityComparator and keeps one of any two keys it ranks
   * equal, so the final order is the comparator's, not the caller's.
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
   * Container for a store root: name, nodeId, ownerId, type and isPersonal false. LOCAL_CHAT_ROOT
   * also gets chat fields. Any other root id throws RuntimeException.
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
    // Falls back to the requesting user when the stored owner has no value.
    container.putString("ownerId", owner.hasValue() ? owner.getValue() : userId);
    // Exact string match; an id carrying trailing padding falls to default and throws.
    switch (rootID) {
      case "LOCAL_ROOT":
        container.putString("type", "local");
        break;
      case "LOCAL_CHAT_ROOT":
        container.putString("type", "local_chat");
        break;
      default:
        // Raised from listRoots and from node containers with a parent_root, so an unexpected root
        // id breaks the whole call.
        throw new RuntimeException("Could not find any type for root: " + rootID);
    }
    container.putBoolean("isPersonal", false);


    // Only chat roots carry chatType and chatEnabled.
    if (rootID.equals("LOCAL_CHAT_ROOT")) {
      // The string depends only on the vendor check: "connect" when it is true, "team" otherwise.
      container.putString("chatType", mPackageVendor.isSoldByZimbra() ? "connect" : "team");
      container.putBoolean(
          "chatEnabled",
          mTeamInspector.isTeamEnabledForUser(userId) && mTeamInspector.isTeamZimletEnabled()
      );
    }

    return container;
  }

  /**
   * Row to container with ownerId set to the given owner, whatever the row holds.
   */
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
   * ownerId comes from the row; a NULL owner leaves the key out.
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

  /**
   * Only form that passes considerRootParameters, used by getNodeSearch where the root columns
   * exist.
   */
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
   * Reads one row into a node container. Revision keys are filled only for files with a non-null
   * MIME_TYPE, and the share, link, custom, level and score keys only when their column exists.
   * lastUpdateEditorId prefers the revision editor over the node editor. Any node type other than
   * Folder, File or LocalStore throws UnsupportedOperationException.
   */
  private Container buildNodeContainerInternal(
      final ResultSetHelper rs,
      final boolean considerRootParameters
  ) throws SQLException
  {
    String revision_mime_type = null;
    Long revision_size = null;
    String revision_digest = null;
    // Default when no revision or a null compression: every container carries compressed, folders
    // included.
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
    // Root columns are read only when asked for and the node is not itself a store; other row
    // shapes have no such columns.
    if (considerRootParameters && !nodeType.equals(DriveNodeType.LocalStore)) {
      parent_root_id = rs.getString("PARENT_ROOT_ID");
      parent_root_name = rs.getString("PARENT_ROOT_NAME");
    }

    final Container container = new ContainerImpl();
    container.putString("name", (name == null ? "" : name));
    container.putString("nodeId", node_uuid);

    switch (nodeType) {
      case Folder:
      case File:
      case LocalStore:
        final String nodeTypeString = nodeType.name().toLowerCase();
        container.putString("nodeType", nodeTypeString);
        // A folder or store never gets revision keys, even if the row has revision columns.
        if (DriveNodeType.File.equals(nodeType)) {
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

        // Optional columns are tested with hasColumn first, so the same reader serves queries with
        // and without share, link and custom joins.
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
        // Always set, with NO_COMPRESSION when no revision was read.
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

        // The revision editor wins when present; otherwise the node's editor.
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

        // Both id and name must be present; the nested root takes its ownerId from this row's
        // OWNER_ID.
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

        // Present only in the recursive children queries; there it gives the depth.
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
    // Reached only by node types outside the three cases above.
    throw new UnsupportedOperationException();
  }

  /**
   * Revision row to container, every column required non-null; keepForever is added only when
   * dbVersion is 9 or more. Callers pass 9 whenever their query selects keep_forever.
   */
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
    version.putLong("size", rs.getNonnullLong("SIZE"));
    version.putString("lastUpdateEditorId", rs.getNonnullString("EDITOR_ID"));
    version.putLong("timestamp", rs.getNonnullLong("TIMESTAMP"));
    version.putBoolean("isAutosave", rs.getNonnullBoolean("IS_AUTOSAVE"));
    // Must agree with the query: asking for keepForever on a row without that column fails.
    if (dbVersion >= 9) {
      version.putBoolean("keepForever", rs.getNonnullBoolean("KEEP_FOREVER"));
    }
    return version;
  }

  /**
   * Volume of the given or current version, or null when the node has none (folders, missing
   * nodes, missing version).
   */
  @Nullable
  public String getStore(String ownerId, String uuid, Optional<Integer> version) throws SQLException
  {
    Container node = getNode(ownerId, uuid, version, Optional.empty());
    // getNode yields an empty container on no match, so the has check is what produces null.
    if(node != null && node.has("volumeId")) {
      return node.getString("volumeId");
    }
    return null;
  }

  /**
   * Current version's volume on a fresh connection, closed afterwards.
   */
  @Nullable
  public String getStore(String ownerId, String uuid) throws SQLException
  {
    final DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      return getStore(connection, ownerId, uuid);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Same lookup on the caller's connection; the empty-container result means no null check is
   * needed.
   */
  @Nullable
  public String getStore(
      DbHelper.DbConnection connection,
      final String ownerId,
      final String uuid,
      Optional<Integer> version
  ) throws SQLException
  {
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

  /**
   * Sets the deleted flag and update time on a plain connection, not a transaction. Marking
   * affects the node and all its descendants. Unmarking first clears the node and its ancestors,
   * then the node and its descendants, so a restored item is never left under a deleted folder.
   */
  public void markForDeletion(
      final String ownerId,
      final String nodeId,
      final boolean markedForDeletion
  ) throws SQLException
  {
    DbHelper.ParametersFactory parametersFactory = new DbHelper.ParametersFactory()
    {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException
      {
        int i = 1;
        preparedStatement.setBoolean(i++, markedForDeletion);
        // The clock is read each time a statement binds, so the two unmark statements may record
        // slightly different times.
        preparedStatement.setLong(i++, mClock.now());
        preparedStatement.setString(i++, ownerId);
        preparedStatement.setString(i++, nodeId);
        return i;
      }
    };

    final DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      // Only unmarking walks upward; marking leaves parent folders as they are.
      if (!markedForDeletion) {
        mDbHelper.executeQuery(connection, SQL_UPDATE_UNMARK_DELETION, parametersFactory);
      }
      // Runs in both cases with the same four values: flag, time, owner, node id.
      mDbHelper.executeQuery(connection, SQL_UPDATE_MARK_DELETION, parametersFactory);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Records a deleted node with its owner and time on the caller's connection.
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


  // ---- merged from DriveStatements.7.java ----

  public void deleteTombstone( DbHelper.DbConnection connection, final String nodeId ) throws SQLException
  {
    // Clears every tombstone of the id; returns 2, the next free marker.
    mDbHelper.executeQuery(
      connection,
      "DELETE FROM drive.tombstone WHERE node_id = ?",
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
   * Deletes a node row and replaces its tombstone with a fresh one in one transaction. The earlier
   * tombstones are removed first, so repeated deletes leave one row with the latest time.
   * Revisions, shares and custom rows are not deleted here.
   */
  public void deleteNode( final String nodeId, final String owner ) throws SQLException
  {
    DbHelper.DbConnection connection = mDbHelper.beginTransaction();
    try
    {
      // Only the node row; its revisions stay unless deleteVersions is called.
      deleteNode( connection, nodeId );
      // Runs before addTombstone so the new row is the only one left for this id.
      deleteTombstone( connection, nodeId );
      addTombstone( connection, owner, nodeId, mClock.now() );
      commitAndClose( connection );
    }
    catch( Exception ex )
    {
      // Any failure undoes all three statements and is rethrown unchanged.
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
   * Each node is deleted in its own transaction; a failure stops the loop and keeps the nodes
   * already deleted.
   */
  public void delete( Iterator<Container> ids ) throws SQLException
  {
    while( ids.hasNext() ) {
      Container node = ids.next();
      deleteNode( node.getString( "nodeId" ), node.getString( "ownerId" ) );
    }
  }

  /**
   * Feeds a node to the visitor. A folder gives itself and all descendants, deepest first; a file
   * gives just itself. Stores and missing nodes give nothing. endVisit is always called, even
   * after an exception.
   */
  public void visit( final String ownerId, final String nodeId, final Optional<Integer> version, final DriveVisitor<Container> visitor ) throws SQLException
  {
    Container node = getNode( ownerId, nodeId, version, Optional.empty() );
    try {
      if( node != null && !node.isEmpty() ) {
        DriveNodeType nodeType = DriveNodeType.fromString( node.getString( "nodeType" ) );
        if( DriveNodeType.Folder == nodeType ) {
          // Owner-filtered at the start node only; descendants of any owner are included.
          Iterator<Container> nodes = buildAllChildrenIterator( ownerId, nodeId );
          while( nodes.hasNext() && visitor.continueVisit() ) {
            visitor.visit( nodes.next() );
          }
        } else if( DriveNodeType.File == nodeType ) {
          visitor.visit( node );
        }
      }
    } finally {
      // In finally, so the visitor is closed whether the walk ends, stops early or fails.
      visitor.endVisit();
    }
  }

  /**
   * Every node with the given index status that has a current revision; the inner join drops
   * folders and files without one. ownerId comes from each row.
   */
  public Iterator<Container> buildAllNodesWith( final DriveIndexStatus indexStatus ) throws SQLException
  {
    String query                         = " SELECT _SELECT_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever  FROM drive.node AS nodes _INNER_JOIN_CURRENT_REVISION_  WHERE _WHERE_";
      // schemas before version 10 have no current_version column on drive.node
      query = (getDBVersion() < 10)?
        query.replace( "_SELECT_NODE_INFO_", "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id " )
          .replace("_INNER_JOIN_CURRENT_REVISION_", "INNER JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = revision.version AND   inner_target_revision.node_id = revision.node_id) AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id ") :
        query.replace( "_SELECT_NODE_INFO_", "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version ")
          .replace("_INNER_JOIN_CURRENT_REVISION_", "INNER JOIN drive.revision AS target_revision ON target_revision.node_id IS NULL OR (nodes.node_id = target_revision.node_id AND target_revision.version = current_version)" );
    // _WHERE_ holds only letters and underscores, so replaceAll acts as a literal replace.
    query = query.replaceAll( "_WHERE_", "index_status = ?" );

    return mDbHelper.buildIterator(
      query,
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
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

  /**
   * Subtree of a node owned by ownerId, in path order, 100 rows per page. The start node must be
   * owned by ownerId (no ownerless alternative), while descendants of any owner follow. Level 0 is
   * the start node, and each row gets ownerId from the argument.
   */
  public Iterator<Container> buildDeepChildrenIterator( final String ownerId, final String nodeId ) throws SQLException
  {
    // Path and level work as in the depth constant: level counts the '/' in the parent's path, so
    // the start is 0, its children 1.
    String query                         = " WITH RECURSIVE nodes (path,level, _SELECT_NODE_INFO_RECURSIVE_ ) AS ( SELECT CONCAT(RTRIM(CAST('/' AS CHAR(65536))),RTRIM(CAST(node_id AS CHAR(65536)))) AS path, 0 AS level, _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_  FROM drive.node WHERE owner_id = ? AND RTRIM(node_id) = ?  UNION  SELECT CONCAT_WS(RTRIM(CAST('/' AS CHAR(65536))), nodes.path, RTRIM(CAST(node.node_id AS CHAR(65536)))), LENGTH(nodes.path) - LENGTH(REPLACE(nodes.path, '/', '')), _SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_  FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id ) SELECT path,level, _SELECT_NODE_INFO_ , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever  FROM nodes _LEFT_JOIN_CURRENT_REVISION_  ORDER BY path ASC  LIMIT ? OFFSET ? ";
    // Longest token first, since _SELECT_NODE_INFO_ is a prefix of both recursive tokens.
    query = (getDBVersion() < 10)?
      query.replaceAll( "_SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_", "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id" )
        .replaceAll("_SELECT_NODE_INFO_RECURSIVE_", "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id" )
        .replace( "_SELECT_NODE_INFO_", "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id " )
        .replace("_LEFT_JOIN_CURRENT_REVISION_", "LEFT JOIN (SELECT revision.node_id,revision.version,revision.mime_type,revision.size,revision.digest,revision.compressed,revision.editor_id,revision.timestamp,revision.volume_id,revision.is_autosave,revision.keep_forever  FROM drive.revision INNER JOIN (   SELECT node_id,MAX(version) as version FROM drive.revision GROUP BY node_id) AS inner_target_revision ON inner_target_revision.version = revision.version AND   inner_target_revision.node_id = revision.node_id) AS target_revision ON target_revision.node_id IS NULL OR nodes.node_id = target_revision.node_id " ) :
      query.replaceAll( "_SELECT_NODE_INFO_RECURSIVE_WITH_TABLE_NAME_", "node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id,node.current_version" )
        .replaceAll("_SELECT_NODE_INFO_RECURSIVE_", "node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id,current_version" )
        .replace( "_SELECT_NODE_INFO_", "nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id,nodes.current_version ")
        .replace("_LEFT_JOIN_CURRENT_REVISION_", "LEFT JOIN drive.revision AS target_revision ON target_revision.node_id IS NULL OR (target_revision.node_id = nodes.node_id AND target_revision.version = nodes.current_version) " );

    // Binds owner and node and returns 3, the next free marker, ahead of the LIMIT and OFFSET
    // markers.
    return mDbHelper.buildGlobalIterator(
      query,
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

  /**
   * Pages of 100 rows, each built with the argument ownerId rather than the row owner.
   */
  public Iterator<Container> buildAllChildrenIterator( final String ownerId, final String nodeId ) throws SQLException
  {
    // Returns the start node at level 1 and all of its descendants, deepest level first, so the
    // start node comes last; within a level by node id and version, so the pages of 100 rows
    // neither skip nor repeat one. The anchor also matches a node with no owner when node_type is 0.
    // Every revision row is joined, not only the current one, so a file yields one row per
    // revision. The share and link joins are collapsed by GROUP BY into the shared and linked
    // flags.
    return mDbHelper.buildGlobalIterator(
      "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM drive.node WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? UNION  SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) SELECT nodes.level, nodes.node_id,nodes.owner_id,nodes.node_type,nodes.name,RTRIM(nodes.folder_id) AS folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id ,target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever , COUNT(share.target_uuid) > 0 AS shared, COUNT(link.target_uuid) > 0 AS linked  FROM nodes LEFT JOIN drive.revision AS target_revision ON nodes.node_id = target_revision.node_id LEFT JOIN drive.share ON nodes.node_id=share.node_id LEFT JOIN drive.link ON nodes.node_id=link.node_id GROUP BY level,node_id,nodes.owner_id,nodes.node_type,nodes.name,folder_id,nodes.description,nodes.index_status,nodes.creation_timestamp,nodes.updated_timestamp,nodes.deleted,nodes.creator_id,nodes.editor_id , target_revision.mime_type,target_revision.size,target_revision.digest,target_revision.compressed,target_revision.editor_id,target_revision.timestamp, target_revision.volume_id, target_revision.version,target_revision.is_autosave,target_revision.keep_forever ORDER BY level DESC, nodes.node_id, target_revision.version LIMIT ? OFFSET ? ",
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

  /**
   * Plain connection from the shared helper; the caller must close it.
   */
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
   * rethrown.
   */
  public void commitAndClose( DbHelper.DbConnection connection ) throws SQLException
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
        throw ex;
      }
    }
  }

  /**
   * A null connection is ignored.
   */
  public void close( DbHelper.DbConnection connection )
  {
    if( connection != null )
    {
      connection.close();
    }
  }

  /**
   * A null connection is ignored; a failed rollback is logged with sensitive data stripped and not
   * rethrown, so the caller's original error is what propagates.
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

  /**
   * Custom data of requester for a node: star, color if set, extra. With no row it returns star
   * false and extra "", so callers always get those two keys.
   */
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
          customEntry.putBoolean( "star", rs.getNonnullBoolean( "STAR" ) );
          Short color = rs.getShort( "COLOR" );
          if( color != null ) {
            customEntry.putLong( "color", (long) color );
          }
          customEntry.putString( "extra", rs.getNonnullString( "EXTRA" ) );
          return null;
        }
      }
    );

    // Empty means no row was read; a row always sets star.
    if( customEntry.isEmpty() )
    {
      customEntry.putBoolean( "star", false );
      customEntry.putString( "extra", "" );
    }

    return customEntry;
  }

  /**
   * Runs the merge-and-replace below in its own transaction, with SQL errors as DriveDbException
   * and others as DriveException.
   */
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

  /**
   * Merges the stored entry with customEntry and writes the result back by deleting then inserting
   * the row. Call inside a transaction, or a failure between the two steps leaves no row.
   */
  public void setCustomEntry( DbHelper.DbConnection connection, final String requester, final String nodeId, Container customEntry ) throws SQLException
  {
    final Container oldCustomEntry = getCustomEntry( connection, requester, nodeId );
    // The old entry comes first and the caller's second in ZEUtils.mergeContainers.
    final Container newCustomEntry = ZEUtils.mergeContainers( oldCustomEntry, customEntry );

    // Delete first so the insert below is never a second row for the same node and user.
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
            // The long is narrowed with shortValue, so values outside the short range wrap.
            // Example: 70000 is stored as 4464.
            preparedStatement.setShort( i++, color.shortValue() );
          }
          else
          {
            preparedStatement.setNull( i++, Types.SMALLINT );
          }
          // Missing extra is stored as an empty string, not NULL.
          preparedStatement.setString( i++, newCustomEntry.optString( "extra", "" ) );

          return i;
        }
      }
    );
  }

  /**
   * Inserts a custom row exactly as given, with no read, merge or delete; an absent color becomes
   * SQL NULL.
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

  /**
   * Same update on a fresh connection, closed afterwards.
   */
  public void updateNodeInfo(
    final String nodeId,
    final Optional<String> name,
    final Optional<String> description,
    final Optional<String> author,
    final Optional<Long> updatedTimestamp,
    final Optional<Integer> currentVersion ) throws SQLException
  {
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

  /**
   * Updates updated_timestamp plus whichever of name, description, editor and current_version have
   * values. Example: name and author present gives "SET updated_timestamp =? , name = ?, editor_id
   * = ?  WHERE node_id = ?", bound as time, name, author, id.
   */
  public void updateNodeInfo(
    DbHelper.DbConnection connection,
    final String nodeId,
    final Optional<String> name,
    final Optional<String> description,
    final Optional<String> author,
    final Optional<Long> updatedTimestamp,
    final Optional<Integer> currentVersion ) throws SQLException
  {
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

    // Computed once so the SET text and the binding agree; below version 10 a given version is
    // dropped.
    final boolean existCurrentVersion = currentVersion.hasValue() && getDBVersion( connection ) >= 10;
    if( existCurrentVersion ) {
      set += ", current_version = ? ";
    }

    // Markers are added and bound in the same fixed order: name, description, editor, version.
    mDbHelper.executeQuery(
      connection,
      "UPDATE drive.node SET updated_timestamp =? _SET_ WHERE node_id = ? ".replace( "_SET_", set ),
      new DbHelper.ParametersFactory()
      {
        @Override
        public int init( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
          // An absent timestamp means the clock's current time.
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

  /**
   * Sets the status in its own transaction; the update time is not touched.
   */
  public void updateIndexStatus( final String nodeId, final int status ) throws SQLException
  {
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

  /**
   * Updates revision columns on a fresh connection, closed afterwards.
   */
  public void updateFileVersion( String node_id, int version, Map<String,Object> columnsToUpdate ) throws SQLException
  {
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

  // ---- merged from DriveStatements.8.java ----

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
   * One revision by node and version, or null when none exists. The query always selects
   * keep_forever, so it needs a version 9 schema.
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
            // 9 is passed because the select includes keep_forever; the last row read wins.
            result.set( buildRevisionContainer( rs, 9 ) );
            return null;
          }
        }
    );

    return result.get();
  }

  /**
   * Updates the named columns of one revision. The keys are pasted into the SQL text, and the
   * values are bound in the map's iteration order, the same order buildUpdateRevisionQuery used
   * for the SET list.
   */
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
            // Must iterate the same map as the text builder and must not be changed in between, or
            // values would land in the wrong columns.
            for( Map.Entry<String, Object> entry : columnsToUpdate.entrySet() )
            {
              preparedStatement.setObject( i++, entry.getValue() );
            }
            preparedStatement.setString(i++, node_id);
            preparedStatement.setInt(i++, version);
            return i;
          }
        }
    );
  }

  /**
   * Example: {size: 10, digest: "d"} in iteration order gives "UPDATE drive.revision SET
   * size=?,digest=? WHERE node_id = ? AND version = ?".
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

    // Drops the final comma; an empty map makes substring(0, -1) throw
    // StringIndexOutOfBoundsException.
    final String resultParams = queryBuilder.substring( 0, queryBuilder.length() - 1 );
    return originalQuery.replace( "_UPDATE_PARAMS_", resultParams);
  }

  /**
   * Moves a node under targetNodeId and gives it and its whole subtree to destinationOwnerId, in
   * one transaction. A unique violation (per the first known message prefix) becomes
   * DriveNameAlreadyExists, other SQL errors become DriveDbException.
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

      // Runs first: the recursive owner update finds its start node through owner_id =
      // destinationOwnerId, which holds only after this statement in the same transaction.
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
              // The new owner twice: once as the value set, once in the anchor filter that matches
              // the node just moved. The recursion then covers all descendants whatever their
              // owner.
              preparedStatement.setString(i++, destinationOwnerId);
              preparedStatement.setString(i++, destinationOwnerId);
              preparedStatement.setString(i++, sourceNodeId);
              return i;
            }
          }
      );

      // Both statements commit together; a failure in either leaves the node where it was.
      commitAndClose(connection);
    }
    catch ( SQLIntegrityConstraintViolationException e )
    {
      // Rolled back before the lookup below, so that lookup sees the node's original owner and
      // folder.
      rollbackAndClose(connection);
      // Only this one prefix is mapped; other integrity messages become DriveDbException.
      if ( e.getMessage().startsWith("integrity constraint violation: unique constraint or index violation") )
      {
        try {
          // Looks the node up under the destination owner; after the rollback this succeeds only
          // if it already belonged to that owner, otherwise the container is empty and has no
          // name.
          final Container info = getNode(destinationOwnerId, sourceNodeId, Optional.<Integer>empty(), Optional.<String>empty());
          if ( info != null && info.has("name") )
          {
            throw new DriveNameAlreadyExists( info.getString("name") );
          }
        } catch ( DriveNameAlreadyExists driveNameAlreadyExists ) {
          throw driveNameAlreadyExists;
        } catch ( Exception ex ) {
          // Lookup failures are only logged as warnings; the id-based error below is then thrown.
          ZELog.drive.warn( ZEUtils.exceptionToString(ex) );
        }
        // Fallback when the name could not be read: the node id stands in the error.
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
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Always 10, whatever drive.dbinfo holds; getDBVersion is the method that reads the table.
   */
  public int getDatabaseVersion ()
  {
    return 10;
  }

  /**
   * Total bytes of all revisions of the user's nodes, old versions included; 0 when there are
   * none.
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
            final Long totalSize = rs.getLong("TOTAL_SIZE");
            // SUM over no rows is NULL, which leaves the 0 default.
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
   * Blobs on the given volumes, optionally of one owner, iterated 100 per page. Each container has
   * nodeId, version (as a string), compressed, ownerId, volumeId, size, digest and mimeType.
   */
  private Iterator<Container> volumeBlobsIterator ( final Collection<String> volumeIds, final Optional<String> ownerId ) throws SQLException
  {
    final StringBuilder whereVolumeId = new StringBuilder();
    // More than one id gets an IN list; exactly one or none gets "= ?".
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
    // With an owner the sort can skip owner_id, since it is the same on every row.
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

    // Binds each volume, then the owner if given; LIMIT and OFFSET come after and are left to the
    // paging iterator.
    return mDbHelper.buildGlobalIterator(
      query.replace( "_WHERE_VOLUME_ID_", whereVolumeId.toString() ),
      new DbHelper.ParametersFactory() {
        @Override
        public int init ( PreparedStatement preparedStatement ) throws SQLException
        {
          int i = 1;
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
          // Version is read and stored as text, not as a number.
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
   * Blobs on one volume, all owners, 100 per page. The keys are nodeId, version, compressed,
   * ownerId, volumeId, size and digest, with size stored as text and no mimeType.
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
        // Unlike volumeBlobsIterator, size is kept as the column's string form.
        container.putString( "size", rs.getString("SIZE") );
        container.putString( "digest", rs.getString("DIGEST") );
        return container;
      },
      100
    );
  }

  /**
   * Blobs on one volume, optionally limited to some owners, with each node's deleted flag stored
   * as text.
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

    // No owners means no owner filter.
    if( ownerIds.isEmpty() )
    {
      query = query.replace( "_WHERE_OWNER_IDS_", "");
    }
    else
    {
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

  /**
   * Blobs whose volume is not in volumeIds, optionally for some owners; used to find revisions
   * pointing at volumes outside a known set. The binder fills the volume markers first, then the
   * owner markers, matching their order in the text.
   */
  public Iterator<Container> blobsOnDeletedVolumesIterator ( final Collection<String> volumeIds, Collection<String> ownerIds ) throws SQLException
  {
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
   * Points one revision at another volume on the caller's connection; moving the blob itself is
   * done elsewhere.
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
   * Removes every revision of a node; the node row stays.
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

  public void deleteVersion ( final String nodeId, final int version ) throws SQLException
  {
    DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      deleteVersion( connection, nodeId, version );
    } finally {
      ZEUtils.closeQuietly( connection );
    }
  }

  /**
   * Removes one revision. The node's current_version is not changed, so from version 10 it can
   * point at a deleted row.
   */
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

  public boolean isVolumeReferenced ( final String volumeId )
  {
    try {
      // LIMIT 1 applies to the union of revision and preview matches; one row from either table
      // makes the volume referenced.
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
      // A query failure is reported as "referenced", so the volume is not taken as free.
      return true;
    }
  }

  /**
   * Removes tombstones at or before the timestamp in its own transaction and returns
   * executeTransactionQuery's count.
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
          return 2;
        }
      }
    );
  }

  /**
   * Ids and owner of every node of ownerId, paged 100 at a time.
   */
  public Iterator<Container> getAllNodesByOwner ( final String ownerId ) throws SQLException
  {
    return mDbHelper.buildGlobalIterator(
      "SELECT node.node_id, node.owner_id FROM drive.node WHERE node.owner_id = ?  LIMIT ? OFFSET ? ",
      new DbHelper.ParametersFactory() {
        @Override
        public int init ( PreparedStatement preparedStatement ) throws SQLException
        {
          preparedStatement.setString( 1, ownerId );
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

  // ---- merged from DriveStatements.9.java ----

  public Iterator<Container> getAllExpiredVersions(final String ownerId, final long expirationDays) throws SQLException
  {
    // Old, not-kept revisions for an owner, excluding each node's highest version even when that
    // version is old. Each container is a revision plus nodeId and name.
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
            // Cutoff in milliseconds: days times 86,400,000 before now. Example: 30 days subtracts
            // 2,592,000,000.
            preparedStatement.setLong(2, mClock.now() - (expirationDays * Duration.ofDays(1).toMillis()));
            preparedStatement.setString(3, ownerId);
            return 4;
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

  /**
   * For each of the owner's nodes, the not-kept revisions beyond the maxVersions newest not-kept
   * ones. Kept revisions are never returned and do not count toward the limit.
   */
  public Iterator<Container> getAllExcessVersions(final String ownerId, final long maxVersions) throws SQLException
  {
    // The subquery takes the not-kept version at offset maxVersions counting down. Example:
    // versions 1..5, max 3 gives 5,4,3,2,1 at offset 3 → 2, so versions 1 and 2 return. With 3 or
    // fewer the subquery is empty, the comparison is NULL and nothing returns.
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

  /**
   * Every distinct owner or share target, 100 per page; a node with a NULL owner adds a null
   * entry.
   */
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

  /**
   * Deleted nodes of an account last updated more than retention ago, 100 per page.
   * markForDeletion sets updated_timestamp when flagging, so this measures time since marking
   * unless the node changed later.
   */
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
          // retention is in the clock's unit, milliseconds as elsewhere in this class.
          preparedStatement.setLong(1, mClock.now() - retention);
          preparedStatement.setString(2, accountId);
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

  /**
   * All revisions of a node in ascending version order on the caller's connection; keep_forever is
   * included from version 9.
   */
  public List<Container> getAllVersions(final DbHelper.DbConnection connection, final String nodeId)
      throws SQLException
  {
    final List<Container> versions = new ArrayList<>();
    final int dbVersion = getDBVersion(connection);
    String getAllVersionsQuery;
    // The version read once decides both the query and the revision reader, so they agree.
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


  /**
   * Builds one per-table query: type 0 exports rows of the user changed since a sequence, 1 counts
   * revision blobs and bytes, 2 counts rows, 3 probes with LIMIT 1. An unknown table or type gives
   * "". Only DRIVE.CUSTOM has a single marker.
   */
  private static String buildQuery(String table, int type)
  {
    String query = "";

    switch(type)
    {
      // Table names must match case exactly here, unlike type 1's equalsIgnoreCase.
      case 0:
      {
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
        // Only the revision table has blobs; every other table gives "" and is skipped.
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
        // Example: the node query becomes "SELECT COUNT(*) AS items_count from drive.node WHERE
        // ..."; each type 0 query has exactly one '*'.
        query = buildQuery(table, 0).replace("*", "COUNT(*) AS items_count");
      }
      break;
      case 3:
      {
        // Appends a limit to the type 0 text; empty text stays " LIMIT 1".
        query = buildQuery(table, 0) + " LIMIT 1";
      }
      break;
      default:
        query = "";
    }
    return query;
  }

  /**
   * Sums the per-table row counts of a user since sequence as one query. Each table's count is
   * joined with UNION ALL, so equal counts are not merged. SQL errors become DriveDbException, and
   * the result is 0 when the sum is NULL.
   */
  public Long countItems(final DriveUser driveUser, long sequence)
      throws DriveDbException
  {
    DbHelper.DbConnection connection = null;
    final AtomicLong items = new AtomicLong(0);

    try
    {
      // The outer SUM adds the items_count of every UNION ALL branch.
      final StringBuilder sqlCountItems = new StringBuilder("SELECT SUM(items_count) AS sum_items FROM (");
      boolean firstItem = true;
      for(int i = 0; i<sTABLES.length; i++)
      {
        String s = buildQuery(sTABLES[i], 2);
        // Tables with no query are left out, so no empty branch is added.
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

  /**
   * Blob count and byte total of revisions of a user's nodes changed since sequence; both 0 when
   * NULL.
   */
  public Pair<Long,Long> countBlobsAndSize(final DriveUser driveUser, long sequence)
      throws DriveDbException
  {
    DbHelper.DbConnection connection = null;
    final AtomicLong blobs = new AtomicLong(0);
    final AtomicLong size = new AtomicLong(0);
    try
    {
      // Only the revision table yields a query, so the sum wraps a single branch.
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

  /**
   * Runs a table's export query on a fresh connection, closed afterwards.
   */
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

  /**
   * Streams the table's rows to resultSetFactory; an unknown table runs nothing.
   */
  public void copyTable(DbHelper.DbConnection connection, String table, DriveUser driveUser, long sequence,
      DbHelper.ResultSetFactory resultSetFactory)
      throws SQLException
  {
    String sql = buildQuery(table, 0);
    // Empty text means the table has no export query.
    if(!sql.isEmpty())
    {
      mDbHelper.executeQuery(connection, sql, new ParameterFactoryDriveUser(driveUser, sequence), resultSetFactory);
    }
  }

  /**
   * IF NOT EXISTS makes repeat calls on the same session harmless; the table is per session.
   */
  public void createLuceneTable(DbHelper.DbConnection connection)
      throws DriveDbException
  {
    try
    {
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

  /**
   * Opens a new connection per call; a failure to open reports 0.
   */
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
      return 0;
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * First row of drive.dbinfo; 0 when no row is read or the query fails, which selects the oldest
   * query forms elsewhere.
   */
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

  /**
   * Purges revisionless node_type 2 rows on the caller's connection, wrapping SQL errors.
   */
  public void deleteNodeWithoutRevisions(DbHelper.DbConnection dbConnection)
      throws DriveDbException
  {
    try
    {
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

  /**
   * Binds every marker from the statement's parameter metadata rather than by position. A BIGINT
   * marker gets the sequence, every other type the user's id. Example: for "owner_id = ? AND
   * updated_timestamp >= ?", if the driver reports the second as BIGINT, the first gets the uuid
   * and the second the sequence.
   */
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
      // Depends on the driver reporting parameter types; a driver reporting no BIGINT binds the
      // uuid everywhere.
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
      // Returns 0 rather than the next index, since every marker is already bound.
      return 0;
    }
  }

  /**
   * Distinct conversation ids that have any file or folder reference; no markers are bound.
   */
  public Iterator<String> conversationIds() throws SQLException {
    return mDbHelper.buildIterator(
            "SELECT DISTINCT conversation_id FROM drive.chat_file_reference " +
                    "UNION " +
                    "SELECT DISTINCT conversation_id FROM drive.chat_folder_reference",
            p -> 1,
            (rs, connection) -> rs.getString("conversation_id")
    );
  }

  /**
   * Returns executeQuery's count for the update on the caller's connection.
   */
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

  /**
   * Ids of a node and all its ancestors, any owner; the query has no ORDER BY, so row order is not
   * fixed.
   */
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
