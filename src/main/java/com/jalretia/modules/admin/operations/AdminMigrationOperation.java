/*
 * Migrates delegated-admin settings held as ACEs on each domain into the module's own delegated
 * and account configuration, then finishes with cluster-wide clean-up. exec flushes the
 * provisioning cache and walks every domain. For each one it reads the domain config and runs the
 * user-ACE extraction on the domain's raw zimbraACE values. On version 8.6.0 or later with
 * isNetwork true, it also runs the grants-based extraction, which expands group grantees. Progress
 * counters go into one shared container that feeds both the feedback provider and the progress
 * template. Any ZxError becomes an OperationBlockingError, and the log context is closed on every
 * path.
 */
package com.jalretia.modules.admin.operations;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackBuilder;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.ZxZimbraACE;
import com.jalretia.modules.admin.settings.ClusterToLdapWriter;
import com.jalretia.modules.admin.settings.RightsCleaner;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Grants;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class AdminMigrationOperation extends BaseOperation
{
  private final OperationStopper           mOperationStopper;
  private final Provisioning               mProvisioning;
  private final FeedbackProviderImpl       mFeedbackProvider;
  /**
   * The same container is written by exec and returned by the feedback builder, so feedback shows
   * the live counters.
   */
  private final Container                  mFeedback;
  private final RightsCleaner              mRightsCleaner;
  private final ClusterToLdapWriter        mClusterToLdapWriter;
  private final ConfigAccessor             mConfigAccessor;
  private final DelegatedConfig            mDelegatedConfig;
  private final AccountConfig              mAccountConfig;
  private final DomainConfig               mDomainConfig;
  /**
   * The placeholders name the numMigDomain and numDomainToMig keys that exec writes into
   * mFeedback.
   */
  public static final String               sProgressTemplate = " -- \n"
                                                               + " Migrated domain: ${0,numMigDomain}/${??,numDomainToMig}";

  @Inject
  public AdminMigrationOperation(
      ContainerImpl feedback,
      OperationStopperFactory operationStopperFactory,
      Provisioning provisioning,
      ConfigProvider configProvider,
      RightsCleaner rightsCleaner,
      ClusterToLdapWriter clusterToLdapWriter,
      ConfigAccessor configAccessor,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  )
  {
    super(new OperationInfo(
      new OperationId(),
      "AdminMigration",
      "Admin Migration Operation",
      ModuleName.ADMIN,
      true,
      true,
      Collections.<String>emptySet(),
      origin,
      requesterAddress,
      new OperationGroupSet(
        OperationGroup.ADMIN,
        OperationGroup.ACCOUNT,
        OperationGroup.DOMAIN
      ),
      true,
      false
    ));
    mFeedback = feedback;
    // The stopper is bound to the operation id created in the super call above.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());

    mProvisioning = provisioning;
    mRightsCleaner = rightsCleaner;
    mClusterToLdapWriter = clusterToLdapWriter;
    mConfigAccessor = configAccessor;
    mDomainConfig = configProvider.getDomainConfig();
    mAccountConfig = configProvider.getAccountConfig();
    mDelegatedConfig = configProvider.getDelegatedConfig();

    // Each buildFeedback call returns the shared mFeedback rather than a snapshot.
    mFeedbackProvider = new FeedbackProviderImpl(new FeedbackBuilder()
    {
      @Override
      public Container buildFeedback()
      {
        return mFeedback;
      }
    });
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    // Only origin and requester are exported, the same two values the assisted factory takes.
    final Container container = new ContainerImpl();
    final OperationInfo operationInfo = getOperationInfo();
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());

    return container;
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return new GenericNotificationBuilderFactory(this, sProgressTemplate)
    {
      @Nonnull
      @Override
      public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
      {
        // The completion notice is the generic one plus a note telling the admin the extension was
        // disabled and the page needs a refresh.
        final NotificationBuilder nb = super.ntOperationCompleted(queuedTime, startTime);

        nb.append(new BodyNotificationPart()
        {
          @Override
          public void appendText(StringBuilder sb, SeverityLevel severityLevel)
          {
            sb.append("\nDelegated Administrator Admin extension disabled. Refresh Admin web page to see updates\n");
          }
        });

        return nb;
      }
    };
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    // Feedback notifications use the plain template without the completion note, and
    // includeSensitiveData is not used.
    return new GenericNotificationBuilderFactory(this, sProgressTemplate);
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    //we throw OperationBlockingError to stop the operation if something goes wrong and we can't proceed
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try {
      // Flushing every cache first makes the domain, account and ACE reads below see current
      // provisioning data.
      mProvisioning.flushCache(CacheEntryType.all, null);

      // clean delegated raw aces and migrate them in new configuration schema
      List<Domain> allDomains = mProvisioning.getAllDomains();
      int counter = 0;
      // The total is stored before the loop so the progress denominator is known. With 3 domains,
      // numMigDomain then goes 1, 2, 3.
      mFeedback.putLong("numDomainToMig", allDomains.size());
      for (Domain domain : allDomains) {
        ZxAdminUtils.readFromDomain(mDomainConfig, domain);

        // One raw ACE set per domain is shared by both extractions and by every hasRight check for
        // that domain.
        Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);

        jalretiaAdminsExtraction(domain, attributeSet);
        // Grants with group grantees are only examined when both conditions hold. On older
        // versions, or when isNetwork is false, only the raw user ACEs are migrated.
        if (ZimbraVersion.current.isAtLeast(8, 6, 0) && mConfigAccessor.isNetwork()) {
          networkAdminsExtraction(domain, attributeSet);
        }

        // Pre-increment makes the stored value the count of finished domains, not the index.
        mFeedback.putLong("numMigDomain", ++counter);
      }
      // These three steps run once after every domain, in this order. A ZxError inside the loop
      // skips them all.
      ZxAdminUtils.disableNetworkZimlet(mProvisioning);

      mRightsCleaner.cleanAll();

      mClusterToLdapWriter.write();
    } catch (ZxError zxError) {
      throw new OperationBlockingError(getOperationInfo(), zxError);
    } finally {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Parses each raw ACE string and keeps domainAdminRights granted to a user with an empty or "+"
   * modifier, dropping any other modifier. For each matching grantee that exists, is a delegated
   * admin and is not a full admin, it stores the view-mail and edit-features flags, copies the max
   * mail quota and clears the admin console UI components.
   */
  private void jalretiaAdminsExtraction(Domain domain, Set<String> attributeSet) throws ZxError
  {
    //gather all actual delegated admin and save the needed entities in config setting
    Set<ZxZimbraACE> zxZimbraACESet = new HashSet<ZxZimbraACE>();
    for (String attribute : attributeSet) {
      zxZimbraACESet.add(new ZxZimbraACE(attribute));
    }
    Set<ZxZimbraACE> acesOfDomainAdminRights = Sets.filter(zxZimbraACESet, new Predicate<ZxZimbraACE>()
    {
      @Override
      public boolean apply(ZxZimbraACE zxZimbraACE)
      {
        return zxZimbraACE.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminRights) &&
               zxZimbraACE.getGranteeType().equalsIgnoreCase("usr") && (
               zxZimbraACE.getRightModifier().equals("") ||
               zxZimbraACE.getRightModifier().equals("+"));
      }
    });
    for (ZxZimbraACE aceOfDomainAdminRight : acesOfDomainAdminRights) {
      Account granteeAccount = mProvisioning.getAccountById(aceOfDomainAdminRight.getGranteeId());

      // Missing accounts, non-delegated accounts and full admin accounts are all skipped.
      if (granteeAccount == null ||
          !granteeAccount.isIsDelegatedAdminAccount() ||
          granteeAccount.isIsAdminAccount()) {
        continue;
      }

      boolean canViewMail = ZxAdminUtils.hasRight(attributeSet, granteeAccount, RightConstants.RT_adminLoginAs);
      boolean canEditFeaturesTab = ZxAdminUtils.hasRight(attributeSet, granteeAccount,
                                              RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights
      );
      long domainAdminMaxMailQuota = granteeAccount.getDomainAdminMaxMailQuota();

      DelegatedConfig delegatedConfig = mDelegatedConfig;
      // The key is account id followed by domain id, so an account delegated on two domains gets
      // two separate entries.
      delegatedConfig.setCanEditFeature(granteeAccount.getId() + domain.getId(), canEditFeaturesTab);
      delegatedConfig.setCanViewMail(granteeAccount.getId() + domain.getId(), canViewMail);

      mAccountConfig.setDomainAdminMaxMailQuota(granteeAccount, domainAdminMaxMailQuota);

      // A singleton map with a null value is passed to modify for zimbraAdminConsoleUIComponents.
      granteeAccount.modify(Collections.singletonMap(
          ProvisioningImp.A_zimbraAdminConsoleUIComponents,
          (Object) null
      ));

      ZELog.admin.info(
          "Admin Migration of delegated admin " + granteeAccount.getId() + " of domain " + domain.getId());
    }
  }

  /**
   * Reads the domain's grants and keeps only domainAdminConsoleRights, with or without "+". Group
   * grantees are expanded so each qualifying member is migrated and then removed from the list.
   * User grantees are collected and migrated afterwards. Unlike the group path, the user path does
   * not exclude full admin accounts and does not copy the quota.
   */
  private void networkAdminsExtraction(Domain domain, Set<String> attributeSet) throws ZxError
  {
    Grants grants = mProvisioning.getGrants(TargetType.domain, Targetby.id, domain.getId(), true);
    Set<ACE> acEs = grants.getACEs();

    Set<ACE> acEsWithUserGranteeType = new HashSet<ACE>();
    for (ACE acE : acEs) {
      //We extract only domainAdminConsoleRights
      if (!acE.right().equals("domainAdminConsoleRights") && !acE.right().equals("+domainAdminConsoleRights")) {
        continue;
      }

      //for distribution list, we need to get all members and look for delegated account
      //finding DistributionList and iterate all members
      if (acE.granteeType().equals(GranteeType.GT_GROUP.getCode()))
      {
        // A grant whose list no longer exists is skipped.
        DistributionList distributionList = mProvisioning.getDistributionListById(acE.granteeId());

        if (distributionList == null) {
          continue;
        }

        // Members come back as names, so each is resolved with getAccountByName.
        Set<String> allMembersSet = distributionList.getAllMembersSet();
        for (String member : allMembersSet) {
          Account account = mProvisioning.getAccountByName(member);
          if (account == null || (!account.isIsDelegatedAdminAccount() || account.isIsAdminAccount())){
            continue;
          }

          boolean canViewMail = ZxAdminUtils.hasRight(attributeSet, account, RightConstants.RT_adminLoginAs);
          boolean canEditFeaturesTab = ZxAdminUtils.hasRight(attributeSet, account,
                                                          RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights
          );
          long domainAdminMaxMailQuota = account.getDomainAdminMaxMailQuota();

          DelegatedConfig delegatedConfig = mDelegatedConfig;
          delegatedConfig.setCanEditFeature(account.getId() + domain.getId(), canEditFeaturesTab);
          delegatedConfig.setCanViewMail(account.getId() + domain.getId(), canViewMail);

          mAccountConfig.setDomainAdminMaxMailQuota(account, domainAdminMaxMailQuota);

          account.modify(Collections.singletonMap(ProvisioningImp.A_zimbraAdminConsoleUIComponents, (Object) null));
          ZELog.admin.info("Admin Migration of delegated admin " + account.getId() + " of domain " + domain.getId());

          // The member is removed from the distribution list only after its settings are stored
          // and its account modified.
          distributionList.removeMembers(Collections.singletonList(account.getName()));
        }
        // Group grants stop here, so they never reach the user-grantee check. Grantee types other
        // than group or user are ignored.
        continue;
      }

      if (acE.granteeType().equals(GranteeType.GT_USER.getCode())) {
        acEsWithUserGranteeType.add(acE);
      }
    }

    for (ACE acee : acEsWithUserGranteeType)
    {
      Account account = mProvisioning.getAccountById(acee.granteeId());

      // Only existence and the delegated flag are checked here; isIsAdminAccount is not tested.
      if (account == null || !account.isIsDelegatedAdminAccount()) {
        continue;
      }

      boolean canViewMail = ZxAdminUtils.hasRight(attributeSet, account, RightConstants.RT_adminLoginAs);
      boolean canEditFeaturesTab = ZxAdminUtils.hasRight(attributeSet, account,
                                                         RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights
      );

      DelegatedConfig delegatedConfig = mDelegatedConfig;
      delegatedConfig.setCanEditFeature(account.getId() + domain.getId(), canEditFeaturesTab);
      delegatedConfig.setCanViewMail(account.getId() + domain.getId(), canViewMail);

      account.modify(Collections.singletonMap(ProvisioningImp.A_zimbraAdminConsoleUIComponents, (Object) null));
      ZELog.admin.info("Admin Migration of delegated admin " + account.getId() + " of domain " + domain.getId());
    }
  }
}
