/*
 * Stands for an account acting from the console. Its identity and groups come from the account,
 * and outgoing containers are not delivered but collected in a list that getContainers returns. It
 * has no session, ignores setSessionUuid and cannot bypass ACLs.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Collection;

import org.openzal.zal.Account;

public class DriveConsoleUser implements DriveUser
{
  private final Account          mAccount;
  private final AccountConfig    mAccountConfig;
  private       ContainerListContainer mContainers;


  public DriveConsoleUser(Account account, AccountConfig accountConfig)
  {
    mAccount = account;
    mAccountConfig = accountConfig;
    mContainers = new ContainerListContainer();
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
  public void send(
    DriveSessionManager manager,
    Container container,
    Optional<DriveRequestId> operationId
  )
  {
    // The manager and operation id are ignored; each container is appended in arrival order to the
    // same list, which is handed out by reference.
    mContainers.add(container);
  }

  public ContainerListContainer getContainers()
  {
    return mContainers;
  }

  @Override
  public Collection<String> getInheritedUuids()
  {
    return mAccount.getGroups();
  }

  @Override
  public Optional<String> getSessionUuid()
  {
    return Optional.empty();
  }

  @Override
  public boolean bypassAcl()
  {
    return false;
  }

  @Override
  public void setSessionUuid(String sessionUuid)
  {
  }

  @Override
  public Container getCapabilities()
  {
    // Built fresh on each call from the account config, so it reflects the current maximum file
    // size and public-link setting.
    ContainerImpl capabilities = new ContainerImpl();
    capabilities.putLong("maxFileSize", mAccountConfig.getDriveMaxFileSize(mAccount));
    capabilities.putBoolean("sharePublicLinkEnabled", mAccountConfig.getSharePublicLinkEnabled(mAccount));
    return capabilities;
  }
}
