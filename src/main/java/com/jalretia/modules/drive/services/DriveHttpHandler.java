/*
 * Serves the drive HTTP endpoint. GET requests do one of four things: serve the guest web
 * application out of a zimlet archive for shared links, redirect a logged-in user to the item
 * behind a link, stream a preview (a JPEG thumbnail or a PDF made by a remote conversion server),
 * or download a file or folder. POST requests take multipart uploads of new files or new versions.
 * Callers authenticate either with an auth-token cookie or with a Basic Authorization header
 * naming a public link and its password. start registers the handler and schedules a watcher that
 * reloads the zimlet archive when its file changes; the first link request loads the archive, and
 * request threads and the watcher share it under one lock. Each request method's catch chain turns
 * failures into HTTP status codes.
 */
package com.jalretia.modules.drive.services;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.AuthTokenParser;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.DriveFileSizeExceeded;
import com.jalretia.lib.Optional;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimletFileFactory;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.InputStreamReaderFactory;
import com.jalretia.lib.vfs.OutputStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.docs.cluster.ClusterStatusProviderService;
import com.jalretia.modules.docs.cluster.DocsVersion;
import com.jalretia.modules.docs.cluster.LibreServerSelectorByUsedMem;
import com.jalretia.modules.docs.cluster.LibreServerStatus;
import com.jalretia.modules.docs.cluster.NoAvailableServer;
import com.jalretia.modules.docs.document.DocumentMimeType;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.DriveZimletConstants;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveAccountInMaintenanceError;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveLinkNotFound;
import com.jalretia.modules.drive.exceptions.DriveQuotaExceededError;
import com.jalretia.modules.drive.exceptions.NoSuchDriveItem;
import com.jalretia.modules.drive.exceptions.PreviewNotFound;
import com.jalretia.modules.drive.papi.DriveUploadHandler;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;
import com.jalretia.utils.MimeUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.tika.mime.MediaType;
import org.openzal.zal.AuthToken;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimletFile;
import org.openzal.zal.exceptions.AuthTokenException;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.http.HttpServiceManager;
import org.openzal.zal.lib.Clock;
import org.owasp.encoder.Encode;

/**
 * Bound as a singleton, so the cached zimlet archive and its lock are shared by every request
 * thread and by the watcher activity.
 */
@Singleton
public class DriveHttpHandler implements Service, HttpHandler
{
  /**
   * Entry page served for a link whose target is not found as a file in the zimlet archive.
   */
  public static final String DRIVE_INDEX = "index-guest.html";
  /**
   * Placeholder text inside the index page; doGet replaces it with the JavaScript-encoded link
   * target before sending the page.
   */
  public static final String LINK_UID = "/* BASIC_AUTH_USER */";
  /**
   * Prefix of the redirect sent to logged-in users; the encoded drive destination is appended as
   * the value of the query parameter.
   */
  private static final String DRIVE_REDIRECT = "/?drive=";
  /**
   * Value of the preview request parameter that asks for the stored JPEG thumbnail.
   */
  private static final String REQUEST_IMAGE_PREVIEW = "1";
  /**
   * Value of the preview request parameter that asks for a PDF made by the conversion server.
   */
  private static final String REQUEST_PDF_PREVIEW = "2";
  private final HttpServiceManager mHttpServiceManager;
  private final DriveUserFactory mDriveUserFactory;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final InputStreamReaderFactory mInputStreamReaderFactory;
  private final DriveUploadHandler mDriveUploadHandler;
  private final Clock mClock;
  private final ZimletFileFactory mZimletFileFactory;
  private final AuthTokenParser mAuthTokenParser;
  private final LibreServerSelectorByUsedMem mLibreServerSelectorByUsedMem;
  private final ClusterStatusProviderService mClusterStatusProviderService;
  /**
   * Passed to the server selector with the cluster status when a server is picked for PDF
   * conversion.
   */
  private final DocsVersion mMinPreviewDocsVersion;
  private final ActivityManager mActivityManager;
  private final DriveZimletConstants mDriveZimletConstants;
  private final Provisioning mProvisioning;
  /**
   * Guards mZimletFile and mLastZimletFileModified, which both the watcher activity and doGet read
   * and replace.
   */
  private ReentrantLock mZimletFileLock;
  /**
   * Stays null until the first link request finds a zimlet on disk, and the watcher does nothing
   * while it is null.
   */
  private ZimletFile mZimletFile;
  private ActivityTimer mZimletWatcherActivity;
  /**
   * Compared with the file's last-modified value by the watcher; a reload happens only when the
   * file is newer than this.
   */
  private long mLastZimletFileModified;

  @Inject
  public DriveHttpHandler(
    DriveZimletConstants driveZimletConstants,
    HttpServiceManager httpServiceManager,
    DriveUserFactory driveUserFactory,
    DriveAccessorProvider driveAccessorProvider,
    InputStreamReaderFactory inputStreamReaderFactory,
    DriveUploadHandler driveUploadHandler,
    Clock clock,
    AuthTokenParser authTokenParser,
    ZimletFileFactory zimletFileFactory,
    LibreServerSelectorByUsedMem libreServerSelectorByUsedMem,
    ClusterStatusProviderService clusterStatusProviderService,
    ActivityManager activityManager,
    Provisioning provisioning)
  {
    mDriveZimletConstants = driveZimletConstants;
    mHttpServiceManager = httpServiceManager;
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    mInputStreamReaderFactory = inputStreamReaderFactory;
    mDriveUploadHandler = driveUploadHandler;
    mClock = clock;
    mZimletFileFactory = zimletFileFactory;
    mAuthTokenParser = authTokenParser;
    mLibreServerSelectorByUsedMem = libreServerSelectorByUsedMem;
    mClusterStatusProviderService = clusterStatusProviderService;
    // Fixed at 4.0.7 here, not taken from configuration.
    mMinPreviewDocsVersion = new DocsVersion(4, 0, 7);
    mActivityManager = activityManager;
    mZimletFileLock = new ReentrantLock();
    mZimletFile = null;
    mZimletWatcherActivity = null;
    mProvisioning = provisioning;
  }


  @Override
  public void start()
    throws ServiceStartException
  {
    // Registration comes first, so requests can arrive before the watcher's first run.
    mHttpServiceManager.registerHandler(this);
    // Activity reference kept so stop can cancel it; it stays null if start was never called.
    mZimletWatcherActivity = mActivityManager.scheduleActivityAtFixedRate(
      () -> {
        // Taken before reading mZimletFile so a request thread cannot load or swap the archive
        // while it is being checked.
        mZimletFileLock.lock();
        try {
          // Nothing to refresh until doGet has loaded the archive once.
          if (mZimletFile == null) {
            return;
          }
          Optional<Pair<String, Long>> driveZimletPathAndModificationDate = getDriveZimletPathAndModificationDate();
          // Reload only if a candidate file exists and is newer than the last recorded time. For
          // example, with a recorded value of 1000 and a file time of 1200, the archive is
          // recreated from that path and 1200 is stored.
          if (driveZimletPathAndModificationDate.hasValue() && mLastZimletFileModified < driveZimletPathAndModificationDate.get().getSecond()) {
            ZELog.drive.info("Drive zimlet was modified, reloading");
            mZimletFile = mZimletFileFactory.create(driveZimletPathAndModificationDate.get().getFirst());
            mLastZimletFileModified = driveZimletPathAndModificationDate.get().getSecond();
          }
        } catch (IOException ioe) {
          // A failed reload is logged and the old archive stays in use until the next run.
          ZELog.drive.err(ZEUtils.exceptionToString(
            ioe));
        } finally {
          mZimletFileLock.unlock();
        }
      },
      0, 5000, "Drive Zimlet Watcher"
    );
  }


  @Override
  public void stop()
  {
    // Unregisters before cancelling the watcher; both steps run even if start never scheduled the
    // activity.
    mHttpServiceManager.unregisterHandler(this);
    if (mZimletWatcherActivity != null) {
      mZimletWatcherActivity.cancel();
    }
  }

  /**
   * Resolves the link named by the anonymous user to the node it points at, building the id from
   * the link's ownerId and nodeId fields.
   */
  private DriveNodeId getNodeId(DriveUser loggedUser, DriveAnonymousUser anonymousUser, DriveAccessor localAccessor)
    throws DriveError
  {
    final Container linkInfo = localAccessor.getLink(loggedUser, anonymousUser, Optional.empty());
    return DriveNodeId.fromString(
      linkInfo.getString("ownerId"),
      linkInfo.getString("nodeId"),
      mDriveUserFactory
    );
  }

  /**
   * Throws if the owner's account is in maintenance, so that case reaches doGet's 503 handler
   * before any read check; otherwise returns whether the logged user may read the node.
   */
  private boolean isNodeReadable(DriveUser loggedUser, DriveNodeId nodeId, DriveAccessor localAccessor)
    throws DriveError
  {
    DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
    return localAccessor.canRead(loggedUser, nodeId);
  }

  /**
   * GET entry point. Paths under /drive/link/ are handled first as shared links; everything else,
   * and a link request whose archive read fails, goes on to preview or download of a node id.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      if (request.getPathInfo().startsWith("/drive/link/")) {

        // Strips the link prefix with or without a trailing slash: "/drive/link/abc" gives "abc"
        // and "/drive/link/app.js" gives "app.js".
        String target = request.getPathInfo().replaceAll("^/drive/link/?", "");

        Optional<DriveUser> optLoggedUser = getLoggedUser(request);
        // A target with no dot is taken as a link id rather than a static asset; only logged-in
        // users get the redirect, and anonymous callers get the guest page below.
        if (optLoggedUser.hasValue() && !target.contains(".")) {
          final DriveAnonymousUser anonymousUser = new DriveAnonymousUser(target);
          final DriveAccessor localAccessor = mDriveAccessorProvider.get(anonymousUser);
          final DriveNodeId nodeId = getNodeId(optLoggedUser.get(), anonymousUser, localAccessor);

          if (isNodeReadable(optLoggedUser.get(), nodeId, localAccessor)) {
            // 7 is the same numeric argument every info call in this class passes; here only
            // nodeType is read from the result.
            final Container info = localAccessor.info(optLoggedUser.get(), nodeId, Optional.empty(),
              7, Optional.empty());
            final DriveNodeType nodeType = DriveNodeType.fromString(info.getString("nodeType"));
            String encodedNode = URLEncoder.encode(nodeId.toString(), "UTF-8");
            // Files and folders open at different zimlet destinations; the node id is URL-encoded
            // once here, and the whole destination once more below.
            String destinationUrl = DriveNodeType.File.equals(nodeType) ? mDriveZimletConstants.getDriveZimletRedirectItem() :
              mDriveZimletConstants.getDriveZimletRedirectFolder();
            response.sendRedirect(DRIVE_REDIRECT + URLEncoder.encode(destinationUrl + encodedNode, "UTF-8"));
            return;
          }

        }

        // Reached when the caller is not logged in, the target has a dot, or the node is not
        // readable.
        OutputStream outputStream = null;
        InputStream resource = null;
        mZimletFileLock.lock();
        try {
          // First link request loads the archive; the current clock time is stored instead of the
          // file's own time, so the watcher reloads only after a later change to the file.
          if (mZimletFile == null) {
            Optional<Pair<String, Long>> driveZimletPathAndModificationDate = getDriveZimletPathAndModificationDate();
            if (driveZimletPathAndModificationDate.hasValue()) {
              mZimletFile = mZimletFileFactory.create(driveZimletPathAndModificationDate.get().getFirst());
              mLastZimletFileModified = mClock.now();
            } else {
              // With no zimlet file present this ends in the 403 handler of the outer catch.
              throw new UnsupportedOperationException(
                "Zimlet " + mDriveZimletConstants.getDriveZimletName() + " or " + mDriveZimletConstants.getDriveNGZimletName() +
                  " or " + mDriveZimletConstants.getDriveStagingZimletName() + " not found.");
            }
          }
          resource = mZimletFile.getContentStream(target);

          // An archive entry is sent with a type guessed from its name, for example "app.js" as a
          // script.
          if (resource != null) {
            response.setContentType(MimeUtils.detectMimeFromFileName(target).get());
          } else if (target.contains(".")) {
            response.setStatus(404);
            return;
          } else {

            // Any other missing name is taken as a link id, so the guest index page is served with
            // that id written into it.
            byte[] indexBytes = Optional.of(mZimletFile.getContent(DRIVE_INDEX))
              .orElseThrow(() -> new UnsupportedOperationException(
                DRIVE_INDEX + " not found in zimlet " + mDriveZimletConstants.getDriveZimletName()));
            String indexHtml = new String(indexBytes, StandardCharsets.UTF_8);
            // Encode.forJavaScript escapes the target before it is written into the script text,
            // so characters such as quotes in the link path cannot end the string.
            indexHtml = indexHtml.replace(LINK_UID, Encode.forJavaScript(target));
            resource = new ByteArrayInputStream(indexHtml.getBytes(StandardCharsets.UTF_8));
            response.setContentType(MediaType.TEXT_HTML.toString());
          }
          outputStream = response.getOutputStream();
          // Copying happens while the lock is held, so the watcher cannot swap the archive during
          // a response.
          IOUtils.copy(resource, outputStream);
          return;
        } catch (IOException ioException) {
          // on an I/O failure the request goes on as a regular drive request
          ZELog.drive.err(ZEUtils.exceptionToString(
            ioException));
        } finally {
          // Streams are closed and the lock released on every path, including the early returns
          // above.
          ZEUtils.closeQuietly(outputStream);
          ZEUtils.closeQuietly(resource);
          mZimletFileLock.unlock();
        }

      }

      // The catch blocks below map an AuthenticationError to 403.
      final DriveUser user = auth(request).orElseThrow();
      final String requestInfo = getRequestInfo(request, user);
      final long startTimestamp = mClock.now();

      // "/drive/xyz" gives "xyz", which must parse as an owner-qualified node id.
      String requestTarget = request.getPathInfo().replaceAll("^/drive/?", "");
      DriveNodeId nodeId = DriveNodeId.fromString(requestTarget, mDriveUserFactory);
      // Account maintenance is checked before any accessor call, so the
      // DriveAccountInMaintenanceError handler answers 503.
      DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
      // A version value that is not a number fails in Integer.valueOf and reaches the generic 500
      // handler.
      Optional<Integer> version = Optional.of(request.getParameter("version"))
        .map(Integer::valueOf);

      DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
      Optional<String> previewType = Optional.of(request.getParameter("preview"));
      if (previewType.hasValue()) {
        ZELog.drive.info(MessageFormat.format("{0} - Requested preview operation", requestInfo));

        // The response stream is wrapped before the preview type is checked, so it is obtained
        // even when the answer ends up as 403.
        FileStreamWriter output = new OutputStreamWriter(response.getOutputStream());

        switch (previewType.get()) {

          case REQUEST_IMAGE_PREVIEW:
            // A node with no stored thumbnail raises PreviewNotFound, which becomes 404.
            FileStreamReader preview = driveAccessor.getPreview(user, nodeId)
              .orElseThrow(() -> new PreviewNotFound(nodeId.getUuid()));

            response.setContentType(MediaType.image("jpg").toString());
            response.setHeader("Content-Disposition", "attachment; filename=" + nodeId + "-thumbnail.jpg");

            sendDataAndClose(response, preview, output, nodeId, requestInfo, "Preview", startTimestamp);

            break;

          case REQUEST_PDF_PREVIEW:
            final Container info = driveAccessor.info(user, nodeId, version,
              7,
              Optional.empty());
            DriveNodeType type = DriveNodeType.fromString(info.getString("nodeType"));
            // Only files whose mime type DocumentMimeType accepts are sent for conversion; folders
            // and other types get 403.
            if (type != DriveNodeType.File || !DocumentMimeType.canOpen(info.getString("mimeType"))) {
              response.setStatus(403);
              break;
            }
            ZELog.drive.info(MessageFormat
              .format("[user={0}] - Starting the preview of the node {1}", user.getName(), nodeId.getUuid()));

            // The whole converted PDF is held in memory before anything is written to the
            // response.
            FileStreamReader documentPdf = getPdfDocumentUrl(driveAccessor.content(user, nodeId, version));

            response.setContentType(MediaType.application("pdf").toString());
            response.setHeader("Content-Disposition", "attachment; filename=" + nodeId + "-preview.pdf");

            sendDataAndClose(response, documentPdf, output, nodeId, requestInfo, "Preview", startTimestamp);

            break;
          default:
            // Any preview value other than the two constants is refused with 403.
            response.setStatus(403);
        }
      } else {
        ZELog.drive.info(MessageFormat.format("{0} - Requested download operation", requestInfo));

        final Container info = driveAccessor.info(user, nodeId, version, 7, Optional.empty());
        String name = info.getString("name");
        DriveNodeType nodeType = DriveNodeType.fromString(info.getString("nodeType"));
        // Folders and local stores come back as archives: a folder "docs" is sent as "docs.zip"
        // with a zip content type. Files keep their stored mime type, and other node types get no
        // content type.
        switch (nodeType) {
          case LocalStore:
          case Folder:
            name += ".zip";
            response.setContentType(MediaType.APPLICATION_ZIP.toString());
            break;
          case File:
            response.setContentType(info.getString("mimeType"));
            break;
          default:
            break;
        }
        FileStreamReader input = driveAccessor.content(user, nodeId, version);

        FileStreamWriter output = new OutputStreamWriter(response.getOutputStream());

        // URLEncoder uses form encoding, so "my file.txt" is sent as "my+file.txt".
        response.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(name, "UTF-8") + "\"");

        sendDataAndClose(response, input, output, nodeId, requestInfo, "Download", startTimestamp);
      }
    } catch (UnsupportedOperationException | AuthenticationError e) {
      ZELog.drive.err(ZEUtils.exceptionToString(
        e));
      response.setStatus(403);
    } catch (DriveLinkNotFound | NoAvailableServer e) {
      ZELog.drive.info(ZEUtils.exceptionToString(
        e));
      response.setStatus(403);
    } catch (NoSuchDriveItem notFound) {
      ZELog.drive.warn(ZEUtils.exceptionToString(
        notFound));
      response.setStatus(404);
    } catch (PreviewNotFound e) {
      ZELog.drive.info("File preview was not found");
      response.setStatus(404);
    } catch (DriveAccountInMaintenanceError e) {
      ZELog.drive.err("Account in maintenance mode");
      response.setStatus(503);
    } catch (Exception e) {
      ZELog.drive.err(ZEUtils.exceptionToString(
        e));
      response.setStatus(500);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      response.setStatus(500);
    }
  }

  /**
   * Asks the selector for a conversion server given the current cluster status, posts the node
   * content as the multipart part "data", and returns the PDF body wrapped as a reader.
   */
  private FileStreamReader getPdfDocumentUrl(FileStreamReader nodeContent)
    throws NoAvailableServer, IOException
  {
    LibreServerStatus select = mLibreServerSelectorByUsedMem.select(
      mClusterStatusProviderService.getCurrentStatus(),
      mMinPreviewDocsVersion
    );

    DefaultHttpClient client = new DefaultHttpClient();
    try {
      HttpPost postMethod = new HttpPost(select.getUrl() + "/lool/convert-to/pdf");
      MultipartEntity entity = new MultipartEntity();
      entity.addPart("data", new InputStreamBody(new InputStreamFileReaderWrapper(nodeContent), "data"));
      postMethod.setEntity(entity);
      HttpResponse response = client.execute(postMethod);
      int statusCode = response.getStatusLine().getStatusCode();
      // Any status outside 200 to 299 becomes an IOException, which doGet answers with 500.
      if (statusCode < 200 || statusCode >= 300) {
        throw new IOException("PDF conversion failed with status " + statusCode);
      }
      // The body is read fully before the finally block shuts down the connection manager, after
      // which the entity stream could no longer be read.
      byte[] pdf = IOUtils.toByteArray(response.getEntity().getContent());
      return mInputStreamReaderFactory.create(new ByteArrayInputStream(pdf));
    } finally {
      client.getConnectionManager().shutdown();
    }
  }

  /**
   * Handles multipart uploads. It reads every form field first, then chooses the conflict
   * strategy, then runs either "upload" into a parent folder or "uploadVersion" onto an existing
   * node.
   */
  public void executePostRequest(HttpServletRequest req, HttpServletResponse resp)
  {
    // Maps api-version 8 and later conflict-strategy values to strategies; values not in this map
    // are refused with 400.
    ImmutableMap<String, DriveNameConflictStrategy> nameStrategyMap = ImmutableMap.of(
      "add_version", DriveNameConflictStrategy.AddVersion,
      "rename", DriveNameConflictStrategy.Rename,
      "skip", DriveNameConflictStrategy.Skip,
      "error", DriveNameConflictStrategy.Error
    );

    // Declared outside the try so the catch blocks can log it; it stays empty if authentication
    // fails.
    String requestInfo = "";
    try {
      final DriveUser user = auth(req).orElseThrow();
      final boolean isMultipart = ServletFileUpload.isMultipartContent(req);
      if (!isMultipart) {
        resp.setStatus(400);
        ZELog.drive.warn("Upload failed: the request is not multipart");
        return;
      }
      requestInfo = getRequestInfo(req, user);
      final long startTimestamp = mClock.now();
      ZELog.drive.info(MessageFormat.format("{0} - Requested upload operation", requestInfo));

      DriveNodeId parentId = null;
      DriveNodeId targetNode = null;
      String name = null;
      InputStream inputStream = null;
      String command = null;
      String conflictStrategyParameter = null;
      MediaType mimeType = null;
      String providedMimeType = null;
      // Default used when the form has no api-version field, which selects the older behaviour
      // below.
      int apiVersion = 7;

      DiskFileItemFactory itemFactory = new DiskFileItemFactory();

      ServletFileUpload fileupload = new ServletFileUpload(
        itemFactory);
      DriveNameConflictStrategy conflictStrategy;
      try {
        // Fields are read in request order and matched ignoring case; if a field is repeated, the
        // last value wins.
        final List<FileItem> items = fileupload.parseRequest(req);
        for (FileItem item : items) {
          if (item.getFieldName().equalsIgnoreCase("command")) {
            command = item.getString();
          } else if (item.getFieldName().equalsIgnoreCase("conflict-strategy")) {
            conflictStrategyParameter = item.getString();
          } else if (item.getFieldName().equalsIgnoreCase("api-version")) {
            // A value that is not a number throws and is answered with 400 by the catch at the end
            // of this parsing block.
            apiVersion = Integer.parseInt(item.getString());
          } else if (item.getFieldName().equalsIgnoreCase("parent")) {
            parentId = DriveNodeId.fromString(item.getString(), mDriveUserFactory);
            // Maintenance of the parent's owner is checked as soon as the field is read.
            DriveUtils.isAccountInMaintenanceMode(parentId.getOwner().getAccount());
          } else if (item.getFieldName().equalsIgnoreCase("name")) {
            String charset = null;
            try {
              // The request encoding is used for the file name so non-ASCII names decode
              // correctly, with UTF-8 when none is declared.
              charset = req.getCharacterEncoding();
            } catch (Throwable ignored) {
            } finally {
              if (charset == null) {
                charset = "UTF-8";
              }
            }
            name = item.getString(charset);
          } else if (item.getFieldName().equalsIgnoreCase("content")) {
            inputStream = item.getInputStream();
          } else if (item.getFieldName().equalsIgnoreCase("nodeId")) {
            targetNode = DriveNodeId.fromString(item.getString(), mDriveUserFactory);
            DriveUtils.isAccountInMaintenanceMode(targetNode.getOwner().getAccount());
          } else if (item.getFieldName().equalsIgnoreCase("mime-type")) {
            try {
              providedMimeType = item.getString();
            } catch (Exception ignored) {
            }
          }
        }

        // With api-version 8 or higher a missing strategy means Rename and an unknown one is
        // refused. So "8" without conflict-strategy gives Rename, while "7" with "skip" gives
        // AddVersion and the parameter is ignored.
        if (apiVersion >= 8) {
          if (conflictStrategyParameter == null) {
            conflictStrategy = DriveNameConflictStrategy.Rename;
          } else {
            conflictStrategy = nameStrategyMap.get(conflictStrategyParameter);
            if (conflictStrategy == null) {
              resp.setStatus(400);
              ZELog.drive.warn("Upload failed: Unknown name conflict strategy " + conflictStrategyParameter);
              return;
            }
          }
        } else {
          /* Version < 8 of drive-api always use add_version as default strategy */
          conflictStrategy = DriveNameConflictStrategy.AddVersion;
        }

        // Without a content field there is nothing to store, whatever the command.
        if (inputStream == null) {
          resp.setStatus(400);
          ZELog.drive.warn("Upload failed: missing inputStream");
          return;
        }

      } catch (Exception ex) {
        resp.setStatus(400);
        ZELog.drive.warn("Upload failed: " + ex.getMessage());
        return;
      }

      // The type is guessed from the file name, falling back to the mime-type field the client
      // sent.
      mimeType = MediaType.parse(MimeUtils.detectMimeFromFileNameOrDefault(name,
        providedMimeType));

      BufferedInputStream bis = new BufferedInputStream(inputStream);
      final FileStreamReader reader = mInputStreamReaderFactory.create(bis);
      try {
        if ("upload".equals(command)) {
          // Both parent and name are required; the warning lists each one that is missing, for
          // example " parent name".
          if (parentId == null || name == null) {
            resp.setStatus(400);
            ZELog.drive.warn("Upload failed: missing parameters (" + (parentId == null ? " parent" : "")
              + (name == null ? " name" : "") + ")");
            return;
          }

          DriveAccessor driveAccessor = mDriveAccessorProvider.get(parentId);
          // Uploads marked false in this argument position; the conflict strategy chosen above
          // decides what happens when the name already exists.
          DriveNodeId uploadedNodeId = mDriveUploadHandler.upload(user, driveAccessor, parentId, name, mimeType != null ?
            mimeType : MediaType.OCTET_STREAM, reader, false, conflictStrategy);
          long elapsedTime = mClock.now() - startTimestamp;
          ZELog.drive.info(MessageFormat.format(
            "{0} - Upload of a new node {1} with id {2} completed successfully in {3} ms",
            requestInfo, name, uploadedNodeId.getUuid(), elapsedTime));
        } else if ("uploadVersion".equals(command) && apiVersion >= 8) {
          if (targetNode == null) {
            resp.setStatus(400);
            ZELog.drive.warn("Version Upload failed: missing nodeId parameter");
            return;
          }
          DriveAccessor driveAccessor = mDriveAccessorProvider.get(targetNode);
          mDriveUploadHandler.addVersion(user, targetNode, driveAccessor, mimeType != null ? mimeType :
            MediaType.OCTET_STREAM, reader, false, true);
          long elapsedTime = mClock.now() - startTimestamp;
          ZELog.drive.info(
            MessageFormat.format("{0} - Upload of a new version of node {1} completed successfully in {2} ms",
              requestInfo,
              targetNode.getUuid(),
              elapsedTime
            ));
        } else {
          // Any other command, a missing command, or uploadVersion with an older api-version ends
          // here.
          resp.setStatus(400);
          throw new UnsupportedOperationException("Unknown drive command " + command);
        }
        // Reached only after one of the two commands succeeded.
        resp.setStatus(200);
      } finally {
        // Both the buffered stream and the reader built on it are closed even when a command fails
        // or returns early.
        ZEUtils.closeQuietly(bis);
        VfsUtils.closeQuietly(reader);
      }

    } catch (DriveLinkNotFound e) {
      resp.setStatus(403);
      return;
    } catch (DriveQuotaExceededError e) {
      ZELog.drive.err(MessageFormat.format("{0} - Upload failed for insufficient storage", requestInfo));
      resp.setStatus(507);
      return;
    } catch (DriveFileSizeExceeded e) {
      ZELog.drive.err(MessageFormat.format("{0} - Upload failed. The file size exceeds the limit of {1}", requestInfo, e.getDetails().getOrDefault("size", "")));
      resp.setStatus(413);
      return;
    } catch (Exception e) {
      ZELog.drive.err(ZEUtils.exceptionToString(
        e));
      resp.setStatus(500);
      return;
    } catch (Throwable throwable) {
      ZELog.drive.err(ZEUtils.exceptionToString(
        throwable));
      resp.setStatus(500);
      return;
    }

  }


  public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    executePostRequest(req, resp);
  }


  public void doOptions(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
  }


  /**
   * Basic credentials name a public link: the user part is the link id and the password part is
   * the link password. Without an Authorization header, the auth-token cookie decides instead.
   */
  private Try<DriveUser> auth(HttpServletRequest request)
    throws DriveError
  {
    String basicAuth = request.getHeader("Authorization");
    if (basicAuth != null) {
      // The "Basic " prefix is removed before decoding.
      String basicAuthString = new String(Base64.decodeBase64(basicAuth.replace("Basic ", "")), StandardCharsets.UTF_8);

      int userSeparatorIdx = basicAuthString.indexOf(":");
      String target = basicAuthString;
      String password = "";
      // Splits at the first colon only: "abc:p:w" gives target "abc" and password "p:w"; without a
      // colon the whole string is the target and the password is empty.
      if (userSeparatorIdx > -1) {
        target = basicAuthString.substring(0, userSeparatorIdx);
        password = basicAuthString.substring(userSeparatorIdx + 1);
      }
      final DriveAnonymousUser anonymousUser = new DriveAnonymousUser(target);
      final DriveAccessor driveAccessor = mDriveAccessorProvider.get(anonymousUser);
      // The first lookup, as the anonymous user, only finds the owner; the second, made as that
      // owner, returns the link attributes checked below.
      final Container nodeInfo = driveAccessor.getLink(anonymousUser, anonymousUser, Optional.empty());
      final Container link = driveAccessor.getLink(
        mDriveUserFactory.createFromZimbraAccountId(nodeInfo.getString("ownerId")),
        anonymousUser,
        Optional.empty()
      );
      // The stored password is compared with the Base64 form of the supplied one, and a link with
      // no expireDate falls back to Long.MAX_VALUE, so it does not expire.
      if (
        link.getBoolean("public") &&
          link.optString("password", "")
            .equals(Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8))) &&
          mClock.now() < link.optLong("expireDate", Long.MAX_VALUE)
      ) {
        return Try.success(new DriveAnonymousUser(target, password));
      } else {
        return Try.failure(new AuthenticationError());
      }
    } else {
      // Cookie users who cannot be resolved get the same AuthenticationError failure as a wrong
      // link password.
      return getLoggedUser(request).map(Try::success).orElse(Try.failure(new AuthenticationError()));
    }
  }

  /**
   * Candidates are tried in a fixed order (classic, NG, staging), and the first file that exists
   * wins even if another one is newer.
   */
  private Optional<Pair<String, Long>> getDriveZimletPathAndModificationDate()
  {
    // Directory and file name are joined by plain concatenation, so the directory value has to end
    // with a separator.
    File classicZimlet = new File(mDriveZimletConstants.getDriveZimletPath() + mDriveZimletConstants.getDriveZimletName());
    File NGZimlet = new File(mDriveZimletConstants.getDriveZimletPath() +
      mDriveZimletConstants.getDriveNGZimletName());
    File stagingZimlet = new File(
      mDriveZimletConstants.getDriveZimletPath() + mDriveZimletConstants.getDriveStagingZimletName()
    );

    if (classicZimlet.exists()) {
      return Optional.of(new Pair<>(classicZimlet.getPath(), classicZimlet.lastModified()));
    } else if (NGZimlet.exists()) {
      return Optional.of(new Pair<>(NGZimlet.getPath(), NGZimlet.lastModified()));
    } else if (stagingZimlet.exists()) {
      return Optional.of(new Pair<>(stagingZimlet.getPath(), stagingZimlet.lastModified()));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Resolves the caller from auth-token cookies and refuses accounts in maintenance. Token and
   * maintenance errors are logged and give an empty result; other exceptions pass to the caller.
   */
  @VisibleForTesting
  public Optional<DriveUser> getLoggedUser(HttpServletRequest request)
  {
    try {
      if (mAuthTokenParser.hasAuthTokens(request.getCookies())) {
        AuthToken authToken = mAuthTokenParser.parseCookies(request.getCookies());
        final DriveUser driveUser = mDriveUserFactory.createFromZimbraAccountId(authToken.getAccountId());
        // The account is looked up by the user's uuid; assertAccountById is expected to fail for
        // an unknown id, and the maintenance check runs on the result.
        DriveUtils.isAccountInMaintenanceMode(mProvisioning.assertAccountById(driveUser.getUuid()));
        return Optional.of(driveUser);
      }
    } catch (AuthTokenException | AuthToken.TokenExpired | DriveAccountInMaintenanceError e) {
      ZELog.drive.warn(ZEUtils.exceptionToString(
        e));
    }
    return Optional.empty();
  }


  /**
   * Path under which the handler is registered with the HTTP service manager.
   */
  public String getPath()
  {
    return "/drive";
  }

  /**
   * Full request path for this handler, used by callers that build links to it.
   */
  public static String getCompletePath()
  {
    return "/service/extension/drive";
  }


  /**
   * Shared by download and both preview types: copies the whole input to the response, logs the
   * elapsed time, and closes both streams whether or not the copy succeeds.
   */
  private void sendDataAndClose(
    HttpServletResponse response,
    FileStreamReader input,
    FileStreamWriter output,
    DriveNodeId requestedNodeId,
    String requestInfo,
    String operation,
    long startTimestamp
  )
    throws IOException, VfsError
  {
    try {
      // syncAndGet waits for the copy to finish, so the elapsed time covers the full transfer.
      VfsUtils.copy(input, output).syncAndGet();
      response.setStatus(200);
      ZELog.drive.info(MessageFormat
        .format("{0} - {1} of node {2} completed successfully in {3} ms", requestInfo, operation,
          requestedNodeId.getUuid(), mClock.now() - startTimestamp));
    } finally {
      VfsUtils.closeQuietly(output);
      VfsUtils.closeQuietly(input);
    }
  }

  /**
   * Builds the log prefix used by every operation here, for example "[requester=guest; oip=;
   * user-agent=curl]", with the X-Forwarded-For value reported as oip.
   */
  private String getRequestInfo(HttpServletRequest request, DriveUser user)
  {
    return MessageFormat.format(
      "[requester={0}; oip={1}; user-agent={2}]", user.getName(),
      Optional.of(request.getHeader("X-Forwarded-For")).orElseGet(() -> ""),
      Optional.of(request.getHeader("User-Agent")).orElseGet(() -> ""));
  }
}
