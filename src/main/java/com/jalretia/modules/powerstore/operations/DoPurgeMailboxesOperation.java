/*
 * Purges a list of mailbox ids and reports what was removed. exec walks the ids in order and calls
 * deleteMailbox for each one. deleteMailbox classifies the mailbox from its account state and its
 * MAILBOX_MOVED record, and calls delete when removal is allowed. delete measures the store items,
 * then purges blobs, index, drive nodes and credentials and queues a separate backup purge.
 * Counters and the shared mFinalReport buffer collect the outcome, and the completion notification
 * reads them. mFinalReport is created in exec, so the notification body relies on exec having run
 * first.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.UserInfoUtils;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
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
import com.jalretia.lib.operations.StatefulOperation;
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
import com.jalretia.lib.provisioning.FakeMailboxFactory;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.auth.repository.ZimbraAuthTokensRepository;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.services.DriveNodeAndShareCleaner;
import com.jalretia.modules.drive.services.DriveStorePurger;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.services.HAHasStarted;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.ItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.jalretia.modules.powerstore.StoreIteratorProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Store;
import org.openzal.zal.StoreManager;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchMailboxException;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Runs as a stoppable operation in the POWERSTORE and PURGE_MAILBOXES groups, processing one
 * mailbox at a time on the calling thread.
 */
public class DoPurgeMailboxesOperation extends BaseOperation
{
  private final MailboxManager               mMailboxManager;
  private final StoreManager                 mStoreManager;
  private final StoreAccessorProvider        mStoreAccessorProvider;
  private final LegacyBackupStoreProvider     mBackupStoreProvider;
  private final DriveStorePurger             mDriveStorePurger;
  /**
   * The notification addresses, origin and requester are kept both for this operation's own info
   * and to pass on to the backup purge operation that purgeBackup starts.
   */
  private final Set<String>                  notificationMails;
  private final String                       origin;
  private final String                       requesterAddress;
  /**
   * Ids processed by exec in iteration order; its size, counting duplicate entries, becomes
   * mCountTotal.
   */
  private final Collection<Integer>          mMailboxes;
  /**
   * When set, any mailbox whose move record is non-empty is deleted regardless of its move date.
   */
  private final boolean                      mIgnoreRetention;
  /**
   * When set, a mailbox with an empty move record is deleted unless isReplicaMailbox reports it as
   * an HA replica.
   */
  private final boolean                      mPurgeOrphan;
  private final FakeMailboxFactory           mFakeMailboxFactory;
  private final UserInfoUtils                mUserInfoUtils;
  private final ReplicaDataAccessor          replicaDataAccessor;
  private final ICredentialRepository        mCredentialRepository;
  private final Provisioning                 provisioning;
  private final StoreIteratorProvider        storeIteratorProvider;
  private final DriveNodeAndShareCleaner     driveNodeAndShareCleaner;
  private final HAHasStarted                 starterService;
  private final MailboxPurgeBackup           mailboxPurgeBackup;
  private final ZimbraAuthTokensRepository   mAuthTokensRepository;
  private final GenericOperationStopper      mOperationStopper;
  /**
   * Atomic because the feedback supplier lambda reads it, as well as the loop in exec.
   */
  private final AtomicInteger                mCountDeleted;
  private final FeedbackProviderImpl         mFeedbackProvider;
  /**
   * The counters are plain ints written only by exec; the completion notification reads them to
   * build its warnings.
   */
  private       int                          mCountTotal;
  private       int                          mCountSkipped;
  private       int                          mCountError;
  private       int                          mCountNoInfo;
  private       int                          mCountActive;
  /**
   * Per-run report text, replaced with a fresh builder at the start of every exec and appended to
   * by both addInfoToFinalReport overloads.
   */
  private       StringBuilder                mFinalReport;
  /**
   * Read once at construction and used to list the stores configured on an account's mail host.
   */
  private       ServerConfig                 serverConfig;

  /**
   * Outcome of deleteMailbox; exec maps each value to exactly one counter or to the deleted count.
   */
  private enum Type
  {
    DELETED,
    RETENTION,
    ACTIVE,
    ERROR,
    UNKNOWN
  }

  public DoPurgeMailboxesOperation(MailboxManager mailboxManager,
                                   StoreManager the_store_manager,
                                   StoreAccessorProvider the_store_accessor_provider,
                                   FakeMailboxFactory the_fake_mailbox_factory,
                                   LegacyBackupStoreProvider the_backup_store_provider,
                                   DriveStorePurger aDriveStorePurger,
                                   Set<String> the_notification_mails,
                                   String the_origin,
                                   String the_requester_address,
                                   Collection<Integer> the_mailboxes,
                                   boolean the_ignore_retention,
                                   boolean the_purge_orphan,
                                   UserInfoUtils userInfoUtils,
                                   ReplicaDataAccessor replicaDataAccessor,
                                   ICredentialRepository credentialRepository,
                                   ZimbraAuthTokensRepository authTokensRepository,
                                   Provisioning the_provisioning,
                                   StoreIteratorProvider the_store_iterator_provider,
                                   DriveNodeAndShareCleaner drive_node_cleaner,
                                   HAHasStarted starter_service,
                                   MailboxPurgeBackup mailboxPurgeBackup,
                                   ConfigProvider configProvider)
  {
    super(new OperationInfo(new OperationId(),
                            "doPurgeMailboxes",
                            "Purge Orphaned Mailboxes",
                            ModuleName.POWERSTORE,
                            true,
                            false,
                            the_notification_mails,
                            the_origin,
                            the_requester_address,
                            new OperationGroupSet(OperationGroup.POWERSTORE,
                                                  OperationGroup.PURGE_MAILBOXES),
                            true,
                            true));
    mMailboxManager = mailboxManager;
    mStoreManager = the_store_manager;
    mStoreAccessorProvider = the_store_accessor_provider;
    mBackupStoreProvider = the_backup_store_provider;
    mDriveStorePurger = aDriveStorePurger;
    notificationMails = the_notification_mails;
    origin = the_origin;
    requesterAddress = the_requester_address;
    mMailboxes = the_mailboxes;
    mIgnoreRetention = the_ignore_retention;
    mPurgeOrphan = the_purge_orphan;
    mFakeMailboxFactory = the_fake_mailbox_factory;
    mUserInfoUtils = userInfoUtils;
    this.replicaDataAccessor = replicaDataAccessor;
    mCredentialRepository = credentialRepository;
    provisioning = the_provisioning;
    storeIteratorProvider = the_store_iterator_provider;
    driveNodeAndShareCleaner = drive_node_cleaner;
    starterService = starter_service;
    this.mailboxPurgeBackup = mailboxPurgeBackup;
    // The stopper is bound to this operation's id; deleteMailbox polls it before each mailbox so a
    // stop request takes effect between mailboxes.
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    mCountDeleted = new AtomicInteger(0);
    mCountTotal = the_mailboxes.size();
    mCountSkipped = 0;
    mCountError = 0;
    mCountNoInfo = 0;
    mCountActive = 0;
    // The supplier builds a fresh snapshot on each update, exporting only the total and the
    // deleted count, so progress reflects deletions alone.
    mFeedbackProvider = new FeedbackProviderImpl(
        () -> {
          Container container = new ContainerImpl();
          container.putLong("countTotal", mCountTotal);
          container.putLong("countDeleted", mCountDeleted.get());
          return container;
        }
    );
    mAuthTokensRepository = authTokensRepository;
    serverConfig = configProvider.getServerConfig();
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    // Only these two keys are exported: the id list under "mailboxes" and the retention flag under
    // "ignoreRetention".
    Container container = new ContainerImpl();
    container.putListInt("mailboxes", mMailboxes);
    container.putBoolean("ignoreRetention", mIgnoreRetention);
    return container;
  }

  @Override
  @Nonnull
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

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel the_severity)
  {
    // The footer template refers to the countDeleted and countTotal keys that mFeedbackProvider
    // exports; only the completed notification is customised here.
    return new GenericNotificationBuilderFactory(this,
                                                 " -- \n Deleted mailboxes:  ${0,countDeleted}/${*,countTotal}")
    {
      @Override
      @Nonnull
      public NotificationBuilder ntOperationCompleted(long the_create_ts,
                                                      long the_queue_ts)
      {
        // The subject is the generic operation subject followed by the literal " completed.".
        GenericNotificationBuilder builder = new GenericNotificationBuilder();
        builder.appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
               .appendSubject(new SubjectNotificationPart()
               {
                 @Override
                 public void appendText(StringBuilder the_builder,
                                        SeverityLevel severityLevel)
                 {
                   the_builder.append(" completed.");
                 }
               });

        builder.append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
               .append(new GenericCompletedNotificationPart(the_create_ts,
                                                            the_queue_ts,
                                                            mOperation.getOperationInfo()))
               .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
               .append(new BodyNotificationPart()
               {
                 @Override
                 public void appendText(StringBuilder the_builder,
                                        SeverityLevel severityLevel)
                 {
                   // Prints the deleted/total ratio, for example "Deleted orphaned mailboxes:
                   // 7/10"; the AtomicInteger is appended through its string form.
                   the_builder.append("Deleted orphaned mailboxes: ")
                              .append(mCountDeleted)
                              .append("/")
                              .append(mCountTotal);
                   // Retention skips and missing-info skips share one line: with 2 RETENTION and 1
                   // UNKNOWN results it reads "3 mailboxes were not deleted…", and severity is
                   // raised to WARNING.
                   if (mCountNoInfo > 0 || mCountSkipped > 0)
                   {
                     builder.setSeverityLevel(SeverityLevel.WARNING);
                     the_builder.append("\n")
                                .append((mCountSkipped + mCountNoInfo))
                                .append(" mailboxes were not deleted because moved ")
                                .append(
                                        "in last 30 days or missing info on when they were moved. Use parameter ignore_retention to remove them.");
                   }
                   if (mCountError > 0)
                   {
                     builder.setSeverityLevel(SeverityLevel.WARNING);
                     the_builder.append("\n")
                                .append(mCountError)
                                .append(
                                        " mailboxes were not deleted due to an error, check log for more details.");
                   }
                   if (mCountActive > 0)
                   {
                     builder.setSeverityLevel(SeverityLevel.WARNING);
                     the_builder.append("\n")
                                .append(mCountActive)
                                .append(
                                        " mailboxes were not deleted because active, check log for more details.");
                   }
                   // Appends the per-mailbox details gathered during exec when any mailbox
                   // produced a report entry.
                   if (mFinalReport.length() > 0)
                   {
                     the_builder.append("\n")
                                .append(mFinalReport.toString());
                   }
                 }
               });
        return builder;
      }
    };
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    // Feedback notifications use the same template without the custom completion body, so they
    // show only the counts.
    return new GenericNotificationBuilderFactory(this,
                                                 " -- \n Deleted mailboxes:  ${0,countDeleted}/${*,countTotal}");
  }

  private boolean isReplicaMailbox(Mailbox mailbox)
  {
    // The HA service is checked first; when it has not started, the replica accessor is not
    // queried and the mailbox is never treated as a replica.
    return starterService.hasStarted() && replicaDataAccessor
        .getServerPriority(mailbox.getAccountId(), provisioning.getLocalServer().getId())
        .isPresent();
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // A new report per run, so the notification shows only the mailboxes handled by the latest
    // exec.
    mFinalReport = new StringBuilder();
    // The log context carries this operation for every log line in the loop and is closed in the
    // finally block.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    // Publishes the initial 0/total snapshot before the first mailbox is handled.
    mFeedbackProvider.update();
    try
    {
      // A StoppedByUserError thrown by deleteMailbox leaves this loop and skips the remaining ids,
      // and the finally block still runs; any exception that deleteMailbox does not convert to
      // ERROR also ends the run.
      for (Integer id : mMailboxes)
      {
        Type mailbox_deleted = deleteMailbox(id);
        switch (mailbox_deleted)
        {
          case DELETED:
          {
            ZELog.powerstore.info("Mailbox " + id + " deleted");
            mCountDeleted.incrementAndGet();
            // Feedback is refreshed only on deletions, since deletions are the only changing value
            // it exports.
            mFeedbackProvider.update();
            break;
          }
          case RETENTION:
          {
            ZELog.powerstore.info("Mailbox " + id + " skipped because inside retention");
            mCountSkipped++;
            break;
          }
          case ACTIVE:
          {
            // Fetches the mailbox again, passing true as the second argument, only to log the
            // account name of the local account.
            ZELog.powerstore.info("Mailbox " + id + " skipped because active: " + mMailboxManager.getMailboxById(id, true).getAccount().getName());
            mCountActive++;
            break;
          }
          // Reached when the move record has no "date" and neither flag led to deletion, for
          // example an empty record with purge_orphan off.
          case UNKNOWN:
          {
            ZELog.powerstore.info(
                "Mailbox " + id + " skipped because no mailbox move info were found, use purge_orphan parameter to delete anyway");
            mCountNoInfo++;
            break;
          }
          case ERROR:
          {
            ZELog.powerstore.info("Mailbox " + id + " skipped");
            mCountError++;
            break;
          }
          default:
          {
            break;
          }
        }
      }
    }
    finally
    {
      // The final update runs even when the loop is interrupted, so the last published count
      // matches mCountDeleted.
      mFeedbackProvider.update();
      CurrentZeLogContext.end();
    }
  }

  /**
   * Lookup outcomes: a local account gives ACTIVE, and a missing mailbox gives DELETED even though
   * nothing is removed. A missing account leads to a placeholder mailbox built from the stored
   * MailboxData, and that non-null data tells delete to take the account-less path. Other lookup
   * exceptions are not caught here.
   */
  private Type deleteMailbox(long the_id) throws StoppedByUserError
  {
    mOperationStopper.checkIfOperationIsStopping();
    Mailbox mailbox;
    MailboxData data = null;
    try
    {
      mailbox = mMailboxManager.getMailboxById(the_id);
      Account account = mailbox.getAccount();
      if (account.isLocalAccount())
      {
        return Type.ACTIVE;
      }
    }
    catch (NoSuchMailboxException ex)
    {
      // mailbox does not exist anymore
      return Type.DELETED;
    }
    catch (NoSuchAccountException ignored)
    {
      // data stays null when the account exists, which is how delete tells the two cases apart.
      data = mMailboxManager.getMailboxData(the_id);
      mailbox = mFakeMailboxFactory.create(data.getId(),
                                           data.getAccountId(),
                                           data.getSchemaGroupId());
    }
    try
    {
      // Any failure from here on, in parsing or in delete, is logged by the catch below and
      // reported as ERROR rather than stopping the run.
      JSONObject move_section = JSONObject.fromString(mailbox.rawGetConfig("MAILBOX_MOVED"));
      // The checks run in this order. Empty record plus purge_orphan deletes a non-replica
      // mailbox. A non-empty record plus ignore_retention deletes. Otherwise a "date" older than
      // one month deletes. An empty record on a replica falls through to UNKNOWN because it has no
      // "date".
      if (mPurgeOrphan && move_section.isEmpty() &&
          !isReplicaMailbox(mailbox))
      {
        // mailbox with no removal info, probably it is orphaned
        addInfoToFinalReport(mailbox, move_section);
        delete(mailbox, data);
        return Type.DELETED;
      }
      else if (mIgnoreRetention && !move_section.isEmpty())
      {
        addInfoToFinalReport(mailbox, move_section);
        delete(mailbox, data);
        return Type.DELETED;
      }
      else if (move_section.has("date"))
      {
        // The value is read as epoch milliseconds, as Joda's DateTime(long) expects.
        long now = move_section.getLong("date");
        DateTime date = new DateTime(now);
        // Calendar-month comparison: a move dated one week ago returns RETENTION unless
        // ignore_retention is set, while one dated six weeks ago is deleted.
        if (date.isBefore(DateTime.now().minusMonths(1)))
        {
          // mailbox moved more than a month ago, it is possible to remove
          addInfoToFinalReport(mailbox, move_section);
          delete(mailbox, data);
          return Type.DELETED;
        }
        else
        {
          return Type.RETENTION;
        }
      }
      else
      {
        return Type.UNKNOWN;
      }
    }
    catch (Exception ex)
    {
      ZELog.powerstore.warn(ZEUtils.exceptionToString(ex));
      return Type.ERROR;
    }
  }

  private void delete(Mailbox the_mailbox, @Nullable MailboxData the_data)
  {
    // Item count and size are measured before any purge step runs, so the report describes the
    // mailbox as it was before removal.
    Container store_purge_info = getSizeAndNumberOfStoreItemsByMailbox(the_mailbox);
    // Non-null data means the account no longer exists. That path purges the index volume, then
    // the store, then force-deletes the mailbox from its MailboxData.
    if (the_data != null)
    {
      purgeIndex(the_data.getId(), the_data.getIndexVolumeId());
      purgeStore(the_data, the_mailbox);
      mMailboxManager.forceDeleteMailbox(the_data);
    }
    else
    {
      // Existing account path: drive purge is marked to skip this account, store blobs are purged
      // using a MailboxData built from the mailbox and account ids, and the mailbox is deleted
      // without its store before its cache entry is cleaned.
      driveNodeAndShareCleaner.addToSkipPurge(the_mailbox.getAccountId());
      purgeStore(new MailboxData(the_mailbox.getId(), the_mailbox.getAccountId()), the_mailbox);
      the_mailbox.deleteMailboxButStore();
      mMailboxManager.cleanCache(the_mailbox);
    }
    String accountId = the_mailbox.getAccountId();
    // Drive and backup cleanup run for both paths, keyed by account id, and their results feed the
    // second report overload.
    Container drive_purge_info = purgeDrive(accountId);
    boolean backup_purge_ok = purgeBackup(accountId);
    addInfoToFinalReport(store_purge_info, drive_purge_info, backup_purge_ok);
    // Credential and token removal failures are swallowed so they cannot turn an already completed
    // deletion into an ERROR result.
    try
    {
      mCredentialRepository.removeCredentialsByAccountId(accountId);
      mAuthTokensRepository.removeTokensByUser(accountId);
    }
    catch (Exception ignored)
    {
      // best effort cleanup of credentials and tokens
    }
  }

  private Container purgeDrive(String the_account_id)
  {
    // Centralized volumes are excluded from the drive purge only while the account still exists.
    // For example, with local volume "1" and centralized volume "3" the set is {"3"}, and if the
    // account is gone it is empty, so every volume is purged.
    boolean account_exist = provisioning.getAccountById(the_account_id) != null;
    Set<String> centralized_volume_not_purged =
        mStoreManager.getAllStores()
                     .stream()
                     .map(Store::getVolumeId)
                     .filter(volume_id -> account_exist &&
                                          mStoreAccessorProvider.get(volume_id)
                                                                .isCentralizedStore())
                     .collect(Collectors.toSet());
    // The returned container carries the revision totals that the second addInfoToFinalReport
    // overload prints.
    return mDriveStorePurger.purgeAccountNodes(the_account_id, centralized_volume_not_purged);
  }

  private void purgeIndex(int mailbox_id, short lucene_volume_id)
  {
    // The index volume id is a short, converted to its string form to look up the accessor.
    StoreAccessor store_accessor = mStoreAccessorProvider.get(String.valueOf(lucene_volume_id));
    try
    {
      // Centralized index stores are left untouched; for others, syncAndGet waits for the deletion
      // to finish. Failures are only logged, so the purge continues.
      if (!store_accessor.isCentralizedStore())
      {
        store_accessor.delete(new MailboxData(mailbox_id)).syncAndGet();
      }
    }
    catch (Exception ex)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(ex));
    }
  }

  private void purgeStore(MailboxData the_data, Mailbox the_mailbox)
  {
    for (Store store : mStoreManager.getAllStores())
    {
      StoreAccessor store_accessor = mStoreAccessorProvider.get(store.getVolumeId());
      try
      {
        // A centralized store is skipped only when the account still exists and the same container
        // is configured on the account's mail host, meaning the account's current server still
        // uses that storage.
        if (store_accessor.isCentralizedStore() &&
            provisioning.getAccountById(the_mailbox.getAccountId()) != null &&
            isCentralizedRegisteredOnCurrentAccountMailhost(store_accessor, the_mailbox))
        {
          continue;
        }
        // Stores that support listing delete the whole mailbox in one call. Others are cleaned
        // item by item from the blob rows supplied by storeIteratorProvider.
        if (store_accessor.isListingSupported())
        {
          store_accessor.delete(the_data).syncAndGet();
        }
        else
        {
          CloseableIterator<BlobInfoFromDb> blobs_iterator = null;
          try
          {
            blobs_iterator =
                storeIteratorProvider.getZimbraBlobsIterator(the_data,
                                                             store_accessor);
            blobs_iterator.forEachRemaining(blob -> {
              ItemData item_to_delete = blob.getItemId();
              try
              {
                // A failed item is logged and iteration continues with the next blob.
                store_accessor.delete(the_data, item_to_delete);
              }
              catch (Exception ex)
              {
                ZELog.powerstore.warn(
                    "Unable to delete item " + item_to_delete + "\n" + ZEUtils.exceptionToString(
                        ex));
              }
            });
          }
          finally
          {
            // Closes the iterator even when it was never obtained or iteration threw.
            ZEUtils.closeQuietly(blobs_iterator);
          }
        }
      }
      catch (Exception ex)
      {
        // Per-store errors, including those thrown by the mail-host check, are logged and the loop
        // moves on to the next store.
        ZELog.powerstore.err(ZEUtils.exceptionToString(ex));
      }
    }
  }

  /**
   * Looks up the account's mail host server, takes the stores configured for it in serverConfig,
   * and returns true on the first centralized store whose stripped container equals this store's.
   * The caller has already confirmed that the account exists.
   */
  private boolean isCentralizedRegisteredOnCurrentAccountMailhost(StoreAccessor store_accessor,
                                                                  Mailbox mailbox)
      throws JSONException, UnableToFindVolumeError
  {
    if (!store_accessor.isCentralizedStore())
    {
      return false;
    }
    StoreDescriptor sourcesStoreDescriptor = store_accessor.getStoreDescriptor();
    Collection<StoreDescriptor> stores = serverConfig.getStores(
        provisioning.getServerByName(provisioning
                                         .getAccountById(mailbox.getAccountId())
                                         .getMailHost())
    );
    Container strippedVolumeId = sourcesStoreDescriptor.getContainerStripped();
    for (StoreDescriptor sd : stores)
    {
      if (sd.isCentralized() && sd.getContainerStripped().equals(strippedVolumeId))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Queues a separate backup purge operation for the account and returns true once it is queued.
   * That result means the backup is marked for deletion, not already removed. A null operation,
   * which the log treats as the backup module not running, or a queue failure returns false.
   */
  protected boolean purgeBackup(String accountId)
  {
    try
    {
      StatefulOperation purgeOperation =
          mailboxPurgeBackup
              .startPurgeOperation(accountId, origin, requesterAddress, notificationMails);
      if (Objects.isNull(purgeOperation))
      {
        ZELog.powerstore.warn(String
                                  .format("Unable to start deletion of account %s, backup module is not running",
                                          accountId));
        return false;
      }
      ZELog.powerstore.info(String
                                .format("Started delete account %s operation info:\n%s",
                                        accountId,
                                        purgeOperation.getOperationInfo()));
      return true;
    }
    catch (UnableToQueueOperationError ex)
    {
      ZELog.powerstore.warn(String
                                .format("Unable to queue account %s delete operation, error:\n%s",
                                        accountId,
                                        ZEUtils.exceptionToString(ex)));
      return false;
    }
  }

  /**
   * Writes the identity and move details for one purged mailbox. If UserInfoUtils fails or returns
   * nothing, the entry shrinks to a single "Purged mailbox id" line.
   */
  private void addInfoToFinalReport(Mailbox the_mailbox,
                                    JSONObject the_config)
  {
    Map<UserInfoUtils.Info, Object> info = Collections.emptyMap();
    try
    {
      info = mUserInfoUtils.getInfo(the_mailbox);
    }
    catch (Exception ignored)
    {
    }
    if (info.isEmpty())
    {
      mFinalReport
          .append(" - Purged mailbox id: ")
          .append(the_mailbox.getId())
          .append("\n");
      return;
    }
    mFinalReport
        .append(" - Account id: ")
        .append(info.get(UserInfoUtils.Info.ACCOUNT_ID))
        .append("\n")
        .append("   Account name: ")
        .append(info.get(UserInfoUtils.Info.ACCOUNT_NAME))
        .append("\n");
    try
    {
      // A missing or non-collection alias value throws inside this try and the alias line is
      // silently left out; an empty collection is also left out.
      Collection<String> aliases = (Collection<String>) info.get(UserInfoUtils.Info.ACCOUNT_ALIAS);
      if (!aliases.isEmpty())
      {
        mFinalReport
            .append("   Account alias: ")
            .append(String.join(", ", aliases))
            .append("\n");
      }
    }
    catch (Exception ignored)
    {
    }
    if (the_config.has("destination_host"))
    {
      try
      {
        String host = the_config.getString("destination_host");
        mFinalReport
            .append("   Destination host name: ")
            .append(host)
            .append("\n");
      }
      catch (Exception ignored)
      {
      }
    }
    if (the_config.has("date"))
    {
      try
      {
        long now = the_config.getLong("date");
        // The move timestamp is rendered as a UTC date.
        ZonedDateTime date_time = ZEUtils.toZonedDateTimeUTC(now, ZEUtils.UTC_ZONE_ID);
        mFinalReport
            .append("   Move date: ")
            .append(ZEUtils.toStringDate(date_time, false))
            .append("\n");
      }
      catch (JSONException ignored)
      {
      }
    }
    mFinalReport.append("   Stages: ");
    // Marks where the stage names begin, so the trailing ", " is trimmed only when at least one
    // stage was written; with none the line ends as "   Stages: ".
    int stages_start = mFinalReport.length();
    // Example: both maps present, store "Zimbra" "5" and backup "Zimbra" "0" gives "account,
    // blobs", after trimming.
    if (the_config.has("store_sequence_map") && the_config.has("backup_sequence_map"))
    {
      mFinalReport.append("account, ");
    }
    if (the_config.has("store_sequence_map"))
    {
      try
      {
        JSONObject store = the_config.getJSONObject("store_sequence_map");
        // A stage counts only when the "Zimbra" entry exists and is not the string "0"; a parsing
        // error simply omits that stage.
        if (store.has("Zimbra") && !"0".equals(store.getString("Zimbra")))
        {
          mFinalReport.append("blobs, ");
        }
      }
      catch (JSONException ignored)
      {
      }
    }
    if (the_config.has("backup_sequence_map"))
    {
      try
      {
        JSONObject store = the_config.getJSONObject("backup_sequence_map");
        if (store.has("Zimbra") && !"0".equals(store.getString("Zimbra")))
        {
          mFinalReport.append("backup, ");
        }
      }
      catch (JSONException ignored)
      {
      }
    }
    // When a stage was listed, cuts the last two characters written, the ", " that follows the
    // final listed stage.
    if (mFinalReport.length() > stages_start)
    {
      mFinalReport.setLength(mFinalReport.length() - 2);
    }
    mFinalReport.append("\n");
    // Values missing from the info map are printed as "null" by StringBuilder.append(Object).
    mFinalReport
        .append("   Purged mailbox id: ")
        .append(info.get(UserInfoUtils.Info.MAILBOX_ID))
        .append("\n")
        .append("   Purged primary store path: ")
        .append(info.get(UserInfoUtils.Info.PRIMARY_STORE_PATH))
        .append("\n")
        .append("   Purged index store path: ")
        .append(info.get(UserInfoUtils.Info.INDEX_STORE_PATH))
        .append("\n")
        .append("   Local backup account path: ")
        .append(info.get(UserInfoUtils.Info.BACKUP_PATH))
        .append("\n");
  }

  /**
   * Appends the purge totals for the mailbox just written by the other overload. Store and drive
   * lines appear only when both of their keys are present, and the backup line is always written.
   */
  private void addInfoToFinalReport(Container the_store_purge_info,
                                    Container the_drive_purge_info,
                                    boolean is_backup_removed)
  {
    if (the_store_purge_info.has("total items number") &&
        the_store_purge_info.has("total items size"))
    {
      // After a failed count query both values are -1, and the line is still printed because the
      // keys are present.
      mFinalReport
          .append("   Purged store items/size: ")
          .append(the_store_purge_info.getLong("total items number"))
          .append("/")
          .append(ZEUtils.humanReadableByte(the_store_purge_info.getLong("total items size")))
          .append(" (compression is not considered)\n");
    }
    if (the_drive_purge_info.has("total revisions number") &&
        the_drive_purge_info.has("total revisions size"))
    {
      mFinalReport
          .append("   Purged drive items/size: ")
          .append(the_drive_purge_info.getLong("total revisions number"))
          .append("/")
          .append(ZEUtils.humanReadableByte(the_drive_purge_info.getLong("total revisions size")))
          .append("\n");
    }
    if (is_backup_removed)
    {
      mFinalReport
          .append("   Backup marked for deletion (backup will be removed by the purge task)");
    }
    else
    {
      mFinalReport
          .append("   Unable to update the backup (see logs for more details)");
    }
    mFinalReport.append("\n");
  }

  /**
   * Counts the mailbox's rows in mail_item and sums their size, putting both into a container. On
   * any failure both keys are -1.
   */
  private Container getSizeAndNumberOfStoreItemsByMailbox(Mailbox the_mailbox)
  {
    Connection connection = null;
    Container store_purge_info = new ContainerImpl();
    PreparedStatement statement = null;
    ResultSet result_set = null;
    try
    {
      connection = ZimbraDatabase.getConnectionLegacy();
      // The group schema number is ((id - 1) % 100) + 1, for example id 250 gives 49 + 1 =
      // mboxgroup50, id 100 gives mboxgroup100 and id 1 gives mboxgroup1.
      String get_total_items_size = "SELECT COUNT(*), SUM(size) " +
                                    "FROM mboxgroup" + ((the_mailbox.getId() - 1) % 100 + 1) +
                                    ".mail_item " +
                                    "WHERE mailbox_id=" + the_mailbox.getId();
      statement = connection.prepareStatement(get_total_items_size);
      result_set = statement.executeQuery();
      // COUNT(*) always yields one row. For a mailbox with no items SUM is SQL NULL, which getLong
      // returns as 0, so the result is 0/0.
      while (result_set.next())
      {
        long items_number = result_set.getLong(1);
        long items_total_size = result_set.getLong(2);
        store_purge_info.putLong("total items number", items_number);
        store_purge_info.putLong("total items size", items_total_size);
      }
    }
    catch (Exception ignored)
    {
      store_purge_info.putLong("total items number", -1);
      store_purge_info.putLong("total items size", -1);
    }
    finally
    {
      ZEUtils.closeQuietly(result_set, statement);
      // Close failures, including a connection that was never obtained, are ignored so the
      // measured values are still returned.
      try
      {
        connection.close();
      }
      catch (Exception ignored)
      {
      }
    }
    return store_purge_info;
  }
}
