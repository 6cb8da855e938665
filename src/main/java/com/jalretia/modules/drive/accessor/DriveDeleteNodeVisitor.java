package com.jalretia.modules.drive.accessor;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.preview.DrivePreviewAccessor;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.utils.DeepCopy;

import org.openzal.zal.MailboxData;

/**
 * Deletes for good each node it visits: the users who see the node, and the services watching
 * drive (the index among them), are told first; then the content of every version leaves its
 * store, the preview goes, and last the node row goes, leaving a tombstone. A node that fails is
 * logged and the walk goes on.
 */
public class DriveDeleteNodeVisitor implements DriveVisitor<Container>
{
  private final DriveStatements           mDriveStatements;
  private final DriveStoreProvider        mDriveStoreProvider;
  private final DrivePreviewAccessor      mDrivePreviewAccessor;
  private final DriveObserverManager      mDriveObserverManager;
  private final DriveUserFactory          mDriveUserFactory;
  private final DriveUser                 mRequester;
  private final Optional<DriveRequestId>  mRequestId;
  private       int                       mDeletedNodes;

  @Inject
  public DriveDeleteNodeVisitor(
    DriveStatements driveStatements,
    DriveStoreProvider driveStoreProvider,
    DrivePreviewAccessor drivePreviewAccessor,
    DriveObserverManager driveObserverManager,
    DriveUserFactory driveUserFactory,
    @Assisted DriveUser requester,
    @Assisted Optional<DriveRequestId> requestId
  )
  {
    mDriveStatements = driveStatements;
    mDriveStoreProvider = driveStoreProvider;
    mDrivePreviewAccessor = drivePreviewAccessor;
    mDriveObserverManager = driveObserverManager;
    mDriveUserFactory = driveUserFactory;
    mRequester = requester;
    mRequestId = requestId;
    mDeletedNodes = 0;
  }

  @Override
  public void visit(Container node)
  {
    try
    {
      DriveNodeId nodeId = DriveNodeId.fromString(node.getString("ownerId"), node.getString("nodeId"), mDriveUserFactory);

      // The users who see the node are found through its shares, so they are told while it exists.
      mDriveObserverManager.fireEvent(Optional.of(nodeId), mRequestId, DeepCopy.cloneContainer(node), DriveEventType.Delete);

      MailboxData mailboxData = new MailboxData(nodeId.getOwner().getUuid());
      for (Container version : mDriveStatements.getAllVersions(nodeId.getUuid()))
      {
        mDriveStoreProvider.get(version.getString("volumeId"))
                           .delete(mailboxData, DriveItemData.of(nodeId.getUuid(), version.getInt("version")))
                           .syncAndGet();
      }
      mDrivePreviewAccessor.deletePreview(nodeId);
      mDriveStatements.deleteNode(nodeId.getUuid(), nodeId.getOwner().getUuid());
      mDeletedNodes++;
    }
    catch (Exception e)
    {
      ZELog.drive.err("Unable to delete node " + node.optString("nodeId", "") + ": " + ZEUtils.exceptionToString(e));
    }
  }

  @Override
  public boolean continueVisit()
  {
    return true;
  }

  @Override
  public void endVisit()
  {
    ZELog.drive.debug("[requester=" + mRequester.getName() + "] - Deleted " + mDeletedNodes + " nodes");
  }
}
