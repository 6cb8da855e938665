/*
 * Handles the MailboxMoveStoreFile link request by receiving one blob from the stream and writing
 * it into the local store. exec decodes the item id from the request, and an interpreter picks the
 * target file: mail items resolve through the volume's StoreAccessor by mailbox id and revision,
 * and drive items through the drive store, after the file is registered with the retention
 * handler. Chat and account items get an ok reply without reading data. execZimbraFile then reads
 * the data stream, may skip an existing blob whose digest matches, decompresses or compresses as
 * the store needs, and checks the digest. exec drains the streams and writes the JSON reply header
 * in its finally block.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZimbraItemData;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Pair;
import org.openzal.zal.PrimaryStore;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.Utils;

public class MailboxMoveHandlerStoreFile implements ZxLinkRequestHandler
{

  private final MailboxManager             mMailboxManager;
  private final Provisioning               mProvisioning;
  private final StoreAccessorProvider      mStoreAccessorProvider;
  private final StoreManager               mStoreManager;
  private final MailboxMoveHandlerHelper   mHandlerHelper;
  private final DriveStoreProvider         mDriveStoreProvider;
  private final DriveUserFactory           mDriveUserFactory;
  /**
   * Receives the volume id and path of each drive target file through keepFile, called before any
   * data is written.
   */
  private final BlobsRetentionHandler      mBlobsRetentionHandler;
  /**
   * Action name compared in match and also passed as the log context label.
   */
  public static final String NAME = "MailboxMoveStoreFile";

  @Inject
  public MailboxMoveHandlerStoreFile(
    MailboxManager mailboxManager,
    Provisioning provisioning,
    @CustomInstanceBinding StoreAccessorProvider storeAccessorProvider,
    StoreManager storeManager,
    MailboxMoveHandlerHelper handlerHelper,
    @CustomInstanceBinding DriveStoreProvider driveStoreProvider,
    DriveUserFactory driveUserFactory,
    BlobsRetentionHandler blobsRetentionHandler
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mStoreManager = storeManager;
    mHandlerHelper = handlerHelper;
    mDriveStoreProvider = driveStoreProvider;
    mDriveUserFactory = driveUserFactory;
    mBlobsRetentionHandler = blobsRetentionHandler;
  }

  @Override
  public boolean match(String action)
  {
    return NAME.equals(action);
  }

  @Override
  public void exec(ZELinkStream stream, final JSONObject request) throws Exception
  {
    // The id value carries the item type, so decodeFromStringWithType yields the BackupItemId
    // subclass that picks the interpret method below; a decode failure is thrown before the try,
    // so no reply header is written for it.
    final BackupItemId backupItemId = BackupItemId.decodeFromStringWithType(request.getString("id"));
    // Shared reply for item types that have no blob to store.
    final JSONObject responseOk = new JSONObject();
    responseOk.put("ok", true);

    // Stays an empty object if interpret throws, so the finally still has a header to write.
    JSONObject response = new JSONObject();
    try
    {
      response = backupItemId.interpret(new BackupItemInterpreter<JSONObject>()
      {
        @Override
        public JSONObject interpret(BackupZimbraItemId zimbraItemId)
        {
          try
          {
            String accountId = request.getString("accountId");

            Account account = mProvisioning.assertAccountById(accountId);
            mHandlerHelper.beginLogContext(account, stream.getSourceHost(), NAME);

            // MailboxData is built from this local mailbox's id, while ZimbraItemData takes
            // zimbraItemId.getMailboxId() together with the revision.
            Mailbox mailbox = mMailboxManager.getMailboxByAccountId(account.getId(), true);
            // modc is the revision that, with the item value, names the blob file.
            int revision = request.getInt("modc");

            String volume;
            // Without volumeId, the primary store's volume is the target.
            if(request.has("volumeId")) {
              volume = request.getString("volumeId");
            }
            else
            {
              @SuppressWarnings("deprecation")
              PrimaryStore primaryStore = mStoreManager.getPrimaryStore();
              volume = primaryStore.getVolumeId();
            }
            StoreAccessor storeAccessor = mStoreAccessorProvider.get(volume);

            // Mail blobs follow the store's compression flag and threshold, unlike drive blobs
            // below.
            return execZimbraFile(
                stream,
                request,
                zimbraItemId,
                storeAccessor.isCompressed(),
                storeAccessor.getCompressionThreshold(),
                storeAccessor.getVfsFile(
                    new MailboxData(mailbox.getId()),
                    ZimbraItemData.of(zimbraItemId.getMailboxId(), revision)
                )
            );
          }
          catch (Exception e)
          {
            // Failures before the copy, such as a missing field, an unknown account or a bad
            // volume, become an ok=false reply instead of propagating; errors during the copy are
            // already caught inside execZimbraFile.
            JSONObject response = new JSONObject();
            response.put("ok", false);
            response.put("error", new GenericError(e.getMessage()).toJSON());
            return response;
          }
          finally
          {
            mHandlerHelper.endLogContext();
          }
        }

        @Override
        public JSONObject interpret(BackupDriveItemId driveItemId)
        {
          // Set only after beginLogContext succeeds, so the finally ends a log context only when
          // one was started.
          boolean closeLogContext = false;
          try
          {
            String accountId = request.getString("accountId");
            int revision = request.getInt("modc");

            Account account = mProvisioning.assertAccountById(accountId);
            mHandlerHelper.beginLogContext(account, stream.getSourceHost(), NAME);
            closeLogContext = true;

            StoreAccessor driveStore;
            if (request.has("volumeId"))
            {
              driveStore = mDriveStoreProvider.get(request.getString("volumeId"));
            }
            else
            {
              driveStore = mDriveStoreProvider.getPrimary();
            }

            // The return value is discarded; only an exception from this lookup changes the flow,
            // turning into an ok=false reply.
            mMailboxManager.getMailboxByAccountId(account.getId(), true);

            // Drive blobs are located by the drive node's UUID and the revision, with an empty
            // mailbox component.
            File file = driveStore.getVfsFile(
                MailboxData.empty(),
                DriveItemData.of(driveItemId.getDriveNodeId(mDriveUserFactory).getUuid(), revision)
            );

            // Done before the transfer starts, so it happens even when the copy later fails.
            mBlobsRetentionHandler.keepFile(driveStore.getVolumeId(), file.getPath());

            // storeCompressed false and threshold 0 make theStoreNeedCompression false, so drive
            // blobs are written uncompressed and compressed input is always gunzipped.
            return execZimbraFile(
                stream, request, driveItemId, false,
                0,
                file
            );
          }
          catch (Exception e)
          {
            JSONObject response = new JSONObject();
            response.put("ok", false);
            response.put("error", new GenericError(e.getMessage()).toJSON());
            return response;
          }
          finally
          {
            if (closeLogContext)
            {
              mHandlerHelper.endLogContext();
            }
          }
        }

        @Override
        public JSONObject interpret(
            BackupChatItemId chatItemId
        )
        {
          // No blob is stored for chat items; the reply is ok without reading the data stream.
          return responseOk;
        }

        @Override
        public JSONObject interpret(
            BackupAccountItemId backupAccountItemId
        )
        {
          return responseOk;
        }
      });
    }
    finally
    {
      // Runs before the header whatever the item type or outcome, as long as the id decoded.
      stream.consumeStreams();
      stream.writeHeader(response);
    }
  }

  /**
   * Layers the streams as digest over gzip over file, so the digest covers the bytes as the caller
   * writes them, not what lands on disk; the parent directory is created first when missing, and
   * any non-VFS exception is wrapped in VfsError.
   */
  private OutputStream buildOutputStream(
      File file,
      boolean needCompression,
      @Nullable MessageDigest messageDigest
  ) throws VfsError
  {
    try
    {
      if (!file.getParent().exists().syncAndGet())
      {
        file.getParent()
            .createRecursive().syncAndGet();
      }

      OutputStream outputStream =
          file.openOutputStreamWrapper();
      if (needCompression)
      {
        outputStream = new GZIPOutputStream(outputStream);
      }
      if(messageDigest != null) {
        // Reset so the digest counts only the bytes written through this stream.
        messageDigest.reset();
        outputStream = new DigestOutputStream(outputStream, messageDigest);
      }

      return outputStream;
    }
    catch (VfsError e)
    {
      // Rethrown unchanged so the generic catch below does not wrap it a second time.
      throw e;
    }
    catch (Exception e)
    {
      throw new VfsError(e);
    }
  }

  /**
   * Receives one data stream into file and returns the JSON reply, reporting errors as ok=false
   * rather than throwing them from the copy; overwrite, compressed and size are required request
   * fields, digest and checkDigest optional.
   */
  public JSONObject execZimbraFile(
      ZELinkStream stream,
      JSONObject request,
      BackupItemId zimbraItemId,
      boolean storeCompressed,
      long storeCompressionThreshold,
      File file
  ) throws Exception
  {
    JSONObject response = new JSONObject();
    InputStream is = null;
    OutputStream os = null;
    int id = -1;
    int revision = -1;
    // Declared outside the try so the EOF handler can test for a zero-size blob.
    long original_size = -1L;
    String name = file.getName();

    try
    {
      boolean overwrite = request.getBoolean("overwrite");
      boolean compressed = request.getBoolean("compressed");
      final String digest = request.optString("digest", "");
      // Verification needs both a non-empty digest and checkDigest true; a digest sent without
      // checkDigest is used only for the skip test below.
      final boolean checkDigest = !digest.isEmpty() && request.optBoolean("checkDigest", false);

      original_size = request.getLong("size");

      boolean skip = false;
      is = stream.nextDataStream();
      // A missing data stream aborts with PAPIStreamConnectionError before anything is written.
      if (is == null)
      {
        throw new PAPIStreamConnectionError();
      }
      is = new BufferedInputStream(is);

      // With overwrite false and an existing file, the digests of the stored blob are computed for
      // the expected size; if one matches the request digest, the incoming bytes are read and
      // discarded so the stream is fully consumed and the file is kept, otherwise the file is
      // rewritten.
      if (!overwrite && file.exists().syncAndGet())
      {
        Pair<Set<String>, Long> blobInfo = VfsUtils.computeDigests(
            file,
            original_size
        );
        if (blobInfo.getFirst().contains(digest))
        {
          IOUtils.copy(is, new NullOutputStream());
          response.put("ok", true);
          ZELog.powerstore.debug("Skipped blob " + file.getPath().getName());
          skip = true;
        }
      }

      if (!skip)
      {
        //double check on digest

        MessageDigest messageDigest = null;
        if(checkDigest)
        {
          // The algorithm depends on the item type and the digest length; see
          // MessageDigestProvider.
          messageDigest = zimbraItemId.interpret(new MessageDigestProvider(digest));
        }
        // The store compresses only blobs at or above the threshold, e.g. threshold 4096 and size
        // 4095 leaves the blob uncompressed.
        final boolean theStoreNeedCompression = storeCompressed &&
            original_size >= storeCompressionThreshold;
        boolean requestCompression = theStoreNeedCompression;
        // Gzip input with the store wanting gzip and no digest check passes through as is, and
        // requestCompression is cleared so it is not compressed twice; other gzip input is
        // gunzipped and recompressed if the store wants it, so the digest sees raw bytes; plain
        // input is written raw or compressed as the store needs.
        if (compressed) // the request wants to decompress
        {
          if (!checkDigest && theStoreNeedCompression)
          {
            requestCompression = false;
          }
          else
          {
            is = new GZIPInputStream(is);
          }
        }
        os = buildOutputStream(file, requestCompression, messageDigest);

        // size counts bytes taken from is, which for passed-through gzip input is the compressed
        // length.
        int size = IOUtils.copy(is, os);
        // Closed here so the file, including any gzip trailer, is complete before the rewrite step
        // below reopens it.
        ZEUtils.closeQuietly(os);

        String shaCalculated = "";
        if(checkDigest)
        {
          // Filesystem-safe Base64 of the digest, compared with the request value below.
          shaCalculated = Utils.encodeFSSafeBase64(messageDigest.digest());
        }

        // verify if the store needs compression and the written size is equal to the original size (seems useless compression)
        if (theStoreNeedCompression && !requestCompression && size == original_size)
        {
          // remove compression and rewrite file
          ZELog.powerstore.warn("Blob compression is useless avoid it");
          // Reached only when gzip input was passed through and its compressed length equals the
          // declared size, e.g. size 1000 arriving as 1000 gzip bytes; the file is renamed to
          // name.tmp, gunzipped back under the original name and stored uncompressed.
          file.rename(name + ".tmp"); // rename
          File tmpFile = file.getParent().resolveFile(name + ".tmp");
          InputStream inputStream = null;
          OutputStream outputStream = null;
          try
          {
            inputStream = new GZIPInputStream(
                new BufferedInputStream(
                    tmpFile.openInputStreamWrapper()
                )
            );
            outputStream = buildOutputStream(file, false, null);
            size = IOUtils.copy(inputStream, outputStream);
          }
          finally
          {
            ZEUtils.closeQuietly(inputStream);
            ZEUtils.closeQuietly(outputStream);
            // Removal is asynchronous, and a failure is only logged as a warning without changing
            // the reply.
            tmpFile.remove().addListener(new GenericFutureListener<Future<? super Void>>()
            {
              @Override
              public void operationComplete(Future<? super Void> future) throws Exception
              {
                if (!future.isSuccess())
                {
                  ZELog.powerstore.warn(ZEUtils.exceptionToString(future.cause()));
                }
              }
            });
          }
        }
        // An empty shaCalculated means no check was requested, so the reply is ok; on a mismatch
        // the written file stays in place and ok=false is returned.
        if(!shaCalculated.isEmpty() && !shaCalculated.equals(digest))
        {
          ZELog.powerstore.err("Wrong digest " + name);
          response.put("ok", false);
          response.put("error", new GenericError("wrong digest").toJSON());
        }
        else {
          ZELog.powerstore.debug("Moved blob " + name);
          response.put("ok", true);
        }
      }
    }
    catch (ZxError ex)
    {
      ZELog.powerstore.err(
          "Error moving blob -1-" + revision + " : " + ZEUtils.exceptionToString(ex));
      response.put("ok", false);
      response.put("error", ex.toJSON());
    }
    catch (EOFException ex)
    {
      // With declared size 0 an EOF counts as success, since an empty gzip payload makes
      // GZIPInputStream fail on its header before any data.
      if (original_size == 0)
      {
        ZELog.powerstore.debug("Moved blob " + name);
        response.put("ok", true);
        return response;
      }

      ZELog.powerstore.err(
          "Error moving blob -1-" + revision + " : " + ZEUtils.exceptionToString(ex));
      response.put("ok", false);
      response.put("error", new GenericError(ex.getMessage()).toJSON());
    }
    catch (Exception ex)
    {
      ZELog.powerstore.err(
          "Error moving blob -1-" + revision + " : " + ZEUtils.exceptionToString(ex));
      response.put("ok", false);
      response.put("error", new GenericError(ex.getMessage()).toJSON());
    }
    finally
    {
      // os is still null here when the copy was skipped.
      ZEUtils.closeQuietly(is);
      ZEUtils.closeQuietly(os);
    }

    return response;
  }

  /**
   * Picks the digest algorithm by item type and, for mail items, by digest length: fewer than 44
   * characters selects SHA1, otherwise SHA-256; drive items use SHA-384, and chat and account
   * items throw, which execZimbraFile reports as ok=false.
   */
  private static class MessageDigestProvider implements BackupItemInterpreter<MessageDigest>
  {
    private final String mMatchDigest;

    private MessageDigestProvider(String matchDigest)
    {
      mMatchDigest = matchDigest;
    }

    @Override
    public MessageDigest interpret(BackupZimbraItemId zimbraItemId)
    {
      try
      {
        MessageDigest messageDigest;
        if(mMatchDigest.length() < 44)
        {
          messageDigest = MessageDigest.getInstance("SHA1");
        }
        else
        {
          messageDigest = MessageDigest.getInstance("SHA-256");
        }
        return messageDigest;
      } catch(NoSuchAlgorithmException e) {
        // Wrapped so interpret need not declare a checked exception.
        throw new UnsupportedOperationException(e);
      }
    }

    @Override
    public MessageDigest interpret(BackupDriveItemId driveItemId)
    {
      try
      {
        return MessageDigest.getInstance("SHA-384");
      }catch(NoSuchAlgorithmException e) {
        throw new UnsupportedOperationException(e);
      }
    }

    @Override
    public MessageDigest interpret(BackupChatItemId chatItemId)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public MessageDigest interpret(BackupAccountItemId backupAccountItemId)
    {
      throw new UnsupportedOperationException();
    }
  }
}
