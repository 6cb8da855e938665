/*
 * Sends one backup object, with its metadata states and the blob contents they reference, to the
 * destination host over a link stream as a single MailboxMoveStoreBackup request. _visit decides
 * per id kind whether duplicate states are removed, and innerVisit builds the packet, writes it
 * and reads the reply. Most failures are recorded on the shared exception receiver and statistics
 * instead of being thrown. The shared digest map stops a blob's content from being streamed again
 * once it has been recorded.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.MailboxMoveError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.HandleConnectionError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.modules.backup.operations.visitors.AbstractBackupVisitor;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupObject;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Mailbox;

class CopyBackupVisitor extends AbstractBackupVisitor<BackupObject>
{

  protected final BackupStoreAccessor mBackupAccessor;
  protected ZxLinkStreamProvider        mZxLinkStreamProvider;
  protected final StoreAccessorProvider mStoreAccessorProvider;
  protected final String                mDestinationHost;
  protected final Mailbox               mMailbox;
  protected final MailboxMoveStatistics mStatistics;
  protected final GenericOperationStopper mOperationStopper;
  protected       boolean                  mOverride;
  protected       boolean                  mCheckDigest;
  /**
   * Maps a blob digest to the blobIn value sent for it; after content is streamed the digest is
   * stored as "backup", and later lookups send that value instead of the bytes.
   */
  protected final ConcurrentHashMap<String, String> mDigests;
  protected final MailboxMoveExceptionReceiver      mExceptionReceiver;

  public CopyBackupVisitor(ZxLinkStreamProvider zxLinkStreamProvider,
                           StoreAccessorProvider storeAccessorProvider,
                           String destinationHost,
                           Mailbox mailbox,
                           MailboxMoveStatistics statistics,
                           GenericOperationStopper operationStopper,
                           boolean checkDigest,
                           boolean overwrite,
                           ConcurrentHashMap<String, String> digests,
                           BackupStoreAccessor backupAccessor,
                           MailboxMoveExceptionReceiver exceptionReceiver)
  {
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mStoreAccessorProvider = storeAccessorProvider;
    mDestinationHost = destinationHost;
    mMailbox = mailbox;
    mStatistics = statistics;
    mOperationStopper = operationStopper;
    mCheckDigest = checkDigest;
    mOverride = overwrite;
    mDigests = digests;
    mBackupAccessor = backupAccessor;
    mExceptionReceiver = exceptionReceiver;
  }

  @Override
  protected void _visit(final BackupObject entry, final ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
      throws Exception
  {
    // Zimbra and account ids drop duplicated states, drive ids keep all states, and chat ids are
    // skipped without sending anything.
    entry.getId().interpret(new BackupItemInterpreter<Void>()
    {
      @Override
      public Void interpret(BackupZimbraItemId zimbraItemId)
      {
        try {
          innerVisit(entry, contentAccessorFactory, true);
        }
        catch (StoppedByUserError stoppedByUserError) {
          // A user stop is recorded as a continuable error rather than thrown, so the check below
          // decides whether the visit aborts.
          mExceptionReceiver.continueAfterException(stoppedByUserError);
        }
        return null;
      }

      @Override
      public Void interpret(BackupDriveItemId driveItemId)
      {
        try {
          innerVisit(entry, contentAccessorFactory, false);
        }
        catch (StoppedByUserError stoppedByUserError) {
          mExceptionReceiver.continueAfterException(stoppedByUserError);
        }
        return null;
      }

      @Override
      public Void interpret(BackupChatItemId chatItemId)
      {
        return null;
      }

      @Override
      public Void interpret(BackupAccountItemId backupAccountItemId)
      {
        try {
          innerVisit(entry, contentAccessorFactory, true);
        }
        catch (StoppedByUserError stoppedByUserError) {
          mExceptionReceiver.continueAfterException(stoppedByUserError);
        }
        return null;
      }
    });


    // Runs after every branch, so errors the receiver counts as blocking surface here as an
    // exception.
    mExceptionReceiver.throwsBlockingErrorIfNeeded();
  }

  protected void innerVisit(final BackupObject entry, final ContentAccessorFactory contentAccessorFactory, boolean removeDuplicatedStates)
      throws StoppedByUserError
  {

    // Checked before any connection is opened; the resulting StoppedByUserError is caught by the
    // interpreter branches in _visit.
    mOperationStopper.checkIfOperationIsStopping();
    final List<MetadataState> states;
    if(removeDuplicatedStates) {
      states = ZEUtils.removeDuplicatedStates(entry.getId(), entry.getMetadata().getStates());
    } else {
      states = entry.getMetadata().getStates();
    }
    ZELog.powerstore.info("Moving backup object " + entry.getId());

    try {
      HandleConnectionError.run(new HandleConnectionError.Job() {

        @Override
        public void run() throws InvalidPacketError {
          // The states count tells the receiver how many state sections follow the header.
          JSONObject request = new JSONObject();
          request.put("zxlink",     "true");
          request.put("module",     "ZxPowerstore");
          request.put("action",     "MailboxMoveStoreBackup");
          request.put("accountId",  mMailbox.getAccountId());
          request.put("id",         entry.getId().encodeToStringWithType());
          request.put("states",     states.size());

          ZELinkStream stream = null;
          try {
            stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
            stream.writeHeader(request);
            // One processed IO is counted per object header, not per state or blob.
            mExceptionReceiver.addProcessedIO(1);

            for (MetadataState state : states) {
              request.clear();
              Optional<Collection<ContentAccessor>> optContentAccessors = contentAccessorFactory.get(state);

              String blobIn = "", digest = "";
              InputStream is = null;

              Container container = state.getContainer();
              // Per state the packet carries the container JSON, then one descriptor per blob that
              // has a non-empty digest, each followed by raw content when blobIn is "stream", then
              // an empty container closing that state.
              stream.writeStream(0, new ByteArrayInputStream(container.toJsonString().getBytes()));

              if (optContentAccessors.hasValue()) {
                Collection<ContentAccessor> contentAccessors = optContentAccessors.getValue();
                for (ContentAccessor contentAccessor : contentAccessors) {
                  if (contentAccessor.hasDigest()) {
                    Container blobContainer = new ContainerImpl();
                    digest = contentAccessor.getDigest();
                    // An empty digest sends neither a descriptor nor content for that accessor.
                    if (digest.isEmpty()) {
                      continue;
                    }
                    // Example: two states referencing the same digest; the first finds no entry,
                    // streams the bytes and stores "backup", and the second finds "backup" and
                    // sends only the descriptor.
                    blobIn = mDigests.get(digest);
                    try {
                      if (blobIn == null) {
                        blobIn = "stream";
                        try {
                          is = contentAccessor.getDigestContent();
                        } catch (Throwable e) {
                          ZELog.powerstore.err(ZEUtils.exceptionToString(e));
                          // If opening the content fails, blobIn becomes "", so the descriptor is
                          // still sent with no content, the error is recorded against this
                          // object's id and the loop goes on.
                          blobIn = "";
                          mStatistics.incrementErrorBackup();
                          mExceptionReceiver.continueAfterException(new MailboxMoveError("backup", mMailbox, e.getMessage()), entry.getId());
                        }
                      }
                      blobContainer.putString("blobIn", blobIn);
                      blobContainer.putString("digest", digest);
                      blobContainer.putLong("size",     contentAccessor.getSize());
                      blobContainer.putLong("modc",     contentAccessor.getRevision());

                      stream.writeStream(0, new ByteArrayInputStream(blobContainer.toJsonString().getBytes()));
                      if (blobIn.equals("stream")) {
                        if (is == null) {
                          // A null stream is raised as an exception, which the generic catch below
                          // turns into a recorded MailboxMoveError for this object.
                          throw new NullPointerException("Null blob InputStream for item " + entry.getId().toString());
                        }
                        stream.writeStream(0, is);
                        // The digest is recorded only after its content has been written to the
                        // stream.
                        mDigests.put(digest, "backup");
                      }
                    } finally {
                      ZEUtils.closeQuietly(is);
                    }
                  }
                }
              }
              Container noBlobs = new ContainerImpl();
              // The empty container ends the blob list of the current state.
              stream.writeStream(0, new ByteArrayInputStream(noBlobs.toJsonString().getBytes()));
            }

            stream.writeEndOfPacket();
            stream.flush();

            // The reply is read only after end-of-packet and flush, so the destination has the
            // whole request before answering.
            stream.readPacket();
            JSONObject result = stream.getJSON();
            // A reply without an "ok" field counts as a failure.
            if (!result.optBoolean("ok", false)) {
              throw ZEUtils.buildRemoteException(result, mDestinationHost);
            }

            // An object counts as moved only after the destination confirms it.
            mStatistics.incrementMovedBackupItems();
          } catch (PAPIStreamConnectionError error) {
            // Connection errors are not recorded here; they propagate out to
            // HandleConnectionError.run.
            throw error;
          } catch(MailboxMoveError err) {
            // Item entries are reported with their id; other entries are reported without one.
            if(entry.isItem()) {
              mExceptionReceiver.continueAfterException(err, entry.getId());
            }
            else {
              mExceptionReceiver.continueAfterException(err);
            }
            mStatistics.incrementErrorBackup();
          }
          catch (Exception e) {
            ZELog.powerstore.err( ZEUtils.exceptionToString(e) );
            MailboxMoveError error = new MailboxMoveError("backup", mMailbox, entry.getId().toString(), e.getMessage());
            if(entry.isItem()) {
              mExceptionReceiver.continueAfterException(error, entry.getId());
            }
            else {
              mExceptionReceiver.continueAfterException(error);
            }
            mStatistics.incrementErrorBackup();
          } finally {
            if (stream != null) {
              try {
                // The nested finally makes disconnect run even when writing the closing marker
                // fails.
                stream.writeEndOfPacket();
              } finally {
                MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
              }
            }
          }
        }
      });
    } catch (ZxError e) {
      // A ZxError escaping the job runner is recorded like any other failure and counted, not
      // rethrown.
      ZELog.powerstore.err( ZEUtils.exceptionToString(e) );
      MailboxMoveError error = new MailboxMoveError("backup", mMailbox, entry.getId().toString(), e.getMessage());
      if(entry.isItem()) {
        mExceptionReceiver.continueAfterException(error, entry.getId());
      }
      else {
        mExceptionReceiver.continueAfterException(error);
      }
      mStatistics.incrementErrorBackup();
    }

  }
}
