/*
 * Serves WOPI file requests from a document editing server. Each GET or POST is first
 * authenticated by its access_token parameter, then mapped to a DocumentAccessor from either a
 * mail-item URL (account, item, revision, part) or a drive-node URL, and finally dispatched by
 * path. Paths ending in "contents" stream the file on GET or store a new revision on POST. Any
 * other matched path returns a JSON description of the file and the caller's rights. Uploads are
 * buffered through writeTempFile, checked for length and optional SHA-384, and refused with 409
 * when the client's last-modified timestamp differs from storage.
 */
package com.jalretia.modules.docs.http;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.docs.document.DocumentAccessor;
import com.jalretia.modules.docs.document.DocumentAccessorFactory;
import com.jalretia.modules.docs.services.TokenProviderService;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.json.JSONObject;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.lib.Clock;

public class WopiHandler implements HttpHandler
{
  private final Provisioning                  mProvisioning;
  private final TokenProviderService          mTokenProviderService;
  private final DocumentAccessorFactory       mDocumentAccessorFactory;
  private final DriveUserFactory              mDriveUserFactory;
  private final Clock                         mClock;
  /**
   * Groups are account id, item id, revision (digits, possibly empty) and part id (digits and
   * dots, possibly empty); find() is used, so the match need not start at the beginning of the
   * URI.
   */
  private static final Pattern                sPattern      = Pattern.compile(
    "/service/extension/wopi/([-0-9a-z]+)/([0-9]+)/([0-9]*)/?([0-9.]*)"
  );
  /**
   * Group 1 is a two-segment node id joined by '/', group 2 an optional numeric version; a
   * trailing "/contents" is tolerated, but the content-or-info choice is made later from the raw
   * path.
   */
  private static final Pattern                sDrivePattern = Pattern.compile(
    "/service/extension/wopi/drive/([-0-9a-zA-Zu:]+/[-0-9a-zA-Zu:]+)(?:/([0-9]+))?(?:/contents)?"
  );

  @Inject
  public WopiHandler(
    Provisioning provisioning,
    TokenProviderService tokenProviderService,
    DocumentAccessorFactory documentAccessorFactory,
    DriveUserFactory driveUserFactory,
    Clock clock
  )
  {
    mProvisioning = provisioning;
    mTokenProviderService = tokenProviderService;
    mDocumentAccessorFactory = documentAccessorFactory;
    mDriveUserFactory = driveUserFactory;
    mClock = clock;
  }

  @Override
  public void doGet(
    HttpServletRequest httpServletRequest,
    HttpServletResponse httpServletResponse
  )
    throws ServletException, IOException
  {
    // Exceptions are logged here and not rethrown, so the container never sees them. The client
    // gets status 500 on failure.
    try {
      // The thread name is not restored after the request, so the worker keeps it.
      changeThreadTitle();
      handleEveryMethod(httpServletRequest, httpServletResponse);
    }
    catch (Exception ex)
    {
      ZELog.docs.warn("Exception while serving WOPI protocol: " + ex.toString());
      ZELog.docs.debug(ZEUtils.exceptionToString(ex));
      httpServletResponse.setStatus(500);
    }
  }

  @Override
  public void doPost(
    HttpServletRequest httpServletRequest,
    HttpServletResponse httpServletResponse
  )
    throws ServletException, IOException
  {
    // Same wrapper as doGet; GET and POST are told apart only inside handleEveryMethod.
    try {
      changeThreadTitle();
      handleEveryMethod(httpServletRequest, httpServletResponse);
    } catch (Exception ex) {
      ZELog.docs.warn("Exception while serving WOPI protocol: " + ex.toString());
      ZELog.docs.debug(ZEUtils.exceptionToString(ex));
      httpServletResponse.setStatus(500);
    }
  }

  private void changeThreadTitle()
  {
    Thread.currentThread().setName("Docs WOPI");
  }

  @Override
  public void doOptions(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
  {
  }

  /**
   * The token is checked before the URL is parsed, so a missing or unknown token yields 401 even
   * for paths that match neither pattern.
   */
  private void handleEveryMethod(
    HttpServletRequest httpServletRequest,
    HttpServletResponse httpServletResponse
  ) throws Exception
  {
    String path        = httpServletRequest.getRequestURI();
    String tokenKey    = httpServletRequest.getParameter("access_token");
    TokenProviderService.Token token = mTokenProviderService.getTokenByKey(tokenKey);

    if (token == null)
    {
      ZELog.docs.warn("WOPI token is invalid, returning 401/unauthorized");
      httpServletResponse.setStatus(401);
      return;
    }

    Account authenticatedAccount = mProvisioning.assertAccountById(token.getAuthenticatedAccountId());
    Account ownerAccount         = mProvisioning.assertAccountById(token.getOwnerAccountId());

    Matcher                          matcher;
    DocumentAccessor documentAccessor;

    // The mail-item form is tried first; an empty revision group makes Integer.parseInt throw,
    // which the callers' catch turns into status 500.
    if((matcher = sPattern.matcher(httpServletRequest.getRequestURI())).find()) {
      String accountId = matcher.group(1);
      int itemId   = Integer.parseInt(matcher.group(2));
      int revision = Integer.parseInt(matcher.group(3));
      String partId = matcher.group(4);
      documentAccessor = mDocumentAccessorFactory.create(
        token,
        accountId,
        itemId,
        partId,
        revision
      );
    } else if((matcher = sDrivePattern.matcher(httpServletRequest.getRequestURI())).find()) {
      String rawNodeId = matcher.group(1);
      String rawVersion = matcher.group(2);
      Optional<Integer> version;
      // Example: ".../drive/a/b/7" gives node "a/b" and version 7, while ".../drive/a/b/contents"
      // gives node "a/b" and an empty version.
      if(StringUtils.isEmpty(rawVersion)) {
        version = Optional.empty();
      } else {
        version = Optional.of(Integer.valueOf(rawVersion));
      }

      documentAccessor = mDocumentAccessorFactory.create(
        token,
        DriveNodeId.fromString(rawNodeId, mDriveUserFactory),
        version
      );
    } else {
      // URIs matching neither pattern get 400, after the token has already been validated.
      httpServletResponse.setStatus(400);
      return;
    }

    // Slashes are removed before the suffix test, so both ".../contents" and ".../contents/" take
    // the content branch.
    if(path.replaceAll("/", "").endsWith("contents")) {
      if(httpServletRequest.getMethod().equals("GET"))
      {
        ZELog.docs.info(
          "Docs server requested content of item "+documentAccessor.getId()+" of "+ownerAccount.getName()+
          " in behalf of "+authenticatedAccount.getName()
        );
        httpServletResponse.setStatus(200);
        httpServletResponse.setContentType(documentAccessor.getContentType());
        httpServletResponse.setContentLength((int)documentAccessor.getSize());
        // The accessor's stream is closed by writeStreamAndCloseInput; the servlet output stream
        // is only flushed.
        writeStreamAndCloseInput(documentAccessor.openInputStream(), httpServletResponse.getOutputStream());
      }
      else if(httpServletRequest.getMethod().equals("POST"))
      {
        // A PUT_RELATIVE override marks a save-as, which is answered with 501 before the body is
        // read.
        boolean isSaveAs             = "PUT_RELATIVE".equals(httpServletRequest.getHeader("X-WOPI-Override"));
        boolean wasModifiedByUser    = "true".equalsIgnoreCase(httpServletRequest.getHeader("X-LOOL-WOPI-IsModifiedByUser"));
        boolean isAutosave           = "true".equalsIgnoreCase(httpServletRequest.getHeader("X-LOOL-WOPI-IsAutosave"));
        Optional<String> sha384Hex         = Optional.of(httpServletRequest.getHeader("X-LOOL-WOPI-SHA384"));
        long             contentLength     = Long.parseLong(httpServletRequest.getHeader("Content-Length"));
        // The new revision is stamped with server time from the injected Clock, not with the
        // client's timestamp header.
        long             loolTimestamp     = mClock.now();
        String           loolTimestampHeader = httpServletRequest.getHeader("X-LOOL-WOPI-Timestamp");

        if(isSaveAs)
        {
          ZELog.docs.warn(
            "Docs is trying to use 'save as' which is unsupported, document "+documentAccessor.getId()+
            " returning 501, unsupported."
          );
          httpServletResponse.setStatus(501);
          return;
        }
        // Without the timestamp header no conflict check runs and the body is written as a new
        // revision regardless of storage state.
        if(loolTimestampHeader != null)
        {
          DateTimeFormatter      parser        = createIso8601FracParser();
          DateTime loolLastModified = parser.parseDateTime(loolTimestampHeader);
          // The comparison is exact to the millisecond: storage at 1000 ms and a header parsing to
          // 1000 ms pass, while 1001 ms against 1000 ms returns 409 with LOOLStatusCode 1010.
          if(documentAccessor.getContentModifiedTime().getTime() != loolLastModified.toDateTime().getMillis())
          {
            // Conflict
            httpServletResponse.setStatus(409);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("LOOLStatusCode", 1010);
            httpServletResponse.setContentType("application/json");
            httpServletResponse.getWriter().write(jsonObject.toString());
            String storageTimestamp = formatDateToIso8601( documentAccessor.getContentModifiedTime());
            ZELog.docs.warn(
               "Detected a conflict for document [" + documentAccessor.getId() + "] " + documentAccessor.getName() + " of "+documentAccessor.getOwner().getName()+", " +
               "refusing to write an update, the user may choose to overwrite." +
               "Last edit timestamps: Docs=" + loolTimestampHeader + " Storage=" + storageTimestamp
            );
            return;
          }
        }
        ZELog.docs.info(
          "[Autosave=" + isAutosave + " ModifiedByUser=" + wasModifiedByUser + " Hash=" + sha384Hex.hasValue() + "] " +
          "Saving document [" + documentAccessor.getId() + "] " + documentAccessor.getName() + " of "+ownerAccount.getName()+" in behalf of "+authenticatedAccount.getName()
        );
        // writeTempFile copies and verifies the whole body before writeNewRevision runs, so a size
        // or hash mismatch throws here and nothing is written; other exception types reach the
        // callers' catch, which also sets 500.
        try {
          documentAccessor.writeNewRevision(
            writeTempFile(
              httpServletRequest.getInputStream(),
              contentLength,
              sha384Hex
            ),
            loolTimestamp,
            authenticatedAccount.getDisplayName(),
            authenticatedAccount.getName(),
            isAutosave
          );
        }
        catch (IOException ex)
        {
          ZELog.docs.warn("Save failed, returning 500, server error, unable to read document [" + documentAccessor.getId() + "]: " + ex.getMessage());
          ZELog.docs.debug(Utils.exceptionToString(ex));
          httpServletResponse.setStatus(500);
          return;
        }
        httpServletResponse.setStatus(200);
        // This post-save time, at millisecond precision, is what the timestamp header of a later
        // save must equal to pass the conflict check above.
        String lastModifiedTimeFormatted = formatDateToIso8601(documentAccessor.getContentModifiedTime());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("LastModifiedTime",lastModifiedTimeFormatted);
        httpServletResponse.setContentType("application/json");
        httpServletResponse.getWriter().write(jsonObject.toString());
        ZELog.docs.info("Document " + documentAccessor.getId() + " saved successfully.");
      }
    }
    else
    {
      ZELog.docs.info(
        "Docs server requested information about document ["+documentAccessor.getId()+"] "+documentAccessor.getName()+" of "+ownerAccount.getName()+
        " in behalf of "+authenticatedAccount.getName()
      );
      httpServletResponse.setStatus(200);
      String lastModifiedTimeFormatted = formatDateToIso8601(documentAccessor.getContentModifiedTime());
      String normalizedFileName        = normalizeNameForLibre(documentAccessor.getName(), documentAccessor.getExtension());
      String authenticatedAccountId    = authenticatedAccount.getId();
      // System-access tokens report a fixed constant UserId instead of the account id, while
      // UserFriendlyName still comes from the authenticated account.
      if (token.isSystemAccess()) {
        authenticatedAccountId = "00000000-0000-0000-0000-000000000000";
      }
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("BaseFileName",                normalizedFileName);
      jsonObject.put("OwnerId",                     ownerAccount.getId());
      jsonObject.put("Size",                        documentAccessor.getSize());
      jsonObject.put("UserId",                      authenticatedAccountId);
      // UserCanWrite and HideSaveOption both derive from canWrite, so a read-only document also
      // hides the save option.
      jsonObject.put("UserCanWrite",                documentAccessor.canWrite());
      jsonObject.put("EnableOwnerTermination",      false);
      jsonObject.put("UserFriendlyName",            authenticatedAccount.getDisplayName());
      jsonObject.put("DisableCopy",                 false);
      jsonObject.put("DisableExport",               false);
      jsonObject.put("DisablePrint",                false);
      jsonObject.put("HideExportOption",            false);
      jsonObject.put("HideSaveOption",              !documentAccessor.canWrite());
      jsonObject.put("HidePrintOption",             false);
      jsonObject.put("LastModifiedTime",            lastModifiedTimeFormatted);
      jsonObject.put("Version",                     documentAccessor.getVersion());
      jsonObject.put("DisableInactiveMessages",     true);
      // Matches the 501 returned above for PUT_RELATIVE saves.
      jsonObject.put("UserCanNotWriteRelative",     true);
      jsonObject.put("UserCanRename",               false);
      jsonObject.put("SupportsLocks",               false);
      jsonObject.put("HideChangeTrackingControls",  false);
      ZELog.docs.debug("Returned JSON: " + jsonObject.toString());
      httpServletResponse.setContentType("application/json");
      httpServletResponse.getWriter().write(jsonObject.toString());
    }
  }

  /**
   * Copies the request body to a temporary file while hashing it, then returns an open stream on
   * that file. IOException is thrown when the byte count differs from contentLength, or when a
   * supplied hash differs from the computed one, compared case-insensitively.
   */
  private FileInputStream writeTempFile(
    InputStream inputStream,
    long           contentLength,
    Optional<String>     hash384
  ) throws IOException
  {
    MessageDigest messageDigest;
    try
    {
      messageDigest = MessageDigest.getInstance("SHA-384");
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new RuntimeException(ex);
    }
    byte[] buffer              = new byte[16 * 1024];
    long   totalBytesRead      = 0;
    long   bytesLeft           = contentLength;
    int    bytesRead;
    File            tmp           = null;
    try
    {
      tmp = File.createTempFile("docs", "");
      try (FileOutputStream outputStream = new FileOutputStream(tmp))
      {
        // Each pass asks for the remaining bytes capped at 16 KiB, and the loop stops at the first
        // read shorter than the buffer. Example: 40960 bytes read as 16384, 16384, 8192, whereas
        // exactly 32768 read as 16384, 16384, then a 0-byte read once bytesLeft hits 0.
        do
        {
          bytesRead      = IOUtils.read(inputStream, buffer, 0, (int)(bytesLeft > buffer.length ? buffer.length : bytesLeft));
          bytesLeft     -= bytesRead;
          messageDigest.update(buffer, 0, bytesRead);
          outputStream.write(buffer, 0, bytesRead);
          totalBytesRead += bytesRead;
        }
        while(bytesRead >= buffer.length);
      }

      // A body that ends early is caught here: Content-Length 40960 with only 30000 bytes sent
      // reads 16384 then 13616, giving totalBytesRead 30000.
      if(totalBytesRead != contentLength)
      {
        ZELog.docs.warn(
          "Document has invalid file size, should be " + contentLength + " but it's " + totalBytesRead
        );
        throw new IOException(
          "Invalid file size, should be " + contentLength + " but it's " + totalBytesRead
        );
      }
      if(hash384.hasValue())
      {
        // Both the computed digest and the expected value are lowercased, so the header's hex case
        // does not matter.
        String realHash = Hex.encodeHexString(messageDigest.digest()).toLowerCase();
        if(!hash384.get().toLowerCase().equals(realHash))
        {
          ZELog.docs.warn(
            "Document has invalid sha384, should be " + hash384.get() + " but it's " + realHash
          );
          throw new IOException(
            "Invalid hash384, should be " + hash384.get() + " but it's " + realHash
          );
        }
      }
      return new FileInputStream(tmp);
    }
    finally
    {
      // Deletion runs in every case, including success, after the returned FileInputStream has
      // already been opened on the file.
      if(tmp != null)
        tmp.delete();

    }
  }

  /**
   * Caps the result at 64 characters including the dot. The extension is cut to 6 characters, or
   * replaced by defaultExtension when missing, and the base name is cut to 64 minus the extension
   * length minus 1. Example: a 100-character base with "docx" keeps 59 characters, giving 59 + 1 +
   * 4 = 64; trimming after the cut can make it shorter.
   */
  private String normalizeNameForLibre(String filename, String defaultExtension) {
    String extension = StringUtils.left(FilenameUtils.getExtension(filename), 6).trim();
    if(extension.isEmpty()) {
      extension = defaultExtension;
    }
    String name      = StringUtils.left(FilenameUtils.removeExtension(filename), 64 - extension.length() - 1).trim();
    if(extension.isEmpty()) {
      return name;
    } else {
      return name + "." + extension;
    }
  }

  /**
   * Accepts timestamps with a fraction of up to 6 digits, of which DateTime keeps milliseconds,
   * and either "Z" or a numeric offset without separators; the '.' is a required literal, so a
   * timestamp without a fraction fails to parse and the request ends with 500.
   */
  private DateTimeFormatter createIso8601FracParser() {
    return new DateTimeFormatterBuilder()
      .appendYear(4, 4)
      .appendLiteral('-')
      .appendMonthOfYear(2)
      .appendLiteral('-')
      .appendDayOfMonth(2)
      .appendLiteral('T')
      .appendHourOfDay(2)
      .appendLiteral(':')
      .appendMinuteOfHour(2)
      .appendLiteral(':')
      .appendSecondOfMinute(2)
      .appendLiteral('.')
      .appendFractionOfSecond(0, 6)
      .appendTimeZoneOffset("Z", false, 1, 4)
      .toFormatter();
  }

  /**
   * A new SimpleDateFormat is built per call because that class is not thread-safe and requests
   * run on separate threads.
   */
  private String formatDateToIso8601(Date modifiedTime)
  {
    // Output has millisecond precision in UTC, with a "Z" zone suffix.
    SimpleDateFormat sdf          = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(modifiedTime);
  }

  /**
   * Copies until read returns 0 or -1; the input is closed even when copying fails, while the
   * output is only flushed and left open.
   */
  private void writeStreamAndCloseInput(InputStream inputStream, OutputStream outputStream) throws IOException
  {
    try
    {
      byte buffer[] = new byte[4096];
      int r;
      while((r=inputStream.read(buffer))>0)
      {
        outputStream.write(buffer, 0, r);
      }
    }
    finally
    {
      inputStream.close();
      outputStream.flush();
    }
  }

  @Override
  public String getPath()
  {
    // Registration path of this handler; the URL patterns above match the longer
    // /service/extension/wopi/... form of incoming request URIs.
    return "/wopi";
  }
}
