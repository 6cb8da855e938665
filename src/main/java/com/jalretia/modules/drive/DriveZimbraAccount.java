/*
 * Adapts a mail account to DriveUser. Identity, name and inherited ids are read from the account
 * on each call. Capabilities are built fresh from AccountConfig each time, so they follow
 * configuration changes. The only mutable state is the session uuid, which starts empty and is set
 * by setSessionUuid.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Collection;
import java.util.Objects;

import org.openzal.zal.Account;

/**
 * A user backed by a mail account. Its uuid is the account id, so two instances of one account
 * are equal; the session uuid, once set, names the client session the requests come from.
 */
public class DriveZimbraAccount implements DriveUser
{
  private final Account          mAccount;
  private final AccountConfig    mAccountConfig;
  /**
   * Not final: it starts empty and setSessionUuid replaces it; no method here clears it again.
   */
  private       Optional<String> mSessionUuid;

  public DriveZimbraAccount(Account account, AccountConfig accountConfig)
  {
    mAccount = account;
    mAccountConfig = accountConfig;
    mSessionUuid = Optional.empty();
  }

  public Account getAccount()
  {
    return mAccount;
  }

  /**
   * Whether the mailbox of the account lives on this server.
   */
  public boolean isLocalAccount()
  {
    return mAccount.isLocalAccount();
  }

  @Override
  public DriveUserType getType()
  {
    return DriveUserType.Account;
  }

  @Override
  public String getUuid()
  {
    return mAccount.getId();
  }

  @Override
  public String getName()
  {
    return mAccount.getName();
  }

  @Override
  public void send(DriveSessionManager driveSessionManager, Container container, Optional<DriveRequestId> requestId)
  {
    // Unlike DriveZimbraGroup, this passes a fourth argument, true, to the session manager.
    driveSessionManager.send(this, container, requestId, true);
  }

  @Override
  public Collection<String> getInheritedUuids()
  {
    // The inherited uuids are whatever the account's getGroups returns.
    return mAccount.getGroups();
  }

  @Override
  public Optional<String> getSessionUuid()
  {
    return mSessionUuid;
  }

  @Override
  public boolean bypassAcl()
  {
    // Returning false means an account is never exempt from ACL checks.
    return false;
  }

  @Override
  public void setSessionUuid(String sessionUuid)
  {
    mSessionUuid = Optional.of(sessionUuid);
  }

  @Override
  public Container getCapabilities()
  {
    // A new container on every call; for example, maxFileSize is whatever AccountConfig reports
    // for this account right now.
    ContainerImpl capabilities = new ContainerImpl();
    capabilities.putLong("maxFileSize", mAccountConfig.getDriveMaxFileSize(mAccount));
    capabilities.putBoolean("sharePublicLinkEnabled", mAccountConfig.getSharePublicLinkEnabled(mAccount));
    return capabilities;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    // Only the uuid is compared, so instances with different session uuids or configs for the same
    // account are equal.
    return Objects.equals(getUuid(), ((DriveZimbraAccount) o).getUuid());
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(getUuid());
  }

  @Override
  public String toString()
  {
    return "DriveZimbraAccount{" + getName() + "/" + getUuid() + "}";
  }
}
