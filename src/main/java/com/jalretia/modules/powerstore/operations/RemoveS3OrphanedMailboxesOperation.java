/*
 * Removes top-level directories of one store whose names are all digits and match no mailbox id
 * known to the database. exec loads every mailbox id, filters the root directory listing, and
 * feeds the survivors to a multi-threaded visitor that deletes each directory recursively. Worker
 * threads share an atomic deletion counter and a concurrent set of skipped names, both of which
 * only the completion notification reads. Failures in the setup or the scan are rethrown as
 * OperationBlockingError.
 */
package com.jalretia.modules.powerstore.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.lib.filters.FilteredIterator;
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
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericSubjectNotificationPart;
import com.jalretia.lib.operations.notifications.parts.SubjectNotificationPart;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.lib.visitors.MultiThreadVisitor;
import com.jalretia.lib.visitors.Visitor;
import com.jalretia.modules.powerstore.StoreAccessor;

import io.netty.util.internal.ConcurrentSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.math.NumberUtils;
import org.openzal.zal.lib.Filter;

public class RemoveS3OrphanedMailboxesOperation extends BaseOperation {

  /**
   * The single store scanned; its volume name also appears in both notifications and in
   * exportParameters.
   */
  private final StoreAccessor mStoreAccessor;
  private final ActivityManager mActivityManager;
  private final DatabaseAccessor mDatabaseAccessor;

  private final GenericOperationStopper mOperationStopper;
  /**
   * Atomic because visitor threads increment it concurrently.
   */
  private final AtomicInteger mDeletedMailboxDirectories;
  private final GenericNotificationBuilderFactory mNotificationBuilderFactory;
  /**
   * Names of directories whose removal raised a VfsError, filled from worker threads.
   */
  private final ConcurrentSet<String> mSkippedMailboxDirectories;

  public final static String sProgressTemplate =
      " -- \n"
          + " deleted directories: ${0,deletedMailboxDirectories}\n"
          + " skipped directories: ${0,numSkippedMailboxDirectories}";

  @Inject
  public RemoveS3OrphanedMailboxesOperation(
      @Assisted StoreAccessor storeAccessor,
      @Assisted("origin") String origin,
      @Assisted("requesterAddress") String requesterAddress,
      ActivityManager activityManager,
      DatabaseAccessor databaseAccessor
  ) {
    super(
        new OperationInfo(new OperationId(),
            "RemoveOrphanedMailboxDirectories",
            "Remove orphaned mailbox directories from S3 volume",
            ModuleName.POWERSTORE,
            true,
            false,
            Collections.emptySet(),
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.POWERSTORE),
            true,
            false
        )
    );

    mStoreAccessor = storeAccessor;
    mActivityManager = activityManager;
    mDatabaseAccessor = databaseAccessor;
    mDeletedMailboxDirectories = new AtomicInteger();
    mSkippedMailboxDirectories = new ConcurrentSet<>();
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    mNotificationBuilderFactory = new GenericNotificationBuilderFactory(this, sProgressTemplate) {
      @Override
      public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime) {
        // Builds a fresh builder instead of extending the default one: the subject is the
        // operation info plus " completed.", and the body is the volume, the removed count and any
        // skipped names.
        GenericNotificationBuilder builder = new GenericNotificationBuilder();

        builder.appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart() {
              @Override
              public void appendText(StringBuilder subject, SeverityLevel severityLevel) {
                subject.append(" completed.");
              }
            })
            .append(new BodyNotificationPart() {
              @Override
              public void appendText(StringBuilder body, SeverityLevel severity) {
                body.append("\n")
                    .append("Target volume: ").append(mStoreAccessor.getVolumeName()).append("\n")
                    .append("Orphaned mailbox directories removed: ").append(mDeletedMailboxDirectories.get()).append("\n");


                // The skipped section is written only when at least one removal failed.
                if (!mSkippedMailboxDirectories.isEmpty()) {
                  body.append("Orphaned mailbox directories skipped:\n");
                  for (String skipped : mSkippedMailboxDirectories) {
                    body.append("- ").append(skipped).append("\n");
                  }
                }
              }
            });
        return builder;
      }

      @Override
      public NotificationBuilder ntOperationStarted(long queuedTime, long startTime) {
        GenericNotificationBuilder builder = new GenericNotificationBuilder();

        builder.appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart() {
              @Override
              public void appendText(StringBuilder subject, SeverityLevel severityLevel) {
                subject.append(" started.");
              }
            })
            .append(new BodyNotificationPart() {
              @Override
              public void appendText(StringBuilder body, SeverityLevel severityLevel) {
                body.append("\nTarget volume: ").append(mStoreAccessor.getVolumeName());
              }
            });

        return builder;
      }
    };
  }

  @Override
  @Nonnull
  public Container exportParameters() {
    Container parameters = new ContainerImpl();
    parameters.putString("volume", mStoreAccessor.getVolumeName());
    return parameters;
  }

  @Override
  @Nullable
  public FeedbackProvider getFeedbackProvider() {
    // No feedback provider is offered, so this operation publishes no live progress through one.
    return null;
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper() {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel level) {
    return mNotificationBuilderFactory;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean sensitiveDataEnabled) {
    return mNotificationBuilderFactory;
  }

  @Override
  public void exec()
      throws OperationBlockingError {
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try {

      // Fetched once before the scan; the filter checks every directory name against this set.
      final Set<Integer> mailboxIds = mDatabaseAccessor.getAllMailboxIds();

      Visitor<Directory> directoryQueue = new AbstractVisitor<Directory>() {
        @Override
        protected void _visit(Directory mailboxDirectory)
            throws Exception {
          try {
            // syncAndGet waits for the recursive delete, so the counter only counts finished
            // removals. A VfsError is logged and the name recorded, and the visit returns
            // normally.
            mailboxDirectory.removeRecursive().syncAndGet();
            mDeletedMailboxDirectories.incrementAndGet();
          } catch (VfsError vfsError) {
            ZELog.powerstore.err(ZEUtils.exceptionToString(vfsError));
            mSkippedMailboxDirectories.add(mailboxDirectory.getName());
          }
        }
      };

      // only numeric directories without a matching mailbox are visited
      Iterator<Directory> mailboxDirectoryIterator = new FilteredIterator<>(
          new Filter<Directory>() {
            @Override
            public boolean filterOut(Directory element) {
              // Returns true to drop a directory. "abc" is dropped because it is not all digits,
              // "42" is dropped when mailbox 42 exists, and "42" is kept when it does not. A
              // digits-only name beyond int range makes Integer.valueOf throw
              // NumberFormatException.
              return !(NumberUtils.isDigits(element.getName()) && !mailboxIds.contains(Integer.valueOf(element.getName())));
            }

            @Override
            public void setChildFilter(Filter<Directory> childFilter) {

            }
          },
          mStoreAccessor.getVfs().getRoot().directoryIterator().syncAndGet()

      );

      // Deletions run concurrently, with ThreadLimiter capping the work at 10 threads through the
      // activity manager.
      MultiThreadVisitor<Directory> multiThreadVisitor = new MultiThreadVisitor<>(
          directoryQueue,
          new ThreadLimiter(mActivityManager, 10),
          "S3 Remove orphaned"
      );

      multiThreadVisitor.visitAll(mailboxDirectoryIterator);
    } catch (Exception vfsError) {
      throw new OperationBlockingError(getOperationInfo(), vfsError);
    } finally {
      CurrentZeLogContext.end();
    }
  }
}
