/*
 * Builds Drive principals from provisioning lookups. Mixed methods try an id before a name and an
 * account before a group, and some fall back to an anonymous user for names that resolve to
 * neither. Account principals also get the account config from ConfigProvider.
 */
package com.jalretia.modules.drive;

import com.google.inject.Inject;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchGroupException;

public class DriveUserFactory {

  private final Provisioning mProvisioning;
  private final ConfigProvider mConfigProvider;

  @Inject
  public DriveUserFactory(Provisioning provisioning, ConfigProvider configProvider) {
    this.mProvisioning = provisioning;
    this.mConfigProvider = configProvider;
  }

  public DriveUser sudoUser(DriveUser driveUser) {
    return new DriveSudoUser(driveUser);
  }

  public DriveZimbraAccount createFromZimbraAccountId(String accountId)
      throws NoSuchAccountException {
    // assertAccountById throws NoSuchAccountException instead of returning null, which the
    // fallback methods rely on.
    Account account = mProvisioning.assertAccountById(accountId);
    return createFromZimbraAccount(account);
  }

  public DriveZimbraAccount createFromZimbraAccountName(String name) throws NoSuchAccountException {
    Account account = mProvisioning.assertAccountByName(name);
    return createFromZimbraAccount(account);
  }

  public DriveZimbraGroup createFromZimbraGroupName(String name) throws NoSuchGroupException {
    return new DriveZimbraGroup(mProvisioning.assertGroupByName(name));
  }

  public DriveZimbraGroup createFromZimbraGroupId(String id) throws NoSuchGroupException {
    return new DriveZimbraGroup(mProvisioning.assertGroupById(id));
  }

  public DriveZimbraAccount createFromZimbraAccount(Account account) throws NoSuchAccountException {
    return new DriveZimbraAccount(account, mConfigProvider.getAccountConfig());
  }

  /**
   * Tries the string as an id, then as a name; if both fail, the name lookup's exception
   * propagates.
   */
  public DriveZimbraAccount createFromZimbraAccountIdOrName(
      String account
  ) throws NoSuchAccountException {
    try {
      return this.createFromZimbraAccountId(account);
    } catch (NoSuchAccountException e) {
      return this.createFromZimbraAccountName(account);
    }
  }

  public DriveZimbraGroup createFromZimbraGroupIdOrName(
      String group
  ) throws NoSuchGroupException {
    try {
      return this.createFromZimbraGroupId(group);
    } catch (NoSuchGroupException e) {
      return this.createFromZimbraGroupName(group);
    }
  }

  public DriveAnonymousUser createAnonymousUser(String name) {
    return new DriveAnonymousUser(name);
  }

  public DriveAnonymousUser createAnonymousUser(String name, String secret) {
    return new DriveAnonymousUser(name, secret);
  }

  /**
   * Falls back to an anonymous user with the given name when no account or group matches.
   */
  public DriveShareTarget create(String name) {
    try {
      return createFromZimbraAccountOrGroupIdOrName(name);
    } catch (final NoSuchAccountException e) {
      return new DriveAnonymousUser(name);
    }

  }

  /**
   * Never resolves groups; any unknown string becomes an anonymous user.
   */
  public DriveUser createFromZimbraAccountIdOrNameOrAnonymous(String name) {
    try {
      return createFromZimbraAccountIdOrName(name);
    } catch (final NoSuchAccountException e) {
      return new DriveAnonymousUser(name);
    }
  }

  public DriveShareTarget createFromZimbraAccountOrGroupIdOrName(
      String name
  ) throws NoSuchAccountException {
    try {
      return createFromZimbraAccountIdOrName(name);
    } catch (NoSuchAccountException e) {
      try {
        return createFromZimbraGroupIdOrName(name);
      } catch (final NoSuchGroupException ignored) {
      }
      // A missing group is reported as a missing account, so callers catch one exception type.
      throw new NoSuchAccountException(name);
    }

  }

  /**
   * Like createFromZimbraAccountOrGroupIdOrName but with id lookups only, so names are never
   * tried.
   */
  public DriveShareTarget createFromZimbraAccountOrGroupId(
      String id
  ) throws NoSuchAccountException {
    try {
      return createFromZimbraAccountId(id);
    } catch (NoSuchAccountException e) {
      try {
        return createFromZimbraGroupId(id);
      } catch (final NoSuchGroupException ignored) {
      }
      throw new NoSuchAccountException(id);
    }

  }

}
