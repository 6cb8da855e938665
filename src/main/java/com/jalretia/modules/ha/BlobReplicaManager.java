/*
 * Enriches backup metadata containers with store descriptors and blob paths, and copies item blobs
 * from a source server's store onto a local volume. The public addStoreDescriptors overloads walk
 * a list of item containers and then each container's revisions. For each one they look up a
 * StoreAccessor by the container's locator and write the descriptor and computed blob path back
 * into that same container. retrieveBlob later reads such a descriptor: it skips centralized
 * volumes shared with the source, pulls blobs of local-type stores over HTTPS from the source
 * server via callHttpService, and otherwise copies the file directly through a filesystem built
 * from the descriptor.
 */
package com.jalretia.modules.ha;

import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.InputStreamReaderFactory;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.ItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.ZimbraItemData;
import com.jalretia.utils.FSProvider;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.utils.ContainerUtils;

import io.netty.handler.codec.http.HttpHeaderValues;

import java.io.InputStream;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.Server;

@Singleton
public class BlobReplicaManager {

  /**
   * Resolves a volume id to the StoreAccessor used both to describe a store and to read or write
   * its blobs.
   */
  private final StoreAccessorProvider storeAccessorProvider;
  private final HAVolumesMapper       volumesMapper;
  /**
   * Builds the source filesystem from a serialized store descriptor when retrieveBlob copies files
   * directly.
   */
  private final FSFactory fsFactory;
  /**
   * Wraps the HTTP response stream into the reader that StoreAccessor.copy consumes.
   */
  private final InputStreamReaderFactory inputStreamReaderFactory;

  @Inject
  public BlobReplicaManager(
    StoreAccessorProvider storeAccessorProvider,
    HAVolumesMapper volumesMapper,
    FSFactory fsFactory,
    InputStreamReaderFactory inputStreamReaderFactory
  ) {
    this.storeAccessorProvider = storeAccessorProvider;
    this.volumesMapper = volumesMapper;
    this.fsFactory = fsFactory;
    this.inputStreamReaderFactory = inputStreamReaderFactory;
  }

  /**
   * Changes one container in place and recurses into its nested revisions. Only a container
   * carrying a locator gets a descriptor and a path, but one without a locator still has its
   * revisions visited. The item argument only contributes its id, because the revision given to
   * buildPath comes from the container's own mod_content.
   */
  private void addStoreDescriptors(MailboxData mailbox, ZimbraItemData item,
    IContainer retrieveBackup) throws UnableToFindVolumeError, JSONException {
    if (retrieveBackup.has("locator")) {
      String       volumeId           = (String) retrieveBackup.get("locator");
      // mod_content is read as a Long and narrowed to int; it selects which revision of the item
      // the blob path points to.
      int          revisionModContent = ((Long) retrieveBackup.get("mod_content")).intValue();
      StoreAccessor storeAccessor     = storeAccessorProvider.get(volumeId);
      // Stores the descriptor as a container rebuilt from the accessor descriptor's JSON text.
      retrieveBackup.put(
        HAConstants.STORE_DESCRIPTOR,
        IContainer.Value.from(
          ContainerUtils.buildContainer(storeAccessor.getStoreDescriptor().getContainer()
            .toJsonString())));
      // The path is built for this container's own revision, so each revision entry gets its own
      // blob path.
      retrieveBackup.put(
        HAConstants.BLOB_PATH,
        IContainer.Value.from(
          storeAccessor.buildPath(
            mailbox,
            new ZimbraItemData(item.getId(), revisionModContent)).toString()));
    }

    if( retrieveBackup.has(HAConstants.ZIMBRA_REVISIONS) ){
      IContainerList<IContainer> revision = (IContainerList) retrieveBackup.get(HAConstants.ZIMBRA_REVISIONS);
      // Checked exceptions cannot leave the lambda, so they are wrapped in RuntimeException, which
      // also stops the remaining revisions.
      revision.forEach(rev -> {
        try {
          addStoreDescriptors(mailbox, new ZimbraItemData(item.getId(), ((Long) rev.get("mod_content")).intValue()), rev);
        } catch (UnableToFindVolumeError | JSONException unableToFindVolumeError) {
          throw new RuntimeException(unableToFindVolumeError);
        }
      });
    }

  }

  /**
   * Fills the top-level item container and then each entry of its "revisions" list. A missing list
   * falls back to an empty one, so an item without revisions stops after the first call.
   */
  public void addStoreDescriptors(Mailbox mailbox, int itemId, IContainer retrieveBackup) {
    try {
      addStoreDescriptors(
        new MailboxData(mailbox),
        new ZimbraItemData(itemId, ((Long)retrieveBackup.get("mod_content")).intValue()),
        retrieveBackup);
    } catch (UnableToFindVolumeError | JSONException unableToFindVolumeError) {
      // Failures surface as unchecked RuntimeException, so callers need no throws clause.
      throw new RuntimeException(unableToFindVolumeError);
    }

    retrieveBackup.getOrDefault("revisions", new ContainerList<IContainer>()).forEach(revision -> {
      try {
        addStoreDescriptors(
          new MailboxData(mailbox),
          new ZimbraItemData(itemId, ((Long)revision.get("mod_content")).intValue()),
          revision);
      } catch (UnableToFindVolumeError | JSONException unableToFindVolumeError) {
        throw new RuntimeException(unableToFindVolumeError);
      }
    });
  }

  /**
   * Each container's "id" is read as a Long and narrowed to int. An exception on one container
   * ends the loop, leaving the earlier containers already enriched.
   */
  public void addStoreDescriptors(Mailbox mailbox, IContainerList<IContainer> retrieveBackups) {
    for (IContainer retrieveBackup : retrieveBackups) {
      addStoreDescriptors(mailbox, ((Long) retrieveBackup.get("id")).intValue(), retrieveBackup);
    }
  }

  /**
   * The blob lands where the local volume's accessor places it for this mailbox and item; blobPath
   * is only used by the direct file copy. Errors are logged, not thrown, so the caller gets no
   * signal of a failed copy.
   */
  public void retrieveBlob(
    MailboxData mailbox,
    ItemData item,
    String localVolume,
    String blobPath,
    IContainer sourceServerStoreDescriptor,
    Server sourceServer
  ) {
    // A missing centralized flag counts as false, so only descriptors explicitly marked
    // centralized can skip the copy.
    if (sourceServerStoreDescriptor.getOrDefault("centralized", false).booleanValue()) {
      // When the local volume and the source volume are the same centralized store, the blob is
      // already readable here and nothing is copied.
      if (volumesMapper.isSameCentralized(
        localVolume,
        sourceServer,
        (String) sourceServerStoreDescriptor.get(HAConstants.VOLUME_ID_KEY))) {
        ZELog.ha.debug("Already on an accessible centralized volume");
        return;
      }
    }
    // storeType is compared as a string against the enum constant's name, for example "LOCAL".
    if (sourceServerStoreDescriptor.get("storeType").equals(StoreType.LOCAL.name())) {
      // Local stores are not reachable from here: fetch the blob from the source server
      String accountId = mailbox.getAccountId();
      int revision = item.getRevision();
      try {
          // The item id is built only for ZimbraItemData; the revision sent along is the item's
          // own, captured into a local so the anonymous class can use it.
          callHttpService(
            sourceServer.getServerHostname(),
            item.interpret(new ItemData.InterpreterNoException<BackupItemId>() {
           @Override
           public BackupItemId interpret(final ZimbraItemData itemData) throws RuntimeException {
             return new BackupZimbraItemId(accountId, itemData.getId(), revision);
           }

           @Override
           public BackupItemId interpret(final DriveItemData itemData) throws RuntimeException {
             return null;
           }
            }),
            accountId,
            revision,
            storeAccessorProvider.get(localVolume),
            mailbox,
            item);
      } catch (Exception e) {
           // Any failure of the HTTP fetch or of the local write is logged and swallowed.
           ZELog.ha.err(ZEUtils.exceptionToString(e));
      }
    } else {
      File destinationFile =
        storeAccessorProvider.get(localVolume).getVfsFile(mailbox, item);
      try {
        // An existing destination file counts as already replicated; its content is not compared.
        if (destinationFile.exists().syncAndGet()) {
          ZELog.ha.debug("Blob already copied");
        } else {
          // A filesystem over the source store is built from the descriptor's JSON, and blobPath
          // is resolved against it as an absolute path.
          FSProvider fsProvider = new FSProvider(fsFactory.build(ZEUtils.buildContainer(sourceServerStoreDescriptor.toJsonString()), false));
          // syncAndGet blocks until the copy finishes, so its errors reach the catch below.
          VfsUtils.copy(
            fsProvider.getFile(new AbsolutePath(blobPath)),
            destinationFile).syncAndGet();
        }
      } catch (ZxError| JSONException e) {
        ZELog.ha.err(ZEUtils.exceptionToString(e));
      }
    }
  }

  /**
   * Fetches one blob with an HTTPS GET to the source host on a fixed port, sending a Connection:
   * close header plus the encoded item id, account id and revision. A 200 response is streamed
   * into the local store; any other status is only logged.
   */
  private void callHttpService(String serverHostname, BackupItemId backupItemId, String accountId, int revision, StoreAccessor storeAccessor, MailboxData mailboxData, ItemData itemData) throws Exception {
    CloseableHttpResponse httpResponse = null;
    try {
       httpResponse = ZEUtils.httpGetRequest(
        String.format(
          "https://%s:%s/zx/fetchblob",
          serverHostname,
          8743
        ),
        new HashMap<String, String>() {
          {
            put("Connection", HttpHeaderValues.CLOSE.toString());
          }
        },
        new HashMap<String, String>() {
          {
            put("id", backupItemId.encodeToStringWithType());
            put("accountId", accountId);
            put("revision", String.valueOf(revision));
          }
        }
      );

      // The copy length comes from the X-Content-Length header, which must be present and numeric
      // or the copy throws.
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        InputStream inputStream = httpResponse.getEntity().getContent();
        storeAccessor
          .copy(
            inputStreamReaderFactory.create(inputStream),
            mailboxData,
            itemData,
            Long.parseLong(httpResponse.getFirstHeader("X-Content-Length").getValue()));
      } else {
        ZELog.ha.err(
          "Error " + httpResponse.getStatusLine().getStatusCode() + " " + httpResponse
            .getStatusLine().getReasonPhrase());
      }
    } finally {
      // Closing in finally releases the connection even when the copy throws; httpResponse is
      // still null if the request itself failed.
      ZEUtils.closeQuietly(httpResponse);
    }
  }
}
