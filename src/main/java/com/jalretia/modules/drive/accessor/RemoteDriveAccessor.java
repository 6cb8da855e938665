/*
 * Forwards Drive operations on nodes held by other servers to the server that owns them over
 * ZxLink streams, and turns each reply back into node ids, containers, iterators or readers. Most
 * methods build a JSON request and pass it to remoteCall. remoteCall adds the routing fields,
 * sends the request and returns the last packet received before ResponseEnd. Listing-style methods
 * use remoteCallIterator instead; its ZxLinkIterator reads packets lazily and releases the stream
 * when closed. Uploads, version uploads, downloads and previews use a separate per-action exchange
 * on a raw stream, with a data part and a single ok/error reply packet. Backup, restore, version
 * cleanup and activity methods throw UnsupportedOperationException.
 */
package com.jalretia.modules.drive.accessor;

import com.google.inject.Inject;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ThreadLimiter;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.lib.visitors.MultiThreadVisitor;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.core.services.versions.ApiVersionService;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.core.versioning.APIService;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUserType;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.exceptions.DriveLinkNotFound;
import com.jalretia.modules.drive.exceptions.DrivePermissionDeniedError;
import com.jalretia.modules.drive.search.DriveSearchQuery;
import com.jalretia.modules.drive.server.DriveACL;
import com.jalretia.modules.drive.server.DriveAclManager;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;
import com.jalretia.modules.drive.utils.DriveReporter;
import com.jalretia.utils.IteratorAggregator;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.tika.mime.MediaType;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * This implementation of {@link DriveAccessor} is not able to perform operations
 * on the local repository. It only works as a proxy, forwarding the requests it gets
 * to the remote servers that hold the data.
 */
public class RemoteDriveAccessor implements DriveAccessor {

  /**
   * Used for two things: comparing against the local server in search, and resolving owner
   * accounts by id for the link operations.
   */
  private final Provisioning             mProvisioning;
  /**
   * Opens a ZxLink stream to a host by name and takes it back when an exchange or iterator is
   * finished with it.
   */
  private final ZxLinkStreamProvider     mZxLinkStreamProvider;
  /**
   * Used to rebuild DriveNodeId values from the string ids that remote replies carry.
   */
  private final DriveUserFactory         mDriveUserFactory;
  /**
   * Passed to each ZeLinkStreamReader that content and getPreview create, and to the ThreadLimiter
   * that search uses.
   */
  private final ActivityManager          mActivityManager;
  private final DriveReporter            mDriveReporter;
  /**
   * Supplies the servers involved with a requester or link, which search and the link-based
   * getLink use to choose destinations.
   */
  private final DriveAclManager          mDriveAclManager;
  /**
   * Receives one Feedback event per streamed container during the briefcase import and delete
   * operations.
   */
  private final DriveObserverManager     mDriveObserverManager;
  /**
   * Checked by remoteCall and remoteCallIterator before any request that asks for Drive API
   * version 8 or higher.
   */
  private final ApiVersionService        mApiVersionService;
  /**
   * Source of the ZxLink timeout applied to every stream this class opens.
   */
  private final GlobalConfig             mGlobalConfig;

  /**
   * Filled by Guice injection. The constructor only stores its collaborators and opens no
   * connections.
   */
  @Inject
  public RemoteDriveAccessor(
      Provisioning provisioning,
      ZxLinkStreamProvider zxLinkStreamProvider,
      DriveUserFactory driveUserFactory,
      ActivityManager activityManager,
      DriveReporter driveReporter,
      DriveAclManager driveAclManager,
      DriveObserverManager driveObserverManager,
      ApiVersionService apiVersionService,
      GlobalConfig globalConfig
  ) {
    mProvisioning = provisioning;
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mDriveUserFactory = driveUserFactory;
    mActivityManager = activityManager;
    mDriveReporter = driveReporter;
    mDriveAclManager = driveAclManager;
    mDriveObserverManager = driveObserverManager;
    mApiVersionService = apiVersionService;
    mGlobalConfig = globalConfig;
  }

  /**
   * Turns a ZxLink response stream into a one-container-per-packet iterator that ends at the
   * ResponseEnd packet. Callers must call hasNext before each next, because next consumes only the
   * packet that hasNext has buffered.
   */
  class ZxLinkIterator implements CloseableIterator<Container>
  {
    /**
     * The stream is owned by this iterator from construction on, and it is released only through
     * close.
     */
    private final ZELinkStream mStream;
    /**
     * Holds the packet that hasNext has read and next has not yet consumed. A null value means the
     * next call to hasNext must read from the stream.
     */
    private JSONObject mResponse;

    public ZxLinkIterator(ZELinkStream stream)
    {
      mStream = stream;
      mResponse = null;
    }

    /**
     * Reads at most one packet per call. Repeated calls without next return the same answer and
     * read nothing more.
     */
    @Override
    public boolean hasNext()
    {
      // A buffered ResponseEnd packet stays in the buffer, so once the end is reached every later
      // hasNext returns false without touching the stream.
      if(mResponse != null) {
        return !"ResponseEnd".equals(mResponse.getString("type"));
      }
      try {
        // A failed read is turned into GenericError so that it ends up in the same catch as a
        // malformed packet.
        if(!mStream.readPacket())
          throw new GenericError();

        mResponse = mStream.getJSON();
        return !"ResponseEnd".equals(mResponse.getString("type"));
      } catch (InvalidPacketError | GenericError invalidPacketError) {
        // Ending iteration here hides the failure from the caller, who only sees fewer containers
        // than the remote side may have sent.
        ZELog.drive.warn("Invalid packet. The stream is forcibly completed. It returned partial results");
        return false;
      }
    }

    @Override
    public Container next()
    {
      // Converts the buffered JSON packet into a Container. The packet must have come from a
      // hasNext call that returned true.
      Container next = ZEUtils.buildContainer(mResponse);
      // Clearing the buffer makes the next hasNext read a fresh packet instead of returning the
      // same one again.
      mResponse = null;
      return next;
    }

    /**
     * Packets cannot be removed from a remote stream, so removal is rejected.
     */
    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    /**
     * Callers must call this once iteration is done. It is the only place where the iterator hands
     * its stream back to the provider.
     */
    @Override
    public void close()
        throws IOException
    {
      mZxLinkStreamProvider.close(mStream);
    }
  }

  /**
   * Exposes a downloaded data part as a FileStreamReader and keeps the ZxLink stream open until
   * the reader is closed. This lets content and getPreview return before the transfer has
   * finished.
   */
  static class ZeLinkStreamReader extends InputStreamReader {
    private final ZxLinkStreamProvider mZxLinkStreamProvider;
    private final ZELinkStream         mZxStream;
    /**
     * Guards close so that the underlying input and the ZxLink stream are released at most once.
     */
    private boolean mClosed;

    /**
     * Takes ownership of both inputStream and zxStream. The creator must not close either one
     * afterwards.
     */
    public ZeLinkStreamReader(
		ActivityManager activityManager,
        InputStream inputStream,
        ZxLinkStreamProvider zxLinkStreamProvider,
        ZELinkStream zxStream
    ) {
      super(activityManager, inputStream);
      mZxLinkStreamProvider = zxLinkStreamProvider;
      mZxStream = zxStream;
      mClosed = false;
    }

    /**
     * Idempotent. Only the first call does real work; each later call returns an already
     * successful future with zero IoStats.
     */
    @Override
    public Future<IoStats, VfsError> close() {
      if( !mClosed ) {
        mClosed = true;
        // The parent close runs before the ZxLink stream is handed back, so the data part is
        // finished before its carrier stream is released.
        Future<IoStats, VfsError> futureClose = super.close();
        mZxLinkStreamProvider.close(mZxStream);
        return futureClose;
      } else {
        // A repeated close reports success with a byte count of zero instead of failing.
        return new VfsPromise<IoStats>().setSuccess(new IoStats(0L));
      }
    }
  }

  /**
   * Sends one action to destinationHost and returns the last reply packet received before
   * ResponseEnd. The caller's request object is modified in place. A remote ErrorResponse becomes
   * DrivePermissionDeniedError or DriveException.
   */
  public JSONObject remoteCall(DriveShareTarget requester, String destinationHost, String action, JSONObject request) throws ZxError {
    // A request without requestedApiVersion counts as version 7 and skips the compatibility check.
    // For example, canRead sends no version and is never checked, while info with apiVersion 9 is
    // checked against the destination host.
    if (request.optInt("requestedApiVersion", 7) >= 8
        && !mApiVersionService.canCommunicateWithServerAndService(destinationHost, APIService.DRIVE))
    {
      throw new DriveException("Cannot communicate with remote server: " + destinationHost);
    }
    ZELinkStream stream = null;
    // Only anonymous, account and server requesters can be forwarded. Any other type is rejected
    // before anything is sent.
    if(requester.getType() != DriveUserType.Anonymous && requester.getType() != DriveUserType.Account && requester.getType() != DriveUserType.Server) {
      throw new UnsupportedOperationException();
    }
    try {
      // Every request is addressed to the remoteDriveAccessor entry point. The real operation
      // travels in remote_action, and the requester's uuid travels in remote_account.
      request.put("module", "ZxDrive");
      request.put("zxlink", true);
      request.put("remote_account", requester.getUuid());
      request.put("action", "remoteDriveAccessor");
      request.put("remote_action", action);
      // A requestId supplied by the caller is kept. Otherwise a random UUID is used, so every
      // forwarded request carries one.
      if(!request.containsKey("requestId")) {
        request.put("requestId", UUID.randomUUID().toString());
      }
      stream = mZxLinkStreamProvider.getStreamTo(destinationHost);
      // The configured Drive timeout must be set before the header is written so that it also
      // covers waiting for the reply.
      stream.setTimeout(mGlobalConfig.getDriveZxLinkTimeoutInMillis());
      stream.writeHeader(request);
      // The request is a single header packet with no data part. Ending the packet here is what
      // lets the remote side start processing.
      stream.writeEndOfPacket();

      // This is returned as is if ResponseEnd arrives first, so a reply with no payload packets
      // gives an empty JSONObject rather than null.
      JSONObject previousResponse = new JSONObject();

      // Reads packets until ResponseEnd or an error. Only the most recent payload packet is kept:
      // for packets A, B, ResponseEnd the result is B.
      while(true) {
        // A stream that ends before ResponseEnd counts as a failed call and not as an empty
        // result.
        if(!stream.readPacket()) {
          stream.close();
          throw new GenericError("Unable to read " + action + " reply from " + destinationHost);
        }
        JSONObject response = stream.getJSON();

        final String responseType = response.getString("type");

        // Dispatches on the packet's type field. Any type other than ErrorResponse or ResponseEnd
        // is treated as payload.
        switch(responseType) {
        case "ErrorResponse": {
          // A permission-denied code is reported as its own error type. If the error field is not
          // an object, the JSONException is ignored and the generic DriveException below is thrown
          // instead.
          try {
            JSONObject responseObject = response.getJSONObject("error");
            if(ErrorCodes.DRIVE_PERMISSION_DENIED.getCodeString().equals(responseObject.getString("code"))) {
              throw new DrivePermissionDeniedError();
            }
          } catch (JSONException e) {}
          // Any other remote error is rethrown locally, using the error text from the packet.
          throw new DriveException(response.getString("error"));
        }
        // Reaching ResponseEnd ends the exchange and returns the last payload packet, or the empty
        // object if there was none.
        case "ResponseEnd":
          return previousResponse;
        default:
          previousResponse = response;
        }
      }
    }
    catch (Exception ex) {
      // Closes the stream directly before the original exception is rethrown unchanged. stream is
      // null only if the failure happened before getStreamTo returned.
      if(stream != null) {
        stream.close();
      }
      throw ex;
    }
    finally {
      // Runs on every exit path, so the provider gets the stream back after a normal return as
      // well as after an error.
      mZxLinkStreamProvider.close(stream);
    }
  }

  /**
   * Performs the same checks and adds the same routing fields as remoteCall, but reads no reply
   * itself. The open stream is returned inside a ZxLinkIterator, and the caller must close that
   * iterator to release the stream.
   */
  public CloseableIterator<Container> remoteCallIterator(DriveShareTarget requester, String destinationHost, String action, JSONObject request) throws ZxError {
    if (request.optInt("requestedApiVersion", 7) >= 8
        && !mApiVersionService.canCommunicateWithServerAndService(destinationHost, APIService.DRIVE))
    {
      throw new DriveException("Cannot communicate with remote server: " + destinationHost);
    }
    if(requester.getType() != DriveUserType.Anonymous && requester.getType() != DriveUserType.Account && requester.getType() != DriveUserType.Server) {
      throw new UnsupportedOperationException();
    }
    request.put("module", "ZxDrive");
    request.put("zxlink", true);
    request.put("remote_account", requester.getUuid());
    request.put("action", "remoteDriveAccessor");
    request.put("remote_action", action);
    if(!request.containsKey("requestId")) {
      request.put("requestId", UUID.randomUUID().toString());
    }
    // From here on the stream belongs to the iterator returned below. Nothing in this method
    // closes it.
    ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(destinationHost);
    stream.setTimeout(mGlobalConfig.getDriveZxLinkTimeoutInMillis());
    stream.writeHeader(request);
    stream.writeEndOfPacket();
    return new ZxLinkIterator(stream);
  }

  /**
   * Streams a new file into the target folder on the folder owner's server and returns the new
   * node id from the reply. It does not use remoteCall: it sends the upload action directly, with
   * the file as a data part.
   */
  public DriveNodeId upload(DriveUser requester, DriveNodeId target, FileStreamReader stream, String name, MediaType mimeType, Optional<DriveRequestId> requestId, boolean isAutosave, DriveNameConflictStrategy nameConflictStrategy)
      throws DriveError
  {
    ZELinkStream zxStream=null;
    InputStream is = null;
    // Accepts the same three requester types that remoteCall accepts.
    if(requester.getType() != DriveUserType.Anonymous && requester.getType() != DriveUserType.Account && requester.getType() != DriveUserType.Server) {
      throw new UnsupportedOperationException();
    }
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Redirecting the upload of a new file {1} in folder {2} to host {3}",
        requester.getName(), name, target.getUuid(), target.getOwner().getAccount().getMailHost()));
    try{

      JSONObject request = new JSONObject();
      // The destination is the mail host of the account that owns the target folder.
      String destinationHost = target.getOwner().getAccount().getMailHost();

      // This exchange sends zxlink as the string "true", whereas remoteCall sends a boolean.
      request.put("zxlink", "true");
      request.put("module", "ZxDrive");
      request.put("action", "upload");
      request.put("requester", requester.getUuid());
      request.put("target",target.toString());
      request.put("name", name);
      request.put("mimeType", mimeType.toString());
      request.put("isAutosave", isAutosave);
      // The conflict strategy is sent as its enum constant name.
      request.put("nameConflictStrategy", nameConflictStrategy.name());
      // No requestId is generated here. It is sent only when the caller supplies one.
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      zxStream =mZxLinkStreamProvider.getStreamTo(destinationHost);
      zxStream.setTimeout( mGlobalConfig.getDriveZxLinkTimeoutInMillis() );
      zxStream.writeHeader(request);

      is = new InputStreamFileReaderWrapper(stream);
      // The file content follows the header as data part 0, read through a wrapper over the
      // FileStreamReader.
      zxStream.writeStream(0, is);

      zxStream.writeEndOfPacket();
      // The header, data and end-of-packet must be flushed before the single reply packet is read,
      // or that read can wait on data that has not been sent.
      zxStream.flush();
      if(!zxStream.readPacket()) {
        throw new DriveException("Unable to upload file to " + destinationHost);
      }
      final JSONObject response = zxStream.getJSON();

      // A reply without an ok field counts as a failure. The message uses the error field first,
      // then exception, and is empty if neither is present.
      if(!response.optBoolean("ok", false)) {
        String error="";
        if(response.has("error")) {
          error = response.getString("error");
        }
        else if(response.has("exception")) {
          error = response.getString("exception");
        }
        throw new DriveException("Error calling upload on remote host " + destinationHost + " error : " + error );
      }

      // The reply's newNode string is parsed into a full node id through the user factory.
      return DriveNodeId.fromString(response.getString("newNode"), mDriveUserFactory);
    }
    catch (DriveError err) {
      // Drive errors pass through unchanged. Other ZxLink errors are wrapped in DriveException so
      // that callers only handle DriveError.
      throw err;
    }
    catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
    finally {
      // On every exit the wrapper around the caller's content is closed and the stream is returned
      // to the provider.
      ZEUtils.closeQuietly(is);
      if(zxStream != null) {
        mZxLinkStreamProvider.close(zxStream);
      }
    }
  }


  /**
   * Forwards a purge of the file's versions to the owner's server. Because requestedApiVersion is
   * set, an apiVersion of 8 or more triggers the compatibility check in remoteCall.
   */
  public Container purgeVersions(DriveUser requester, DriveNodeId file, int apiVersion, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      final JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", file.toString());
      request.put("requestedApiVersion", apiVersion);
      return ZEUtils.buildContainer(
          remoteCall(requester, file.getOwner().getAccount().getMailHost(), "PurgeVersionsRequest", request)
      );
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Opens a download of the node, or of one version if given, on the owner's server. Returns a
   * reader that keeps the ZxLink stream open until the caller closes it.
   */
  public FileStreamReader content(DriveUser requester, DriveNodeId itemId, Optional<Integer> version)
      throws DriveError
  {
    // Unlike the upload path, server requesters are rejected here; only account and anonymous
    // requesters can download.
    if(requester.getType() != DriveUserType.Account && requester.getType() != DriveUserType.Anonymous)
      throw new UnsupportedOperationException();
    String versionForLog = version.hasValue() ? "version " + version.get() : "";
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Redirecting the download of node {1} version {2} to host {3}",
        requester.getName(), itemId.getUuid(), versionForLog, itemId.getOwner().getAccount().getMailHost()));
    // is and zxStream stay non-null only while this method still owns them. The finally block
    // closes whatever is still owned.
    InputStream is = null;
    ZELinkStream zxStream = null;
    try{

      JSONObject request = new JSONObject();
      String destinationHost = itemId.getOwner().getAccount().getMailHost();

      request.put("zxlink", "true");
      request.put("module", "ZxDrive");
      request.put("action", "download");
      request.put("requester", requester.getUuid());
      request.put("nodeId",itemId.toString());
      if( version.hasValue() ) {
        request.put("version", version.get());
      }
      // version is added to the header only when present. Without it, the request carries no
      // version field.
      zxStream = mZxLinkStreamProvider.getStreamTo(destinationHost);
      zxStream.setTimeout( mGlobalConfig.getDriveZxLinkTimeoutInMillis() );
      zxStream.writeHeader(request);
      zxStream.writeEndOfPacket();
      zxStream.flush();

      // The remote side first sends one status packet, then the file as a separate data stream.
      if(!zxStream.readPacket()) {
        throw new DriveException("Unable to download file from " + destinationHost);
      }
      final JSONObject response = zxStream.getJSON();

      // Same status check as upload: a missing ok field counts as failure, and the message comes
      // from error, then exception, or is empty.
      if(!response.optBoolean("ok", false)) {
        String error="";
        if(response.has("error")) {
          error = response.getString("error");
        }
        else if(response.has("exception")) {
          error = response.getString("exception");
        }
        throw new DriveException("Error calling download on remote host " + destinationHost + " error : " + error );
      }

      is = zxStream.nextDataStream();
      // A status packet of ok with no data part behind it is reported as a download failure.
      if(is == null) {
        throw new DriveException("Unable to download file from " + destinationHost + " Stream is NULL");
      }

      // From this point the reader owns both the data stream and the ZxLink stream, and closing
      // the reader releases them.
      FileStreamReader reader = new ZeLinkStreamReader(
          mActivityManager,
          is,
          mZxLinkStreamProvider,
          zxStream
      );
      is = null;
      // Clearing both locals hands ownership to the returned reader, so the finally block does not
      // close the stream the caller is about to read.
      zxStream = null;
      return reader;

    }
    catch (DriveError err) {
      throw err;
    }
    catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
    finally {
      // Reached only with non-null values when something failed before the reader took ownership.
      ZEUtils.closeQuietly(is);
      if(zxStream != null) {
        mZxLinkStreamProvider.close(zxStream);
      }
    }
  }

  /**
   * Asks the owner's server for a preview of the node. Returns an empty Optional when the server
   * reports that no preview exists, and a reader over the preview data otherwise.
   */
  public Optional<FileStreamReader> getPreview(DriveUser requester, DriveNodeId itemId)
      throws DriveError
  {
    // Requester rules match content: only account and anonymous requesters are forwarded.
    if(requester.getType() != DriveUserType.Account && requester.getType() != DriveUserType.Anonymous) {
      throw new UnsupportedOperationException();
    }
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Redirecting the preview creation of the node {1} to host {2}",
        requester.getName(), itemId.getUuid(), itemId.getOwner().getAccount().getMailHost()));
    InputStream is = null;
    ZELinkStream zxStream = null;
    try{

      JSONObject request = new JSONObject();
      String destinationHost = itemId.getOwner().getAccount().getMailHost();

      request.put("zxlink", "true");
      request.put("module", "ZxDrive");
      request.put("action", "downloadPreview");
      request.put("requester", requester.getUuid());
      request.put("nodeId",itemId.toString());
      zxStream = mZxLinkStreamProvider.getStreamTo(destinationHost);
      zxStream.setTimeout(mGlobalConfig.getDriveZxLinkTimeoutInMillis());
      zxStream.writeHeader(request);
      zxStream.writeEndOfPacket();
      zxStream.flush();

      if(!zxStream.readPacket()) {
        throw new DriveException("Unable to download preview from " + destinationHost);
      }
      final JSONObject response = zxStream.getJSON();

      if(!response.optBoolean("ok", false)) {
        String error="";
        if(response.has("error")) {
          error = response.getString("error");
        }
        else if(response.has("exception")) {
          error = response.getString("exception");
        }
        throw new DriveException("Error calling downloadPreview on remote host " + destinationHost + " error : " + error );
      }

      // getBoolean throws JSONException if the reply has no preview field. That exception is
      // caught below and wrapped in DriveException.
      if(response.getBoolean("preview")) {
        is = zxStream.nextDataStream();
        if(is == null) {
          throw new DriveException("Unable to download preview from " + destinationHost + " Stream is NULL");
        }

        // Ownership moves to the reader exactly as in content, and clearing the locals keeps the
        // finally block from closing them.
        FileStreamReader reader = new ZeLinkStreamReader(
			mActivityManager, is, mZxLinkStreamProvider, zxStream
        );
        is = null;
        zxStream = null;
        return Optional.of(reader);
      }
      else {
        // With no preview, zxStream is still set, so the finally block hands the stream back
        // before the empty result reaches the caller.
        return Optional.empty();
      }
    }
    catch (DriveError err) {
      throw err;
    }
    catch (ZxError|JSONException zxError) {
      // This catch differs from content by also wrapping JSON errors, such as a missing preview
      // flag, into DriveException.
      throw new DriveException(zxError);
    }
    finally {
      ZEUtils.closeQuietly(is);
      if(zxStream != null) {
        mZxLinkStreamProvider.close(zxStream);
      }
    }
  }

  /**
   * Always throws UnsupportedOperationException; this accessor does not produce backup dumps.
   */
  public Optional<Container> dumpItemForBackup(DriveNodeId itemId)
      throws DriveError
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Always throws UnsupportedOperationException, like the single-item dump.
   */
  public Iterator<Container> dumpAllItemsForBackup(DriveUser owner, String sequence)
      throws DriveError
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Always throws UnsupportedOperationException; no backup sequence is available through this
   * accessor.
   */
  public String getSequence(DriveUser owner)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  public Iterator<BackupItemId> tombstoneSince(DriveUser user, String sequenceFor)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Always throws UnsupportedOperationException; restores are not forwarded.
   */
  public void restoreItem(DriveUser user, Container container, DriveContentProvider driveContentProvider,
                          boolean restoreLinks, boolean allowFolderCreation)
      throws DriveError
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Fetches the requester's ACL bitmask from the owner's server and tests bit 1, which this class
   * uses for read.
   */
  public boolean canRead(DriveShareTarget requester, DriveNodeId itemId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", itemId.toString());
      // All four permission checks send the same GetACLRequest with no requestedApiVersion, so the
      // remote version check is skipped for them.
      JSONObject response = remoteCall(requester, itemId.getOwner().getAccount().getMailHost(), "GetACLRequest", request);
      // A reply without an acl field counts as 0, so every permission check returns false. For
      // example, acl 3 gives read and write but not share or delete.
      return (response.optInt("acl", 0) & 1) == 1;
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Same GetACLRequest as canRead, testing bit 8 for delete.
   */
  public boolean canDelete(DriveShareTarget requester, DriveNodeId itemId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", itemId.toString());
      JSONObject response = remoteCall(requester, itemId.getOwner().getAccount().getMailHost(), "GetACLRequest", request);
      // With acl 9 this is true, because 9 & 8 == 8, and canRead is also true, because 9 & 1 == 1.
      return (response.optInt("acl", 0) & 8) == 8;
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Same GetACLRequest as canRead, testing bit 2 for write.
   */
  public boolean canWrite(DriveShareTarget requester, DriveNodeId itemId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", itemId.toString());
      JSONObject response = remoteCall(requester, itemId.getOwner().getAccount().getMailHost(), "GetACLRequest", request);
      // With acl 5 this is false, because 5 & 2 == 0, while canShare would return true.
      return (response.optInt("acl", 0) & 2) == 2;
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Same GetACLRequest as canRead, testing bit 4 for share.
   */
  public boolean canShare(DriveShareTarget requester, DriveNodeId itemId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", itemId.toString());
      JSONObject response = remoteCall(requester, itemId.getOwner().getAccount().getMailHost(), "GetACLRequest", request);
      // With acl 6 this is true, because 6 & 4 == 4, and canWrite is also true.
      return (response.optInt("acl", 0) & 4) == 4;
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Returns the whole ACL instead of testing a single bit. A missing acl field decodes from 0.
   */
  @Override
  public DriveACL getACL(DriveShareTarget user, DriveNodeId itemId) throws DriveError {
    try {
      JSONObject request = new JSONObject();
      request.put("userId", user.getUuid());
      request.put("nodeId", itemId.toString());
      JSONObject response = remoteCall(user, itemId.getOwner().getAccount().getMailHost(), "GetACLRequest", request);
      return DriveACL.decode(response.optInt("acl", 0));
    } catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Creates a folder under parent on the parent owner's server and builds the result from the
   * ownerId and nodeId fields of the reply.
   */
  public DriveNodeId mkdir(DriveUser requester, DriveNodeId parent, String name, String description,
      DriveNameConflictStrategy nameConflictStrategy, Optional<DriveRequestId> requestId) throws DriveError
  {
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Redirecting the creation of a new folder {1} in folder {2} to host {3}",
        requester.getName(), name, parent.getUuid(), parent.getOwner().getAccount().getMailHost()));
    try {
      final JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("name", name);
      request.put("description", description);
      // Unlike upload, this puts the strategy object itself into the request rather than its name.
      request.put("nameConflictStrategy", nameConflictStrategy);
      request.put("parentNodeId", parent.toString());
      if (requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      final Account account = parent.getOwner().getAccount();
      final String destinationHost = account.getMailHost();
      final JSONObject response = remoteCall(requester, destinationHost, "CreateFolderRequest", request);
      // The two-argument fromString is used here because the reply carries owner and node
      // separately.
      return DriveNodeId.fromString(response.getString("ownerId"), response.getString("nodeId"), mDriveUserFactory);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Starts a briefcase import for the target account on its mail server and relays each streamed
   * progress container to the observer manager as a Feedback event. Returns once the remote stream
   * ends.
   */
  public void importBriefcase(
      DriveUser requester, DriveZimbraAccount target, Container options, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      // The target is sent as a one-element list holding the account name.
      request.put("target", Collections.singletonList(target.getAccount().getName()));
      request.put("options", options);
      if (requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // The iterator owns the open stream from here, which is why it is closed in the finally
      // block below and not just dropped.
      CloseableIterator<Container> it =
          remoteCallIterator(requester, target.getAccount().getMailHost(), "ImportRequest", request);
      try {
        // Each packet before ResponseEnd becomes one Feedback event. An invalid packet just ends
        // the loop early.
        for (; it.hasNext(); ) {
          final Container response = it.next();
          // Events are fired while the stream is still open, so a slow listener also delays
          // reading the next packet.
          mDriveObserverManager.fireEvent(Optional.empty(), requester, requestId, response, DriveEventType.Feedback);
        }
      } finally {
        // Runs even if fireEvent throws, so the stream goes back to the provider in every case.
        ZEUtils.closeQuietly(it);
      }
    } catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Same flow as importBriefcase, with DeleteBriefcaseRequest. Progress containers are relayed as
   * Feedback events.
   */
  public void deleteBriefcase(
      DriveUser requester, DriveZimbraAccount target, Container options, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("target", Collections.singletonList(target.getAccount().getName()));
      request.put("options", options);
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // The stream is owned by the iterator until the finally block below closes it.
      CloseableIterator<Container> it = remoteCallIterator(requester, target.getAccount().getMailHost(), "DeleteBriefcaseRequest", request);
      try {
        for(;it.hasNext();) {
          final Container response = it.next();
          mDriveObserverManager.fireEvent(Optional.empty(), requester, requestId, response, DriveEventType.Feedback);
        }
      } finally {
        ZEUtils.closeQuietly(it);
      }
    } catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Forwards a copy to the server that owns source, not the one that owns destination, and returns
   * the node id from the reply.
   */
  public DriveNodeId copy(DriveUser requester, DriveNodeId source, DriveNodeId destination, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      // The node is sent as a one-element nodeIds list.
      request.put("nodeIds", Collections.singletonList(source.toString()));
      request.put("destinationNodeId", destination.toString());
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // Routing goes by the source owner's mail host, so a copy into another owner's folder is
      // decided by the source's server.
      JSONObject response = remoteCall(requester, source.getOwner().getAccount().getMailHost(), "CopyNodeRequest", request);
      return DriveNodeId.fromString(response.getString("ownerId"), response.getString("nodeId"), mDriveUserFactory);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Same request shape and routing as copy, under MoveNodeRequest.
   */
  public DriveNodeId move(DriveUser requester, DriveNodeId source, DriveNodeId destination, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeIds", Collections.singletonList(source.toString()));
      request.put("destinationNodeId", destination.toString());
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // The result is rebuilt from ownerId and nodeId, since the moved node may report a different
      // owner than source.
      JSONObject response = remoteCall(requester, source.getOwner().getAccount().getMailHost(), "MoveNodeRequest", request);
      return DriveNodeId.fromString(response.getString("ownerId"), response.getString("nodeId"), mDriveUserFactory);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Deletes the node, or only one version of it when version is present, on the owner's server.
   * The reply content is not used.
   */
  public void delete(DriveUser requester, DriveNodeId item, Optional<Integer> version, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    final String versionForLog = version.hasValue() ? "version " + version.get() : "";
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Redirecting the deletion of the node {1} version {2} to host {3}",
        requester.getName(), item.getUuid(), versionForLog,  item.getOwner().getAccount().getMailHost()));
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeIds", Collections.singletonList(item.toString()));
      // Without this field, the request applies to the node as a whole.
      if(version.hasValue()) {
        request.put("version", version.get());
      }
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // Only errors matter here: remoteCall throws on ErrorResponse, and any returned payload is
      // discarded.
      remoteCall(requester, item.getOwner().getAccount().getMailHost(), "DeleteRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Forwards a mark-for-deletion of a single node, sent as a one-element nodeIds list. The reply
   * content is not used.
   */
  public void markForDeletion(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeIds", Collections.singletonList(item.toString()));
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      remoteCall(requester, item.getOwner().getAccount().getMailHost(), "MarkForDeletionRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Reverses markForDeletion on the owner's server with UnMarkForDeletionRequest, using the same
   * request shape.
   */
  public void removeMarkForDeletion(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeIds", Collections.singletonList(item.toString()));
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // As in markForDeletion, the return value of remoteCall is ignored, and failures arrive as
      // exceptions.
      remoteCall(requester, item.getOwner().getAccount().getMailHost(), "UnMarkForDeletionRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Sets or clears the star flag on one node. The boolean is sent unchanged, so false clears the
   * star.
   */
  public void star(DriveUser requester, DriveNodeId item, boolean star, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeIds", Collections.singletonList(item.toString()));
      request.put("star", star);
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      remoteCall(requester, item.getOwner().getAccount().getMailHost(), "StarRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Lists the share targets of the node from its owner's server. The caller must close the
   * returned iterator to release the stream.
   */
  public CloseableIterator<Container> getSharedWith(DriveNodeId item)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("nodeId", item.toString());
      // The item's owner is passed as the requester, so the remote side sees the owner asking and
      // not the user who triggered the call.
      return remoteCallIterator(item.getOwner(), item.getOwner().getAccount().getMailHost(), "SharedWithRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }


  /**
   * Creates or updates a share of item for target with the given ACL, and returns the remote reply
   * as a Container.
   */
  public Container upsertShare(DriveUser requester, DriveShareTarget target, DriveNodeId item, DriveACL acl, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Redirecting the share creation/update of node {1} to to host {2}",
        requester.getName(), item.getUuid(), item.getOwner().getAccount().getMailHost()));
    try {
      JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("target", target.getUuid());
      request.put("nodeId", item.toString());
      // The ACL goes out in its encoded form, the counterpart of DriveACL.decode used by getACL.
      request.put("acl", acl.encode());
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      JSONObject response = remoteCall(requester, item.getOwner().getAccount().getMailHost(), "UpsertShareRequest", request);

      // The last payload packet is returned. If the remote side sends none, the result is built
      // from an empty object.
      return ZEUtils.buildContainer(response);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Removes target's share on item from the owner's server. The reply content is not used.
   */
  public void removeShare(DriveUser requester, DriveShareTarget target, DriveNodeId item, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeId", item.toString());
      request.put("target", target.getUuid());
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      remoteCall(requester, item.getOwner().getAccount().getMailHost(), "RemoveShareRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Asks the owner's server for the child counts of the node and returns the last reply packet as
   * a Container.
   */
  @Override
  public Container countList(DriveUser requester, DriveNodeId item) throws DriveError {
    try {
      final JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeId", item.toString());
      final Account account = item.getOwner().getAccount();
      final String destinationHost = account.getMailHost();
      JSONObject response = remoteCall(requester, destinationHost, "ListCountRequest", request);
      return ZEUtils.buildContainer(response);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Lists the children of a node on its owner's server as a streamed iterator. The caller must
   * close it.
   */
  public CloseableIterator<Container> list(DriveUser requester, DriveNodeId item, Optional<Integer> size, Optional<Integer> offset, Collection<SortBy> sort, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeId", item.toString());
      // size and offset are sent only when present, which leaves the remote default paging in
      // effect when they are absent.
      if(size.hasValue()) {
        request.put("size", size.getValue());
      }
      if(offset.hasValue()) {
        request.put("offset", offset.getValue());
      }
      // The sort collection is always sent, even when it is empty.
      request.put("orderBy", sort);
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      return remoteCallIterator(requester, item.getOwner().getAccount().getMailHost(), "ListRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Lists the root nodes of owner from owner's mail server as a streamed iterator that the caller
   * must close.
   */
  public CloseableIterator<Container> listRoots(DriveUser requester, DriveZimbraAccount owner, Optional<DriveRequestId> requestId) throws DriveError {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("ownerId", owner.getUuid());

      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      return remoteCallIterator(requester, owner.getAccount().getMailHost(), "ListRootsRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Runs the query on every involved server except the local one, in parallel, and returns one
   * iterator over all of their results. Closing that iterator closes each per-server stream.
   */
  public CloseableIterator<Container> search(DriveUser requester, DriveSearchQuery query, int size, Optional<DriveRequestId> requestId) throws DriveError {
    try {
      JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("query", query.getRawQuery());
      request.put("limit", size);
      request.put("offset", query.getOffset());
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // Query every non-local server involved with the requester's drive data.
      Queue<CloseableIterator<Container>> resultList = new ConcurrentLinkedQueue<>();

      // Each visit opens a streamed search on one server. A ThreadLimiter of 4 is passed in to
      // bound the visits, and results are collected in a concurrent queue because visits may add
      // to it from different threads.
      MultiThreadVisitor<Server> searchThread = new MultiThreadVisitor<>(
          new AbstractVisitor<Server>() {
            @Override
            protected void _visit(Server server) throws Exception {
              // The local server is skipped because this accessor only forwards requests; local
              // results are not part of this iterator.
              if(!mProvisioning.getLocalServer().equals(server)) {
                CloseableIterator<Container> containerCloseableIterator = remoteCallIterator(requester, server.getServerHostname(), "SearchRequest", request);
                // Only the open iterator is queued; no results are read yet. Queue order follows
                // the order in which visits finish, so result order across servers can vary.
                resultList.add(containerCloseableIterator);
              }
            }
          },
          new ThreadLimiter(mActivityManager, 4),
          "searchThread");
      // The servers come from the ACL manager's view of the requester. The queue is copied only
      // after visitAll returns.
      searchThread.visitAll(mDriveAclManager.getInvolvedServers(requester));

      // The aggregator gets a snapshot list of the per-server iterators and walks them as one
      // sequence.
      final IteratorAggregator<Container> iteratorAggregator = new IteratorAggregator<Container>(new ArrayList<Iterator<Container>>(resultList));
      // hasNext and next go to the aggregator, while close goes back to the original queue so that
      // every per-server stream is released.
      return new CloseableIterator<Container>() {
        @Override
        public boolean hasNext() {
          return iteratorAggregator.hasNext();
        }

        @Override
        public Container next() {
          return iteratorAggregator.next();
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
          // Closes every per-server iterator, including those the caller never reached, so no
          // stream stays open.
          for(CloseableIterator it : resultList) {
            ZEUtils.closeQuietly(it);
          }
        }
      };
    }
    catch (ZxError zxError) {
      // ZxLink errors raised while setting up the search reach callers as DriveException.
      throw new DriveException(zxError);
    }
  }


  /**
   * Fetches details of the node, or of one version of it, from its owner's server. Because
   * requestedApiVersion is set, an apiVersion of 8 or more also triggers the compatibility check
   * in remoteCall.
   */
  public Container info(DriveShareTarget requester, DriveNodeId itemId, Optional<Integer> version, int apiVersion, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", itemId.toString());
      // The apiVersion value decides whether remoteCall checks the destination first: 7 skips the
      // check, 8 and above require it.
      request.put("requestedApiVersion", apiVersion);
      if(version.hasValue()) {
        request.put("version", version.get());
      }
      if (requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      final JSONObject response = remoteCall(requester, itemId.getOwner().getAccount().getMailHost(), "NodeDetailsRequest", request);
      return ZEUtils.buildContainer(response);
    }
    catch (DriveError err) {
      throw err;
    }
    catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Forwards a lookup of a chat attachment in owner's data to owner's mail host. The remote action
   * name is lowercase, unlike the others.
   */
  @Override
  public Container getChatAttachmentInfo(
      final DriveUser requester, final DriveZimbraAccount owner,
      final String conversationId, final String messageId, final int apiVersion
  ) throws DriveError {
    try {
      final JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("ownerId", owner.getUuid());
      request.put("conversationId", conversationId);
      request.put("messageId", messageId);
      request.put("requestedApiVersion", apiVersion);
      // requestedApiVersion is included, so the same version-8 compatibility check applies as for
      // info.
      final JSONObject response = remoteCall(requester, owner.getAccount().getMailHost(),
          "getChatAttachmentInfo", request);
      return ZEUtils.buildContainer(response);
    } catch (DriveError error) {
      throw error;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Copies only description and name from container into the request. Any other keys in container
   * are not sent.
   */
  public Container updateInfo(DriveUser requester, DriveNodeId itemId, Container container, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", itemId.toString());
      // Each field is sent only if present, so a container with just a name leaves the description
      // unchanged on the remote side.
      if( container.has("description") ) {
        request.put("description", container.getString("description"));
      }
      if( container.has("name") ) {
        request.put("name", container.getString("name"));
      }
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      final JSONObject response = remoteCall(requester, itemId.getOwner().getAccount().getMailHost(),"UpdateNodeInfoRequest", request);
      return ZEUtils.buildContainer(response);
    }
    catch (DriveError err) {
      throw err;
    }
    catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Saves one MIME part of a mail message as a Drive node under target. It requires API version 9
   * or higher, so remoteCall always checks compatibility with the destination.
   */
  @Override
  public DriveNodeId uploadEmailAttachmentAsNode( DriveUser driveUser, Optional<Account> mailboxOwner,
                                                  int messageId, String mimePartId, DriveNodeId target, int apiVersion, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    // Versions below 9 fail before any request is built. 9 is above 8, so every call that gets
    // past this check goes through the compatibility check in remoteCall.
    if(apiVersion<9) {
      throw new DriveError(SeverityLevel.ERROR, ErrorCodes.UNSUPPORTED_API_CALL);
    }
    try {
      JSONObject request = new JSONObject();

      final String destinationHost;
      // When the mailbox owner is given, the request goes to that mailbox's server, which may
      // differ from the target folder's server.
      if(mailboxOwner.hasValue()) {
        destinationHost = mailboxOwner.get().getMailHost();

        // The message is qualified with its account id, so account abc and message 42 produce
        // "abc:42".
        request.put("messageId", mailboxOwner.get().getId()+":"+messageId);
      }
      else
      {
        // With no mailbox owner, the target folder's server is used, and the message id is sent
        // unqualified.
        destinationHost = target.getOwner().getAccount().getMailHost();

        // Here messageId goes out as a plain number, unlike the qualified string form above.
        request.put("messageId", messageId);
      }

      request.put("targetNodeId", target.toString());
      request.put("mimePartId", mimePartId);
      request.put("requestedApiVersion", apiVersion);

      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }

      // driveUser is the requester; the message owner travels only inside the messageId value.
      JSONObject response = remoteCall(driveUser, destinationHost,"UploadEmailAttachmentAsNodeRequest", request);

      // The new node id is parsed from the reply's nodeId field through the user factory.
      return DriveNodeId.fromString(response.getString("nodeId"), mDriveUserFactory);
    }
    catch (DriveError err) {
      throw err;
    }
    catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Streams a new version of file to the file owner's server and returns the node id that the
   * reply reports. It uses the same raw exchange as upload, with the add_version action.
   */
  public DriveNodeId addVersion(DriveUser requester, DriveNodeId file, FileStreamReader stream, MediaType mimeType, Optional<DriveRequestId> requestId, boolean isAutosave, boolean keepForever, boolean ignoreAutosaveOverwrite)
      throws DriveError
  {
    ZELinkStream zxStream = null;
    InputStream is = null;
    // Accepts the same three requester types as upload and remoteCall.
    if(requester.getType() != DriveUserType.Anonymous && requester.getType() != DriveUserType.Account && requester.getType() != DriveUserType.Server) {
      throw new UnsupportedOperationException();
    }
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Redirecting the upload of a new of node {1} to host {2}",
        requester.getName(), file.getUuid(), file.getOwner().getAccount().getMailHost()));
    try{

      JSONObject request = new JSONObject();
      String destinationHost = file.getOwner().getAccount().getMailHost();

      // As in upload, zxlink is the string "true", and the action is named directly rather than
      // through remote_action.
      request.put("zxlink", "true");
      request.put("module", "ZxDrive");
      // The version flags isAutosave, keepForever and ignoreAutosaveOverwrite are all sent,
      // whatever their values.
      request.put("action", "add_version");
      request.put("requester", requester.getUuid());
      request.put("file",file.toString());
      request.put("mimeType", mimeType.toString());
      request.put("isAutosave", isAutosave);
      request.put("keepForever", keepForever);
      request.put("ignoreAutosaveOverwrite", ignoreAutosaveOverwrite);
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      zxStream = mZxLinkStreamProvider.getStreamTo(destinationHost);
      zxStream.setTimeout( mGlobalConfig.getDriveZxLinkTimeoutInMillis() );
      zxStream.writeHeader(request);
      is = new InputStreamFileReaderWrapper(stream);
      // The new content is data part 0, read through a wrapper around the caller's
      // FileStreamReader.
      zxStream.writeStream(0,is);
      zxStream.writeEndOfPacket();
      zxStream.flush();

      // One status packet is expected after the flush. If none arrives, the version upload has
      // failed.
      if(!zxStream.readPacket()) {
        throw new DriveException("Unable to upload file version to " + destinationHost);
      }
      final JSONObject response = zxStream.getJSON();

      // Error text comes from error first, then exception. An empty message means the reply said
      // not ok without giving details.
      if(!response.optBoolean("ok", false)) {
        String error="";
        if(response.has("error")) {
          error = response.getString("error");
        }
        else if(response.has("exception")) {
          error = response.getString("exception");
        }
        throw new DriveException("Error calling upload version on remote host " + destinationHost + " error : " + error );
      }

      // The reply's newNode field is parsed with the single-argument fromString, as in upload.
      return DriveNodeId.fromString(response.getString("newNode"), mDriveUserFactory);
    }
    catch (DriveError err) {
      throw err;
    }
    catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
    finally {
      // The wrapper and the stream are released on success and on failure alike.
      ZEUtils.closeQuietly(is);
      if(zxStream != null) {
        mZxLinkStreamProvider.close(zxStream);
      }
    }

  }

  /**
   * Makes the given version the current content of target on its owner's server and returns the
   * reply as a Container.
   */
  public Container restoreVersionAsCurrent(DriveUser requester, DriveNodeId target, int version, int apiVersion, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      final JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", target.toString());
      request.put("version", version);
      request.put("requestedApiVersion", apiVersion);
      return ZEUtils.buildContainer(
          remoteCall(requester, target.getOwner().getAccount().getMailHost(), "RestoreVersionRequest", request)
      );
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Deletes one version of file on its owner's server. The reply content is not used, and failures
   * arrive as exceptions.
   */
  public void deleteVersion(DriveUser requester, DriveNodeId file, int version, int apiVersion, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      final JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", file.toString());
      request.put("version", version);
      request.put("requestedApiVersion", apiVersion);
      remoteCall(requester, file.getOwner().getAccount().getMailHost(), "DeleteVersionRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Sent as an UpdateVersionRequest. Of parameterMap only
   * "keepForever" is forwarded, and only when it is non-null.
   */
  public Container updateVersion(DriveUser requester, DriveNodeId nodeId, int version, Map<String, Object> parameterMap, int apiVersion, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    // The log line is written before any remote contact, so it appears even when the call then
    // fails.
    ZELog.drive.info(MessageFormat.format(
        "[requester={0}] - Redirecting the upload of version {1} of node {2} to host {3}",
        requester.getName(), version, nodeId.getUuid(), nodeId.getOwner().getAccount().getMailHost())
    );
    try {
      final JSONObject request = new JSONObject();
      request.put("userId", requester.getUuid());
      request.put("nodeId", nodeId.toString());
      request.put("version", version);
      request.put("requestedApiVersion", apiVersion);
      // A missing key and an explicit null are treated the same way: neither sends keepForever.
      if(parameterMap.get("keepForever") != null){
        request.put("keepForever", parameterMap.get("keepForever"));
      }
      // With requestedApiVersion set, an apiVersion of 8 or more makes remoteCall check the
      // owner's server first.
      final JSONObject response = remoteCall(requester, nodeId.getOwner().getAccount().getMailHost(), "UpdateVersionRequest", request);
      return ZEUtils.buildContainer(response);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }
  
  /**
   * Always throws UnsupportedOperationException; expired-version cleanup is not forwarded.
   */
  public void removeExpiredVersions(DriveUser requester)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  @Override
  public void removeExcessiveVersionsForFile(DriveUser requester, DriveNodeId file) throws DriveError {
    throw new UnsupportedOperationException();
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  @Override
  public void removeExcessiveVersions(DriveUser requester) throws DriveError {
    throw new UnsupportedOperationException();
  }

  /**
   * Streams the version list of the node from its owner's server. The caller must close the
   * iterator to release the stream.
   */
  public CloseableIterator<Container> getAllVersions(final DriveUser driveUser, final DriveNodeId nodeId, int apiVersion, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    try {
      JSONObject request = new JSONObject();
      request.put("userId", driveUser.getUuid());
      request.put("nodeId", nodeId.toString());
      request.put("requestedApiVersion", apiVersion);
      return remoteCallIterator(driveUser, nodeId.getOwner().getAccount().getMailHost(), "ListVersionsRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Creates or updates the public link of item on its owner's server. password and expiration are
   * sent only when present.
   */
  public Container upsertLink(DriveUser requester, DriveAnonymousUser target, DriveNodeId item, boolean isPublic,Optional<String> password,
      Optional<Long>expiration, Optional<DriveRequestId> requestId) throws DriveError
  {
    try {
      final JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeId", item.toString());
      request.put("public", isPublic);
      if(password.hasValue()) {
        request.put("password", password.getValue());
      }
      if(expiration.hasValue()) {
        request.put("expireDate", expiration.getValue());
      }
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // The owner's account is looked up by uuid through provisioning here, instead of through
      // item.getOwner().getAccount() as most other methods do.
      final Account account = mProvisioning.assertAccountById(item.getOwner().getUuid());
      final JSONObject response = remoteCall(requester, account.getMailHost(), "UpsertLinkRequest", request);
      return ZEUtils.buildContainer(response);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Fetches the link of a node from the server of the node's owner, found through provisioning by
   * the owner's uuid.
   */
  public Container getLink(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError
  {
    try {
      final JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeId", item.toString());
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // The same provisioning lookup as upsertLink decides the destination host.
      final Account account = mProvisioning.assertAccountById(item.getOwner().getUuid());
      JSONObject response = remoteCall(requester, account.getMailHost(), "GetLinkRequest", request);
      return ZEUtils.buildContainer(response);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Looks up a link by its own id. Without a node to route by, the destination is taken from the
   * servers the ACL manager associates with the link.
   */
  public Container getLink(DriveUser requester, DriveAnonymousUser link, Optional<DriveRequestId> requestId) throws DriveError {
    try {
      final JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("link", link.getUuid());
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // The set can hold several servers, but only the first one its iterator returns is asked.
      final Set<Server> servers = mDriveAclManager.getInvolvedServers(link);
      final Iterator<Server> it = servers.iterator();
      // A link with no involved servers is reported as not found, and no remote call is made.
      if(!it.hasNext()) {
        throw new DriveLinkNotFound(link.getUuid());
      }
      // The first involved server receives the request.
      final JSONObject response = remoteCall(requester, it.next().getServerHostname(), "GetLinkRequest", request);
      return ZEUtils.buildContainer(response);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Removes the link of item on its owner's server. The request names only the node, not target.
   */
  public void removeLink(DriveUser requester, DriveNodeId item, DriveAnonymousUser target, Optional<DriveRequestId> requestId) throws DriveError
  {
    try {
      final JSONObject request = new JSONObject();
      request.put("requester", requester.getUuid());
      request.put("nodeId", item.toString());
      if(requestId.hasValue()) {
        request.put("requestId", requestId.getValue().getRequestId());
      }
      // The destination is resolved through provisioning, as in upsertLink and the node-based
      // getLink.
      final Account account = mProvisioning.assertAccountById(item.getOwner().getUuid());
      remoteCall(requester, account.getMailHost(), "RemoveLinkRequest", request);
    }
    catch (DriveError err) {
      throw err;
    } catch (ZxError zxError) {
      throw new DriveException(zxError);
    }
  }

  /**
   * Always throws UnsupportedOperationException; activity history is not forwarded.
   */
  @Override
  public ContainerList<Container> activities(
      DriveUser requester, DriveNodeId itemId, Optional<DriveRequestId> requestId
  ) throws DriveError {
    throw new UnsupportedOperationException();
  }
}
