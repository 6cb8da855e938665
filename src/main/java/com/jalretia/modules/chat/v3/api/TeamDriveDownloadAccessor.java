/*
 * Public methods locate the attachment the same way through attachment(): a database lookup by
 * conversation and message gives the node uuid, which is paired with the drive account of the
 * owner passed in. fileInfo then reads the node's metadata and openFile opens its content, each
 * acting as a sudo user of the node's owner. Drive errors are logged and turned into an empty
 * result, while SQLException from the lookup reaches the caller.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.LocalDriveAccessor;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveStatements;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.InputStream;
import java.sql.SQLException;

import org.openzal.zal.Account;

/**
 * Reads the drive file attached to a chat message. The file lives in the drive of the user who
 * sent it, in the folder of the conversation, and the message id leads to it.
 */
public class TeamDriveDownloadAccessor
{
  /**
   * What a download needs to know about the file before sending it.
   */
  public static class DriveFileInfo
  {
    /**
     * Kept so that a later openFile call can refer to the same node.
     */
    private final DriveNodeId mDriveNodeId;
    private final String      mFilename;
    private final String      mMimeType;
    /**
     * Taken from the "size" value that the drive info reports.
     */
    private final long        mSize;

    public DriveFileInfo(DriveNodeId driveNodeId, String filename, String mimeType, long size)
    {
      mDriveNodeId = driveNodeId;
      mFilename = filename;
      mMimeType = mimeType;
      mSize = size;
    }

    public DriveNodeId getDriveNodeId()
    {
      return mDriveNodeId;
    }

    public String getFilename()
    {
      return mFilename;
    }

    public String getMimeType()
    {
      return mMimeType;
    }

    public long getSize()
    {
      return mSize;
    }
  }

  private final DriveStatements    mDriveStatements;
  private final DriveUserFactory   mDriveUserFactory;
  private final LocalDriveAccessor mLocalDriveAccessor;

  @Inject
  public TeamDriveDownloadAccessor(
    DriveStatements driveStatements,
    DriveUserFactory driveUserFactory,
    LocalDriveAccessor localDriveAccessor
  )
  {
    mDriveStatements = driveStatements;
    mDriveUserFactory = driveUserFactory;
    mLocalDriveAccessor = localDriveAccessor;
  }

  /**
   * Empty when the message has no file or the file cannot be read.
   */
  public Optional<DriveFileInfo> fileInfo(Account owner, String conversationId, String messageId)
    throws SQLException
  {
    // Empty here means the message has no recorded attachment, and no drive call is made.
    final Optional<DriveNodeId> nodeId = attachment(owner, conversationId, messageId);
    if (!nodeId.hasValue())
    {
      return Optional.empty();
    }
    try
    {
      // Acts as the owner that attachment() put into the node id, which is the owner account
      // passed to this method.
      final DriveUser sudoOwner = mDriveUserFactory.sudoUser(nodeId.get().getOwner());
      // The returned container must carry name, mimeType and size; they are read with getString
      // and getLong.
      final Container info = mLocalDriveAccessor.info(sudoOwner, nodeId.get(), Optional.empty(), 7, Optional.empty());
      return Optional.of(new DriveFileInfo(
        nodeId.get(),
        info.getString("name"),
        info.getString("mimeType"),
        info.getLong("size")
      ));
    }
    catch (DriveError e)
    {
      ZELog.chat.err(ZEUtils.exceptionToString(e));
      // After logging, a failed drive read looks to the caller the same as a message without a
      // file.
      return Optional.empty();
    }
  }

  /**
   * Empty when the message has no file or the file cannot be read.
   */
  public Optional<InputStream> openFile(Account owner, String conversationId, String messageId)
    throws SQLException
  {
    final Optional<DriveNodeId> nodeId = attachment(owner, conversationId, messageId);
    if (!nodeId.hasValue())
    {
      return Optional.empty();
    }
    try
    {
      final DriveUser sudoOwner = mDriveUserFactory.sudoUser(nodeId.get().getOwner());
      // The caller receives the open stream and is responsible for closing it.
      return Optional.of(new InputStreamFileReaderWrapper(
        mLocalDriveAccessor.content(sudoOwner, nodeId.get(), Optional.empty())
      ));
    }
    catch (DriveError e)
    {
      ZELog.chat.err(ZEUtils.exceptionToString(e));
      return Optional.empty();
    }
  }

  private Optional<DriveNodeId> attachment(Account owner, String conversationId, String messageId)
    throws SQLException
  {
    // The lookup uses only the conversation and message ids; the owner does not take part in it.
    final Optional<String> nodeUuid = mDriveStatements.getFileChatAttachment(conversationId, messageId);
    if (!nodeUuid.hasValue())
    {
      return Optional.empty();
    }
    // The owner account id only decides whose drive the node id points into.
    final DriveZimbraAccount driveOwner = mDriveUserFactory.createFromZimbraAccountId(owner.getId());
    return Optional.of(new DriveNodeId(driveOwner, nodeUuid.get()));
  }
}
