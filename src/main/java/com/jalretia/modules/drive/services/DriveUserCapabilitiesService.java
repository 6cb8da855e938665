/*
 * Pushes updated Drive capabilities to users whenever the maximum file size or the public-link
 * setting changes. Once start registers it, each instance-level change is routed by the changed
 * object's config type. A COS change reaches local accounts using that COS, or having none when it
 * is the default COS. A global change reaches every local account, and an account change reaches
 * that account when it is local. Domain, server, delegated and distribution-list changes, and
 * attribute-level updates, send nothing.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Arrays;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;

@Singleton
public class DriveUserCapabilitiesService implements Service,
    ConfigListener<Object> {
  private final ConfigListenerManager mConfigListenerManager;
  private final DriveSessionManager   mDriveSessionManager;
  private final Provisioning          mProvisioning;
  private final DriveUserFactory      mDriveUserFactory;
  private final AttributeList         mAttributeList;

  @Inject
  public DriveUserCapabilitiesService(
      ConfigListenerManager configListenerManager,
      DriveSessionManager driveSessionManager,
      Provisioning provisioning,
      DriveUserFactory driveUserFactory,
      AttributeList attributeList
  ) {
    mConfigListenerManager = configListenerManager;
    mDriveSessionManager = driveSessionManager;
    mProvisioning = provisioning;
    mDriveUserFactory = driveUserFactory;
    mAttributeList = attributeList;
  }

  @Override
  public void start()
      throws ServiceStartException {
    mConfigListenerManager.registerOnAttribute(this, Arrays
        .asList(mAttributeList.driveMaxFileSize, mAttributeList.driveSharePublicLinkEnabled));
  }

  @Override
  public void stop() {
    mConfigListenerManager.unregister(this);
  }

  /**
   * Attribute-level notifications are ignored; only the per-instance variant below acts.
   */
  @Override
  public void update(Attribute attribute, Object newValue, Object oldValue) {
  }

  @Override
  public void update(AttributeInstanceId attributeInstanceId, Object newValue,
      Object oldValue) {
    ObjectId objectId = attributeInstanceId.getObjectId();
    switch (objectId.getConfigType()) {
      case cos: {
        final String cosId = attributeInstanceId.getObjectId().getId();
        // Whether the changed COS is named default decides if accounts with no COS set are
        // notified too.
        final boolean isDefaultCos = mProvisioning.getCosById(cosId).getName().equals("default");
        // Every local account is visited and AccountVisitorInCos filters them. A change to the
        // default COS reaches accounts with no COS id and those whose COS id equals it, while a
        // change to any other COS reaches only accounts whose COS id matches.
        mProvisioning
            .visitAllLocalAccountsNoDefaults(new AccountVisitorInCos(cosId, isDefaultCos));
        break;
      }
      case global: {
        mProvisioning.visitAllLocalAccountsNoDefaults(new AccountVisitor());
        break;
      }
      case account: {
        final Account account = mProvisioning.assertAccountById(objectId.getId());
        // Accounts that are not local are skipped.
        if (account.isLocalAccount()) {
          new AccountVisitor().visit(account);
        }
        break;
      }
      case domain:
      case server:
      case delegated:
      case distributionList:
        break;
    }
  }

  /**
   * Filters visited accounts by COS, using the id and the default flag fixed at construction.
   */
  private class AccountVisitorInCos implements SimpleVisitor<Account> {
    private final String  mCosId;
    private final boolean mIsDefaultCos;

    public AccountVisitorInCos(String cosId, boolean isDefaultCos) {
      mCosId = cosId;
      mIsDefaultCos = isDefaultCos;
    }

    @Override
    public void visit(Account entry) {
      // if it's the default cos but the account has a cos set, ignore it
      if (entry.getCOSId() == null && mIsDefaultCos ||
          (entry.getCOSId() != null && entry.getCOSId().equals(mCosId))) {
        sendCapabilities(entry);
      }
    }
  }

  /**
   * Unfiltered visitor, used for global changes and for a single local account.
   */
  private class AccountVisitor implements SimpleVisitor<Account> {
    @Override
    public void visit(Account entry) {
      sendCapabilities(entry);
    }
  }

  /**
   * Builds the Drive user for the account, takes its capability container, marks it with type
   * UserCapabilities and sends it through DriveSessionManager for that user.
   */
  private void sendCapabilities(Account account) {
    DriveZimbraAccount user = mDriveUserFactory.createFromZimbraAccount(account);
    Container container = user.getCapabilities();
    container.putString("type", "UserCapabilities");
    mDriveSessionManager.send(user, container);
  }

}
