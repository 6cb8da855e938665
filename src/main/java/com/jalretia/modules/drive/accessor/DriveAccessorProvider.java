package com.jalretia.modules.drive.accessor;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUserType;
import com.jalretia.modules.drive.DriveZimbraAccount;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Picks the accessor for the nodes of an owner: the local one when the owner's mailbox lives on
 * this server, the remote one, which forwards to the owner's server, otherwise. Links, groups and
 * server targets are served locally.
 */
@Singleton
public class DriveAccessorProvider
{
  private final Provider<LocalDriveAccessor>  mLocalDriveAccessorProvider;
  private final Provider<RemoteDriveAccessor> mRemoteDriveAccessorProvider;
  private final Provisioning                  mProvisioning;

  @Inject
  public DriveAccessorProvider(
    Provider<LocalDriveAccessor> localDriveAccessorProvider,
    Provider<RemoteDriveAccessor> remoteDriveAccessorProvider,
    Provisioning provisioning
  )
  {
    mLocalDriveAccessorProvider = localDriveAccessorProvider;
    mRemoteDriveAccessorProvider = remoteDriveAccessorProvider;
    mProvisioning = provisioning;
  }

  public DriveAccessor get(DriveNodeId nodeId)
  {
    return get(nodeId.getOwner());
  }

  public DriveAccessor get(DriveShareTarget owner)
  {
    if (isLocal(owner))
    {
      return mLocalDriveAccessorProvider.get();
    }
    return mRemoteDriveAccessorProvider.get();
  }

  private boolean isLocal(DriveShareTarget owner)
  {
    if (owner instanceof DriveZimbraAccount)
    {
      return ((DriveZimbraAccount) owner).isLocalAccount();
    }
    if (owner.getType() == DriveUserType.Account)
    {
      Account account = mProvisioning.getAccountById(owner.getUuid());
      return account == null || mProvisioning.onLocalServer(account);
    }
    return true;
  }
}
