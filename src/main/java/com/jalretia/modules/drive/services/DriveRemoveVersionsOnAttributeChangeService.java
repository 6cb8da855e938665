/*
 * Reacts to changes of the two Drive version-limit attributes by scheduling a cleanup ten minutes
 * later that removes expired and then excessive Drive versions. One timer reference, mActivity, is
 * shared by start, stop and the inner listener. Each detected change cancels the pending run and
 * schedules a new one, so a burst of changes yields one cleanup ten minutes after the last. A
 * change on an account cleans only that account, while any other change sweeps every local
 * account.
 */
package com.jalretia.modules.drive.services;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManagerStandard;
import com.jalretia.modules.core.annotations.TestInjectFake;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.LocalDriveAccessor;
import com.jalretia.modules.drive.exceptions.DriveError;

import java.time.Duration;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Listens on some attributes to remove versions. When there is a change we wait some minutes
 * before launching the check of expired versions.
 */
@Singleton
public class DriveRemoveVersionsOnAttributeChangeService implements Service {
  private final ActivityManager  mActivityManager;
  private final Provisioning     mProvisioning;
  private final LocalDriveAccessor  mLocalDriveAccessor;
  private final DriveUserFactory mDriveUserFactory;
  private final AttributeList    mAttributeList;
  private final ConfigListenerManagerStandard mConfigListenerManagerStandard;
  private final ConfigListener                mConfigListener;
  /**
   * The one pending cleanup timer. It is null until something schedules a run, and it is replaced
   * on every reschedule, so only the newest run can be cancelled through it.
   */
  private       ActivityTimer                 mActivity;

  /**
   * Debounce delay of 600,000 ms. The log messages divide it by 60,000 to print 10 minutes.
   */
  private final long ATTRIBUTE_CHANGES_TIMESPAN = Duration.ofMinutes(10).toMillis();

  @Inject
  public DriveRemoveVersionsOnAttributeChangeService(
      @TestInjectFake ActivityManager activityManager,
      Provisioning provisioning,
      LocalDriveAccessor localDriveAccessor,
      DriveUserFactory driveUserFactory,
      AttributeList attributeList,
      ConfigListenerManagerStandard configListenerManagerStandard
  ) {
    mActivityManager = activityManager;
    mLocalDriveAccessor = localDriveAccessor;
    mProvisioning = provisioning;
    mDriveUserFactory = driveUserFactory;
    mConfigListenerManagerStandard = configListenerManagerStandard;
    mAttributeList = attributeList;
    mConfigListener = new VersionAttributeChangeListener();
    mActivity = null;
  }

  /**
   * Schedules a full sweep only when an earlier timer reference is still held, which stop leaves
   * in place when it cancelled a run that had not yet fired. The attribute listener is registered
   * in either case.
   */
  @Override
  public void start()
      throws ServiceStartException {
    if (mActivity != null) {
      mActivity = mActivityManager.scheduleActivity(
          () -> mProvisioning.visitAllLocalAccounts(account -> {
            triggerExpiredVersionsRemovalForAccount(account);
          }),
          ATTRIBUTE_CHANGES_TIMESPAN,
          "Remove Expired Versions Service"
      );
    }
    mConfigListenerManagerStandard
        .registerOnAttribute(mConfigListener,
            ImmutableList.of(mAttributeList.driveMaxVersionNumber,
                mAttributeList.driveMaxVersionRetentionDays
            )
        );
  }

  @Override
  public void stop() {
    // Unregistering first means no attribute change arriving after stop schedules a new run.
    mConfigListenerManagerStandard.unregister(mConfigListener);
    // A run still pending is cancelled and kept, so start schedules it again; one already run is
    // forgotten.
    if (mActivity != null && !mActivity.cancel()) {
      mActivity = null;
    }
  }

  /**
   * Receives changes of the two attributes as Long values. Both update variants cancel whatever
   * run is pending before scheduling a replacement, which gives the debounce.
   */
  private class VersionAttributeChangeListener implements ConfigListener<Long> {
    @Override
    public void update(Attribute attribute, Long newValue, Long oldValue) {
      if (mActivity != null) {
        mActivity.cancel();
      }
      ZELog.drive.info(
          "Drive versions attribute changes detected, performing local cleanup in " +
              ATTRIBUTE_CHANGES_TIMESPAN / (60 * 1000) +
              " minutes");
      // The new timer overwrites mActivity, so a later change or stop acts on this run.
      mActivity = mActivityManager.scheduleActivity(
          () -> mProvisioning.visitAllLocalAccounts(account -> {
            triggerExpiredVersionsRemovalForAccount(account);
          }),
          ATTRIBUTE_CHANGES_TIMESPAN,
          "Remove Expired Versions Service"
      );
    }

    @Override
    public void update(AttributeInstanceId attributeInstanceId, Long newValue, Long oldValue) {
      // The pending run is cancelled whatever its scope, so an account-level change replaces a
      // pending global sweep with a single-account cleanup.
      if (mActivity != null) {
        mActivity.cancel();
      }
      // Only account-scoped changes narrow the cleanup. Every other config type falls through to a
      // sweep of all local accounts.
      if (attributeInstanceId.getObjectId().getConfigType().equals(ConfigType.account)) {
        ZELog.drive.info(
            "Drive versions attribute changes detected for account " +
                attributeInstanceId.getObjectId().getId() +
                ", performing cleanup in " +
                ATTRIBUTE_CHANGES_TIMESPAN / (60 * 1000) +
                " minutes");

        mActivity = mActivityManager
            .scheduleActivity(
                () -> {
                  // The account is looked up when the timer fires, not when the change arrives, so
                  // an account that comes back null at that point is skipped.
                  Account accountById = mProvisioning
                      .getAccountById(attributeInstanceId.getObjectId().getId());
                  if (accountById != null) {
                    triggerExpiredVersionsRemovalForAccount(accountById);
                  }

                }, ATTRIBUTE_CHANGES_TIMESPAN,
                "Remove Expired Versions Service"
            );
      } else {
        ZELog.drive.info(
            "Drive global versions attribute changes detected, performing local cleanup in " +
                ATTRIBUTE_CHANGES_TIMESPAN / (60 * 1000) +
                " minutes");
        mActivity = mActivityManager.scheduleActivity(
            () -> mProvisioning.visitAllLocalAccounts(account -> {
              triggerExpiredVersionsRemovalForAccount(account);
            }),
            ATTRIBUTE_CHANGES_TIMESPAN,
            "Remove Expired Versions Service"
        );
      }
    }
  }


  /**
   * Accounts with no domain id are skipped. Otherwise a Drive user is built and its expired
   * versions are removed before the excessive ones.
   */
  private void triggerExpiredVersionsRemovalForAccount(Account account) {
    try {
      if (account.getDomainId() == null) {
        return;
      }
      DriveZimbraAccount driveUser = mDriveUserFactory.createFromZimbraAccount(account);
      ZELog.drive.debug("Checking expired/excessive versions for user " + account.getId());
      mLocalDriveAccessor.removeExpiredVersions(driveUser);
      mLocalDriveAccessor.removeExcessiveVersions(driveUser);
    } catch (DriveError e) {
      // Only DriveError is caught and logged with its stack text. Because this runs inside the
      // account visitor, one failing account does not end the sweep, while other exceptions still
      // propagate.
      ZELog.drive.err("Error while removing expired/excessive versions for account " +
          account.getId());
      ZELog.drive.err(ZEUtils.exceptionToString(e));
    }
  }
}
