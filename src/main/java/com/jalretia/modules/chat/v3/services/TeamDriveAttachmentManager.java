/*
 * Links chat conversations to Drive storage for their attachments: it finds or creates an owner's
 * folder for a conversation, renames a conversation's folders, opens preview streams for attached
 * files and sends a preview-ready event to conversation members. Folder and attachment links are
 * read and written through the Drive statements, while new folders are made through the owner's
 * drive accessor acting as a sudo user. Renaming retries with an incremented name on one specific
 * integrity-violation state. For one-to-one conversations the members and folder title come from
 * the conversation id; other conversations need a conversation lookup.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.names.FilenameConflictResolver;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.modules.chat.v3.api.Answer;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.RequestUtils;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.accessor.LocalDriveAccessor;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

public class TeamDriveAttachmentManager {

  private final DriveStatements         mDriveStatements;
  private final TeamReportManager       mTeamReportManager;
  private final EventRouter             mEventRouter;
  private final LocalDriveAccessor      mLocalDriveAccessor;
  private final DriveUserFactory        mDriveUserFactory;
  private final RequestRouter           mRequestRouter;
  private final Provisioning            mProvisioning;
  private final RequestUtils            mRequestUtils;
  private final DriveAccessorProvider   mDriveAccessorProvider;
  private final RoomStatements          mRoomStatements;

  @Inject
  public TeamDriveAttachmentManager(
      DriveStatements driveStatements,
      TeamReportManager teamReportManager,
      EventRouter eventRouter,
      LocalDriveAccessor localDriveAccessor,
      DriveUserFactory driveUserFactory,
      RequestRouter requestRouter,
      Provisioning provisioning,
      RequestUtils requestUtils,
      DriveAccessorProvider driveAccessorProvider,
      RoomStatements roomStatements
  )
  {
    mDriveStatements = driveStatements;
    mTeamReportManager = teamReportManager;
    mEventRouter = eventRouter;
    mLocalDriveAccessor = localDriveAccessor;
    mDriveUserFactory = driveUserFactory;
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mRequestUtils = requestUtils;
    mDriveAccessorProvider = driveAccessorProvider;
    mRoomStatements = roomStatements;
  }

  /**
   * Looks up the file node recorded for this message, asks the local accessor for that node's
   * preview in the owner's drive, and wraps the preview as an InputStream. The result is empty
   * when there is no attachment row or no preview, and also on any exception, which is logged
   * rather than thrown.
   */
  public Optional<InputStream> getAttachmentPreviewStream( String ownerId, String conversationId, String messageId )
  {
    try {
      final Optional<String> fileChatAttachment = mDriveStatements.getFileChatAttachment( conversationId, messageId );
      if( fileChatAttachment.hasValue() )
      {
        final DriveZimbraAccount owner = mDriveUserFactory.createFromZimbraAccountId( ownerId );
        Optional<FileStreamReader> preview = mLocalDriveAccessor.getPreview( owner, new DriveNodeId( owner, fileChatAttachment.get() ) );
        if( preview.hasValue() ) {
          return Optional.of( new InputStreamFileReaderWrapper( preview.get() ) );
        }
      }
    }
    catch( Exception ex )
    {
      ZELog.chat.err(ZEUtils.exceptionToString( ex ) );
    }
    return Optional.empty();
  }

  /**
   * Renames every folder linked to the conversation. The first folder gets the requested name and
   * each later folder gets an incremented form of the name the previous folder actually received,
   * so no two folders are asked for the same name. SQL failures are logged and reported, not
   * thrown, so a failure partway leaves the earlier folders renamed.
   */
  void updateAttachmentFolderName(String conversationId, String name) {
    try {
      String latestName = name;
      final List<String> folderIds = mDriveStatements.getChatConversationFolderIds(conversationId);
      for(String folderId: folderIds) {
        latestName = FilenameConflictResolver
            .increamentFileName(updateFolderName(folderId, latestName));
      }
    } catch (SQLException e) {
      ZELog.chat.err(ZEUtils.exceptionToString(e));
      mTeamReportManager.doReport(e);
    }
  }

  /**
   * Changes only the node name, passing empty for the other node fields, and returns the name that
   * was finally stored.
   */
  private String updateFolderName(String folderId, String name) throws SQLException {
    try {
      mDriveStatements.updateNodeInfo(
          folderId,
          Optional.of(name),
          Optional.empty(),
          Optional.empty(),
          Optional.empty(),
          Optional.empty()
      );
      return name;
    }
    catch( SQLIntegrityConstraintViolationException e )
    {
      // Only this SQL state leads to a retry with an incremented name. The method recurses until
      // an update succeeds, so the returned name can differ from the one passed in. Any other
      // constraint violation is rethrown to the caller.
      if( e.getSQLState().equals("23505") )
      {
        return updateFolderName(folderId, FilenameConflictResolver.increamentFileName(name));
      }
      else
      {
        throw e;
      }
    }
  }

  /**
   * Returns the owner's recorded folder for the conversation if one exists. Otherwise, when
   * createIfMissing is true, it creates a folder and records the link. It returns empty when
   * creation is not requested, or when the group details lookup yields an Answer.
   */
  public Optional<DriveNodeId> getChatAttachmentFolderForUser( String ownerId, String conversationId, boolean createIfMissing )
      throws SQLException, DriveError, TimeoutError, ServiceUnavailableException,
      ContainerDecoderException
  {
    Optional<String> chatConversationFolderId = mDriveStatements.getChatConversationFolderIdForUser(conversationId, ownerId);
    final DriveZimbraAccount owner = mDriveUserFactory.createFromZimbraAccountId( ownerId );
    if( chatConversationFolderId.hasValue() ) {
        return Optional.of( new DriveNodeId( owner, chatConversationFolderId.get() ) );
    }

    if(!createIfMissing) {
      return Optional.empty();
    }
    // The folder is created by a sudo user derived from the owner, while the node ids used here
    // stay tied to the owner.
    DriveUser sudoUser = mDriveUserFactory.sudoUser(owner);
    String title;
    // A one-to-one conversation is titled after the other participant, found from the owner's
    // account id and the conversation id. Other conversations are titled after the room, which
    // needs a details lookup.
    if( TeamUtils.isSingleConversationId(conversationId)) {
      title = TeamUtils.formatAttachmentFolderName( conversationId, TeamUtils.getUserName( mProvisioning, TeamUtils.getBuddy( owner.getAccount().getId(), conversationId  )) );
    }
    else {
      Pair<Optional<Container>, Optional<Answer>> conversationDetails = mRequestUtils.getConversationDetails(conversationId, owner.getAccount().getId(), 9);
      // A present Answer means no folder is created and nothing is recorded.
      if(conversationDetails.getSecond().hasValue()) {
        return Optional.empty();
      }
      title = TeamUtils.formatAttachmentFolderName( conversationId, TeamUtils.getRoomTitle(mProvisioning, conversationDetails.getFirst().get()) );
    }
    // The Rename strategy lets mkdir choose another name when the title is already taken under the
    // root node.
    DriveNodeId folderNodeId = mDriveAccessorProvider
        .get( owner )
        .mkdir( sudoUser, new DriveNodeId( owner, "LOCAL_CHAT_ROOT" ), title, "", DriveNameConflictStrategy.Rename, Optional.empty());

    // Recording the new folder's uuid against the conversation lets the lookup at the top of this
    // method find it on later calls.
    mDriveStatements.addFolderChatAttachmentReference(folderNodeId.getUuid(), conversationId);
    return Optional.of( folderNodeId );
  }

  /**
   * Sends a preview_ready event with the conversation and message ids to each member, flagging for
   * each member whether they have muted the conversation.
   */
  public void notifyPreviewReady(String ownerId, String conversationId, String messageId)
      throws ServiceUnavailableException, TimeoutError, SQLException, ContainerDecoderException {
    Container previewInfo = new ContainerImpl();
    previewInfo.putString("type", "preview_ready");
    previewInfo.putString("conversation_id", conversationId);
    previewInfo.putString("message_id", messageId);

    if( TeamUtils.isSingleConversationId(conversationId)) {
      final Set<String> membersThatHasMutedTheConversation =
          mRoomStatements.getAllUsersThatHasMutedAConversation(conversationId);
      TeamUtils.getMembers(conversationId).forEach(
          (i) -> mEventRouter.notifyEvent(
              new ChatEvent(
                  Optional.empty(),
                  i,
                  3,
                  18,
                  membersThatHasMutedTheConversation.contains(i),
                  previewInfo
              )
          )
      );
    }
    else {
      // Other conversations are resolved with a local getConversation request made as the owner.
      // On any status other than 200, no events are sent and nothing is thrown.
      final Container requestContainer = new ContainerImpl();
      requestContainer.putString("conversation_id", conversationId);

      final Answer answer = mRequestRouter.processRequest(new Request(
          mProvisioning.getLocalServer().getName(),
          mProvisioning.getLocalServer().getName(), ownerId,
          18, "getConversation",
          false,
          requestContainer
      ));
      if(answer.getHttpStatus() == 200) {
        // The muted set is read once before the loop, so each member check is a set lookup.
        final Set<String> membersThatHasMutedTheConversation =
            mRoomStatements.getAllUsersThatHasMutedAConversation(conversationId);
        answer.getBody().getListContainer("members").forEach(
            (i) -> mEventRouter.notifyEvent(
                new ChatEvent(
                    Optional.empty(),
                    i.getString("user_id"),
                    3,
                    18,
                    membersThatHasMutedTheConversation.contains(i.getString("user_id")),
                    previewInfo
                )
            )
        );
      }
    }
  }
}
