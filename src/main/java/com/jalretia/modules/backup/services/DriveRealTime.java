/*
 * Turns drive node events into backup scans while running: start registers this object with the
 * drive observer manager and stop unregisters it, so events reach it only while it is registered.
 * For each event it checks the real-time scanner setting, that a node id is present and that the
 * node's owner lives on the local server, then for four event types queues an ItemScanOperation
 * covering that single drive item. Queueing failures are logged and dropped rather than thrown to
 * the caller.
 */
package com.jalretia.modules.backup.services;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.backup.operations.scan.ItemScanOperation;
import com.jalretia.modules.backup.operations.scan.ItemScanOperationFactory;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserver;
import com.jalretia.modules.drive.server.DriveObserverManager;

import java.util.Collections;
import java.util.Iterator;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DriveRealTime implements Service, DriveObserver
{
  private final DriveObserverManager      mDriveObserverManager;
  private final OperationManager          mOperationManager;
  private final ItemScanOperationFactory  mItemScanOperationFactory;
  private final Provisioning              mProvisioning;
  private final ServerConfig              mServerConfig;
  private final MailboxManager            mailboxManager;

  @Inject
  public DriveRealTime(
    DriveObserverManager       driveObserverManager,
    OperationManager           operationManager,
    ItemScanOperationFactory   itemScanOperationFactory,
    Provisioning               provisioning,
    ConfigProvider             configProvider,
    MailboxManager             mailboxManager
  )
  {
    mDriveObserverManager     = driveObserverManager;
    mOperationManager         = operationManager;
    mItemScanOperationFactory = itemScanOperationFactory;
    mProvisioning             = provisioning;
    mServerConfig             = configProvider.getServerConfig();
    this.mailboxManager = mailboxManager;
  }



  @Override
  public void start()
    throws ServiceStartException
  {
    mDriveObserverManager.registerObserver(this);
  }

  @Override
  public void stop()
  {
    mDriveObserverManager.unregisterObserver(this);
  }

  @Override
  public void onNodeEvent(
    Optional<DriveNodeId>    nodeId,
    Iterator<DriveShareTarget> users,
    Container container,
    DriveEventType type,
    Optional<DriveRequestId> operationId)
  {
    // The scanner setting is re-read on every event, so toggling it takes effect without
    // restarting this service.
    final boolean realTimeSupport = mServerConfig.isRealTimeScannerEnabled(mProvisioning.getLocalServer() );
    // The short-circuit order matters: nodeId.getValue() is reached only after hasValue() has
    // confirmed a value is present.
    if( !realTimeSupport || !nodeId.hasValue() || !mProvisioning.onLocalServer( nodeId.getValue().getOwner().getAccount() ) )
    {
      return;
    }

    final DriveNodeId node = nodeId.getValue();
    // Event types other than the four listed below fall through the switch and do nothing.
    switch(type)
    {
      case Mark_For_Deletion:
      case Share:
      case NewContent:
      case Delete:
        // The owner's name fills both the second and fourth arguments; the mailbox id comes from a
        // lookup wrapped in Try, so a lookup that throws yields -1 instead of an exception.
        ItemScanOperation op = mItemScanOperationFactory.create(
          "DriveNotifier",
          node.getOwner().getName(),
          node.getOwner().getUuid(),
          node.getOwner().getName(),
          Try.of(() -> mailboxManager.getMailboxByAccount(node.getOwner().getAccount())).map(Mailbox :: getId).orElse(-1),
          Collections.singleton( new BackupDriveItemId(node.getOwner().getUuid(),node.getUuid()) ));
        try
        {
          mOperationManager.queueOperation(op);
        } catch (UnableToQueueOperationError unableToQueueOperationError)
        {
          ZELog.drive.warn("Cannot queue real time operation: "+unableToQueueOperationError.getMessage());
          ZELog.drive.debug(ZEUtils.exceptionToString(unableToQueueOperationError));
        }
        break;
    }
  }
}
