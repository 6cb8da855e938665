/*
 * Scans the store of each volume named in mVolumeNames and removes orphans. An orphan is a mailbox
 * directory whose mailbox lookup throws NoSuchMailboxException, or a blob file with no matching
 * item revision on that volume. In dry-run mode orphans are only logged and counted. exec drives
 * the scan and writes one result per volume into mStats, while running totals go into mFeedback.
 * The feedback provider hands out mFeedback directly, and incStat pushes it every 50 increments.
 * On completion, the notification factory reads mStats and reports each volume either by its
 * message or by its two counters.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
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
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZimbraItemData;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.NoSuchMailboxException;

public class RemoveOrphanedBlobsOperation extends BaseOperation
{
   private final VolumeManager mVolumeManager;
   private final StoreAccessorProvider mStoreAccessorProvider;
   private final MailboxManager mMailboxManager;
   /**
    * Volumes visited by exec in iteration order; the same collection is echoed in the start
    * notification and in exportParameters.
    */
   private final Collection<String> mVolumeNames;
   /**
    * When true, orphans are logged and counted exactly as if deleted, but store.delete is never
    * called.
    */
   private final boolean mDryRun;

   private final GenericOperationStopper mOperationStopper;
   private final GenericNotificationBuilderFactory mNotificationBuilderFactory;
   private final FeedbackProviderImpl mFeedbackProvider;

   /**
    * Keyed by volume name; each entry holds either a "message" (failure text or "not found") or
    * the deletedBlobs and deletedMailboxes counts, and the completion notification picks the
    * message when present.
    */
   private final ContainerImpl mStats;
   /**
    * Live progress container: currentVolume plus the globalDeletedBlobs and globalDeletedMailboxes
    * totals, the same keys the progress template reads.
    */
   private final ContainerImpl mFeedback;

   public static final String sProgressTemplate = " -- \n"
                                                  + " Current Volume:    ${,currentVolume}\n"
                                                  + " Removed Mailboxes: ${0,globalDeletedMailboxes}\n"
                                                  + " Removed Blobs:     ${0,globalDeletedBlobs}\n";

   public RemoveOrphanedBlobsOperation(
      VolumeManager volumeManager,
      StoreAccessorProvider storeAccessorProvider,
      MailboxManager mailboxManager,
      Account requester,
      String origin,
      Collection<String> volumeNames,
      boolean dryRun
   )
   {
      super(new OperationInfo(
         new OperationId(),
         "RemoveOrphanedBlobs",
         "Remove orphaned blobs",
         ModuleName.POWERSTORE,
         true,
         true,
         Collections.emptySet(),
         origin,
         requester.getName(),
         new OperationGroupSet(OperationGroup.POWERSTORE),
         true,
         false
      ));

      mVolumeManager = volumeManager;
      mStoreAccessorProvider = storeAccessorProvider;
      mMailboxManager = mailboxManager;
      mVolumeNames = volumeNames;
      mDryRun = dryRun;

      mStats = new ContainerImpl();
      mFeedback = new ContainerImpl();
      // The builder returns mFeedback itself, so each update publishes whatever exec and incStat
      // have written so far.
      mFeedbackProvider = new FeedbackProviderImpl(new FeedbackBuilder()
      {
         @Override
         public Container buildFeedback()
         {
            return mFeedback;
         }
      });
      mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
      mNotificationBuilderFactory = new GenericNotificationBuilderFactory(this, sProgressTemplate)
      {
         @Override
         public NotificationBuilder ntOperationStarted(long queuedTime, long startTime)
         {
            NotificationBuilder nt = super.ntOperationStarted(queuedTime, startTime);
            nt.append(new BodyNotificationPart()
            {
               @Override
               public void appendText(StringBuilder body, SeverityLevel severity)
               {
                  body.append("dryRun: ").append(mDryRun);
                  body.append("\nvolumes: ");
                  // An empty volume list is printed as "all".
                  if(mVolumeNames.isEmpty()) {
                     body.append("all");
                  } else {
                     for (String name : mVolumeNames) {
                        body.append(name).append(",");
                     }
                     // Drops the trailing comma left by the loop, e.g. "v1,v2," becomes "v1,v2".
                     body.deleteCharAt(body.length() - 1);
                  }
               }
            });
            return nt;
         }

         @Override
         public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
         {
            NotificationBuilder nt = super.ntOperationCompleted(queuedTime, startTime);
            nt.append(new BodyNotificationPart()
            {
               @Override
               public void appendText(StringBuilder body, SeverityLevel severity)
               {
                  body.append("Volumes");
                  if (mDryRun)
                  {
                     body.append(" (DRY RUN)");
                  }
                  body.append(":");
               }
            });

            // collect results for all touched volumes
            for (final String volumeName: mStats.keySet())
            {
               // Only volumes that got an mStats entry are listed; a volume whose store accessor
               // could not be obtained never gets one. Counts are stored with putLong and read
               // back here with getInt.
               final Container volumeInfo = mStats.getContainer(volumeName);
               if (volumeInfo.has("message"))
               {
                  nt.append(new BodyNotificationPart()
                  {
                     @Override
                     public void appendText(StringBuilder body, SeverityLevel severity)
                     {
                        body.append("\n- ").append(volumeName).append(": ").append(volumeInfo.getString("message"));
                     }
                  });
               }
               else
               {
                  nt.append(new BodyNotificationPart()
                  {
                     @Override
                     public void appendText(StringBuilder body, SeverityLevel severity)
                     {
                        body.append("\n- ").append(volumeName).append(": ")
                            .append("\n  deletedMailboxes: ").append(volumeInfo.getInt("deletedMailboxes"))
                            .append("\n  deletedBlobs: ").append(volumeInfo.getInt("deletedBlobs"));
                     }
                  });
               }
            }
            return nt;
         }
      };
   }

   @Override
   @Nonnull
   public Container exportParameters()
   {
      Container parameters = new ContainerImpl();
      parameters.putListString("volumes", mVolumeNames);
      parameters.putBoolean("dryRun", mDryRun);
      return parameters;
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

   @Nonnull
   @Override
   public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel level)
   {
      return mNotificationBuilderFactory;
   }

   @Nonnull
   @Override
   public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean sensitiveDataEnabled)
   {
      return mNotificationBuilderFactory;
   }

   @Override
   public void exec() throws OperationBlockingError
   {
      // Tags every log line of this run with dry_run; the finally block ends the context even when
      // an exception escapes.
      CurrentZeLogContext.begin().set("dry_run", Boolean.toString(mDryRun)).freeze();
      try {
         for (String volumeName: mVolumeNames)
         {
            // Set before the lookup so progress names the volume being processed even if it turns
            // out to be missing.
            mFeedback.putString("currentVolume", volumeName);
            StoreVolume volume = mVolumeManager.getVolumeByName(volumeName);
            // An unknown volume name is recorded as "not found" and scanning moves on to the next
            // name.
            if (volume == null)
            {
               Container volumeInfo = new ContainerImpl();
               volumeInfo.putString("message", "not found");
               mStats.putContainer(volumeName, volumeInfo);
               continue;
            }
            StoreAccessor store;
            int countDeletedMailboxes = 0;
            int countDeletedBlobs = 0;
            boolean mailboxFailed = false;
            // A failure to open the store is only logged; the volume is skipped without an mStats
            // entry, so it is absent from the completion report.
            try {
               store = mStoreAccessorProvider.get(volume.getId());
            } catch (Exception ex) {
               ZELog.powerstore.err(ZEUtils.exceptionToString(ex));
               continue;
            }
            try {
               // Each directory in the store is one mailbox, named by its numeric mailbox id.
               Iterator<Directory> mailboxes = store.mailboxIterator();
               while(mailboxes.hasNext()) {
                  Directory mailboxDirectory = mailboxes.next();
                  String mailboxId = mailboxDirectory.getName();
                  try {
                     // A non-numeric directory name makes parseLong throw NumberFormatException,
                     // which lands in the generic handler and marks the volume failed. A missing
                     // mailbox throws NoSuchMailboxException, which routes to the mailbox-deletion
                     // branch.
                     Mailbox mailbox = mMailboxManager.getMailboxById(Long.parseLong(mailboxId));
                     Iterator<File> blobFilesIterator = store.blobIterator(mailboxDirectory);
                     while(blobFilesIterator.hasNext()) {
                        File file = blobFilesIterator.next();
                        // Files whose names do not parse as id and modSeq are left alone.
                        ZxPair<Integer, Integer> fileNameParts = getBlobId(file.getName());
                        if(fileNameParts != null) {
                           int id = fileNameParts.first();
                           int modSeq = fileNameParts.second();
                           try {
                              List<Item> revisions = mailbox.getAllRevisionsIncludeDumpster(mailbox.newZimbraAdminContext(), id, (byte) -1);
                              boolean revisionFound = false;
                              for(Item revision : revisions) {
                                 // A blob survives only if some revision has the same saved
                                 // sequence and its blob lives on this volume. For example, file
                                 // 123-45 is kept only when a revision of item 123 has saved
                                 // sequence 45 and the current volume's id. A matching revision on
                                 // another volume does not protect it.
                                 if(revision.getSavedSequence() == modSeq &&
                                    volume.getId().equals(revision.getBlob().getVolumeId())) {
                                    revisionFound = true;
                                    break;
                                 }
                              }
                              if (!revisionFound) {
                                 // Throwing here sends "no matching revision" into the same
                                 // deletion branch as a lookup that already found no item.
                                 throw new NoSuchItemException(String.valueOf(id));
                              }
                           } catch (NoSuchItemException ex) {
                              String path = store.getVfs().normalizePath(store.buildPath(mailbox.getMailboxData(), ZimbraItemData.of(id, modSeq)));
                              // Short-circuit: in dry run delete is never invoked. Otherwise
                              // syncAndGet waits for the delete, and its boolean result decides
                              // between counting and the "unable" log line.
                              if(mDryRun || store.delete(mailbox.getMailboxData(), ZimbraItemData.of(id, modSeq)).syncAndGet()) {
                                 ZELog.powerstore.info(volumeName + ": delete orphaned blob " + path);
                                 countDeletedBlobs++;
                                 incStat("globalDeletedBlobs");
                              } else {
                                 ZELog.powerstore.info(volumeName + ": unable to delete orphaned blob " + path);
                              }
                           }
                        }
                     }
                  } catch (NoSuchMailboxException ex) {
                     // The id is parsed here with Integer.valueOf, whereas the lookup above used
                     // Long.parseLong.
                     String path = store.getVfs().normalizePath(store.buildPath(new MailboxData(Integer.valueOf(mailboxId))));
                     // Deleting the whole mailbox directory counts once as a mailbox; the blobs
                     // inside are not counted individually.
                     if(mDryRun || store.delete(new MailboxData(Integer.valueOf(mailboxId))).syncAndGet()) {
                        ZELog.powerstore.info(volumeName + ": delete orphaned mailbox " + path);
                        countDeletedMailboxes++;
                        incStat("globalDeletedMailboxes");
                     } else {
                        ZELog.powerstore.info(volumeName + ": unable to delete orphaned mailbox " + path);
                     }
                  } catch (Exception ex) {
                     // Records the exception message, or the class's simple name when the message
                     // is empty, and keeps scanning the remaining mailboxes. A later failure on
                     // the same volume overwrites this message.
                     Container volumeInfo = new ContainerImpl();
                     volumeInfo.putString("message", StringUtils.defaultIfEmpty(ex.getMessage(), ex.getClass().getSimpleName()));
                     mStats.putContainer(volumeName, volumeInfo);
                     ZELog.powerstore.warn(ZEUtils.exceptionToString(ex));
                     mailboxFailed = true;
                  }
               }
            } catch (Exception ex) {
               // Reached when listing the store's mailboxes fails, either at the start or while
               // iterating; the message replaces any counts for this volume.
               Container volumeInfo = new ContainerImpl();
               volumeInfo.putString("message", StringUtils.defaultIfEmpty(ex.getMessage(), ex.getClass().getSimpleName()));
               mStats.putContainer(volumeName, volumeInfo);
               ZELog.powerstore.warn(ZEUtils.exceptionToString(ex));
               continue;
            }
            // Leaving the failure message in mStats means this volume's counters are not reported.
            // The global feedback totals already incremented for it stay as they are.
            if (mailboxFailed)
            {
               continue;
            }
            Container volumeInfo = new ContainerImpl();
            volumeInfo.putLong("deletedBlobs", countDeletedBlobs);
            volumeInfo.putLong("deletedMailboxes", countDeletedMailboxes);
            mStats.putContainer(volumeName, volumeInfo);
         }
         // Final push after all volumes, because incStat only publishes at multiples of 50.
         mFeedbackProvider.update();
      } finally {
         CurrentZeLogContext.end();
      }
   }

   // increments a feedback counter, pushing feedback every 50 increments
   private void incStat(String name) {
      // The first call stores 1; when a counter goes from 49 to 50, 99 to 100 and so on, the
      // feedback is published. Values are written with putLong and read back with getInt.
      int i;
      if (mFeedback.has(name))
         i = mFeedback.getInt(name) + 1;
      else
         i = 1;
      mFeedback.putLong(name, i);
      if(i % 50 == 0) {
         mFeedbackProvider.update();
      }
   }

   /**
    * @param fileName       file name string
    * @return               a pair ZxId and ModSeq or null if it's not a blob filename
    */
   @Nullable
   private ZxPair<Integer, Integer> getBlobId(String fileName) {
      // Strips a trailing ".msg", then splits on "-" and requires exactly two integer parts.
      // "123-45.msg" gives (123, 45); "123.msg" and "1-2-3" give null; "a-b" fails parsing and
      // gives null.
      String[] parts = fileName.replaceAll("\\.msg$", "").split("-");
      if(parts.length == 2) {
         try {
            return new ZxPair<>(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }
}
