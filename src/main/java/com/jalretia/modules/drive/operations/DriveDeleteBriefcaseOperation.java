/*
 * Background operation that deletes briefcase data for every account reached from its targets.
 * exec first resolves all targets into an account set, then handles one account at a time. For
 * each account it skips maintenance-status accounts as warnings, creates a fresh report entry,
 * registers itself as an observer and asks the account's accessor to delete the briefcase. While
 * registered, onNodeEvent merges Feedback events carrying the current request id into the current
 * account's report and bumps shared counters. The counters drive the live feedback text, and the
 * per-account reports drive the completion notification. mCurrentAccount and mDriveRequestId hold
 * only the account in progress, so events are attributed to whichever account was set last.
 */
package com.jalretia.modules.drive.operations;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListString;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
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
import com.jalretia.lib.operations.notifications.parts.GenericCompletedNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericHeaderNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericOperationInfoNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericSubjectNotificationPart;
import com.jalretia.lib.operations.notifications.parts.SubjectNotificationPart;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveConsoleUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserver;
import com.jalretia.modules.drive.server.DriveObserverManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Domain;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class DriveDeleteBriefcaseOperation extends BaseOperation implements DriveObserver {

  public static final String sName                 = "doDeleteBriefcaseData";
  public static final String sDescription          = "Delete briefcase data after migration";

  /**
   * The feedback name in this template matches the key that buildFeedback puts into its container,
   * so the two must change together.
   */
  public static final String sFeedbackTemplate     =
      "-- \n" +
      "\n" +
      "${,feedback}";

  private final Provisioning          mProvisioning;
  private final MailboxManager        mMailboxManager;
  private final DriveUserFactory mDriveUserFactory;
  private final DriveObserverManager mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final ConfigProvider mConfigProvider;

  private final OperationStopper      mOperationStopper;
  private final FeedbackProviderImpl  mFeedbackProvider;
  /**
   * Raw domain or account names and ids as received. exportParameters exports only these, not the
   * options.
   */
  private final Set<String>           mTargetSet;
  private final Container             mOptions;
  /**
   * Filled completely by extractAccounts before any deletion starts. Its size is the denominator
   * of the feedback's Account line.
   */
  private final Set<Account>          mAccountSet;
  /**
   * Holds one report Container per account, keyed by account id. startDeleteBriefcase resets the
   * entry, onNodeEvent merges into it, and the completion notification renders every entry.
   */
  private final Container             mOperationReport;

  /**
   * The account whose deletion is in progress. Both the upsert and the lookup of the current
   * report go through it, so onNodeEvent writes to this account only.
   */
  private final AtomicReference<Account> mCurrentAccount;
  /**
   * Counts accounts actually started; accounts skipped for maintenance are not counted.
   */
  private final AtomicInteger mAccountCounter;
  private final AtomicInteger mTotalItems;
  /**
   * Despite its name, this is incremented once per briefcaseItemDeleted event and shown as "Total
   * items deleted".
   */
  private final AtomicInteger mTotalImportedItems;
  private final AtomicInteger mTotalWarnings;
  private final AtomicInteger mTotalErrors;

  /**
   * Replaced for each account in deleteBriefcase. onNodeEvent drops events whose request id
   * differs from it.
   */
  private DriveRequestId mDriveRequestId;

  @Inject
  public DriveDeleteBriefcaseOperation(
      final Provisioning provisioning,
      final MailboxManager mailboxManager,
      final DriveAccessorProvider driveAccessorProvider,
      final DriveUserFactory driveUserFactory,
      final DriveObserverManager driveObserverManager,
      final ConfigProvider configProvider,
      @Assisted("origin") final String origin,
      @Assisted("requesterAddress") final String requesterAddress,
      @Assisted("target") final Set<String> targets,
      @Assisted("options") final Container options
  ) {
    // Notification recipients come from the options' "notifications" list, and the list is empty
    // when the key is absent.
    super(new OperationInfo(
        new OperationId(),
        sName,
        sDescription,
        ModuleName.DRIVE,
        true, true,
        Sets.newHashSet(options.optListString("notifications", Sets.newHashSet())),
        origin, requesterAddress,
        new OperationGroupSet(OperationGroup.DRIVE),
        true, true));
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
    mDriveObserverManager = driveObserverManager;
    mConfigProvider = configProvider;
    mTargetSet = targets;
    mOptions = options;
    mAccountSet = new HashSet<>();
    mCurrentAccount = new AtomicReference<>();
    mAccountCounter = new AtomicInteger();
    mTotalItems = new AtomicInteger();
    mTotalImportedItems = new AtomicInteger();
    mTotalWarnings = new AtomicInteger();
    mTotalErrors = new AtomicInteger();
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    mFeedbackProvider = new FeedbackProviderImpl(new FeedbackBuilder()
    {
      @Override
      public Container buildFeedback() {
        // i sets the leading indent and j sets the label width. Example: String.format("%1s%s",
        // "", "%-22s%s\n") yields " %-22s%s\n", so "Account:" is padded to 22 characters after one
        // space and then followed by the value.
        final int i = 1;
        final int j = 22;
        final String formatString = String.format("%" + i + "s%s", "", "%-" + j + "s%s\n");
        final StringBuilder sb = new StringBuilder();
        // Shows started accounts over resolved accounts, for example 2/5. Maintenance-skipped
        // accounts count in the denominator but never in the numerator.
        sb.append(String.format(formatString, "Account:", 
            mAccountCounter.get() + "/" + mAccountSet.size()));
        sb.append(String.format(formatString, "Total items deleted:", mTotalImportedItems.get()));
        sb.append(String.format(formatString, "Total warnings:", mTotalWarnings.get()));
        sb.append(String.format(formatString, "Total errors:", mTotalErrors.get()));

        final Container feedback = new ContainerImpl();
        feedback.putString("feedback", sb.toString());
        return feedback;
      }
    });
    mOperationReport = new ContainerImpl();
  }

  @Nonnull
  @Override
  public Container exportParameters() {
    final Container parameters = new ContainerImpl();
    parameters.putListString("targets", mTargetSet);
    return parameters;
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper() {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider() {
    return mFeedbackProvider;
  }

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationBuilderFactory(final SeverityLevel severityLevel) {
    // The start notification is the generic one, while the completion notification below is built
    // by hand.
    return new GenericNotificationBuilderFactory(this, sFeedbackTemplate) {
      @Override
      @Nonnull
      public NotificationBuilder ntOperationStarted(final long epochEnqueuingDate, final long epochExecutorStartDate) {
        return super.ntOperationStarted(epochEnqueuingDate, epochExecutorStartDate);
      }

      @Override
      @Nonnull
      public NotificationBuilder ntOperationCompleted(
          final long epochEnqueuingDate,
          final long epochExecutorStartDate
      ) {
        // The subject is the generic subject plus " completed.". The body is the header, timing,
        // operation info and then one rendered block per account report.
        final GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();

        notificationBuilder
            .appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart() {
              @Override
              public void appendText(final StringBuilder sb, final SeverityLevel severityLevel) {
                sb.append(" completed.");
              }
            });

        notificationBuilder
            .append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericCompletedNotificationPart(
                epochEnqueuingDate, epochExecutorStartDate, mOperation.getOperationInfo()
            ))
            .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
            .append(new BodyNotificationPart() {
              @Override
              public void appendText(
                  final StringBuilder notificationBuilder,
                  final SeverityLevel severityLevel
              ) {
                notificationBuilder
                    .append("" +
                        "*************************************\n" +
                        "\n");
                // Each account report is rendered with "%s: %s\n" at zero indentation and the
                // operation's options, so a dryRun option marks every block.
                for (final String accountId : mOperationReport.keySet()) {
                  final Container report = mOperationReport.getContainer(accountId);
                  final String reportInterpolated = DriveDeleteBriefcaseOperation.reportToString(
                      report, mOptions, "%s: %s\n", 0
                  );
                  notificationBuilder
                      .append(reportInterpolated)
                      .append("\n------\n\n");
                }
              }
            });
        return notificationBuilder;
      }
    };
  }

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(final boolean includeSensitiveData) {
    return new GenericNotificationBuilderFactory(this, sFeedbackTemplate);
  }

  @Override
  public void exec()
      throws OperationBlockingError
  {
    // Binds the log context to this operation. The finally block ends it whether exec succeeds or
    // throws.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try {
      // All targets are resolved before any deletion. An unknown target therefore aborts the
      // operation through the catch below before any account is touched.
      for (final String target : mTargetSet) {
        extractAccounts(target);
      }

      for (final Account account : mAccountSet) {
        // Maintenance accounts are counted as a warning and skipped without a report entry.
        if(AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(account.getAccountStatusAsString())){
          mTotalWarnings.incrementAndGet();
          continue;
        }
        mAccountCounter.incrementAndGet();
        // Feedback is refreshed before the deletion, so the Account line already includes the
        // account being processed.
        mFeedbackProvider.update();
        deleteBriefcase(account);
      }
    }
    catch (final Throwable throwable) {
      ZELog.drive.err(ZEUtils.exceptionToString(throwable));
      throw new OperationBlockingError(throwable);
    }
    finally {
      CurrentZeLogContext.end();
    }
  }

  private void extractAccounts(final String target)
      throws Exception
  {
    // The target is tried as a domain first. Only when no domain matches is it looked up as an
    // account, and if that fails too, NoSuchAccountException is thrown.
    final Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, target);
    if (domain != null) {
      // Accounts are gathered during the visit and filtered afterwards. The capacity of 1024 is
      // only an initial size.
      final List<Account> accountList = new ArrayList<>(1024);
      mProvisioning.visitDomain(new SimpleVisitor<Account>()
      {
        @Override
        public void visit(final Account account) {
          accountList.add(account);
        }
      }, domain);

      for (final Account account : accountList) {
        // Accounts reached through a domain are filtered, dropping system and admin accounts.
        // Explicitly named accounts are passed with allowSystemAccount set to true and always
        // kept.
        checkAndPendingAccount(account, false);
      }
    }
    else {
      final Account account = ZEUtils.getAccountByNameOrId(mProvisioning, target);
      if (account != null) {
        checkAndPendingAccount(account, true);
      }
      else {
        throw new NoSuchAccountException(target);
      }
    }
  }

  private void checkAndPendingAccount(
      final Account account,
      final boolean allowSystemAccount
  ) {
    if (allowSystemAccount || (!account.isIsSystemAccount() && !account.isIsAdminAccount())) {
      mAccountSet.add(account);
    }
  }

  private void deleteBriefcase(final Account account)
      throws Exception
  {
    // Runs before the try, so the report entry exists and the observer is registered before the
    // accessor call. The finally block unregisters the observer.
    startDeleteBriefcase(account);
    try {
      final DriveZimbraAccount target = mDriveUserFactory.createFromZimbraAccount(account);
      final DriveConsoleUser requester = new DriveConsoleUser(
          account, mConfigProvider.getAccountConfig()

      );
      // A new request id is made per account from the console user's session UUID, with a random
      // UUID as the fallback passed to optValue. Events from the previous account then no longer
      // match.
      mDriveRequestId = new DriveRequestId(
          requester, requester.getSessionUuid().optValue(UUID.randomUUID().toString())
      );
      final DriveAccessor driveAccessor = mDriveAccessorProvider.get(target);
      driveAccessor
          .deleteBriefcase(requester, target,mOptions, Optional.of(mDriveRequestId));
    }
    catch (final DriveException driveException) {
      JSONObject details = driveException.toJSON();
      // For non-local accounts, the details are taken from JSON parsed out of the exception's
      // "message" detail instead of the exception's own JSON.
      if(!account.isLocalAccount()){
        details = JSONObject.fromString(driveException.getDetails().get("message"));
      }
      getCurrentAccountReport().putContainer("exception", ZEUtils.buildContainer(details));
      mTotalErrors.incrementAndGet();
      mFeedbackProvider.update();
    }
    finally {
      // Unregistering after every account keeps events from being merged between accounts.
      mDriveObserverManager.unregisterObserver(this);
    }
  }

  private void startDeleteBriefcase(final Account account)
  {
    // A fresh empty container replaces any earlier report stored under this account id.
    final Container container = new ContainerImpl();
    mCurrentAccount.set(account);

    upsertCurrentAccountReport(container);
    // Registration comes after the report entry exists, so onNodeEvent always finds a container to
    // merge into.
    mDriveObserverManager.registerObserver(this);

    ZELog.drive.debug(String.format("Deletion of %s's briefcase started", account.getName()));
  }

  private Container upsertCurrentAccountReport(final Container report)
  {
    return upsertAccountReport(mCurrentAccount.get().getId(), report);
  }

  private Container upsertAccountReport(
      final String accountId,
      final Container report
  ) {
    mOperationReport.putContainer(accountId, report);
    return report;
  }

  private Container getCurrentAccountReport()
  {
    return getAccountReport(mCurrentAccount.get());
  }

  private Container getAccountReport(final Account account)
  {
    return getAccountReport(account.getId());
  }

  private Container getAccountReport(final String accountId)
  {
    return mOperationReport.getContainer(accountId);
  }

  /**
   * Uses empty options, so the "[DRY RUN]" line is never printed.
   */
  public static String reportToString(
      final Container report,
      final String formatString,
      final int indentation
  ) {
    return reportToString(report, new ContainerImpl(), formatString, indentation);
  }

  public static String reportToString(
      final Container report,
      final Container options,
      final String formatString,
      final int indentation
  ) {
    final StringBuilder builder = new StringBuilder();
    reportToString(builder, report, options, formatString, indentation);
    return builder.toString();
  }

  public static void reportToString(
      final StringBuilder builder,
      final Container report,
      final Container options,
      final String formatString,
      final int indentation
  ) {
    // Builds a string of exactly indentation spaces. The +1 keeps the format width at least 1.
    // Example: 0 gives "%1s", then " ", then ""; 2 gives "%3s", then three spaces, then two.
    final String indent = String.format("%" + (indentation + 1) + "s", "").substring(1);
    final String indentFormatString = indent + formatString;
    if (options.optBoolean("dryRun", false)) {
      builder.append(String.format(indent + "%s\n", "[DRY RUN]"));
    }

    builder.append(String.format(
        indentFormatString, "Account",
        report.optString("account", "Not Available")
    ));
    builder.append(String.format(
        indentFormatString, "Mailhost",
        report.optString("server", "Not Available")
    ));
    // The "Deleted items" line appears only when briefcaseItemCounter is positive, and the count
    // defaults to 0.
    final long itemCounter = report.optInt("briefcaseItemCounter", 0);
    if (itemCounter > 0) {
      builder.append(String.format(
          indentFormatString, "Deleted items",Long.valueOf(report.optLong("briefcaseDeletedItems",0))
      ));
    }
    if (report.has("warnings")) {
      final Iterable<String> warnings = report
          .getListString("warnings");
      final StringBuilder warningSb = new StringBuilder();
      for (final String warning : warnings) {
          warningSb.append(String.format(indent + " - %s\n", warning));
      }
      // The "Warnings" heading, preceded by a blank line and with an empty value, is written only
      // when at least one warning line was produced.
      if (!warningSb.toString().isEmpty()) {
        builder.append(String.format("\n" + indentFormatString, "Warnings", ""));
        builder.append(warningSb.toString());
      }
    }
    if (report.has("exception")) {
      // The stored exception container is turned back into JSON to rebuild a ZxError. Its message
      // is printed only when that rebuild returns non-null.
      final ZxError zxException = ZEUtils.buildZxError(new JSONObject(report.getContainer("exception")));
      if (zxException != null) {
        builder.append(String.format(
            "\n" + indentFormatString, "ERROR", zxException.getMessage()
        ));
      }
    }
  }

  @Override
  public void onNodeEvent(
      final Optional<DriveNodeId> nodeId,
      final Iterator<DriveShareTarget> users,
      final Container container,
      final DriveEventType type,
      final Optional<DriveRequestId> operationId
  ) {
    // Only Feedback events pass this filter. Events carrying a different request id are dropped,
    // while events with no request id are accepted.
    if((operationId.hasValue() && !operationId.get().equals(mDriveRequestId)) ||
        !DriveEventType.Feedback.equals(type)){
      return;
    }
    // A missing or unknown action becomes Unknown and falls to default, so nothing is merged.
    final DriveEventType action = DriveEventType.fromString(
        container.optString("action", DriveEventType.Unknown.toString())
    );
    final Container accountReport = getCurrentAccountReport();

    // type and action are stripped so they are not merged into the account report.
    container.remove("type");
    container.remove("action");

    switch(action){
      case Update:
        if (container.optBoolean("briefcaseItemDeleted", false)){
          mTotalImportedItems.incrementAndGet();
          // Read as int and stored as long, so 4 earlier deletions become 5.
          accountReport.putLong("briefcaseDeletedItems", accountReport.optInt("briefcaseDeletedItems",0) + 1);
          container.remove("briefcaseItemDeleted");
        }
        if(container.has("warnings")){
          // Rebuilds the warnings list with the stored ones first and then the event's ones, each
          // new one also counted globally. For example, 2 stored and 1 new gives 3. The event's
          // own list is removed afterwards so the merge does not carry it over again.
          final ContainerList<String> accountWarnings = new ContainerListString(Collections.emptyList());
          if (accountReport.has("warnings")) {
            for (final String warning : accountReport.getListString("warnings")) {
              accountWarnings.add(warning);
            }
          }
          accountReport.putListString("warnings",accountWarnings);
          for (final String warning : container.getListString("warnings")) {
            accountWarnings.add(warning);
            mTotalWarnings.incrementAndGet();
          }
          accountReport.putList("warnings", accountWarnings);
          container.remove("warnings");
        }
        // Adds the account's current item counter to the total on every Update event.
        if(accountReport.has("briefcaseItemCounter")){
          mTotalItems.addAndGet(accountReport.getInt("briefcaseItemCounter"));
        }
        mFeedbackProvider.update();
        //Do not add any case before info here: Update falls through to Info
      case Info:
        {
          // Merges the remaining event keys into the current report and stores the result under
          // the current account id. Info events skip the Update handling and come straight here.
          upsertCurrentAccountReport(ZEUtils.mergeContainers(accountReport, container));
          break;
        }
      default:
        break;
    }
  }
}
