package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.Objects;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.Provisioning;

/**
 * The account that owns an item a device names: the mailbox's own account for a plain id, the
 * owner of the shared folder for an id carrying a mount point.
 */
public class MountpointResolver
{
  private final Provisioning mProvisioning;

  @Inject
  public MountpointResolver(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  /**
   * @throws IllegalArgumentException when the id cannot be parsed
   * @return the owner, or null when the mount point or its owner cannot be found
   */
  public Account resolve(Mailbox mailbox, String id)
  {
    return resolve(mailbox, ItemId.fromString(id));
  }

  public Account resolve(Mailbox mailbox, ItemId itemId)
  {
    if (!itemId.hasMountpoint())
    {
      return mailbox.getAccount();
    }
    try
    {
      Mountpoint mountpoint = mailbox.getMountpointById(mailbox.newOperationContext(), itemId.getMountpointId());
      return mProvisioning.getAccountById(mountpoint.getOwnerId());
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /**
   * Whether both ids name items of the same account.
   */
  public boolean checkSameAccount(Mailbox mailbox, String first, String second)
  {
    Account firstAccount = resolve(mailbox, first);
    Account secondAccount = resolve(mailbox, second);
    return firstAccount != null && secondAccount != null && Objects.equals(firstAccount.getId(), secondAccount.getId());
  }
}
