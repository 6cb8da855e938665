/*
 * Receives one backup item from a peer during a mailbox move and writes it into the local backup
 * store. exec decodes the item type and answers chat items at once with success. For other types
 * it calls execCopy, which reads a declared number of metadata states from the request. For each
 * state it pulls the state document and then that state's blob descriptors off the same link
 * stream, through receiveBlobs. Blobs are copied by digest into the backup store, from the stream
 * itself, the local message store or Drive, before the collected states are written as one
 * metadata record.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.v2.BackupAccountImpl;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemImpl;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.DirectContentAccessor;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveContentAccessor;
import com.jalretia.modules.drive.accessor.LocalDriveAccessor;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.VfsMailboxBlob;
import com.jalretia.utils.JsonUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.NoSuchItemException;

public class MailboxMoveHandlerStoreBackup implements ZxLinkRequestHandler
{
  /**
   * match returns true only for this exact, case-sensitive action string.
   */
  public static final String NAME = "MailboxMoveStoreBackup";

  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final MailboxManager            mMailboxManager;
  private final Provisioning              mProvisioning;
  private final StoreAccessorProvider     mStoreAccessorProvider;
  private final VolumeManager             mVolumeManager;
  private final MailboxMoveHandlerHelper  mHandlerHelper;
  private final LocalDriveAccessor        mDriveAccessor;
  private final DriveStoreProvider        mDriveStoreProvider;
  private final DriveUserFactory          mDriveUserFactory;

  @Inject
  public MailboxMoveHandlerStoreBackup(
    final @CustomInstanceBinding
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    MailboxManager mailboxManager,
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    VolumeManager volumeManager,
    MailboxMoveHandlerHelper handlerHelper,
    LocalDriveAccessor driveAccessor,
    DriveStoreProvider driveStoreProvider,
    DriveUserFactory driveUserFactory
  )
  {
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeManager = volumeManager;
    mHandlerHelper = handlerHelper;
    mDriveAccessor = driveAccessor;
    mDriveStoreProvider = driveStoreProvider;
    mDriveUserFactory = driveUserFactory;
  }

  @Override
  public boolean match(String action)
  {
    return NAME.equals(action);
  }

  @Override
  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    // Decoding happens before the try, so if it throws, exec exits without draining streams or
    // writing a header.
    final BackupItemId backupItemId = BackupItemId.decodeFromStringWithType(request.getString("id"));
    final JSONObject responseOk = new JSONObject();
    responseOk.put("ok", true);

    // This stays an empty object if interpret throws, and that empty object is what the finally
    // block sends.
    JSONObject response = new JSONObject();

    try {
      response = backupItemId.interpret(new BackupItemInterpreter<JSONObject>()
      {
        @Override
        public JSONObject interpret(final BackupZimbraItemId zimbraItemId)
        {
          // execCopy declares Exception, so each branch catches here and turns anything that
          // escapes into an ok=false response carrying a GenericError.
          try {
            return execCopy(stream, request);
          }
          catch (Exception e) {
            JSONObject response = new JSONObject();
            response.put("ok", false);
            response.put("error", new GenericError(e.getMessage()).toJSON());
            return response;
          }
        }

        @Override
        public JSONObject interpret(final BackupDriveItemId driveItemId)
        {
          try {
            return execCopy(stream, request);
          }
          catch (Exception e) {
            JSONObject response = new JSONObject();
            response.put("ok", false);
            response.put("error", new GenericError(e.getMessage()).toJSON());
            return response;
          }
        }

        @Override
        public JSONObject interpret(final BackupChatItemId chatItemId)
        {
          // Chat items need no copy: success is returned without reading any state or blob
          // streams, which the finally block then drains.
          return responseOk;
        }

        @Override
        public JSONObject interpret(final BackupAccountItemId backupAccountItemId)
        {
          try {
            return execCopy(stream, request);
          }
          catch (Exception e) {
            JSONObject response = new JSONObject();
            response.put("ok", false);
            response.put("error", new GenericError(e.getMessage()).toJSON());
            return response;
          }
        }
      });
    }
    finally {
      // Any data streams left unread are consumed before the header is written, for example by the
      // chat branch or after a failure partway through the upload.
      stream.consumeStreams();

      stream.writeHeader(response);
    }
  }

  /**
   * Copies one item: it resolves the id, reads the declared states with their blobs from the
   * stream, then writes the metadata. Failures are logged with the account and raw id and returned
   * as ok=false with error JSON, and the log context is ended in the finally block.
   */
  public JSONObject execCopy(ZELinkStream stream, JSONObject request) throws Exception
  {
    // This starts empty, like accountId, so the error logs can print both even when reading the
    // request fails first.
    String rawItemId = "";
    JSONObject response = new JSONObject();

    String accountId = "";
    try {
      accountId = request.getString("accountId");

      // The lookup runs inside the try, so if it throws, the request still ends in an error
      // response and the finally block still ends the log context.
      mHandlerHelper.beginLogContext(
        mProvisioning.assertAccountById(accountId),
        stream.getSourceHost(),
        NAME
      );

      final BackupItemId backupItemId;
      // One accessor is shared by every blob write in receiveBlobs and by the final metadata write
      // of this request.
      final BackupStoreAccessor backupAccessor = mLegacyBackupStoreProvider.buildDefaultStoreAccessorUsingWriteOnTheFly();
      // An empty id makes charAt below throw, which reaches the Throwable catch as a generic
      // error.
      rawItemId = request.getString("id");
      // The item id may arrive as a JSON object instead of a typed string
      if (rawItemId.charAt(0) == '{') {
        JSONObject jid = JSONObject.fromString(rawItemId);
        int mailboxId;
        // Key "id" wins when present; otherwise "itemId" is read. Either way the result is a
        // BackupZimbraItemId for the request's accountId, e.g. {"itemId":257} gives item 257.
        if (!jid.containsKey("id")) {
          mailboxId = jid.getInt("itemId");
        }
        else {
          mailboxId = jid.getInt("id");
        }
        backupItemId = new BackupZimbraItemId(accountId, mailboxId);
      }
      else {
        backupItemId = BackupItemId.decodeFromStringWithType(rawItemId);
      }

      // Stream layout per state: one JSON state document, then blob descriptors until a descriptor
      // without blobIn or digest ends the group. With states=2 the order is state, blobs, end
      // marker, state, blobs, end marker.
      int nStates = request.getInt("states");
      List<MetadataState> states = new ArrayList<>();
      for (int i = 0; i < nStates; i++) {
        ZELinkStream.ZEProtocolDataStream dataStream = stream.nextDataStream();
        // Fewer data streams than the declared count is reported as a broken connection.
        if (dataStream == null) {
          throw new PAPIStreamConnectionError();
        }

        JSONObject json = JsonUtils.readJSONObject(dataStream.getContent());
        Container container = ZEUtils.buildContainer(json);
        MetadataState state = new MetadataStateImpl(container);
        states.add(state);

        // Blobs are written to the backup store as they arrive, before the metadata that
        // references them is written below.
        receiveBlobs(stream, backupAccessor, accountId, backupItemId);
      }

      // With zero states nothing is written, yet the request still reports ok=true.
      if (!states.isEmpty()) {
        final Metadata    metadata    = new MetadataImpl(backupItemId, states);
        final String      finalAccountId = accountId;

        // syncAndGet blocks until the write completes, so ok=true is only set after the metadata
        // is stored.
        backupItemId
          .interpret(
            new BackupItemInterpreter<Future<WriteInfo, VfsError>>()
            {
              @Override
              public Future<WriteInfo, VfsError> interpret(final BackupZimbraItemId zimbraItemId)
              {
                return backupAccessor.overwriteBackupItem(
                  new BackupItemImpl(backupItemId, metadata)
                );
              }

              @Override
              public Future<WriteInfo, VfsError> interpret(final BackupDriveItemId driveItemId)
              {
                return backupAccessor.overwriteBackupItem(
                  new BackupItemImpl(backupItemId, metadata)
                );
              }

              @Override
              public Future<WriteInfo, VfsError> interpret(final BackupChatItemId chatItemId)
              {
                return backupAccessor.overwriteBackupItem(
                  new BackupItemImpl(backupItemId, metadata)
                );
              }

              @Override
              public Future<WriteInfo, VfsError> interpret(
                  final BackupAccountItemId backupAccountItemId
              )
              {
                // Account items first drop the existing backup entry, then are written as an
                // account record keyed by the request's accountId instead of a plain item.
                backupAccessor.remove(backupItemId);
                return backupAccessor.overwriteBackupAccount(
                  new BackupAccountImpl(
                    finalAccountId,
                    metadata)
                );
              }
            }
          ).syncAndGet();
      }

      response.put("ok", true);
    }
    catch (ZxError ex) {
      ZELog.powerstore.err(
        "Error moving backup state for account "
          + accountId
          + " item "
          + rawItemId
          + " "
          + ZEUtils.exceptionToString(ex)
      );
      response.put("ok", false);
      response.put("error", ex.toJSON());
    }
    catch (Throwable t) {
      ZELog.powerstore.err(
        "Error moving backup state for account "
          + accountId
          + " item "
          + rawItemId
          + " "
          + ZEUtils.exceptionToString(t)
      );
      response.put("ok", false);
      response.put(
        "error", new GenericError(t.getMessage()).toJSON()
      );
    }
    finally {
      mHandlerHelper.endLogContext();
    }
    return response;
  }

  /**
   * Consumes blob descriptors for the current state and stores each blob's content by digest. It
   * returns when no data streams are left or a descriptor lacks blobIn or digest; that ending
   * descriptor is consumed. blobIn "stream" means the next data stream holds the content, a value
   * starting with "store" points at a local message or Drive revision, and "backup" needs nothing.
   * Other values are ignored.
   */
  private void receiveBlobs(
    final ZELinkStream stream,
    final BackupStoreAccessor backupAccessor,
    final String accountId,
    final BackupItemId backupItemId) throws Exception
  {
    ZELinkStream.ZEProtocolDataStream dataStream;
    while ((dataStream = stream.nextDataStream()) != null) {
      JSONObject objBlob = JsonUtils.readJSONObject(dataStream.getContent());
      Container incomingBlob = ZEUtils.buildContainer(objBlob);

      if (!incomingBlob.has("blobIn") || !incomingBlob.has("digest")) {
        break;
      }

      final String digest;
      ContentAccessor contentAccessor;
      ZELinkStream.ZEProtocolDataStream blobDataStream;
      final String blobIn = incomingBlob.getString("blobIn");
      digest = incomingBlob.getString("digest");
      long size = incomingBlob.getLong("size");
      int revision = incomingBlob.getInt("modc");

      // Entries with an empty digest are skipped, and the loop moves on to the next descriptor.
      if (digest.isEmpty()) {
        continue;
      }

      if (blobIn.equals("stream")) {
        blobDataStream = stream.nextDataStream();

        if (blobDataStream == null) {
          throw new PAPIStreamConnectionError();
        }

        contentAccessor = new DirectContentAccessor(digest, blobDataStream, backupItemId, revision, size);
        WriteInfo info = backupAccessor.writeDigest(contentAccessor).syncAndGet();
        // If writeDigest did not read the content to its end, or wrote nothing, the rest is read
        // and discarded so the next descriptor is not parsed from leftover bytes.
        if (!blobDataStream.isRead() || info.getWrittenLength() == 0) {
          IOUtils.copy(blobDataStream, new NullOutputStream());
        }
        ZELog.powerstore.debug("Moved digest " + digest);
      }
      else if (blobIn.startsWith("store")) {
        // The mailbox is needed for the message-store read and for the error messages below.
        final Mailbox mailbox = mMailboxManager.getMailboxByAccountId(accountId);
        try {
          final String itemId;
          final int storeRevision;
          try {
            // blobIn has the form prefix:itemId/revision; e.g. "store:257/3" gives itemId "257"
            // and storeRevision 3. A missing slash or a non-numeric revision becomes a
            // NoSuchItemException naming the account and item, with the parse error as its cause.
            String itemWithRevision = blobIn.substring(blobIn.indexOf(":") + 1);
            String[] itemParts = itemWithRevision.split("/");
            itemId = itemParts[0];
            storeRevision = Integer.parseInt(itemParts[1]);
          }
          catch (Exception e) {
            NoSuchItemException exception = new NoSuchItemException(mailbox.getAccountId() + "/" + backupItemId);
            exception.initCause(e);
            ZELog.powerstore.err(ZEUtils.exceptionToString(exception));
            throw exception;
          }
          // Each branch returns its exception instead of throwing it, and the exception is
          // rethrown just below.
          Exception exception = backupItemId.interpret(new BackupItemInterpreter<Exception>()
          {
            @Override
            public Exception interpret(final BackupZimbraItemId zimbraItemId)
            {
              InputStream inputStream = null;
              try{
                // The blob is read from the current message volume by mailbox, numeric item id and
                // revision; a missing file raises BlobNotFoundException.
                StoreAccessor storeAccessor = mStoreAccessorProvider.get(mVolumeManager.getCurrentMessageVolume().getId());
                VfsMailboxBlob blob = storeAccessor
                  .getMailboxBlob(mailbox.getMailboxData(), Integer.parseInt(itemId),
                    storeRevision);
                if (!blob.getVfsFile().exists().syncAndGet()) {
                  throw new BlobNotFoundException(
                    blob.getVfsFile().getPath().toString(),
                    zimbraItemId,
                    mailbox.getAccount().getName());
                }

                inputStream = blob.getInputStream();
                // Unlike the stream case, size is passed as 0 here.
                ContentAccessor contentAccessor = new DirectContentAccessor(digest, inputStream, zimbraItemId, storeRevision, 0);
                backupAccessor.writeDigest(contentAccessor).syncAndGet();
              }
              catch (Exception e) {
                return e;
              }
              finally{
                // The blob input stream is closed whether or not the write succeeds.
                ZEUtils.closeQuietly(inputStream);
              }
              return null;
            }

            @Override
            public Exception interpret(final BackupDriveItemId driveItemId)
            {
              try {
                DriveNodeId nodeId = DriveNodeId.fromString(driveItemId.getAccountId().toString(),
                    itemId,
                    mDriveUserFactory
                );

                // The revision whose version equals storeRevision is chosen; e.g. "store:abc/3"
                // selects version 3. It is stamped with the descriptor's digest, version and size
                // before copying. A missing node or revision only logs a warning, and the request
                // does not fail.
                Optional<Container> infoOpt = mDriveAccessor.dumpItemForBackup(nodeId);
                if (infoOpt.hasValue()) {
                  Container info = StreamSupport.stream(infoOpt
                            .getValue()
                            .getListContainer("revision")
                            .spliterator(),
                        false
                        )
                        .filter(it -> it.getLong("version") == storeRevision)
                        .findFirst()
                        .orElse(null);

                  if (Objects.nonNull(info)) {
                    info.putString("digest", digest);
                    info.putLong("version", storeRevision);
                    info.putLong("size", size);

                    ContentAccessor contentAccessor = new DriveContentAccessor(
                        mDriveAccessor,
                        mDriveStoreProvider,
                        nodeId,
                        info
                    );

                    backupAccessor.writeDigest(contentAccessor).syncAndGet();
                  }
                  else {
                    ZELog.powerstore.warn("Missing revision for blob: " + nodeId.toString());
                  }
                }
                else {
                  ZELog.powerstore.warn("Missing blob from volume: " + nodeId.toString());
                }
              }
              catch (Exception e) {
                return e;
              }
              return null;
            }

            // Chat and account items have no store blobs, so their store entries are accepted
            // without writing anything.
            @Override
            public Exception interpret(final BackupChatItemId chatItemId)
            {
              return null;
            }

            @Override
            public Exception interpret(final BackupAccountItemId backupAccountItemId)
            {
              return null;
            }
          });

          if (exception != null) {
            throw exception;
          }
        }
        catch (Exception e) {
          ZELog.powerstore.err(ZEUtils.exceptionToString(e));
          throw new NoSuchItemException(mailbox.getAccountId() + "/" + backupItemId);
        }
        ZELog.powerstore.debug("Skipped digest " + digest);
      }
      else if (blobIn.equals("backup")) {
        ZELog.powerstore.debug("Skipped digest " + digest);
      }
    }
  }
}
