/*
 * Builds and runs the SQL behind drive sharing: shares for each target in drive.share, links for
 * each node in drive.link, and access rights resolved over drive.node. Rights and interested-user
 * lookups start at an item and walk up its folder chain with a recursive CTE. The deletion lookup
 * walks down to its descendants instead. Each method binds placeholders through a
 * DbHelper.ParametersFactory in the exact order the SQL text expects, and maps rows through a
 * ResultSetFactory into Containers or accumulators. Methods that take a DbConnection run on the
 * caller's connection; the others open their own and close it. Expiry checks compare against
 * mClock.now(), and a NULL expire_date counts as never expiring.
 */
package com.jalretia.modules.drive.server;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.drive.DriveUserType;
import com.jalretia.utils.IteratorAggregator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * The class holds only its three injected collaborators. All SQL is static text, and each call
 * builds fresh parameter and row callbacks, so calls share no per-request state.
 */
@SuppressWarnings("WeakerAccess")
public class DriveAclStatements
{
  /**
   * The anchor row is the item itself, matched when the given owner owns it or when it has no
   * owner and node_type 0. RTRIM ignores trailing blanks in the stored id. The recursive step
   * follows folder_id to each ancestor, raising level by one per hop. Every node found is left
   * joined to unexpired shares whose target satisfies _MATCH_SHARE_UUID_, a marker getRights
   * replaces before use, and to unexpired links aimed at the requester. Placeholder order is
   * owner, item id, share targets, now, link target, now.
   */
  private static final String sGET_RIGHTS = "" +
          "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( " +
          "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
          "FROM drive.node " +
          "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? " +
          "UNION " +
          "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
          "FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) " +
          "SELECT nodes.node_id, nodes.owner_id, nodes.folder_id, share.target_uuid AS shared_with, share.rights, link.target_uuid, nodes.name " +
          "FROM nodes " +
          "LEFT JOIN drive.share ON nodes.node_id=share.node_id AND ((_MATCH_SHARE_UUID_) AND (share.expire_date IS NULL OR share.expire_date > ?)) " +
          "LEFT JOIN drive.link ON nodes.node_id=link.node_id AND (link.target_uuid=? AND (link.expire_date IS NULL OR link.expire_date > ?)) " ;

  /**
   * Same output columns as sGET_RIGHTS but for the single node only. Its owner and item id
   * placeholders sit in the trailing WHERE, after the join parameters, which is why getRights
   * binds them last in direct mode. Unlike the recursive anchor, an unowned node matches here
   * whatever its node_type.
   */
  private static final String sGET_DIRECT_RIGHTS = "" +
          "SELECT nodes.node_id, nodes.owner_id, nodes.folder_id, share.target_uuid AS shared_with, share.rights, link.target_uuid, nodes.name " +
          "FROM drive.node AS nodes " +
          "LEFT JOIN drive.share ON nodes.node_id=share.node_id AND ((_MATCH_SHARE_UUID_) AND (share.expire_date IS NULL OR share.expire_date > ?)) " +
          "LEFT JOIN drive.link ON nodes.node_id=link.node_id AND (link.target_uuid=? AND (link.expire_date IS NULL OR link.expire_date > ?)) " +
          "WHERE (nodes.owner_id IS NULL OR nodes.owner_id = ?) AND RTRIM(nodes.node_id) = ? " ;

  /**
   * Plain insert with no conflict handling; setRights deletes the pair first so that repeated
   * grants replace each other. A NULL expire_date is read everywhere in this class as a share that
   * does not expire.
   */
  private static final String sSET_RIGHTS     = "INSERT INTO drive.share (node_id,timestamp,target_uuid,expire_date,rights) VALUES (?,?,?,?,?);";

  /**
   * Keyed on both node and target, so it removes every share row for that pair and leaves other
   * targets of the node untouched.
   */
  private static final String sDELETE_SHARE = "DELETE FROM drive.share WHERE node_id=? AND target_uuid=?;";

  /**
   * Both placeholders must receive the same node id. UNION folds a node that is referenced from
   * both chat tables into a single row.
   */
  private static final String sSELECT_CHAT_ATTACHMENT_REFERENCE = "" +
          "SELECT chat_file_reference.node_id " +
          "FROM drive.chat_file_reference " +
          "WHERE chat_file_reference.node_id = ? " +
          "UNION " +
          "SELECT chat_folder_reference.node_id " +
          "FROM drive.chat_folder_reference " +
          "WHERE chat_folder_reference.node_id = ?";

  /**
   * Removes every link of the node, whatever its target_uuid.
   */
  private static final String sDELETE_LINK    = "DELETE FROM drive.link WHERE node_id=?;";

  /**
   * The MERGE is keyed on node_id, so this statement keeps at most one link row per node. On a
   * match all six other columns are overwritten, target_uuid included, so the previous link id no
   * longer finds the node. The seven placeholders follow the TO_INSERT column order.
   */
  private static final String sUPSERT_LINK =
          "MERGE INTO drive.link USING "+
                  "(VALUES ?, ?, ?, ?, ?, ?, ?) "+
                  "    TO_INSERT (node_id, item_type, timestamp, public, target_uuid, target_password, expire_date) "+
                  "ON (drive.link.node_id = TO_INSERT.node_id) "+
                  "WHEN MATCHED THEN "+
                  "    UPDATE "+
                  "    SET drive.link.item_type = TO_INSERT.item_type, " +
                  "        drive.link.timestamp = TO_INSERT.timestamp, " +
                  "        drive.link.public = TO_INSERT.public, " +
                  "        drive.link.target_uuid = TO_INSERT.target_uuid, "+
                  "        drive.link.target_password = TO_INSERT.target_password, "+
                  "        drive.link.expire_date = TO_INSERT.expire_date " +
                  "WHEN NOT MATCHED THEN "+
                  "    INSERT (node_id, item_type, timestamp, public, target_uuid, target_password, expire_date) "+
                  "    VALUES (TO_INSERT.node_id, TO_INSERT.item_type, TO_INSERT.timestamp, TO_INSERT.public, "+
                  "            TO_INSERT.target_uuid, TO_INSERT.target_password, TO_INSERT.expire_date);";

  /**
   * This column list is shared by the two link lookups below. buildNodeLinkContainer reads the
   * rows back by these same column names.
   */
  public static final String sSELECT_LINK         = "link.item_type, link.timestamp, link.target_uuid, link.target_password, link.expire_date, link.public ";

  /**
   * Uses an inner join, so a link whose node row is gone returns no row, and getLinkById then
   * yields an empty container.
   */
  public static final String sGET_LINK_BY_ID      = " SELECT node.node_id, node.owner_id, " + sSELECT_LINK + " FROM drive.node INNER JOIN drive.link ON node.node_id=link.node_id WHERE link.target_uuid=?";

  public static final String sGET_LINK_BY_NODE_ID = " SELECT node.node_id, node.owner_id, " + sSELECT_LINK + " FROM drive.node INNER JOIN drive.link ON node.node_id=link.node_id WHERE link.node_id=?";

  /**
   * The following strings are column lists assembled into sSELECT_INTERESTED; every column is
   * qualified by its table alias.
   */
  private static final String sSELECT_INTERESTED_NODES  = "nodes.node_id, nodes.owner_id, nodes.name";
  private static final String sSELECT_INTERESTED_SHARES = "share.target_uuid, share.timestamp, share.expire_date";
  private static final String sSELECT_INTERESTED_LINK   = "link.target_uuid, link.timestamp, link.expire_date";
  private static final String sSELECT_INTERESTED        = sSELECT_INTERESTED_NODES + ", " + sSELECT_INTERESTED_SHARES + ", " + sSELECT_INTERESTED_LINK;
  /**
   * Both joins are LEFT, so a node with neither a share nor a link still appears, with NULL share
   * and link columns.
   */
  public static  final String sJOIN_SHARED              = "LEFT JOIN drive.share ON nodes.node_id=share.node_id LEFT JOIN drive.link ON nodes.node_id=link.node_id ";

  /**
   * Walks upward from the item exactly like sGET_RIGHTS. It keeps only rows that have an unexpired
   * share, so share.target_uuid is never NULL in the output. Placeholders are owner, item id and
   * now; the trailing LIMIT and OFFSET are left for the iterator to bind.
   */
  public static final String sGET_INTERESTED_SHARED_USER_RECURSIVE =
          "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( " +
                  "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
                  "FROM drive.node " +
                  "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? " +
                  "UNION " +
                  "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
                  "FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) " +
          "SELECT nodes.node_id, nodes.owner_id, nodes.name, share.target_uuid, share.timestamp, share.expire_date FROM nodes LEFT JOIN drive.share ON nodes.node_id=share.node_id WHERE share.target_uuid IS NOT NULL AND (share.expire_date IS NULL OR share.expire_date > ?) " + " LIMIT ? OFFSET ? ";

  /**
   * Returns the unexpired shares of one node. Placeholders are node id and now, then LIMIT and
   * OFFSET.
   */
  public static final String sGET_SHARES_TARGET_BY_NODE =
          "SELECT share.target_uuid, share.timestamp, share.expire_date " +
          "FROM drive.share " +
          "WHERE share.node_id = ? AND (share.expire_date IS NULL OR share.expire_date > ?) " + " LIMIT ? OFFSET ? ";

  /**
   * Returns the unexpired shares naming one target, together with each node's owner and name.
   */
  public static final String sGET_SHARES_BY_TARGET =
          "SELECT nodes.node_id, nodes.owner_id, nodes.name, share.target_uuid, share.timestamp, share.expire_date " +
          "FROM drive.node AS nodes " +
          "INNER JOIN drive.share ON nodes.node_id=share.node_id " +
          "WHERE share.target_uuid = ? AND (share.expire_date IS NULL OR share.expire_date > ?) " +
          " LIMIT ? OFFSET ? ";

  /**
   * The `expire_date <= ?` test is the exact complement of the `> ?` used by the active-share
   * queries, so at a given instant a share is in one set or the other. A NULL expiry satisfies
   * neither test and never lands here.
   */
  public static final String sGET_EXPIRED_SHARES =
          "SELECT nodes.node_id, nodes.owner_id, nodes.name, share.target_uuid, share.timestamp, share.expire_date " +
          "FROM drive.node AS nodes " +
          "INNER JOIN drive.share ON nodes.node_id=share.node_id " +
          "WHERE share.expire_date <= ? " +
          " LIMIT ? OFFSET ? ";

  /**
   * This is the link counterpart of sGET_EXPIRED_SHARES, with the same boundary and NULL rules.
   */
  public static final String sGET_EXPIRED_LINKS =
          "SELECT nodes.node_id, nodes.owner_id, nodes.name, link.target_uuid, link.timestamp, link.expire_date " +
          "FROM drive.node AS nodes " +
          "INNER JOIN drive.link ON nodes.node_id=link.node_id " +
          "WHERE link.expire_date <= ? " +
          " LIMIT ? OFFSET ? ";

  /**
   * Has no expiry filter, so expired shares are included. It uses the same output column names as
   * sGET_ALL_LINKS, which lets getAllShares map both with one factory.
   */
  public static final String sGET_ALL_SHARES =
          "SELECT nodes.node_id, nodes.owner_id, nodes.name, share.target_uuid, share.timestamp, share.expire_date " +
          "FROM drive.node AS nodes " +
          "INNER JOIN drive.share ON nodes.node_id=share.node_id " +
          " LIMIT ? OFFSET ? ";

  public static final String sGET_ALL_LINKS =
          "SELECT nodes.node_id, nodes.owner_id, nodes.name, link.target_uuid, link.timestamp, link.expire_date " +
          "FROM drive.node AS nodes " +
          "INNER JOIN drive.link ON nodes.node_id=link.node_id " +
          " LIMIT ? OFFSET ? ";

  /**
   * Walks upward from the item and keeps nodes that have a share or a link. The expiry tests run
   * after the joins, so a row whose joined share or link is expired is dropped as a whole.
   * Placeholders are owner, item id, now, now, then LIMIT and OFFSET; getInterestedUsersRecursive
   * binds them in that order.
   */
  public static final String sGET_INTERESTED_RECURSIVE =
          "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( " +
                  "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
                  "FROM drive.node " +
                  "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? " +
                  "UNION " +
                  "SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
                  "FROM nodes INNER JOIN drive.node ON nodes.folder_id = node.node_id) " +
          "SELECT nodes.node_id, nodes.owner_id, nodes.name, share.target_uuid, share.timestamp, share.expire_date, link.target_uuid, link.timestamp, link.expire_date FROM nodes LEFT JOIN drive.share ON nodes.node_id=share.node_id LEFT JOIN drive.link ON nodes.node_id=link.node_id WHERE (share.target_uuid IS NOT NULL OR link.target_uuid IS NOT NULL) AND (share.expire_date IS NULL OR share.expire_date > ?) AND (link.expire_date IS NULL OR link.expire_date > ?) " + " LIMIT ? OFFSET ? ";

  /**
   * The recursive join runs the other way (nodes.node_id = node.folder_id), so this query descends
   * from the item to all of its descendants. Nodes with neither a share nor a link pass the NULL
   * expiry tests, so every descendant appears. Ordering is by level DESC, which puts the deepest
   * nodes first, then by name within each level.
   */
  public static final String sGET_INTERESTED_DELETION_RECURSIVE =
          "WITH RECURSIVE nodes(level, node_id,owner_id,node_type,name,folder_id,description,index_status,creation_timestamp,updated_timestamp,deleted,creator_id,editor_id) AS ( " +
                  "SELECT 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
                  "FROM drive.node " +
                  "WHERE (node.owner_id = ? OR (node.owner_id IS NULL AND node.node_type = 0)) AND RTRIM(node.node_id) = ? " +
                  "UNION " +
                  " SELECT level + 1, node.node_id,node.owner_id,node.node_type,node.name,node.folder_id,node.description,node.index_status,node.creation_timestamp,node.updated_timestamp,node.deleted,node.creator_id,node.editor_id " +
                  "FROM nodes INNER JOIN drive.node ON nodes.node_id = node.folder_id) " +
          "SELECT nodes.node_id, nodes.owner_id, nodes.name, share.target_uuid, share.timestamp, share.expire_date, link.target_uuid, link.timestamp, link.expire_date " +
                  "FROM nodes " +
                  "LEFT JOIN drive.share ON nodes.node_id=share.node_id " +
                  "LEFT JOIN drive.link ON nodes.node_id=link.node_id " +
                  "WHERE (share.expire_date IS NULL OR share.expire_date > ?) AND (link.expire_date IS NULL OR link.expire_date > ?) " +
                  "ORDER BY level DESC, name ASC " +
                  " LIMIT ? OFFSET ? ";

  /**
   * Used only to decide whether a share target id names a group.
   */
  private final Provisioning mProvisioning;
  /**
   * Wraps the drive database handler; every statement in this class goes through it.
   */
  private final DbHelper  mDbHelper;
  /**
   * Supplies "now" for every expiry comparison and the default share timestamp.
   */
  private final Clock mClock;

  @Inject
  public DriveAclStatements( final Provisioning provisioning, final DriveDbHandler driveDbHandler, final Clock clock )
  {
    mProvisioning      = provisioning;
    mDbHelper          = new DbHelper(driveDbHandler);
    mClock             = clock;
  }

  /**
   * Returns empty when the item does not match the owner and id; otherwise it returns the OR of
   * the rights contributed by each joined row. In recursive mode those rows cover the item and all
   * of its ancestors, so a grant on any parent folder also applies to the item.
   */
  public Optional<Short> getRights( final String requester, final Collection<String> groupIds, final String owner, final String itemId, final boolean direct ) throws SQLException {
    // The match clause is spliced in as text so that the IN list can have one placeholder per
    // group. Ids are still bound as parameters.
    String query = direct ? sGET_DIRECT_RIGHTS : sGET_RIGHTS;
    if (groupIds.isEmpty()) {
      // With no groups, only the requester's own id is matched.
      query = query.replace("_MATCH_SHARE_UUID_", " share.target_uuid = ? ");
    }
    else {
      // For two groups the builder produces " share.target_uuid IN (?,?,?," and the replace turns
      // the final comma into ") ", giving three placeholders: requester first, then one per group.
      final StringBuilder sb = new StringBuilder();
      sb.append(" share.target_uuid IN (?,");
      for (final String groupId : groupIds) {
        sb.append("?,");
      }
      sb.replace(sb.length() - 1, sb.length(), ") ");
      query = query.replace("_MATCH_SHARE_UUID_", sb.toString());
    }

    // Anonymous classes can only capture effectively final locals, so these mutable holders carry
    // the row results back out of the callback.
    final AtomicInteger rights = new AtomicInteger(0);
    final AtomicBoolean exists = new AtomicBoolean(false);

    mDbHelper.query(query, new DbHelper.ParametersFactory() {
      @Override
      public int init( PreparedStatement preparedStatement ) throws SQLException
      {
        // The binding order must follow the placeholder order of the chosen query text. Recursive
        // mode binds owner and item id first for the CTE anchor; direct mode binds them last for
        // its WHERE clause.
        int i = 1;
        if (!direct) {
          preparedStatement.setString(i++, owner);
          preparedStatement.setString(i++, itemId);
        }
        preparedStatement.setString(i++, requester);
        for (final String groupId : groupIds) {
          preparedStatement.setString(i++, groupId);
        }
        // The clock is read once per placeholder, so the share and link cutoffs can differ by the
        // time between the two calls.
        preparedStatement.setLong(i++, mClock.now());
        preparedStatement.setString(i++, requester);
        preparedStatement.setLong(i++, mClock.now());
        if (direct) {
          preparedStatement.setString(i++, owner);
          preparedStatement.setString(i++, itemId);
        }
        // Returns the next free parameter index, here one past the last bound placeholder.
        return i;
      }
    }, new DbHelper.ResultSetFactory<Void>() {
      @Override
      public Void create( ResultSetHelper rs, DbHelper.DbConnection connection ) throws Exception
      {
        // "TARGET_UUID" is the link target; the share target is read under its alias
        // "SHARED_WITH".
        String ownerResult = rs.getString("OWNER_ID");
        Short shareRights = rs.getShort("RIGHTS");
        String targetLink = rs.getString("TARGET_UUID");
        String sharedWith  = rs.getString("SHARED_WITH");
        String nodeId      = rs.getString("NODE_ID");

        // Any returned row proves the item exists, even one that adds no rights.
        exists.set(true);

        // Only one branch of this else-if chain applies per row. An unowned node with id
        // LOCAL_CHAT_ROOT adds 8 and nothing else.
        if (ownerResult == null && "LOCAL_CHAT_ROOT".equals(nodeId)) {
          rights.set(rights.get() | 8);
        }
        else if (requester.equals(ownerResult) || (ownerResult == null && requester.equals(owner))) {
          rights.set(rights.get() | 7);
        }
        else if ( (requester.equals(sharedWith) || groupIds.contains(sharedWith)) && shareRights != null) {
          rights.set(rights.get() | shareRights);
        }
        else if (requester.equals(targetLink)) {
          rights.set(rights.get() | 1);
        }
        return null;
      }
    });

    // No rows means the owner and id did not match a node, which is different from an existing
    // node with rights 0.
    if (!exists.get()) {
      return Optional.empty();
    }

    // The narrowing to short is exact, because every contribution is a short or a small constant
    // combined with OR.
    return Optional.of((short) rights.get());
  }

  /**
   * Opens a connection, delegates, and closes the connection quietly, even when the statements
   * throw.
   */
  public void setRights( final String targetUuid, final String itemId, final short rights, final Optional<Long> expiration )
          throws SQLException
  {
    DbHelper.DbConnection dbConnection = mDbHelper.beginConnection();
    try
    {
      setRights(dbConnection, targetUuid, itemId, rights, expiration);
    }
    finally
    {
      ZEUtils.closeQuietly(dbConnection);
    }
  }

  public void setRights( final DbHelper.DbConnection connection, final String targetUuid, final String itemId, final short rights, final Optional<Long> expiration )
          throws SQLException
  {
    // Uses the current clock time as the share timestamp.
    setRights(connection, targetUuid, itemId, rights, expiration, mClock.now());
  }

  public void setRights( final DbHelper.DbConnection connection, final String targetUuid, final String itemId, final short rights, final Optional<Long> expiration, final long timestamp )
          throws SQLException
  {
    // The delete must come first. If the insert ran first, the delete would remove the row just
    // written. Together the two statements replace any earlier grant for this target and node.
    // They run on the same connection, but nothing here makes them atomic.
    remove(sDELETE_SHARE, connection, targetUuid, itemId);

    mDbHelper.query(connection, sSET_RIGHTS, new DbHelper.ParametersFactory() {

      @Override
      public int init( PreparedStatement preparedStatement ) throws SQLException
      {
        int i = 1;
        preparedStatement.setString(i++, itemId);
        preparedStatement.setLong(i++, timestamp);
        preparedStatement.setString(i++, targetUuid);
        // An absent expiration is stored as NULL, which the readers treat as never expiring.
        if (expiration.hasValue()) {
          preparedStatement.setLong(i++, expiration.getValue());
        } else {
          preparedStatement.setNull(i++, Types.BIGINT);
        }
        preparedStatement.setShort(i++, rights);
        return i;
      }
    });
  }

  /**
   * Upserts the single link of itemId through sUPSERT_LINK, overwriting any existing link of that
   * node, its uuid included. The optional fields become typed NULLs when absent.
   */
  public void addLink(final DbHelper.DbConnection connection, final String uuid, final String itemId, final boolean isPublic, final long timestamp, final Optional<Short> itemType, final Optional<String> password, final Optional<Long> expiration) throws SQLException {
    mDbHelper.query(connection, sUPSERT_LINK, new DbHelper.ParametersFactory() {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException {
        int i = 1;
        preparedStatement.setString(i++, itemId);
        // A NULL item_type is later skipped by buildNodeLinkContainer, so the "nodeType" key is
        // then missing.
        if (itemType.hasValue()) {
          preparedStatement.setShort(i++, itemType.get());
        } else {
          preparedStatement.setNull(i++, Types.SMALLINT);
        }
        preparedStatement.setLong(i++, timestamp);
        preparedStatement.setBoolean(i++, isPublic);
        preparedStatement.setString(i++, uuid);
        // Binds the password as it is given, or NULL when absent; buildNodeLinkContainer omits the
        // key for NULL.
        if (password.hasValue())
          preparedStatement.setString(i++, password.getValue());
        else
          preparedStatement.setNull(i++, Types.VARCHAR);
        if (expiration.hasValue()) {
          preparedStatement.setLong(i++, expiration.getValue());
        } else {
          preparedStatement.setNull(i++, Types.BIGINT);
        }
        return i;
      }
    });
  }

  /**
   * Looks a link up by its uuid. The row callback fills the captured container and returns null,
   * so the result is whatever the rows wrote: empty when no link matches, and the last row's
   * values if more than one matches.
   */
  public Container getLinkById(final String uuid) throws SQLException {
    final Container result = new ContainerImpl();
    mDbHelper.query(sGET_LINK_BY_ID, new DbHelper.ParametersFactory() {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException {
        int i = 1;
        preparedStatement.setString(i++, uuid);
        return i;
      }
    }, new DbHelper.ResultSetFactory<Container>() {
      @Override
      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection) throws Exception {
        buildNodeLinkContainer(rs, result);
        return null;
      }
    });
    return result;
  }

  /**
   * Same as getLinkById, but the parameter is matched against link.node_id, so it is a node id
   * despite the name.
   */
  public Container getLinkByNodeId(final String uuid) throws SQLException {
    final Container result = new ContainerImpl();
    mDbHelper.query(sGET_LINK_BY_NODE_ID, new DbHelper.ParametersFactory() {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException {
        int i = 1;
        preparedStatement.setString(i++, uuid);
        return i;
      }
    }, new DbHelper.ResultSetFactory<Container>() {
      @Override
      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection) throws Exception {
        buildNodeLinkContainer(rs, result);
        return null;
      }
    });
    return result;
  }

  /**
   * Node id, timestamp, link id and the public flag are read as required. Owner, item type,
   * password and expiry are put only when not NULL, so callers must handle missing keys.
   */
  private void buildNodeLinkContainer(ResultSetHelper rs, Container result) throws SQLException {
    result.putString("nodeId", rs.getNonnullString("NODE_ID"));
    String ownerId = rs.getString("OWNER_ID");
    if (ownerId != null) {
      result.putString("ownerId", ownerId);
    }
    // Stored under "nodeType" although it comes from the link's item_type column.
    Long itemType = rs.getLong("ITEM_TYPE");
    if (itemType != null) {
      result.putLong("nodeType", itemType);
    }
    result.putLong("creationDate", rs.getNonnullLong("TIMESTAMP"));
    result.putString("link", rs.getNonnullString("TARGET_UUID"));
    String password = rs.getString("TARGET_PASSWORD");
    if (password != null) {
      result.putString("password", password);
    }
    Long expiredDate = rs.getLong("EXPIRE_DATE");
    if (expiredDate != null) {
      result.putLong("linkExpireDate", expiredDate);
    }
    result.putBoolean("public", rs.getBoolean("PUBLIC"));
  }

  /**
   * This convenience form opens a connection for the delete and closes it quietly, even when the
   * delete throws.
   */
  public void removeShare( final String targetUuid, final String itemId ) throws SQLException {
    DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      removeShare(connection, targetUuid, itemId);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Removes every share row for this target on this node; a share the target holds on another node
   * is untouched.
   */
  public void removeShare( final DbHelper.DbConnection connection, final String targetUuid, final String itemId ) throws SQLException {
    remove(sDELETE_SHARE, connection, targetUuid, itemId);
  }
  
  /**
   * Opens a connection for the delete and always closes it, like the removeShare variant.
   */
  public void removeLink( final String itemId ) throws SQLException {
    DbHelper.DbConnection connection = mDbHelper.beginConnection();
    try {
      removeLink(connection, itemId);
    } finally {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Deletes all links of the node, since sDELETE_LINK filters on node_id only.
   */
  public void removeLink(final DbHelper.DbConnection connection, final String itemId) throws SQLException {
    removeWithoutTargetUUID(sDELETE_LINK, connection, itemId);
  }

  /**
   * The query must have exactly two placeholders, node id first and then target, which is the
   * order sDELETE_SHARE uses.
   */
  private void remove( final String query, final DbHelper.DbConnection connection, final String targetUuid, final String itemId )
          throws SQLException
  {
    mDbHelper.executeQuery(connection, query, new DbHelper.ParametersFactory() {
      @Override
      public int init( PreparedStatement preparedStatement ) throws SQLException
      {
        int i = 1;
        preparedStatement.setString(i++, itemId);
        preparedStatement.setString(i++, targetUuid);
        return i;
      }
    });
  }

  /**
   * Binds only the node id, for statements with a single node_id placeholder.
   */
  private void removeWithoutTargetUUID( final String query, final DbHelper.DbConnection connection, final String itemId )
          throws SQLException
  {
    mDbHelper.executeQuery(connection, query, new DbHelper.ParametersFactory() {
      @Override
      public int init( PreparedStatement preparedStatement ) throws SQLException
      {
        int i = 1;
        preparedStatement.setString(i++, itemId);
        return i;
      }
    });
  }


  /**
   * Yields the owner first, then one container per unexpired share on the item or on any of its
   * ancestors. Each share container is tagged as a group if provisioning resolves the id as a
   * group, and as an account otherwise. The owner is not removed from the list, so an owner who is
   * also a share target appears twice.
   */
  public Iterator<Container> getSharedUsersRecursive(final String ownerId, final String itemId) throws SQLException {
    // The init method binds three placeholders; the query's trailing LIMIT and OFFSET are left
    // unbound here.
    return includeOwner(ownerId, mDbHelper.buildGlobalIterator(sGET_INTERESTED_SHARED_USER_RECURSIVE, new DbHelper.ParametersFactory() {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException {
        int i = 1;
        preparedStatement.setString(i++, ownerId);
        preparedStatement.setString(i++, itemId);
        preparedStatement.setLong(i++, mClock.now());
        return i;
      }
    }, new DbHelper.ResultSetFactory<Container>() {
      private boolean notifyOwner = true;
      @Override
      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection)
              throws Exception
      {
        // Columns are read by table-qualified labels, because share and link results expose
        // clashing names such as TARGET_UUID.
        String user = rs.getString("SHARE.TARGET_UUID");
        Long sharedDate = rs.getLong("SHARE.TIMESTAMP");
        Long sharedExpire = rs.getLong("SHARE.EXPIRE_DATE");

        Container container = new ContainerImpl();
        if (user != null) {
          try {
            // Falls back to Account whenever getGroupById returns null.
            DriveUserType type = DriveUserType.Account;
            if (mProvisioning.getGroupById(user) != null) {
              type = DriveUserType.Group;
            }
            container.putString("userType", type.name());
            container.putString("userId", user);
          } catch (Throwable e) {
            // Any failure in the provisioning lookup is wrapped so it fits create's declared
            // Exception.
            throw new Exception(e);
          }
        }
        if (sharedDate != null) {
          container.putLong("shareDate", sharedDate);
        }
        if (sharedExpire != null) {
          container.putLong("shareExpireDate", sharedExpire);
        }
        return container;
      }
    },
            100
    ));
  }

  /**
   * Uses the upward share-or-link query, so the rows cover the item and its ancestors.
   */
  public Iterator<Container> getInterestedUsersRecursive(final String ownerId, final String itemId) throws SQLException {
    return getInterestedUsersRecursive(sGET_INTERESTED_RECURSIVE, ownerId, itemId);
  }

  /**
   * Any query passed here must use the placeholder layout owner, item id, now, now, followed by
   * unbound LIMIT and OFFSET, and must expose the qualified share and link columns read below.
   * sGET_INTERESTED_RECURSIVE and sGET_INTERESTED_DELETION_RECURSIVE both fit.
   */
  public Iterator<Container> getInterestedUsersRecursive(final String query, final String ownerId, final String itemId) throws SQLException {
    return includeOwner(ownerId, mDbHelper.buildGlobalIterator(query, new DbHelper.ParametersFactory() {
      @Override
      public int init(PreparedStatement preparedStatement) throws SQLException {
        int i = 1;
        preparedStatement.setString(i++, ownerId);
        preparedStatement.setString(i++, itemId);
        // The two timestamps feed the share and link expiry tests, in that order.
        preparedStatement.setLong(i++, mClock.now());
        preparedStatement.setLong(i++, mClock.now());
        return i;
      }
    }, new DbHelper.ResultSetFactory<Container>() {
      private boolean notifyOwner = true;
      @Override
      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection)
              throws Exception
      {
        String user = rs.getString("SHARE.TARGET_UUID");
        Long sharedDate = rs.getLong("SHARE.TIMESTAMP");
        Long sharedExpire = rs.getLong("SHARE.EXPIRE_DATE");
        String link = rs.getString("LINK.TARGET_UUID");
        Long linkDate = rs.getLong("LINK.TIMESTAMP");
        Long linkExpire = rs.getLong("LINK.EXPIRE_DATE");

        Container container = new ContainerImpl();
        // A share target takes priority. When a row carries both a share and a link, userId is the
        // share target, yet both date pairs are still copied.
        if (user != null) {
          try {
            DriveUserType type = DriveUserType.Account;
            if (mProvisioning.getGroupById(user) != null) {
              type = DriveUserType.Group;
            }
            container.putString("userType", type.name());
            container.putString("userId", user);
          } catch (Throwable e) {
            throw new Exception(e);
          }
        } else if (link != null) {
          container.putString("userId", link);
          container.putString("userType", DriveUserType.Anonymous.name());
        }
        if (sharedDate != null) {
          container.putLong("shareDate", sharedDate);
        }
        if (sharedExpire != null) {
          container.putLong("shareExpireDate", sharedExpire);
        }
        if (linkDate != null) {
          container.putLong("linkDate", linkDate);
        }
        if (linkExpire != null) {
          container.putLong("linkExpireDate", linkExpire);
        }
        return container;
      }
    },
            100
    ));
  }

  /**
   * Prepends a fixed Account container for the owner ahead of the given iterator; the aggregator
   * presumably drains them in that order.
   */
  public Iterator<Container> includeOwner(final String ownerId, Iterator<Container> interestedUsersIterator) {
    final Container owner = new ContainerImpl();
    owner.putString("userId", ownerId);
    owner.putString("userType", DriveUserType.Account.name());
    return new IteratorAggregator<Container>(Collections.singletonList(owner).iterator(), interestedUsersIterator);
  }

  /**
   * Runs the downward query, so the nodes come deepest first and then by name within each level. A
   * node appears once per combination of matching share and link rows, and once if it has neither;
   * callers get no deduplication.
   */
  public Iterator<Container> getSharedChildrenNodesAndSelf(final String ownerId, final String itemId)
          throws SQLException
  {
    return mDbHelper.buildGlobalIterator(sGET_INTERESTED_DELETION_RECURSIVE, new DbHelper.ParametersFactory() {
              @Override
              public int init(PreparedStatement preparedStatement) throws SQLException {
                int i = 1;
                preparedStatement.setString(i++, ownerId);
                preparedStatement.setString(i++, itemId);
                preparedStatement.setLong(i++, mClock.now());
                preparedStatement.setLong(i++, mClock.now());
                return i;
              }
            }, new DbHelper.ResultSetFactory<Container>() {
              @Override
              public Container create(ResultSetHelper rs, DbHelper.DbConnection connection)
                      throws Exception
              {
                Container container = new ContainerImpl();
                container.putString("ownerId", rs.getString("OWNER_ID"));
                container.putString("nodeId",  rs.getString("NODE_ID"));
                return container;
              }
            },
            100
    );
  }

  /**
   * The caller owns the returned connection and must close it, for example after passing it to the
   * connection-taking overloads.
   */
  public DbHelper.DbConnection getConnection() throws SQLException {
    return mDbHelper.beginConnection();
  }

  /**
   * Lists only the target ids of the node's unexpired shares; timestamps and expiry are selected
   * but not copied.
   */
  public Iterator<Container> getShareTargets( final String nodeId )
          throws SQLException
  {
    return mDbHelper.buildGlobalIterator(sGET_SHARES_TARGET_BY_NODE, new DbHelper.ParametersFactory() {
                      @Override
                      public int init(PreparedStatement preparedStatement) throws SQLException
                      {
                        int i = 1;
                        preparedStatement.setString(i++, nodeId);
                        preparedStatement.setLong(i++, mClock.now());

                        return i;
                      }
                    }, new DbHelper.ResultSetFactory<Container>() {
                      @Override
                      public Container create(ResultSetHelper rs,
                                              DbHelper.DbConnection connection) throws Exception
                      {
                        ContainerImpl container = new ContainerImpl();
                        container.putString("target", rs.getString("TARGET_UUID"));

                        return container;
                      }
                    },
            100);
  }
  /**
   * Lists the unexpired shares naming this target, with each node's id and owner.
   */
  public Iterator<Container> getSharesFromTarget( final String userId )
          throws SQLException
  {
    return mDbHelper.buildGlobalIterator(sGET_SHARES_BY_TARGET, new DbHelper.ParametersFactory() {
                      @Override
                      public int init(PreparedStatement preparedStatement) throws SQLException {
                        int i = 1;
                        preparedStatement.setString(i++, userId);
                        preparedStatement.setLong(i++, mClock.now());

                        return i;
                      }
                    }, new DbHelper.ResultSetFactory<Container>() {
                      @Override
                      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection)
                              throws Exception {
                        ContainerImpl container = new ContainerImpl();
                        container.putString("target", rs.getString("TARGET_UUID"));
                        container.putString("nodeId", rs.getString("NODE_ID"));
                        container.putString("ownerId", rs.getString("OWNER_ID"));

                        return container;
                      }
                    },
            100);
  }


  /**
   * Returns shares whose expiry is at or before now. NULL expiries never appear here.
   */
  public Iterator<Container> getExpiredShares()  throws SQLException {
    return mDbHelper.buildGlobalIterator(sGET_EXPIRED_SHARES, new DbHelper.ParametersFactory() {
                      @Override
                      public int init(PreparedStatement preparedStatement) throws SQLException {
                        int i = 1;
                        preparedStatement.setLong(i++, mClock.now());
                        return i;
                      }
                    }, new DbHelper.ResultSetFactory<Container>() {
                      @Override
                      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection)
                              throws Exception {
                        ContainerImpl container = new ContainerImpl();
                        container.putString("target", rs.getString("TARGET_UUID"));
                        container.putString("nodeId", rs.getString("NODE_ID"));
                        container.putString("ownerId", rs.getString("OWNER_ID"));

                        return container;
                      }
                    },
            100);
  }

  /**
   * Returns links whose expiry is at or before now; "target" holds the link id.
   */
  public Iterator<Container> getExpiredLinks()  throws SQLException {
    return mDbHelper.buildGlobalIterator(sGET_EXPIRED_LINKS, new DbHelper.ParametersFactory() {
                      @Override
                      public int init(PreparedStatement preparedStatement) throws SQLException {
                        int i = 1;
                        preparedStatement.setLong(i++, mClock.now());
                        return i;
                      }
                    }, new DbHelper.ResultSetFactory<Container>() {
                      @Override
                      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection)
                              throws Exception {
                        ContainerImpl container = new ContainerImpl();
                        container.putString("target", rs.getString("TARGET_UUID"));
                        container.putString("nodeId", rs.getString("NODE_ID"));
                        container.putString("ownerId", rs.getString("OWNER_ID"));

                        return container;
                      }
                    },
            100);
  }

  /**
   * Returns every share and then every link, expired ones included, with no clock parameter bound.
   */
  public Iterator<Container> getAllShares()  throws SQLException {
    DbHelper.ResultSetFactory<Container> resultSetFactory =  new DbHelper.ResultSetFactory<Container>() {
      @Override
      public Container create(ResultSetHelper rs, DbHelper.DbConnection connection)
              throws Exception {
        ContainerImpl container = new ContainerImpl();
        container.putString("target", rs.getString("TARGET_UUID"));
        container.putString("nodeId", rs.getString("NODE_ID"));
        container.putString("ownerId", rs.getString("OWNER_ID"));
        // "creationDate" is stored as a string here, while "expireDate" is stored as a number.
        container.putString("creationDate", rs.getString("TIMESTAMP"));
        Long expireDate = rs.getLong("EXPIRE_DATE");
        if (expireDate != null) {
          container.putLong("expireDate", expireDate);
        }

        return container;
      }
    };

    // Both queries bind no parameters, so each init returns 1 as the next free index. The shared
    // factory works for both because the two queries expose the same column names.
    return new IteratorAggregator<Container>(
            mDbHelper.buildGlobalIterator(sGET_ALL_SHARES, new DbHelper.ParametersFactory() {
              @Override
              public int init(PreparedStatement preparedStatement) throws SQLException {
                return 1;
              }
            }, resultSetFactory, 100),
            mDbHelper.buildGlobalIterator(sGET_ALL_LINKS, new DbHelper.ParametersFactory() {
              @Override
              public int init(PreparedStatement preparedStatement) throws SQLException {
                return 1;
              }
            }, resultSetFactory, 100)
          );
  }
}
