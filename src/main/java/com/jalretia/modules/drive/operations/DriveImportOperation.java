/*
 * Runs an admin operation that imports Briefcase content into Drive for a set of targets, each a
 * domain or an account given by name or id. exec first expands the targets into a pending account
 * set, recording targets that resolve to nothing as errors, then imports each account in turn
 * through the Drive accessor. While an account is being imported the operation is registered as a
 * Drive observer, and onNodeEvent folds matching Feedback events into that account's report and
 * into the shared counters. The counters drive the live feedback text, and the per-account reports
 * are written to the log and into the completed and failed notifications.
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
import com.jalretia.lib.Error.UnableToFindAccountError;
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
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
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
import com.jalretia.utils.TextUtils;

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

/**
 * Also a DriveObserver so the accessor's progress events reach it; it is registered only for the
 * span of one account's import.
 */
public class DriveImportOperation extends BaseOperation implements DriveObserver {

  public static final String sName               = "doImportBriefcase";
  public static final String sDescription        = "Import files from Briefcase";
  /**
   * Notification template whose placeholder refers to the "feedback" key that the feedback builder
   * below fills.
   */
  public static final String sFeedbackTemplate   = "-- \n\n${,feedback}";
  private final       Provisioning            mProvisioning;
  private final       MailboxManager          mMailboxManager;
  private final       DriveUserFactory        mDriveUserFactory;
  private final       DriveObserverManager    mDriveObserverManager;
  private final       DriveAccessorProvider   mDriveAccessorProvider;
  private final       ConfigProvider          mConfigProvider;
  private final       OperationStopper        mOperationStopper;
  private final       FeedbackProviderImpl          mFeedbackProvider;
  /**
   * Targets as given, each a domain or account name or id; exec expands them into mAccountSet.
   */
  private final       Set<String>             mTargetSet;
  private final       Container               mOptions;
  /**
   * Accounts to import, filled during the first phase of exec and read afterwards by the import
   * loop and by the Steps feedback line.
   */
  private final       Set<Account>            mAccountSet;
  /**
   * Report keyed by account id, or by the target string itself for a target that resolved to
   * nothing; each value holds that account's counts, warnings and exception as merged from events
   * or caught errors.
   */
  private final       Container               mOperationReport;
  /**
   * Account being imported; the per-account report helpers and onNodeEvent resolve the report
   * through it, so startImportBriefcase must set it before any event arrives.
   */
  private final       AtomicReference<Account> mCurrentAccount;
  /**
   * Counts accounts actually started; accounts skipped for maintenance are not counted, so Steps
   * can end below the set size.
   */
  private final       AtomicInteger            mAccountCounter;
  private final       AtomicInteger            mTotalItems;
  private final       AtomicInteger            mTotalImportedItems;
  /**
   * Counts maintenance skips as well as each warning reported in events.
   */
  private final       AtomicInteger            mTotalWarnings;
  /**
   * Counts unresolved targets and failed account imports.
   */
  private final       AtomicInteger            mTotalErrors;
  /**
   * Request id of the current account's import, replaced for each account; onNodeEvent drops
   * events tagged with any other id.
   */
  private DriveRequestId mDriveRequestId;

  @Inject
  public DriveImportOperation(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      DriveAccessorProvider driveAccessorProvider,
      DriveUserFactory driveUserFactory,
      DriveObserverManager DriveObserverManager,
      ConfigProvider configProvider,
      @Assisted("origin") String origin,
      @Assisted("requesterAddress") String requesterAddress,
      @Assisted("target") Set<String> targets,
      @Assisted("options") Container options) {
    // Notification recipients come from the "notifications" option, empty when the option is
    // absent.
    super(
        new OperationInfo(
            new OperationId(),
            sName,
            sDescription,
            ModuleName.DRIVE,
            true,
            true,
            Sets.newHashSet(options.optListString("notifications", Sets.newHashSet())),
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.DRIVE),
            true,
            true
        ));
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
    mDriveObserverManager = DriveObserverManager;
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

    // The builder reads the counters and current account each time it runs, so every update() call
    // reflects the latest state.
    mFeedbackProvider = new FeedbackProviderImpl(new FeedbackBuilder() {
      @Override
      public Container buildFeedback() {
        int indent = 1;
        int spaceCount = 22;
        // Builds the row pattern: indent 1 and width 22 yield " %-22s%s\n", so each row is one
        // space, the label left-aligned in 22 columns, then the value; e.g. "Steps:" padded to 22
        // columns followed by 3/10.
        String format = String.format("%" + indent + "s%s", "", "%-" + spaceCount + "s%s\n");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(format, "Steps:",
            mAccountCounter.get() + "/" + mAccountSet.size()));
        stringBuilder.append(String.format(format, "Total items imported:",
            mTotalImportedItems.get()));
        stringBuilder.append(String.format(format, "Total warnings:", mTotalWarnings.get()));
        stringBuilder.append(String.format(format, "Total errors:", mTotalErrors.get()));
        // Shows Not Available until the first account starts.
        stringBuilder.append(String.format(format, "Active Account:",
            mCurrentAccount.get() == null ? "Not Available" : mCurrentAccount.get().getName()));

        Container feedback = new ContainerImpl();

        feedback.putString("feedback", stringBuilder.toString());

        return feedback;
      }
    });

    mOperationReport = new ContainerImpl();
  }

  @Nonnull
  @Override
  public Container exportParameters() {
    Container container = new ContainerImpl();
    // Only the targets are exported; the options container is not included.
    container.putListString("targets", mTargetSet);
    return container;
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

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel) {
    // Completed and failed notifications get the rendered operation report appended after a
    // separator; the started notification stays generic.
    return new GenericNotificationBuilderFactory(
        this,
        sFeedbackTemplate
    ) {
      @Nonnull
      @Override
      public NotificationBuilder ntOperationStarted(long queuedTime, long startTime) {
        return super.ntOperationStarted(queuedTime, startTime);
      }

      @Nonnull
      @Override
      public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime) {
        return super.ntOperationCompleted(queuedTime, startTime)
            .append(getOperationReportNotificationPart());
      }

      @Nonnull
      @Override
      public NotificationBuilder ntOperationException(long queuedTime, long startTime, Throwable throwable) {
        return super.ntOperationException(queuedTime, startTime, throwable)
            .append(getOperationReportNotificationPart());
      }

      @Nonnull
      private BodyNotificationPart getOperationReportNotificationPart() {
        // The report is rendered when the notification is built, so it shows whatever the report
        // holds at that moment.
        return (b, s) ->
            b.append("*************************************\n\n")
                .append(
                    reportToString(mOperationReport));
      }
    };
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(
      boolean includeSensitiveData) {
    // Feedback notifications use the generic builder without the report.
    return new GenericNotificationBuilderFactory(
        this,
        sFeedbackTemplate
    );
  }

  @Override
  public void exec() throws OperationBlockingError {
    // The log context is frozen for the whole run and ended in finally, even when the operation
    // fails.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try {
      // Every target is resolved before any import starts, so the account set and the Steps total
      // are complete before the first step.
      for (final String targetNameOrId : mTargetSet) {
        extractAccounts(targetNameOrId);
      }

      ZELog.drive.info(String.format("Account involved in the current operation: %s",
          mAccountSet.size()));
      for (final Account account : mAccountSet) {
        // check account status
        if (AccountStatus.ACCOUNT_STATUS_MAINTENANCE
            .equals(account.getAccountStatusAsString())) {
          mTotalWarnings.incrementAndGet();
          continue;
        }
        mAccountCounter.incrementAndGet();
        // Feedback is refreshed before the import so Steps already shows the account being
        // started.
        mFeedbackProvider.update();
        // A DriveException is handled inside importBriefcase and the loop goes on; any other
        // exception ends the loop and the whole operation.
        importBriefcase(account);
      }
      ZELog.drive.info(String.format("\n\n%s", reportToString(mOperationReport)));
    } catch (Throwable t) {
      // Any failure, including one during target resolution, is logged and rethrown as a blocking
      // error carrying this operation's info.
      ZELog.drive.err(ZEUtils.exceptionToString(t));
      throw new OperationBlockingError(getOperationInfo(), t);
    } finally {
      CurrentZeLogContext.end();
    }
  }

  /**
   * A domain lookup is tried first, so a string that resolves as a domain is never looked up as an
   * account. An unresolved target gets a report entry keyed by the target string, holding it as
   * "account" and the not-found error as "exception", and counts as an error.
   */
  private void extractAccounts(final String targetNameOrId) throws Exception {
    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, targetNameOrId);
    // check if the target is a domain name or id
    if (domain != null) {
      final List<String> accountIdList = new ArrayList<>(1024);

      // The visitor only collects ids; each account is then loaded again by id below.
      mProvisioning.visitDomain(account -> accountIdList.add(((Account) account).getId()), domain);

      for (String accountId : accountIdList) {
        Account account = mProvisioning.assertAccountById(accountId);
        // Domain members are filtered: system and admin accounts are left out.
        checkAndPendingAccount(account, false);
      }
    } else {
      Account account = ZEUtils.getAccountByNameOrId(mProvisioning, targetNameOrId);
      if (account != null) {
        // An account named directly is added even if it is a system or admin account.
        checkAndPendingAccount(account, true);
      } else {
        Container error = new ContainerImpl();
        error.putString("account", targetNameOrId);
        error.putContainer("exception", new UnableToFindAccountError(targetNameOrId).toContainer());
        mOperationReport.putContainer(targetNameOrId, error);

        mTotalErrors.incrementAndGet();
        mFeedbackProvider.update();
      }
    }
  }

  private void checkAndPendingAccount(Account account, boolean force) {
    if ((force) || (!account.isIsSystemAccount() && !account.isIsAdminAccount())) {
      mAccountSet.add(account);
    }
  }

  /**
   * The report entry and observer registration are set up first, and the observer is unregistered
   * in finally, so events stop reaching this operation once the account ends, whether or not the
   * import failed.
   */
  private void importBriefcase(Account account) throws Exception {
    startImportBriefcase(account);
    try {
      // get the userdata
      DriveZimbraAccount driveZimbraAccount = mDriveUserFactory.createFromZimbraAccount(account);
      DriveConsoleUser requesterDriveUser =
          new DriveConsoleUser(account, mConfigProvider.getAccountConfig());
      // The request id pairs the console user with its session uuid, or a random uuid when there
      // is none; onNodeEvent keeps only events carrying this id.
      mDriveRequestId = new DriveRequestId(
          requesterDriveUser,
          requesterDriveUser.getSessionUuid().optValue(UUID.randomUUID().toString())
      );

      /** HERE THE REAL IMPORT BEGINS!!! **/
      DriveAccessor driveAccessor = mDriveAccessorProvider.get(driveZimbraAccount);
      // Progress arrives meanwhile through onNodeEvent, which fills the current account's report.
      driveAccessor.importBriefcase(
          requesterDriveUser, driveZimbraAccount, mOptions, Optional.of(mDriveRequestId)
      );
    } catch (DriveException e) {

      // For a local account the exception serializes itself; for an account on another server the
      // error is the JSON carried in the details' message, which is parsed instead.
      JSONObject remoteException = e.toJSON();
      if (!account.isLocalAccount()) {
        remoteException = JSONObject.fromString(e.getDetails().get("message"));
      }
      // Stored in the account's report so the rendered report prints it as ERROR.
      getCurrentAccountReport().putContainer("exception", ZEUtils.buildContainer(remoteException));
      mTotalErrors.incrementAndGet();
      mFeedbackProvider.update();
    } finally {
      finalizeImportBriefcase(account);
    }
  }

  private void startImportBriefcase(Account account) {
    Container accountReport = new ContainerImpl();
    // Must be set before the upsert below, which keys the fresh, empty report by the current
    // account's id and replaces any earlier one.
    mCurrentAccount.set(account);
    upsertCurrentAccountReport(accountReport);

    mDriveObserverManager.registerObserver(this);
    ZELog.drive.debug(String.format("Import of %s started", account.getName()));
  }

  private void finalizeImportBriefcase(Account account) {
    mDriveObserverManager.unregisterObserver(this);
    ZELog.drive.debug(String.format("Import of %s terminated", account.getName()));
  }

  private Container upsertCurrentAccountReport(Container accountReport) {
    return upsertAccountReport(mCurrentAccount.get().getId(), accountReport);
  }

  private Container upsertAccountReport(String accountId, Container accountReport) {
    mOperationReport.putContainer(accountId, accountReport);
    return accountReport;
  }

  private Container getCurrentAccountReport() {
    return getAccountReport(mCurrentAccount.get());
  }

  private Container getAccountReport(Account account) {
    return getAccountReport(account.getId());
  }

  private Container getAccountReport(String accountId) {
    return mOperationReport.getContainer(accountId);
  }

  /**
   * Renders each report entry with this operation's options, so a dryRun run is marked, and
   * follows every block with a separator line.
   */
  private String reportToString(Container operationReport) {
    StringBuilder stringBuilder = new StringBuilder();
    for (String key : operationReport.keySet()) {
      Container accountReport = mOperationReport.getContainer(key);
      stringBuilder.append(reportToString(accountReport, mOptions, "%s: %s\n", 0))
          .append("\n------\n\n");
    }
    return stringBuilder.toString();
  }

  /**
   * Uses empty options, so no dry run marker is printed.
   */
  public static String reportToString(
      Container accountReport,
      String format,
      int tabStops) {
    return reportToString(accountReport, new ContainerImpl(), format, tabStops);
  }

  public static String reportToString(
      Container accountReport,
      Container options,
      String format,
      int tabStops) {
    StringBuilder stringBuilder = new StringBuilder();
    reportToString(stringBuilder, accountReport, options, format, tabStops);
    return stringBuilder.toString();
  }

  public static void reportToString(
      StringBuilder stringBuilder,
      Container accountReport,
      Container options,
      String format,
      int tabStops) {
    // Builds a prefix of tabStops spaces: width tabStops + 1 is padded and one character dropped,
    // so tabStops 2 gives two spaces and tabStops 0 gives an empty prefix instead of the invalid
    // width 0.
    String spaces = String.format("%" + (tabStops + 1) + "s", "").substring(1);
    // The prefix is put in front of the caller's format, so every labelled row is indented.
    format = spaces + format;
    if (options.optBoolean("dryRun", false)) {
      stringBuilder.append(
          String.format(spaces + "%s\n", "[DRY RUN]"));
    }
    // Account and Mailhost come from keys merged in from events or set for unresolved targets,
    // hence the Not Available defaults.
    stringBuilder.append(String.format(format, "Account", accountReport
        .optString("account", "Not Available")));
    stringBuilder.append(String.format(format, "Mailhost", accountReport
        .optString("server", "Not Available")));

    int briefcaseItemCounter = accountReport.optInt("briefcaseItemCounter", 0);
    // Item, size and quota rows appear only when the report holds a positive item count.
    if (briefcaseItemCounter > 0) {
      stringBuilder.append(String.format(format, "Briefcase items", briefcaseItemCounter));
      long quotaLimit = accountReport.optLong("accountQuota", 0);
      long quotaUsed = accountReport.optLong("mailboxSize", 0);
      long quotaUsedAfter = accountReport.optLong("quotaInUseAfterImport", 0);
      // With a positive quota, usage is shown against the limit; with quota 0 only the mailbox
      // size is shown. In both cases the after-import row is added only when that value is
      // positive.
      if (quotaLimit > 0) {
        stringBuilder.append(String.format(format, "Quota used before import",
            TextUtils.bytesAsDisplayString(quotaUsed)
                + " / " + TextUtils.bytesAsDisplayString(quotaLimit)));

        if (quotaUsedAfter > 0) {
          stringBuilder.append(String.format(format, "Quota used after import",
              TextUtils.bytesAsDisplayString(quotaUsedAfter)
                  + " / " + TextUtils.bytesAsDisplayString(quotaLimit)));
        }
      } else {
        stringBuilder.append(String.format(format, "Mailbox size",
            TextUtils.bytesAsDisplayString(quotaUsed)));

        if (quotaUsedAfter > 0) {
          stringBuilder.append(String.format(format, "Mailbox size after import",
              TextUtils.bytesAsDisplayString(quotaUsedAfter)));
        }
      }
      stringBuilder.append(String.format(format, "Imported items", accountReport
          .optLong("briefcaseImportedItems", 0)));
    }

    if (accountReport.has("warnings")) {
      Iterable<String> warnings = accountReport.getListString("warnings");
      StringBuilder warningsValues = new StringBuilder();
      for (String warning : warnings) {
        warningsValues.append(String.format(spaces + "#- %s\n", warning));
      }
      // The Warnings header is written only if the list held at least one entry.
      if (warningsValues.length() > 0) {
        stringBuilder.append(String.format("\n" + format, "Warnings", ""));
        stringBuilder.append(warningsValues.toString());
      }
    }

    if (accountReport.has("exception")) {
      // The stored exception container is turned back into a ZxError; nothing is printed if that
      // yields null.
      ZxError zxException = ZEUtils.buildZxError(new JSONObject(
          accountReport.getContainer("exception")));
      if (zxException != null) {
        stringBuilder.append(String.format("\n" + format, "ERROR", zxException.getMessage()));
      }
    }
  }

  @Override
  public void onNodeEvent(
      Optional<DriveNodeId> driveNodeId,
      Iterator<DriveShareTarget> driveShareTargetIterator,
      Container event,
      DriveEventType eventType,
      Optional<DriveRequestId> optionalDriveRequestId) {
    // Only Feedback events are handled; one carrying a request id must carry this import's id,
    // while one with no request id is accepted.
    if ((optionalDriveRequestId.hasValue() && !optionalDriveRequestId.get()
        .equals(mDriveRequestId)) || !DriveEventType.Feedback.equals(eventType)) {
      return;
    }
    // A missing action becomes Unknown and falls to the default branch, which ignores the event.
    DriveEventType action = DriveEventType.fromString(event.optString("action", DriveEventType.Unknown.toString()));
    Container currentAccountReport = getCurrentAccountReport();
    // type and action are stripped so they are not merged into the account report.
    event.remove("type");
    event.remove("action");
    switch (action) {
      case Update:
        // Each imported-item flag adds one to both the global and the per-account count; the flag
        // is removed so it does not land in the report.
        if (event.optBoolean("briefcaseItemImported", false)) {
          mTotalImportedItems.incrementAndGet();
          currentAccountReport.putLong("briefcaseImportedItems",
              1 + currentAccountReport.optInt("briefcaseImportedItems", 0));

          event.remove("briefcaseItemImported");
        }

        if (event.has("warnings")) {
          // Stored warnings are copied into a fresh list, then each warning from the event is
          // appended and counted; e.g. 2 stored and 3 new leave 5 stored and add 3 to the total.
          ContainerList<String> warningsContainer =
              new ContainerListString(Collections.emptyList());
          if (currentAccountReport.has("warnings")) {
            for (String item : currentAccountReport.getListString("warnings")) {
              warningsContainer.add(item);
            }
          }
          currentAccountReport.putListString("warnings", warningsContainer);

          for (String item : event.getListString("warnings")) {
            warningsContainer.add(item);
            mTotalWarnings.incrementAndGet();
          }
          currentAccountReport.putList("warnings", warningsContainer);

          // Removed so the event merged below no longer carries its own warnings list; the
          // accumulated one is already stored.
          event.remove("warnings");
        }

        if (currentAccountReport.has("briefcaseItemCounter")) {
          mTotalItems.addAndGet(currentAccountReport.getInt("briefcaseItemCounter"));
        }

        mFeedbackProvider.update();
        // falls through to merge the event into the account report
      case Info:
        // Update events reach here with their special keys removed, Info events as they arrived;
        // the merged result is stored back under the current account's id.
        upsertCurrentAccountReport(ZEUtils.mergeContainers(currentAccountReport, event));
        break;
      default:
        break;
    }
  }
}
