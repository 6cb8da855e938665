package com.jalretia.modules.drive.server;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.names.FilenameConflictResolver;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.SortBy;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.exceptions.DriveNameAlreadyExists;
import com.jalretia.modules.drive.index.DriveIndexStatus;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import org.openzal.zal.lib.Clock;

/**
 * Builds and runs the SQL for the drive schema: nodes, file versions, chat references and
 * listings. Methods that take a DbConnection act inside the caller's transaction. The others open
 * their own.
 */
public class DriveStatements
{
  private final DbHelper     mDbHelper;
  /**
   * Source of every timestamp written here, so tests can control time through it.
   */
  private final Clock        mClock;

  public void addLucene(DbHelper.DbConnection connection, final String node_id, final int score) throws SQLException
  {
    // Uses the caller's connection, so the row is only kept if the caller commits.
    mDbHelper.query(connection, "INSERT INTO drive.lucene(node_id,score) VALUES (?,?)",
        new DbHelper.ParametersFactory()
        {
          @Override
          public int init(PreparedStatement preparedStatement)
              throws SQLException
          {
            // Every init here returns one past the last bound index, i.e. the parameter count plus
            // one.
            int i = 1;
            preparedStatement.setString(i++, node_id);
            preparedStatement.setInt(i++, score);
            return i;
          }
        });
  }

  public String addFile(String owner, String folder_id, String name, String description, String volume_id, int version, String mime_type, long size, String digest, short driveCompression, String author, boolean autosave)
      throws DriveError
  {
    // The node id is a fresh random UUID; the full overload takes one from the caller instead.
    return addFile(owner, UUID.randomUUID().toString(), folder_id, name, description, volume_id, version, mime_type, size, digest, driveCompression, author, autosave);
  }

  public String addFile(String owner, String uuid, String folder_id, String name, String description, String volume_id, int version, String mime_type, long size, String digest, short driveCompression, String author, boolean autosave)
      throws DriveError
  {
    DbHelper.DbConnection connection = null;
    try
    {
      // The node row and its first file version are written in one transaction. A failure in
      // either leaves neither behind.
      connection = mDbHelper.beginTransaction();
      addNode(connection, owner, uuid, folder_id, name, description, DriveNodeType.File.toShort(), author);
      // The file version shares the node's uuid and gets its timestamp from mClock.
      addFileVersion(connection, uuid, version, mime_type, size, digest, driveCompression, author, mClock.now(), volume_id, autosave, false);
      connection.commitAndClose();
      // The returned id is the new node's id, the same value passed as uuid.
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
      // Runs on every path, after commitAndClose or rollbackAndClose too. If beginTransaction
      // threw, connection is still null here.
      ZEUtils.closeQuietly(connection);
    }
  }

  public String addNode(DbHelper.DbConnection connection, final String owner_id, String folder_id, final String name, final String description, final short nodeType, final String creator_id) throws DriveError
  {
    // A random UUID becomes the node id. A collision would surface as DriveNameAlreadyExists,
    // since every unique violation is mapped to it.
    String node_id = UUID.randomUUID().toString();
    return addNode(connection, owner_id, node_id, folder_id, name, description, nodeType, creator_id);
  }

  public String addNode(DbHelper.DbConnection connection, String owner_id, String node_id, String folder_id, String name, String description, short nodeType, String creator_id) throws DriveError
  {
    // A new node starts NOT_INDEXED and not deleted, with the creator also recorded as editor.
    // mClock.now() is read twice, so creation and update time can differ by one tick.
    return addNode(connection, owner_id, node_id, folder_id, name, description, nodeType, DriveIndexStatus.NOT_INDEXED.toCode(), mClock.now(), mClock.now(), false, creator_id, creator_id);
  }

  /**
   * Both 13-argument overloads exist, with the same values in different orders. This one takes
   * index_status, then both timestamps, deleted, creator and editor. The other takes index_status,
   * creator, deleted, editor, then both timestamps. Their type sequences differ, so a call picks
   * its overload by argument types.
   */
  public String addNode(DbHelper.DbConnection connection, final String owner_id, final String node_id, final String folder_id, final String name, final String description, final short nodeType, final short index_status, final long creation_timestamp, final long updated_timestamp, final boolean deleted, final String creator_id, final String editor_id)
      throws DriveError
  {
    return addNode(connection, owner_id, node_id, folder_id, name, description, nodeType, index_status, creator_id, deleted, editor_id, creation_timestamp, updated_timestamp);
  }

  /**
   * Runs on the caller's connection and never commits or rolls back. The transaction belongs to
   * the caller. Returns the node_id it was given.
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
              // Setters follow the column list of the INSERT, not the method signature: node_type
              // comes before description here. index_status is a short but is bound with setInt.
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
      // Every unique-constraint violation is reported as a name clash for name, whichever unique
      // key was hit. The two prefixes cover the wording two database engines use for it. Any other
      // integrity violation, such as a foreign key or not-null failure, stays a DriveDbException.
      if (e.getMessage().startsWith("integrity constraint violation: unique constraint or index violation;")
          || e.getMessage().startsWith("Duplicate entry"))
      {
        throw new DriveNameAlreadyExists(name);
      }
      throw new DriveDbException(e);
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  public void upsertNode(DbHelper.DbConnection connection, final String owner_id, final String node_id, final String folder_id, final String name, final String description, final short driveNodeType, final String creator_id, final boolean deleted, final String editor_id, final long creation_timestamp, final long updated_timestamp)
      throws SQLException, DriveError
  {
    // Looks the node up by owner and id, with no version and no requester. An empty container
    // decides between insert and update.
    final Container node = getNode(connection, owner_id, node_id, Optional.<Integer>empty(), Optional.<String>empty());
    if (node.isEmpty())
    {
      try
      {
        addNode(connection, owner_id, node_id, folder_id, name, description, driveNodeType, DriveIndexStatus.NOT_INDEXED.toCode(), creator_id, deleted, editor_id, creation_timestamp, updated_timestamp);
      } catch (DriveNameAlreadyExists e) {
        // A name clash gets exactly one retry, under the name from increamentFileName. If that
        // name is also taken, DriveNameAlreadyExists propagates to the caller.
        addNode(connection, owner_id, node_id, folder_id, FilenameConflictResolver.increamentFileName(name), description, driveNodeType, DriveIndexStatus.NOT_INDEXED.toCode(), creator_id, deleted, editor_id, creation_timestamp, updated_timestamp);
      }

    }
    else
    {
      // The row is matched on node_id alone, not on owner_id, and node_type is never changed.
      // index_status is always reset to NOT_INDEXED, so any update sends the node back for
      // indexing.
      mDbHelper.executeQuery(connection, "UPDATE drive.node SET folder_id=?,name=?,description=?,index_status=?,deleted=?,creator_id=?,editor_id=?,creation_timestamp=?,updated_timestamp=? WHERE node_id = ?", new DbHelper.ParametersFactory()
          {
            @Override
            public int init(PreparedStatement preparedStatement) throws SQLException
            {
              int i = 1;
              preparedStatement.setString(i++, folder_id);
              preparedStatement.setString(i++, name);
              preparedStatement.setString(i++, description);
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
                // The callback runs once per row and each row overwrites out. With several
                // references for the node, the last row read is returned.
                out.set(info);
                return null;
              }
            });
    return Optional.of(out.get());

  }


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
                // Several rows for the same conversation and message leave the last one read in
                // out.
                out.set(rs.getString("NODE_ID"));
                return null;
              }
            });
    return Optional.of(out.get());
  }


  public String addFolderChatAttachmentReference(final String nodeId, final String conversationId)
      throws DriveDbException
  {
    try
    {
      // executeTransactionQuery runs the insert on its own, outside any caller's transaction. The
      // reference time is read from mClock when parameters are bound.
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
      // Returns the nodeId passed in; nothing is generated here.
      return nodeId;
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  public String addFileChatAttachmentReference(final String nodeId, final String conversationId, final String messageId)
      throws DriveDbException
  {
    try
    {
      // Inserted in its own transaction, with the timestamp from mClock.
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

  public Optional<String> getChatConversationFolderIdForUser(final String conversationId, final String accountId)
      throws SQLException
  {
    final AtomicReference<String> out     = new AtomicReference<>();

    // The join to drive.node keeps only folders owned by accountId. LIMIT 1 returns a single one
    // even if the conversation has several for that owner.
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

  public List<String> getChatConversationFolderIds(final String conversationId)
      throws SQLException
  {
    // Not filtered by owner: every folder referenced by the conversation is returned. The list is
    // empty when there are none.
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
      return mDbHelper.buildGlobalIterator(sLIST_ROOTS,
                           new DbHelper.ParametersFactory()
                           {
                             @Override
                             public int init(PreparedStatement preparedStatement) throws SQLException
                             {
                               // Only the requesting user's uuid is bound, so init returns 2.
                               preparedStatement.setString(1, user.getUuid());
                               return 2;
                             }
                           },
                           new DbHelper.ResultSetFactory<Container>()
                           {
                             @Override
                             public Container create(ResultSetHelper rs, DbHelper.DbConnection connection) throws Exception
                             {
                               // OWNER_ID is read with getString rather than getNonnullString and
                               // is wrapped in Optional.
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
                                               // These six values must line up with the
                                               // placeholders left once buildListNodesQuery has
                                               // filled the tokens. The order is the custom-join
                                               // user, the owner, the Folder and File type codes,
                                               // then folder_id twice.
                                               int i = 1;
                                               preparedStatement.setString(i++, requester.getUuid());
                                               preparedStatement.setString(i++, owner.getUuid());
                                               preparedStatement.setShort(i++, DriveNodeType.Folder.toShort());
                                               preparedStatement.setShort(i++, DriveNodeType.File.toShort());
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

  public Iterator<Container> listNodes(final DriveUser requester, final DriveUser owner, final String folder_id, final Optional<Integer> offsetOpt, final int limit, final Collection<SortBy> sortOpt) throws DriveDbException
  {
    // An empty offset means paging starts at 0.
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
                                        // limit is bound before offset. That order must follow the
                                        // placeholder order of the expanded _OFFSET_LIMIT_ clause.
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

  public Container getNode(DbHelper.DbConnection connection, final String ownerId, final String item_id, final Optional<Integer> version, final Optional<String> requesterId) throws SQLException
  {
    // With a version, the node is joined to that exact revision and a missing revision yields no
    // row. Without one, the current revision is joined through the token.
    if (version.hasValue())
    {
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
          // The bind order must match the placeholders in the SQL after token expansion. item_id
          // goes twice to the recursive root lookup (its start node and starting_node_id). The
          // requester id follows only when present, then version, ownerId and item_id.
          // getNodeSearch gets the same requesterId, and the two must agree or every later index
          // shifts by one.
          int i = 1;
          preparedStatement.setString(i++, item_id);
          preparedStatement.setString(i++, item_id);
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


}
