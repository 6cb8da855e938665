/*
 * Keeps the backup history of one mail item and restores it into a mailbox. The constructor opens
 * the item's metadata file, either live or under a ".del" name. setDate picks which stored state
 * the getters read, and assertState loads that state lazily into mCurrentState. During a scan,
 * synchronize compares a live Item with the last stored state. When they differ it writes the
 * gzipped content blob, keyed by digest, through writeContent and appends a new state. During a
 * restore, restore maps the old folder and parent ids through ItemBackupMap, recursing into those
 * items when asked, and createZimbraItem then rebuilds the item by type from a decoded fake Item.
 * close flushes the metadata changes.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Error.BackupTooOldError;
import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.Error.BlockingQuotaException;
import com.jalretia.lib.Error.IOReadingError;
import com.jalretia.lib.Error.IOWritingError;
import com.jalretia.lib.Error.InvalidOperationOnMetadataError;
import com.jalretia.lib.Error.InvalidZimbraDigestError;
import com.jalretia.lib.Error.MailRejectedError;
import com.jalretia.lib.Error.MissingParameterError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.Error.UnableToAccessZimbraFileError;
import com.jalretia.lib.Error.UnableToCreateDirectoryError;
import com.jalretia.lib.Error.UnableToCreateItemError;
import com.jalretia.lib.Error.UnableToInitializeSHA1AlgorithmError;
import com.jalretia.lib.Error.UnableToRestoreZEItemError;
import com.jalretia.lib.Error.UnableToRetrieveAccountForMailboxError;
import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManagerImp;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.TrialLicense;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogger;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.operations.ZERestoreOperation;
import com.jalretia.modules.backup.operations.ZEScanOperation;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.modules.core.config.AccountConfigSetterProvider;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.PackageVendor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.SharedFileInputStream;

import org.apache.commons.codec.net.BCodec;
import org.apache.commons.io.IOUtils;
import org.joda.time.format.DateTimeFormat;
import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Comment;
import org.openzal.zal.Contact;
import org.openzal.zal.ContactGroup;
import org.openzal.zal.Document;
import org.openzal.zal.Flag;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.Item;
import org.openzal.zal.Link;
import org.openzal.zal.MPartInfo;
import org.openzal.zal.MailItemType;
import org.openzal.zal.MailSession;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.Message;
import org.openzal.zal.Metadata;
import org.openzal.zal.Note;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.ParsedMessage;
import org.openzal.zal.Provisioning;
import org.openzal.zal.RetentionPolicy;
import org.openzal.zal.SearchFolder;
import org.openzal.zal.Tag;
import org.openzal.zal.Utils;
import org.openzal.zal.WikiPage;
import org.openzal.zal.WikiTemplate;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.PlainTextToHtmlConverterStub;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.InvalidRequestException;
import org.openzal.zal.exceptions.NoSuchBlobException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.QuotaExceededException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraVersion;

public class ZEBItem implements ZELogger
{
  /**
   * Progress feedback is sent whenever a running counter is a multiple of this value, so counts
   * 1000, 2000 and 3000 each trigger op.feedback() unless a forced update is requested.
   */
  public static final int ITEMS_TO_NOTIFY = 1000;
  /**
   * Size of the copy buffer in writeContent, and the most bytes asked for in one read.
   */
  private final static int BUFFER_CONTENT_SIZE = 64 * 1024;
  /**
   * Each match is one member of a dlist string: leading blanks, any quoted parts, then text up to
   * and including trailing commas. A quoted name may therefore hold a comma, so "\"Doe, J\" <j@x>,
   * k@y" yields "\"Doe, J\" <j@x>," and " k@y". Empty matches can occur, and the caller skips
   * them.
   */
  private static final Pattern DLIST_PATTERN  = Pattern.compile("(([\\s]*)(\"[^\"]*\")*[^,]*[,]*)");
  private final       ZENotifier                  mZeNotifier;
  private final       Provisioning                mProvisioning;
  private final AccountConfigSetterProvider mAccountConfigSetterProvider;
  private final Clock                       mClock;
  /**
   * Resolves a digest, locator, mailbox and revision to the stored blob file read by getFile.
   */
  private final BackupBlobAccessor mBackupBlobAccessor;
  /**
   * Recreates mountpoint items (type 13) during restore.
   */
  private final MountPointRestorer mountPointRestorer;
  /**
   * Negative ids are ignored: restore returns null for them and synchronize returns at once.
   */
  private       int               mItemId;
  private       ZEBAccount        mAccount;
  /**
   * Versioned list of JSON states for this item. delete moves its file to the ".del" path.
   */
  private ZEBackupMetadata mMetadata;
  /**
   * Cached state for mDate. Null means not loaded yet, and setDate resets it when the date
   * changes.
   */
  private JSONObject        mCurrentState;
  /**
   * Date passed to ZEBackupMetadata to pick a state. null is passed on as is, and synchronize
   * treats getState(null) as the last stored state.
   */
  private Date              mDate;
  /**
   * -1 means no limit. restore sets it from the "maxFileSize" parameter, read in megabytes by
   * getContentStream(File).
   */
  private int               mMaxFileSize;

  /**
   * Keys of the Zimbra encoded metadata map, read through ZimbraMetadata or Metadata in the
   * methods below.
   */
  private static final String FN_ID = "id";
  private static final String FN_TYPE = "tp";
  private static final String FN_PARENT_ID = "pid";
  private static final String FN_FOLDER_ID = "fid";
  private static final String FN_INDEX_ID = "idx";
  private static final String FN_IMAP_ID = "imap";
  private static final String FN_LOCATOR = "loc";
  private static final String FN_BLOB_DIGEST = "dgst";
  private static final String FN_DATE = "dt";
  private static final String FN_SIZE = "sz";
  private static final String FN_UNREAD_COUNT = "uc";
  private static final String FN_FLAGS = "fg";
  private static final String FN_TAGS = "tg";
  private static final String FN_SUBJECT = "sbj";
  private static final String FN_NAME = "nm";
  private static final String FN_METADATA = "meta";
  private static final String FN_MOD_METADATA = "modm";
  private static final String FN_MOD_CONTENT = "modc";
  private static final String FN_DATE_CHANGED = "dc";


  /**
   * Only stores references and opens the metadata. No state is read until a getter calls
   * assertState.
   */
  public ZEBItem(
              ZEBAccount account,
              int         itemId,
              Provisioning                provisioning,
              ZENotifier          zeNotifier,
              AccountConfigSetterProvider accountConfigSetterProvider,
              Clock                       clock,
              BackupBlobAccessor backupBlobAccessor,
              MountPointRestorer mountPointRestorer
  ) {
    mAccount = account;
    mItemId = itemId;
    mProvisioning = provisioning;
    mZeNotifier = zeNotifier;
    mAccountConfigSetterProvider = accountConfigSetterProvider;
    mClock = clock;
    mBackupBlobAccessor = backupBlobAccessor;
    this.mountPointRestorer = mountPointRestorer;
    mMetadata = null;
    mMaxFileSize = -1;
    // The live path is items/<last two digits>/<id> under the account path; see getPath(String,
    // int).
    String path = getPath();
    File file = new File(path);
    if (!file.exists())
    {
      // delete moves the metadata to this sibling, so a deleted item still finds its history here.
      File delFile = new File(path + ".del");
      if (delFile.exists())
        mMetadata = new ZEBackupMetadata(delFile, null);

    }

    // With neither file present, the metadata is opened on the live path, and hasState will report
    // no state until one is added.
    if (mMetadata == null)
    {
      mMetadata = new ZEBackupMetadata(file, null);
    }

    setDate(null);
  }

  public int getId()
  {
    return mItemId;
  }

  /**
   * Throws InvalidOperationOnMetadataError when no state exists for the current date, so callers
   * that may hit such items test hasState first.
   */
  public JSONObject getState()
      throws OperationBlockingError {
    assertState();
    return mCurrentState;
  }

  /**
   * Setting the same date again, or null twice, keeps the cached state. Any other change drops it
   * so the next assertState reloads for the new date. For example, switching from one available
   * date to another forces a reload.
   */
  public void setDate(Date date)
  {
    if ((date == null && mDate == null)
    ||  (date != null && date.equals(mDate)))
    {
      return;
    }

    mCurrentState = null;
    mDate = date;
  }

  public Date getDate()
  {
    return mDate;
  }

  /**
   * restore sorts this list newest first to pick a restorable date when an artificial root is
   * used.
   */
  public List<Date> availableDates()
      throws OperationBlockingError {
    return mMetadata.availableDates();
  }

  /**
   * Checks without loading or throwing, unlike assertState.
   */
  public boolean hasState()
      throws OperationBlockingError {
    return mMetadata.hasState(mDate);
  }

  public void assertState()
      throws OperationBlockingError {
    if (mCurrentState == null)
    {
      mCurrentState = mMetadata.getState(mDate);

      if (mCurrentState == null)
        throw new InvalidOperationOnMetadataError();
    }
  }

  /**
   * A state has content only when it carries a "digest" key, which synchronize writes from
   * item.getDigest().
   */
  public boolean hasContent()
      throws OperationBlockingError {
    assertState();
    return mCurrentState.has("digest");
  }

  public String getDigest()
      throws OperationBlockingError {
    assertState();

    if ( mCurrentState.has("digest") )
    {
      return mCurrentState.getString("digest");
    }

    return null;
  }

  /**
   * The state's "metadata" string is the encoded Item metadata saved by synchronize.
   */
  public Long getSize()
      throws OperationBlockingError {
    return getSize(getState().getString("metadata"));
  }

  /**
   * Uses the "sz" entry when present, cast to Long as this map stores numbers. Otherwise it asks
   * the blob file for its size. Any failure there is logged and turned into a RuntimeException, so
   * callers see no checked exception.
   */
  public Long getSize(String metadata)
  {
    ZimbraMetadata zimbraMetadata = new ZimbraMetadata(metadata);
    if ( zimbraMetadata.getMap().containsKey("sz") )
      return (Long)zimbraMetadata.getMap().get("sz");

    try
    {
      return getFile(zimbraMetadata).size().syncAndGet();
    } catch (Exception e)
    {
      ZELog.backup.err(ZEUtils.exceptionToString(e));
      throw new RuntimeException("size not found in metadata");
    }

  }

  /**
   * Resolves the blob for the current state. It needs "loc" and "modc" in its metadata.
   */
  public com.jalretia.lib.vfs.File getFile()
      throws OperationBlockingError, BlobNotFoundException, VfsError {
    assertState();
    ZimbraMetadata metadata = new ZimbraMetadata(getState().getString("metadata"));
    return getFile(metadata);
  }

  /**
   * Requires a locator and a content revision in the map and throws BlobNotFoundException naming
   * the account and item when either is absent. The digest may be null here. The mailbox id is
   * narrowed to int for MailboxData.
   */
  public com.jalretia.lib.vfs.File getFile(ZimbraMetadata metadata)
      throws BlobNotFoundException, OperationBlockingError, VfsError {
    Object locator = metadata.getMap().get(FN_LOCATOR);
    if (locator == null)
    {
      throw new BlobNotFoundException(
        null,
        new BackupZimbraItemId(
          mAccount.getZimbraId(),
          mItemId
        ),
        mAccount.getMailName()
      );
    }

    Object revisionObj = metadata.getMap().get(FN_MOD_CONTENT);
    if (revisionObj == null)
    {
      throw new BlobNotFoundException(
        null,
        new BackupZimbraItemId(
          mAccount.getZimbraId(),
          mItemId
        ),
        mAccount.getMailName()
      );
    }

    int revision;
    try
    {
      // A "modc" value that is not a Long fails the cast, and the ClassCastException becomes the
      // cause of the BlobNotFoundException.
      revision = ((Long) revisionObj).intValue();
    } catch (Exception e)
    {
      BlobNotFoundException err = new BlobNotFoundException(
        null,
        new BackupZimbraItemId(
          mAccount.getZimbraId(),
          mItemId
        ),
        mAccount.getMailName()
      );
      err.initCause(e);
      throw err;
    }

    String digest = (String) metadata.getMap().get(FN_BLOB_DIGEST);
    return mBackupBlobAccessor.getZimbraItemFile(
      digest,
      (String) locator,
      new MailboxData(
        Long.valueOf(mAccount.getMailboxId()).intValue(),
        mAccount.getZimbraId()
      ),
      mItemId,
      revision
    );
  }

  /**
   * Local blob path under the account base path for the current state, or null when the state has
   * no digest.
   */
  public File getContentFile()
      throws OperationBlockingError
  {
    assertState();

    if ( ! mCurrentState.has("digest") )
      return null;

    return getContentFile(mCurrentState.optString("digest"));
  }

  /**
   * Blobs are sharded by the first two characters of their digest: path "/b" with digest "abc123"
   * gives "/b/items/ab/abc123". The digest must have at least two characters.
   */
  public static File getContentFile(String path, String digest)
  {
    return new File(path + "/items/" + digest.substring(0,2)  + "/" + digest );
  }

  /**
   * Same layout as the static variant but rooted at mAccount.getBasePath(). It returns null for a
   * null or empty digest, and a non-empty digest must have at least two characters.
   */
  public File getContentFile( String digest )
  {
    if ( digest != null
         && digest.length() > 0
       )
    {
      String contentFilePath = mAccount.getBasePath() + "/items/" + digest.substring(0,2)  + "/" + digest;
      return new File(contentFilePath);
    }
    return null;
  }

  /**
   * Root of the sharded blob tree that the static getContentFile writes into.
   */
  public static File getContentDir(String backupPath)
  {
    return new File(backupPath, "items");
  }

  public ZEBackupMetadata getMetadata()
  {
    return mMetadata;
  }

  @Override
  public String getLoggerName()
  {
    return "Backup Module - Item";
  }

  /**
   * Reads the whole decoded content into memory and always closes the stream, even when reading
   * fails.
   */
  public byte[] getContent()
      throws IOException, OperationBlockingError {
    InputStream inputStream = getContentStream();
    try
    {
      return IOUtils.toByteArray(inputStream);
    } finally
    {
      inputStream.close();
    }
  }

  /**
   * Opens the stored blob described by an encoded metadata map. "dgst", "loc", "modc" and "meta"
   * must all be present, or an OperationBlockingError wrapping MissingParameterError is thrown,
   * and "id" must also hold a Long. Missing blobs become OperationBlockingError and VFS failures
   * become IOException.
   */
  private InputStream getContentStream(
    ZimbraMetadata zimbraMetadata
  )
      throws IOException, OperationBlockingError {
    try
    {
      if (zimbraMetadata.getMap().containsKey(FN_BLOB_DIGEST) == false)
        throw new OperationBlockingError(new MissingParameterError(FN_BLOB_DIGEST));
      if (zimbraMetadata.getMap().containsKey(FN_LOCATOR) == false)
        throw new OperationBlockingError(new MissingParameterError(FN_LOCATOR));
      if (zimbraMetadata.getMap().containsKey(FN_MOD_CONTENT) == false)
        throw new OperationBlockingError(new MissingParameterError(FN_MOD_CONTENT));
      if (zimbraMetadata.getMap().containsKey(FN_METADATA) == false)
        throw new OperationBlockingError(new MissingParameterError(FN_METADATA));

      ZimbraMetadata meta = new ZimbraMetadata(
          (String)zimbraMetadata.getMap().get(FN_METADATA)
      );
      String digest = (String)zimbraMetadata.getMap().get(FN_BLOB_DIGEST);
      String locator = (String)zimbraMetadata.getMap().get(FN_LOCATOR);
      MailboxData mailboxData = new MailboxData(
          Long.valueOf(mAccount.getMailboxId()).intValue(),
          mAccount.getZimbraId()
      );
      int itemId = ((Long)zimbraMetadata.getMap().get(FN_ID)).intValue();
      int revision = ((Long)zimbraMetadata.getMap().get(FN_MOD_CONTENT)).intValue();
      com.jalretia.lib.vfs.File file = getFile(zimbraMetadata);
      // The raw stream is returned unless the size test below decides it is compressed.
      InputStream inputStream = file.openInputStreamWrapper();
      // Example: metadata size 5000 with a 1800-byte stored file wraps the stream in
      // GZIPInputStream; sizes that match return the raw bytes.
      int size = zimbraMetadata.getSize();
      // a stored size different from the original one means the blob is gzipped
      if (size != file.size().syncAndGet().intValue())
      {
        try
        {
          // The GZIP header is read in the constructor, so a stream that is not gzip fails here
          // and is closed before the error is rethrown.
          inputStream = new GZIPInputStream(inputStream);
        }
        catch (IOException e)
        {
          inputStream.close();
          throw e;
        }
      }
      return inputStream;
    }
    catch (BlobNotFoundException e)
    {
      throw new OperationBlockingError(e);
    } catch (VfsError err) {
      throw err.toIOException();
    }
  }

  /**
   * Decoded content of the state picked by the current date.
   */
  public InputStream getContentStream()
      throws IOException, OperationBlockingError {
    ZimbraMetadata metadata = new ZimbraMetadata(getState().getString("metadata"));
    return getContentStream(metadata);
  }

  /**
   * Reads a local blob written by writeContent, which is always gzipped, so it is unzipped with no
   * size test.
   */
  public InputStream getContentStream(File contentFile) throws IOException, OperationBlockingError
  {
    if ( mMaxFileSize > -1 )  // mMaxFileSize is initially -1 (no limit).
      // Otherwise it is the maxFileSize parameter of the restore operation, in MB.
    {
      // Example: a limit of 10 rejects files of 10485760 bytes or more. The long multiplier keeps
      // the product from overflowing int.
      if (contentFile.length() >= mMaxFileSize * 1024L * 1024L) {
        throw new IOException("getContentStream(): file too big '"+getDigest()+"' size:"+contentFile.length());
      }
    }
    InputStream in = new SharedFileInputStream(contentFile);
    try
    {
      return new GZIPInputStream(in);
    }
    catch (IOException e)
    {
      in.close();
      throw e;
    }
  }

  /**
   * Stores one content blob under its digest, gzipped, and checks the digest. It returns false
   * without writing when the digest is null or the blob file already exists, so items sharing
   * content share one file. It returns true after a verified write. The input stream is closed on
   * every path.
   */
  public boolean writeContent(
    InputStream input,
    String digest,
    Long length,
    ZEScanOperation op
  )
      throws OperationBlockingError, TrivialIOError, IOException
  {
    try {
      // For a null digest this is null, and the next check returns before it is used.
      File file = getContentFile(digest);
      if ( digest == null ) {
        return false;
      }
      if ( file.exists() ) {
        return false;
      }
      // Creates the two-character shard directory on first use.
      if ( ! file.getParentFile().exists() ) {
        if (! file.getParentFile().mkdirs() ) {
          throw new UnableToCreateDirectoryError(op, file.getParentFile().getPath());
        }
      }

      int        read;
      // Writing to a sibling ".tmp" file keeps a partly written blob from ever taking the final
      // name.
      File tmpFile = new File(file.getAbsolutePath() + ".tmp");

      byte[]        buffer = new byte[BUFFER_CONTENT_SIZE];
      long          real_length = 0L;
      MessageDigest md_sha256 = null;
      MessageDigest md_sha1;
      try
      {
        // The item digest may come from either algorithm, so both are computed over the
        // uncompressed bytes.
        md_sha1 = MessageDigest.getInstance("SHA1");
        md_sha256 = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException ex) {
        throw new UnableToInitializeSHA1AlgorithmError(op);
      }

      // Blobs are stored gzipped, which is why getContentStream(File) always unzips.
      OutputStream output = new GZIPOutputStream(new FileOutputStream(tmpFile));
      try
      {
        while ( true )
        {
          // Each read asks for at most min(length, 64 KiB) bytes, or 64 KiB when length is not
          // positive. length is not reduced as bytes
          // arrive, so the loop runs to end of stream, not to length bytes. length must be
          // non-null, since it is unboxed here.
          int smaller = (int)((length > (long)BUFFER_CONTENT_SIZE || length <= 0L) ? BUFFER_CONTENT_SIZE : length);
          try
          {
            read = input.read(buffer, 0, smaller);
          }
          catch (IOException e)
          {
            throw new TrivialIOError(new IOReadingError(e));
          }
          if ( read == -1 )
            break;
          
          // Both digests are taken on the raw input before it goes into the compressor.
          md_sha1.update( buffer, 0, read );

          md_sha256.update( buffer, 0, read );
          real_length += read;
          output.write(buffer, 0, read );
        }
      } finally
      {
        // Closing here finishes the gzip trailer before the digest check and rename.
        output.close();
      }

      boolean isEqual = false;

      // Digests are compared in filesystem-safe Base64, the form the item digest uses.
      byte[] buff_digest_sha1 = md_sha1.digest();
      String real_digest_sha1 = Utils.encodeFSSafeBase64(buff_digest_sha1);
      if (real_digest_sha1.equals(digest)) {
        isEqual = true;
      }
      String real_digest      = real_digest_sha1;

      assert md_sha256 != null;
      byte[] buff_digest_sha256 = md_sha256.digest();
      String real_digest_sha256 = Utils.encodeFSSafeBase64(buff_digest_sha256);
      if (real_digest_sha256.equals(digest)) {
        isEqual = true;
      }
      // The SHA-256 value is the one reported in the log and the error when neither digest
      // matches.
      real_digest = real_digest_sha256;

      if ( ! isEqual ) {
        ZELog.backup.info(op,"Invalid zimbra digest: " + digest + " instead of " + real_digest + " length="+length + " real_length=" + real_length );
        // On a mismatch the final file is never renamed into place.
        throw new InvalidZimbraDigestError(op, digest, real_digest);
      }
      // Any file that appeared at the final name during the copy is replaced by the verified
      // temporary file.
      if ( file.exists() ) {
        file.delete();
      }
      tmpFile.renameTo(file);
    }
    finally
    {
      if ( input != null ) {
        input.close();
      }
    }
    return true;
  }

  /**
   * Decodes the stored metadata into an in-memory Item without adding it to the mailbox. It
   * records lastFakeItemId in the operation context and uses the backup's "backup_version" to pick
   * the decoding. Any Throwable becomes UnableToCreateItemError carrying the cause.
   */
  public Item createFakeZimbraItem(Mailbox mbox, ZERestoreOperation op)
      throws OperationBlockingError {
    assertState();

    try
    {
      ZimbraVersion originVersion = null;

      if (op != null)
      {
        op.getContext().setAttr("lastFakeItemId", mItemId);

        String version = op.getContext().getString("backup_version", null);

        if (version != null)
          originVersion = new ZimbraVersion(version);
      }

      // The encoded metadata saved by synchronize for the current state.
      String metadata = mCurrentState.getString("metadata");
      Map<String, Object> metadataMap = null;

      try
      {
        // decode B-encoded (=?...) meta if needed
        metadataMap = Utils.decode(metadata);

        if ( metadataMap.containsKey("meta") ) {
          String meta = (String) metadataMap.get("meta");

          if (!meta.isEmpty()) {
            // A "meta" value in B-encoding such as "=?utf-8?B?...?=" is decoded and the outer map
            // re-encoded.
            if ( meta.startsWith("=?") ) {
              meta = new BCodec("utf-8").decode(meta);
              metadataMap.put("meta", meta);
              metadata = Utils.encode(metadataMap);
            }
          }
        }
        metadata = fixMetadata(metadata);

      }
      catch (Exception e)
      {
        // On failure the decode continues with whatever value metadata held when the error
        // happened.
        ZELog.backup.warn("error decoding old base64 metadata: " + e.getMessage());
      }

      Item.UnderlyingData data = Item.decodeZimbraMetadata(originVersion, metadata);

      // folders and mountpoints
      if ( ( data.getType() == 1 ) || ( data.getType() == 13 ) )
        data.setFlag(Flag.BITMASK_NO_INHERIT);

      // createZimbraItem removes this flag from folder and message flags before creating the real
      // items.
      data.setFlag(Flag.BITMASK_UNCACHED);
      return Item.constructItem(mbox, data);
    }
    catch (Throwable ex)
    {
      OperationBlockingError newEx = new UnableToCreateItemError(op);
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * For each consecutive "inv0", "inv1", ... entry of "meta", and each consecutive "al0", "al1",
   * ... inside it, this sets "numAt" to the number of consecutive "atN" keys. It then rewrites
   * "ais" through fixAIS and re-encodes both levels. Counting stops at the first missing index.
   * Metadata without "meta" is returned unchanged.
   */
  private String fixMetadata(String metadata)
  {
    Map<String, Object> metadataMap = Utils.decode(metadata);

    if ( ! metadataMap.containsKey("meta") )
      return metadata;

    Map<String, Object> metaMap = Utils.decode((String) metadataMap.get("meta"));

    int countInv = 0;

    while ( metaMap.containsKey("inv" + countInv) ) {
      Map<String, Object> invMap = (Map<String, Object>) metaMap.get("inv" + countInv);

      int countAl = 0;

      while (invMap.containsKey("al" + countAl)) {
        Map<String, Object> alMap = (Map<String, Object>) invMap.get("al" + countAl);

        invMap.put("al" + countAl, updateNumAt(alMap));
        countAl++;
      }

      metaMap.put("inv" + countInv, updateNumAt(invMap));
      countInv++;
    }

    fixAIS(metaMap);

    metadataMap.put("meta", Utils.encode(metaMap) );

    return Utils.encode(metadataMap);
  }

  /**
   * An "ais" entry stored as an encoded string is decoded, its "inv" is decoded too, and it is
   * replaced by a one-element list holding that map. Any other value is left as it is.
   */
  private void fixAIS(Map<String, Object> metaMap) {
    if ( metaMap.containsKey("ais") ) {
      Object aisObject = metaMap.get("ais");

      if ( aisObject instanceof String ) {
        String aisString = (String) aisObject;
        Map<String, Object> aisMap = Utils.decode(aisString);

        fixInv(aisMap);

        metaMap.put("ais", Arrays.asList(aisMap));
      }
    }
  }

  /**
   * Replaces an encoded "inv" string with its decoded map, in place. Non-string values are left as
   * they are.
   */
  private void fixInv(Map<String, Object> aisMap) {
    if ( aisMap.containsKey("inv") ) {
      Object invObject = aisMap.get("inv");

      if ( invObject instanceof String ) {
        String invString = (String) invObject;
        Map<String, Object> invMap = Utils.decode(invString);

        aisMap.put("inv", invMap);
      }
    }
  }

  /**
   * Counts keys "at0", "at1", ... up to the first gap, so keys at0, at1 and at3 give numAt = 2. It
   * mutates and returns the same map.
   */
  private Map<String, Object> updateNumAt(Map<String, Object> map) {
    int countAt = 0;

    while ( map.containsKey("at" + countAt) )
      countAt++;

    map.put("numAt", countAt);

    return map;
  }

  /**
   * True only when restoring onto the same account: not forced external, a map is given, and it
   * resolves the account id to itself. A null map gives false.
   */
  public boolean isLocalImport(
    ZERestoreOperation    op,
    ProvisioningBackupMap map
  )
      throws OperationBlockingError
  {
    if ( ! op.getForceAsExternalRestore() && map != null )
    {
      String newId = map.resolve(mAccount.getZimbraId());
      return mAccount.getZimbraId().equals(newId);
    }

    return false;
  }

  /**
   * Restore with no artificial root, which is the usual in-place or external restore.
   */
  public Integer restore(
      Mailbox                 mbox,
      OperationContext        zContext,
      boolean                 deepRestore,
      ZEBAccount dstAccount,
      Date                    date,
      ZERestoreOperation      op,
      Integer                 artificalFolderId,
      boolean forceRestore
  )
      throws OperationBlockingError
  {
    return restore(mbox,zContext,deepRestore,dstAccount,date,op,artificalFolderId,null,forceRestore);
  }

  /**
   * Recreates this item in mbox and returns its new id, or null when nothing is created. When
   * deepRestore is set, the parent and folder items are restored first, recursively with the same
   * arguments. With an artificial root, the whole tree is rebuilt under that root folder instead
   * of its original places. dstAccount's ItemBackupMap records old-to-new ids so later items and
   * repeated runs reuse them. Every failure other than OperationBlockingError is wrapped in one.
   */
  public Integer restore(
          Mailbox                 mbox,
          OperationContext        zContext,
          boolean                 deepRestore,
          ZEBAccount dstAccount,
          Date                    date,
          ZERestoreOperation      op,
          Integer                 artificalFolderId,
          @Nullable Integer artificialRootId,
          boolean forceRestore)
          throws OperationBlockingError
  {
    // Maps old account ids to new ones for external restores. It may be null.
    ProvisioningBackupMap extMap = op.getExternalMap();
    // Item and folder id map of the destination account, opened to append new entries.
    ItemBackupMap         map    = dstAccount.getMap(op.getForceAsExternalRestore()).appendMode();

    // With an artificial root, the newest stored state that is neither deleted nor in folder 3 is
    // used. If none qualifies, the date passed in stays, and setDate below restores it.
    if(artificialRootId != null){
      List<Date> availableDates = availableDates();
      availableDates.sort((first, second) -> -1 * first.compareTo(second));

      for(Date availableDate : availableDates){
        setDate(availableDate);

        // isDeleted also counts a date with no state as deleted, so such dates are passed over.
        if(isDeleted() || getFolderId() == 3) continue;

        date = availableDate;
        break;
      }
    }

    setDate(date);

    // The parameter value is cast straight to int and read in megabytes by getContentStream(File).
    if( op.getParameterMap().containsKey("maxFileSize") )
    {
      mMaxFileSize = (int) op.getParameterMap().get("maxFileSize");
    }

    ZELog.backup.debug(op,"Restoring item "+mItemId);

    if ( mItemId < 0 )
    {
      ZELog.backup.debug(op,"Item "+mItemId+" ignored");
      return null;
    }

    try
    {
      // Throws BackupTooOldError under a trial license for old backups, before anything is
      // changed.
      trialCheck(op);

      // System items already exist in every mailbox, so they are never created here. The existing
      // folder with the same id is renamed, and its ACL and color are reapplied from the backup.
      if ( mItemId <= Mailbox.getHighestSystemId() )
      {
        // system item 12 is restored as item 16
        if (mItemId == 12)
        {
          return 16;
        }

        // A local import leaves system folders untouched, except when rebuilding under an
        // artificial root.
        if ( isLocalImport(op, extMap) && null == artificialRootId)
        {
          ZELog.backup.warn(op,"Skipping system item "+mItemId+" on local import");
          return mItemId;
        }

        // The id is recorded as unrestorable so the operation can report it.
        if ( ! hasState() )
        {
          ZELog.backup.warn(op,"Missing Item information for item id " + mItemId);
          op.addUnrestorableItem(mAccount.getZimbraId(), mAccount.getMailName(), mItemId);
          return null;
        }

        Item item = createFakeZimbraItem(mbox, op);

        Folder oldFolder = new Folder(item);

        // Under an artificial root, the root folder (id 1) maps onto the artificial root itself.
        // Other system folders are created beneath it by name, or found there when already
        // present.
        if(artificialRootId != null){
          if(oldFolder.getId() == 1) return artificialRootId;
          try {
            return mbox.createFolder(zContext, oldFolder.getName(), artificialRootId, (byte) 0, oldFolder.getDefaultView(), oldFolder.getFlagBitmask(), oldFolder.getColor(), oldFolder.getUrl()).getId();
          } catch (AlreadyExistsException e){
            return mbox.getFolderByName(zContext, oldFolder.getName(), artificialRootId).getId();
          }
        }

        // The folder keeps its current parent and only takes the backed-up name.
        Folder newFolder = mbox.getFolderById(zContext, mItemId);
        mbox.rename(zContext, mItemId, newFolder.getType(), oldFolder.getName(), newFolder.getFolderId());

        // On an external restore each grantee id is translated through extMap when known and kept
        // as is otherwise. Grants without a grantee are copied with a null id. Permissions are set
        // only when the rebuilt ACL is not empty.
        if ( op.isExternalRestore() )
        {
          Acl newAcl = new Acl();
          Acl acl = oldFolder.getACL();
          if ( acl != null ) {
            List<Grant> grantList = acl.getGrants();

            for(Grant grant : grantList )
            {
              if ( grant.hasGrantee() )
              {
                if ( extMap.has(grant.getGranteeId()) )
                {
                  String newZimbraId = extMap.resolve(grant.getGranteeId());
                  newAcl.grantAccess(newZimbraId, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
                }
                else
                  newAcl.grantAccess(grant.getGranteeId(), grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
              }
              else
                newAcl.grantAccess(null, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
            }
            if ( ! Mailbox.ACLIsEmpty(newAcl) )
            {
              mbox.setPermissions( zContext, mItemId, newAcl );
            }
          }
        }
        else
        {
          // Same-system restore applies the backed-up ACL unchanged when it is not empty.
          Acl acl = oldFolder.getACL();
          if ( ! Mailbox.ACLIsEmpty(acl) )
          {
            mbox.setPermissions( zContext, mItemId, acl );
          }
        }


        int[] ids = new int[1];
        ids[0] = mItemId;
        mbox.setColor( zContext, ids, newFolder.getType(), oldFolder.getColor() );

        if (
          (op.incrementRestoredZimbraItemsCount() % ITEMS_TO_NOTIFY) == 0
          || op.getForceFeedbackUpdate()
        )
        {
          op.feedback();
        }

        return mItemId;
      }

      // On a local import without forceRestore, an item that still exists under its id is kept and
      // its id returned. A contact still has its dlist handled so its group is queued. When the
      // lookup fails, the ZimbraException is swallowed and the item is restored normally.
      if ( isLocalImport(op, extMap) && null == artificialRootId)
      {
        if ( ! forceRestore )
        {
          Item item = null;
          try {
            item = mbox.getItemById(zContext, mItemId, (byte) -1);
          } catch (ZimbraException ze) { }
          if ( item != null )
          {
            if ( 6 == item.getType() ) // contact
            {
              try
              {
                manageContactGroupAndDistributionLists((item.toContact()).getAllFields(), op);
              } catch (Exception e)
              {
                ZELog.backup.warn(op, "Exception managing contact group or distribution:\n" + ZEUtils.exceptionToString(e));
              }
            }

            ZELog.backup.warn(op,"Skipping item " + mItemId + ": already exists");
            return mItemId;
          }
        }
      } else if (
          forceRestore == false && map.has(mAccount.getZimbraId(), mItemId))
      {
        // check if it's a contact group and if its dlist is enabled
        if (!map.hasDirectory(mAccount.getZimbraId(), mItemId)) {
          try {
            Item item = createFakeZimbraItem(mbox, op);
            if (item != null && 6 == item.getType()) // contact
              manageContactGroupAndDistributionLists((item.toContact()).getAllFields(), op);
          } catch (Exception e) {
            ZELog.backup.warn(op, "Exception managing contact group or distribution:\n" + ZEUtils.exceptionToString(e));
          }

          ZELog.backup.debug(op, "Skipped item " + mItemId + " because it's already mapped");
          op.incrementSkippedZimbraItemsCount();
        }

        return map.resolve(mAccount.getZimbraId(), mItemId);
      }

      // Without a state for the chosen date there is nothing to recreate.
      if ( ! hasState() )
      {
        return null;
      }

      Item item = createFakeZimbraItem(mbox, op);

      Integer folderId = null;
      Integer parentId = null;

      // For most items the parent is the folder. When they differ, the parent comes from the map
      // or, with deepRestore, from restoring the parent item first. Otherwise it stays null and
      // falls back to folderId below.
      int oldFolderId = item.getFolderId();
      int oldParentId = (int)item.getParentId();

      if ( oldParentId != oldFolderId )
      {
        if ( ! map.has(mAccount.getZimbraId(), oldParentId) )
        {
          if ( deepRestore )
          {
            ZEBItem parentItem = mAccount.getBItem(oldParentId);
            parentId = parentItem.restore(mbox, zContext, deepRestore, dstAccount, date, op, artificalFolderId, artificialRootId, forceRestore);
          }
        }
        else
        {
          parentId = map.resolve(mAccount.getZimbraId(), oldParentId);
        }
      }

      // An explicit target folder overrides the original folder, except when rebuilding under an
      // artificial root.
      if ( artificalFolderId != null && null == artificialRootId)
      {
        folderId = artificalFolderId;
      }
      else
      {
        if( map.has(mAccount.getZimbraId(), oldFolderId) && null == artificialRootId)
        {
          folderId = map.resolve(mAccount.getZimbraId(), oldFolderId);
        }
        else
        if (deepRestore || artificialRootId != null )
        {
          ZEBItem folderItem = mAccount.getBItem(oldFolderId);
          try {
            folderId = folderItem.restore(mbox, zContext, deepRestore, dstAccount, date, op, artificalFolderId, artificialRootId, forceRestore);
          } catch (Exception e) {
            System.out.println(e.getMessage());
          }
        }

        // Fallback lookup by name through getFolderId, which returns null when no folder matches.
        if ( folderId == null )
        {
          Folder oldFolder = new Folder(item);
          String oldFolderName = oldFolder.getName();
          folderId = getFolderId(mbox, zContext, oldFolderName, artificialRootId);
        }

        // Last resort: a folder named after the old id, such as "UnknownFolder_257" for folder
        // 257, reused if present or created in red under root folder 1.
        String folderName = "UnknownFolder_" + oldFolderId;

        if ( folderId == null || folderId == 0) {
          folderId = getFolderId(mbox, zContext, folderName, artificialRootId );
        }

        if ( folderId == null || folderId == 0) {

          byte type = getType();
          // Its view is the item's type, with folder type replaced by the unknown type.
          folderId = mbox.createFolder(
            zContext,
            folderName,
            1,
            (byte) 0,
                  (type == MailItemType.FOLDER.toByte())?MailItemType.UNKNOWN.toByte():type,
            0,
            Item.Color.RED,
            null
          ).getId();


          // Recorded as a directory so later items of the same old folder reuse it instead of
          // creating another.
          map.addDirectory(mAccount.getZimbraId(), oldFolderId, folderId);
          ZELog.backup.warn(op,"Unable to restore: "+mAccount.getZimbraId()+"/"+mItemId+" to its original parent");
          ZELog.backup.info(op,"Adding folder "+oldFolderId+" => " + folderId );
        }
      }

      if ( parentId == null )
      {
        parentId = folderId;
      }

      // Recomputes the content digest before creating the item. A mismatch is only recorded as a
      // digest warning for the account and item, while an IOException stops the restore.
      if ( hasContent() )
      {
        InputStream contentStream = null;
        try
        {
          ZEBlobDigest digestComputer = new ZEBlobDigest();
          contentStream = getContentStream();
          digestComputer.calculatePlainStream(contentStream);
          if(!digestComputer.compareWith(getDigest()))
          {
            ZELog.backup.info("SAVED DIGEST: "+getDigest());
            ZELog.backup.info("COMPUTED DIGESTS [SHA1 / SHA256]: "+digestComputer.getDigestSHA1()+" / "+digestComputer.getDigestSHA256());
            op.addDigestWarning(mAccount.getMailName(), mItemId);
          }
        } catch (IOException ex)
        {
          OperationBlockingError newEx = new UnableToRestoreZEItemError(op);
          newEx.initCause(ex);
          throw newEx;
        } finally {
          ZEUtils.closeQuietly(contentStream);
        }
      }

      try
      {
        // Returns null when the type is not handled, a contact is skipped, or a folder or tag
        // could not be found after an AlreadyExistsException.
        Integer newId = createZimbraItem(
          mbox,
          zContext,
          item,
          folderId,
          parentId,
          dstAccount,
          map,
          extMap,
          artificialRootId,
          artificalFolderId,
          op
        );

        if ( newId != null )
        {
          // folders and search folders are mapped as directories
          if ( item.getType() != 1 && item.getType() != 2 )
          {
            ZELog.backup.info(op,"Adding item "+mItemId+" => "+newId);

            map.add(mAccount.getZimbraId(), mItemId, newId);
          }
          else
          {
            ZELog.backup.info(op, "Adding folder "+mItemId+" => "+newId);

            map.addDirectory(mAccount.getZimbraId(), mItemId, newId);
          }
        }
        if (
          (op.incrementRestoredZimbraItemsCount() % ITEMS_TO_NOTIFY) == 0
          || op.getForceFeedbackUpdate()
        )
        {
          op.feedback();
        }

        // The counter is advanced even when newId is null.
        return newId;
      }
      catch (QuotaExceededException ex)
      {
        // Quota failures get their own error type, which names the target account.
        BlockingQuotaException newEx = new BlockingQuotaException(op, mbox.getAccount());
        newEx.initCause(ex);
        throw newEx;
      }
      catch (IOException ex)
      {
        OperationBlockingError newEx = new UnableToRestoreZEItemError(op);
        newEx.initCause(ex);
        throw newEx;
      }
    }
    catch (OperationBlockingError ex)
    {
      // OperationBlockingError and its subclasses pass through unwrapped so their specific type
      // reaches the caller.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new OperationBlockingError(ex);
    }
  }

  public String getPath()
  {
    return getPath(mAccount.getPath(), mItemId);
  }

  /**
   * Items are sharded by the last two characters of the id: id 1234 gives absPath +
   * "/items/34/1234", and id 7 gives absPath + "/items/07/7".
   */
  public static String getPath(String absPath, int id)
  {
    String relativePath;
    String key = String.valueOf(id);
    if (key.length() >= 2) {
      relativePath = "/items/" + key.substring(key.length()-2, key.length()) + "/" + key;
    } else {
      relativePath = "/items/0" + key + "/" + key;
    }
    return absPath + relativePath;
  }

  /**
   * Items in folder 6 count as drafts. Otherwise the decision rests on the draft bit of the "fg"
   * flags. Any failure, including a missing state or unparsable flags, is logged at debug level
   * and gives false.
   */
  public boolean isDraft()
  {
    if ((  getFolderId() == 6 )) {
      return true;
    }
    try
    {
      long    flags = Long.parseLong(getAttribute(FN_FLAGS, "0"));
      boolean fd    = (flags & Flag.BITMASK_DRAFT) == 0;
      if ( fd )
      {
        return false;
      }
      return true;
    }
    catch (Throwable ex)
    {
      ZELog.backup.debug(this, "Exception: " + ZEUtils.exceptionToString(ex));
    }
    return false;
  }

  /**
   * Reads "fid" from the stored metadata and returns 0 when there is no state, no value or an
   * unparsable one.
   */
  public int getFolderId()
  {
    try
    {
      return Integer.parseInt(getAttribute(FN_FOLDER_ID, "0"));
    }
    catch (Throwable ex)
    {
      ZELog.backup.debug(this, "Exception: " + ZEUtils.exceptionToString(ex));
    }
    return 0;
  }

  /**
   * Builds a slash path by walking folder ids up to item 1 or 11, which are treated as roots. Each
   * ancestor is loaded at this item's date and closed after use. Example: folder 257 named "Work"
   * in folder 1 gives "/Work", and an item "x" inside it gives "/Work/x".
   */
  public String resolveVirtualPath()
      throws OperationBlockingError {
    if ( mItemId != 11 && mItemId != 1 )
    {
      Integer folderId = Integer.valueOf(getAttribute(FN_FOLDER_ID, "0"));
      String parentPath = null;
      ZEBItem bitem = null;
      try
      {
        bitem = mAccount.getBItem(folderId);
        bitem.setDate(getDate());
        parentPath = bitem.resolveVirtualPath();
      } finally
      {
        if ( bitem != null )
          bitem.close();
      }

      String name = getAttribute(FN_NAME, "");

      // The root returns "/", which is dropped here so paths do not start with "//".
      return (parentPath.equals("/") ? "" : parentPath )+"/" + name;
    }

    return "/";
  }

  /**
   * Deletion keeps history: a state marked "deleted" is appended, counted in "numUpItems", and the
   * metadata file is moved to the ".del" path. An item already seen as deleted is left alone. On
   * failure, lastItemId is recorded and the error is bound to the operation.
   */
  public void delete(ZEScanOperation op)
      throws OperationBlockingError {
    if ( isDeleted() )
      return;

    try
    {
      ZELog.backup.debug(op,"Marking item "+getId()+" on account "+mAccount.getMailName()+" as deleted");
      JSONObject newState = null;

      newState = mMetadata.createNewState();

      newState.put("deleted", true);

      mMetadata.addNewState(newState);
      op.getContext().inc("numUpItems");
      mMetadata.move(new File(getPath() + ".del"));
    } catch (OperationBlockingError ex)
    {
      op.getContext().setAttr("lastItemId", mItemId);
      ex.setOperation(op);
      throw ex;
    }
  }

  /**
   * An item with no state for the current date counts as deleted, and so does every item of a
   * deleted account.
   */
  public boolean isDeleted()
      throws OperationBlockingError {
    if ( hasState() )
    {
      assertState();
      return mCurrentState.optBoolean("deleted") || mAccount.isDeleted();
    }
    return true;
  }

  /**
   * A state without "start_date" gives the epoch, not null.
   */
  public Date getStartDate()
      throws OperationBlockingError {
    assertState();
    long startDateMs = mCurrentState.optLong("start_date", 0L);
    return new Date(startDateMs);
  }

  /**
   * A state without an "end_date", or with 0, has no end date and gives null.
   */
  public Date getEndDate()
      throws OperationBlockingError {
    assertState();
    long endDateMs = mCurrentState.optLong("end_date", 0L);
    Date endDate = null;
    if (endDateMs != 0L) {
      endDate = new Date(endDateMs);
    }
    return endDate;
  }

  /**
   * Collects the digests of every stored state, not just the current one, so each blob any version
   * refers to can be kept.
   */
  public Set<String> listDigests()
      throws OperationBlockingError {
    Set<String> list = new HashSet<String>();
    if ( hasState() )
    {
      JSONArray states = mMetadata.getStates();
      for (int n = 0; n < states.length(); n++) {
        JSONObject state = states.getJSONObject(n);
        String digest = state.optString("digest", null);
        if (digest != null) {
          list.add(digest);
        }
      }
    }
    return list;
  }

  /**
   * Milliseconds from the current state's start_date to now. It is 0 without a state and throws
   * when start_date is missing.
   */
  public long getAge()
      throws OperationBlockingError {
    if ( ! hasState() ) {
      return 0;
    }
    long now = System.currentTimeMillis();
    assertState();
    try
    {
      long startDateMs = mCurrentState.getLong("start_date");
      return now - startDateMs;
    } catch (JSONException ex) {
      OperationBlockingError newEx = new OperationBlockingError();
      newEx.initCause(ex);
      throw newEx;
    }

  }

  /**
   * False without a state and true for a null date. When the item is not marked deleted but its
   * account is, the account answers at this item's date and then gets its own date back. Otherwise
   * end_date is compared when set, and start_date when not.
   */
  public boolean stateIsAfter(Date cdate)
      throws OperationBlockingError {
    if ( ! hasState() ) {
      return false;
    }
    if (cdate == null) {
      return true;
    }
    assertState();
    try
    {
      if (
        !mCurrentState.optBoolean("deleted")
        && mAccount.isDeleted()
      ) {
        Date originalAccountDate = mAccount.getDate();
        mAccount.setDate(mDate);
        boolean isAfter = mAccount.stateIsAfter(cdate);
        mAccount.setDate(originalAccountDate);
        return isAfter;
      }
      long endDateMs = mCurrentState.optLong("end_date", 0L);
      if (endDateMs != 0L)
      {
        Date endDate = new Date(endDateMs);
        return endDate.after(cdate);
      }
      long startDateMs = mCurrentState.getLong("start_date");
      Date startDate = new Date(startDateMs);
      return startDate.after(cdate);
    } catch (JSONException ex) {
      OperationBlockingError newEx = new OperationBlockingError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Same guards and delegation as stateIsAfter, but only start_date is compared.
   */
  public boolean stateIsBefore(Date cdate)
      throws OperationBlockingError {
    if (!hasState())
      return false;

    if (cdate == null)
      return true;

    assertState();

    try {
      if (!mCurrentState.optBoolean("deleted") && mAccount.isDeleted()) {
        Date originalAccountDate = mAccount.getDate();
        mAccount.setDate(mDate);
        boolean isBefore = mAccount.stateIsBefore(cdate);
        mAccount.setDate(originalAccountDate);
        return isBefore;
      }

      long startDateMs = mCurrentState.getLong("start_date");
      Date startDate = new Date(startDateMs);

      return startDate.before(cdate);

    } catch (JSONException ex) {
      OperationBlockingError newEx = new OperationBlockingError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Applies only outside the Zimbra-sold package and only under a trial license. It blocks items
   * whose state start_date is more than 30 days before the license start. Example: a state started
   * 40 days before the trial began sends a critical notification and throws BackupTooOldError. A
   * state with no start_date passes.
   */
  public void trialCheck(ZEOperation op)
      throws OperationBlockingError {
    if ( PackageVendor.sInstance.isSoldByZimbra())
    {
      return;
    }

    License license = LicenseManagerImp.getInstance().getLicense();
    if ( license instanceof TrialLicense )
    {
      if ( hasState() )
      {
        TrialLicense trialLicense = (TrialLicense) license;

        assertState();
        long start_date;

        try
        {
          start_date = mCurrentState.getLong("start_date");
        } catch (JSONException ex) {
          // no start date found
          return;
        }

        if (
          (trialLicense.getStartDate().getTimeInMillis() - start_date) > (1000L * 60 * 60 * 24) * 30
        ) {
          ZESimpleNotification simpleNotification = new ZESimpleNotification(
            NotificationGroup.TRIAL,
            "JalreTia ZxBackup - Operation Not Completed",
            "This is an automated notification from ZxBackup.\n"
              + "The operation couldn't be completed because you are trying to import data exported more than 30 days ago.\n"
              + "This is not allowed while running on Trial Mode.\n"
              + "Please obtain and upload a valid JalreTia Suite license in order to bypass this limitation.",
            SeverityLevel.CRITICAL,
            null,
            Collections.<String>emptySet()
          );

          mZeNotifier.notify(simpleNotification);

          throw new BackupTooOldError(op);
        }
      }
    }
  }

  /**
   * Backs up one live item. The account state is created first if missing, then the encoded
   * metadata and digest are compared with the last stored state. The blob is written when content
   * changed or its file is gone, and a new state is appended when metadata changed. Counters go
   * into the operation context for reporting. Failures record lastItemId and are bound to the
   * operation.
   */
  public void synchronize(
      Item item,
      ZEScanOperation op
  )
      throws OperationBlockingError, TrivialIOError {
    if ( item.getId() < 0 ) {
      return;
    }
    try
    {
      trialCheck(op);

      Mailbox mbox = Mailbox.getByItem(item);

      if ( ! mAccount.hasState() )
      {
        try
        {
          Account thisAccount = mbox.getAccount();
          mAccount.synchronize(thisAccount, mbox, 0, op);
        }
        catch (ZimbraException ex)
        {
          OperationBlockingError newEx = new UnableToRetrieveAccountForMailboxError(op, mbox.getId());
          newEx.initCause(ex);
          throw newEx;
        }
      }

      // While purging, every digest this item still refers to is removed from the candidate list
      // so its blob survives.
      if ( op.isPurging() ) {
        for (String digest : listDigests())
          op.removeOldDigestFromList(digest);
      }

      String newZimbraMetadata = item.encodeZimbraMetadata();

      JSONObject lastState = mMetadata.getState(null);

      JSONObject newState = null;

      boolean digestChanged  = false;
      boolean metadataChanged = false;

      if (
        (op.getContext().inc("numCheckedItems") % ITEMS_TO_NOTIFY) == 0
        || op.getForceFeedbackUpdate()
      )
      {
        op.feedback();
      }

      // A first scan or a state without metadata counts as a full change.
      if ( lastState == null || ! lastState.has("metadata") )
      {
        metadataChanged = true;
        digestChanged = true;
      }
      else
      {
        // The digest is compared only when the metadata changed, since unchanged metadata implies
        // unchanged content.
        if ( !lastState.getString("metadata").equals(newZimbraMetadata) )
        {
          metadataChanged = true;
          if ( !lastState.optString("digest").equals(item.getDigest()) )
            digestChanged = true;
        }
      }

      // A blob file removed from disk is written again, even when the digest is unchanged. The
      // check also runs in deep mode.
      if (
           hasState()
           && (
               digestChanged == false
               || op.isDeep()
              )
        )
      {
        if ( getContentFile() != null )
        {
          if ( getContentFile().exists() == false )
            digestChanged = true;
        }
      }

      if ( digestChanged )
      {
        try
        {
          // A false result means the blob already existed, so numContentFiles counts only new
          // files.
          boolean rewrote = writeContent(item.getContentStream(), item.getDigest(), item.getSize(), op);
          if ( rewrote )
          {
            op.getContext().inc("numContentFiles");
          }
        }
        catch (NoSuchBlobException ex)
        {
          OperationBlockingError newEx = new UnableToAccessZimbraFileError(op, item);
          newEx.initCause(ex);

          // Skip the item if it has been deleted from the mailbox during the scanning operation
          if(logNoSuchBlobData(mbox, item)) {
            throw newEx;
          } else {
            String account;
            try {
              account = mAccount.getMailName();
            } catch (Exception e) {
              account = "";
            }

            op.addScanSkippedItem(item.getId(), account, newEx);
            ZELog.backup.warn(
                "The item id="+item.getId()
                    +", mailbox="+mbox.getId()+" seems to have just been deleted.");
            return;
          }

        } catch (ZimbraException ex) {
          OperationBlockingError newEx = new UnableToAccessZimbraFileError(op, item);
          newEx.initCause(ex);
          throw newEx;
        } catch (IOException ex)
        {
          OperationBlockingError newEx = new IOWritingError(op);
          newEx.initCause(ex);
          throw newEx;
        }
      }

      // The state stores the type name, which getType reads back, plus the metadata and digest
      // compared on the next scan.
      if (metadataChanged)
      {
        newState = mMetadata.createNewState();
        newState.put("type", Item.getNameForType(item.getType()));
        if (lastState == null)
        {
          op.getContext().inc("numNewItems");
        }
        else
        {
          op.getContext().inc("numUpItems");
        }

        newState.put("metadata", newZimbraMetadata);
        newState.put("digest", item.getDigest());

        mMetadata.addNewState(newState);

        // The digest just stored is also kept from purge.
        if ( op.isPurging() )
          op.removeOldDigestFromList(item.getDigest());
      }
    } catch (OperationBlockingError ex)
    {
      op.getContext().setAttr("lastItemId", mItemId);
      ex.setOperation(op);
      throw ex;
    }
  }

  /**
   * Returns false when the item cannot be loaded again, meaning it was removed. Otherwise it logs
   * the mailbox, item, path, type, name and date and returns true. Path lookup failures only drop
   * the path from the message.
   */
  private boolean logNoSuchBlobData(Mailbox mbox, Item item) {
    Item newItem;
    try {
      newItem = mbox.getItemById(mbox.newOperationContext(), item.getId(), item.getType());
    } catch (ZimbraException e) {
      return false;
    }

    String path;
    try {
      path = newItem.getPath();
    } catch (ZimbraException e) {
      path = null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("No such blob: mailbox=").append(mbox.getId());
    sb.append(", item=").append(newItem.getId());
    if(path != null) {
      sb.append(", path=").append(path);
    }
    sb.append(", type=").append(Item.getNameForType(newItem.getType()));

    String name = newItem.getName();
    if(name != null && !name.isEmpty())
    {
      sb.append(", name=").append(name);
    }

    sb.append(", date=").append(
        DateUtils.createDateFormat().format(
            new Date(newItem.getDate())
        )
    );
    newItem.getDate();

    ZELog.backup.warn(sb.toString());

    return true;
  }

  /**
   * Marks the item as still backed up without reading the mailbox: its blobs are kept from purge
   * and it is counted.
   */
  public void softScan( ZEScanOperation op )
      throws OperationBlockingError {
    for ( String digest : listDigests() )
      op.removeOldDigestFromList( digest );
    op.getContext().inc("numBackuppedItems");
  }

  /**
   * Converts the type name stored by synchronize back to the item type byte.
   */
  public byte getType()
      throws OperationBlockingError {
    return Item.getTypeForName(getStringType());
  }

  public String getStringType()
      throws OperationBlockingError {
    assertState();
    return mCurrentState.getString("type");
  }

  /**
   * Looks up one key in the state's encoded metadata. The default comes back only when the key is
   * absent. A decoding failure returns null, while a missing state still throws from assertState.
   */
  private String getAttribute(String key, String def)
      throws OperationBlockingError {
    assertState();
    try
    {
      String       encodedString = mCurrentState.getString("metadata");
      Metadata meta = new Metadata(encodedString);
      return meta.get(key, def);
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * Flushes pending state changes. resolveVirtualPath and link restore close the items they open
   * themselves.
   */
  public void close()
      throws OperationBlockingError {
    flush();
  }

  /**
   * Looks up a folder by name under the given parent id, which may be null. It returns null and
   * prints the message when none exists.
   */
  private static Integer getFolderId(Mailbox mbox, OperationContext zContext, String oldFolder, Integer artificialRootId)
  {
    try
    {
      return mbox.getFolderByName(zContext, oldFolder, artificialRootId).getId();
    } catch (NoSuchItemException e)
    {
      System.out.println(e.getMessage());
    }
    return null;
  }

  private void flush()
      throws OperationBlockingError {
    mMetadata.flush();
  }

  /**
   * A single all-digit tag string is read as a bitmask. Each set bit n from 0 to 62 becomes
   * "JalreTia_tmp_<2^n>", so "5" gives JalreTia_tmp_1 and JalreTia_tmp_4. Bit 63 is never checked.
   * The list is mutable because callers append tags to it.
   */
  private List<String> transformTag(String[] artags)
  {
    // Copied into an ArrayList so callers can append further tags.
    List<String> tags = new ArrayList<String>(Arrays.asList(artags));


    // a single numeric tag is a bitmask of tags
    if ( tags.size() == 1 && tags.get(0).matches("[0-9]+") )
    {
      long bitmask = Long.parseLong(tags.get(0));
      tags.clear();
      for(int n = 0; n < 63; n++)
      {
        long tagMask = (1L << n);
        if ( (bitmask & tagMask) != 0 )
        {
          tags.add("JalreTia_tmp_" + tagMask);
        }
      }
    }

    return tags;
  }

  /**
   * Collects every part that has a parent, so not the top-level part, into a new multipart and
   * parses it as a message. It returns null when the item has no content, and an empty multipart
   * when there are no attachments.
   */
  private ParsedMessage getCalendarAttachments(
    Invite oldInvite,
    boolean attachmentsIndexingEnabled
  )
    throws MessagingException, ZimbraException, OperationBlockingError, IOException
  {
    // Build a new multipart message from the sub-parts of the stored content

    if ( hasContent() )
    {

      MimeMultipart     newMimeMultipart    = new MimeMultipart();
      MimeMessage       newMimeMessage      = new MimeMessage(MailSession.getSession());
      MimePart          mimePart            = null;
      MimeMessage       mimeMessage         = null;

      InputStream contentStream = getContentStream();
      try
      {
        // The stored content is parsed fully before the stream closes.
        mimeMessage = new MimeMessage(null, contentStream);
      } finally
      {
        contentStream.close();
      }

      ParsedMessage     parsedMessage   = new ParsedMessage( mimeMessage, attachmentsIndexingEnabled );
      MimeBodyPart      attachmentPart  = null;
      List<MPartInfo>   messagePartList;

      if ( parsedMessage.hasAttachments() )
      {
        messagePartList = parsedMessage.getMessageParts();

        for ( MPartInfo messagePartInfo : messagePartList )
        {
          if ( messagePartInfo.getParent() != null )
          {
            mimePart = messagePartInfo.getMimePart();

            attachmentPart = new MimeBodyPart( mimePart.getInputStream() );
            newMimeMultipart.addBodyPart(attachmentPart);
          }
        }
      }
      newMimeMessage.setContent(newMimeMultipart);
      return new ParsedMessage( newMimeMessage, attachmentsIndexingEnabled);
    }

    return null;
  }

  /**
   * Replays each stored invite into mbox with its attachments and returns the calendar item of the
   * last invite added. restore uses it only when the server is version 8.0.3 and the item has
   * content.
   */
  private Item restoreCalendarItemOld(
      OperationContext zContext,
      Mailbox mbox,
      int folderId,
      CalendarItem calendarItem
  )
      throws OperationBlockingError, IOException, MessagingException {
    List<Invite>  inviteList = calendarItem.getInvites();
    Invite        clonedInvite;
    int           calItemId = 0;
    ParsedMessage parsedMessage;

    for( Invite invite : inviteList )
    {
      clonedInvite = invite.newCopy();
      parsedMessage = null;

      try
      {
        parsedMessage = getCalendarAttachments(clonedInvite, mbox.attachmentsIndexingEnabled());
      } catch (MessagingException ex) {
        // An unreadable attachment set is logged, and the invite is added without attachments.
        ZELog.backup.info(this, "Unable to read attachments of calendar item " + clonedInvite.getMailItemId()+", exception: "+ZEUtils.exceptionToString(ex));
      }

      calItemId = mbox.addInvite(zContext, clonedInvite, folderId, parsedMessage, true, false, false);
    }

    return mbox.getCalendarItemById(zContext, calItemId);
  }

  /**
   * Parses the stored MIME once and builds data for the default invite plus every exception and
   * cancellation invite, each with its parsed message when content exists. It then writes them all
   * in one setCalendarItem call. A ZimbraException is logged and gives null.
   */
  private Item restoreCalendarItem(
      OperationContext zContext,
      Mailbox mbox,
      int folderId,
      CalendarItem calendarItem
  )
      throws OperationBlockingError, IOException, MessagingException {
    Item newItem = null;

    MimeMessage mimeMessage = null;
    PlainTextToHtmlConverterStub stub = new PlainTextToHtmlConverterStub();

    if ( hasContent() )
    {
      InputStream contentStream = getContentStream();
      try
      {
        mimeMessage = new MimeMessage(null, contentStream);
      } finally
      {
        contentStream.close();
      }
    }

    Invite invite = calendarItem.getDefaultInviteOrNull(mimeMessage);

    CalendarItemData calendarItemData;

    if ( hasContent() )
    {
      calendarItemData = new CalendarItemData(
        invite,
        calendarItem.getParsedMessage(
          stub,
          mbox,
          mimeMessage,
          invite
        )
      );
    } else {
      calendarItemData = new CalendarItemData(
          invite,
          null
      );
    }

    List<Invite> invitesException = invite.getRecurrencesInvitees(Invite.TYPE_EXCEPTION, mimeMessage);
    List<Invite> invitesCancelled = invite.getRecurrencesInvitees(Invite.TYPE_CANCELLATION, mimeMessage);
    List<CalendarItemData> exceptionList = new ArrayList<CalendarItemData>(invitesException.size() + invitesCancelled.size());
    List<Invite> exceptionAndCancellationInvetes = new ArrayList<Invite>();
    exceptionAndCancellationInvetes.addAll(invitesException);
    exceptionAndCancellationInvetes.addAll(invitesCancelled);

    for ( Invite exceptionInvite : exceptionAndCancellationInvetes )
    {
      if ( hasContent() )
      {
        exceptionList.add(
          new CalendarItemData(
            exceptionInvite,
            calendarItem.getParsedMessage(
              stub,
              mbox,
              mimeMessage,
              exceptionInvite
            )
          )
        );
      } else {
        exceptionList.add(
            new CalendarItemData(
                exceptionInvite,
                null
            )
        );
      }
    }

    try
    {
      newItem = mbox.setCalendarItem(
        zContext,
        folderId,
        0,
        new String[]{},
        calendarItemData,
        exceptionList,
        null,
        0
      );
    } catch (ZimbraException ex)  {
      ZELog.backup.debug(this, "Unable to restore calendar: " + ZEUtils.exceptionToString(ex));
    }

    return newItem;
  }

  /**
   * Creates the real item for one type and returns its new id, or null. Flags carrying the
   * uncached bit from createFakeZimbraItem are masked. On AlreadyExistsException, folders and tags
   * are looked up instead of created. Blob and VFS errors surface as IOException, which restore
   * turns into UnableToRestoreZEItemError.
   */
  private Integer createZimbraItem(
      Mailbox                 mbox,
      OperationContext        zContext,
      Item      item,
      int                     folderId,
      int                     parentId,
      ZEBAccount dstAccount,
      ItemBackupMap           map,
      ProvisioningBackupMap   extMap,
      Integer                 artificialRootId,
      Integer                 artificialFolderId,
      ZERestoreOperation      op
  )
      throws OperationBlockingError, ZimbraException, IOException
  {
    int                     itemId  = item.getId();
    Item            o       = null;

    // Recorded first so any error raised below can name the item.
    op.getContext().setAttr("lastItemId", mItemId);
    try
    {
      switch (item.getType())
      {
        case 1 : // folder
          Folder folder = item.toFolder();
          // The no-inherit bit is set only when the backed-up folder has a non-empty ACL and
          // cleared otherwise.
          int flags = folder.getFlagBitmask() & ~Flag.BITMASK_UNCACHED;
          if ( folder.getACL() != null && ! folder.getACL().isEmpty() )
          {
            flags |= Flag.BITMASK_NO_INHERIT;
          }
          else
          {
            flags &= ~Flag.BITMASK_NO_INHERIT;
          }
          boolean isDatasource = mAccount.isDatasource(mItemId);

          // With datasource restore enabled, a folder with the original name is created and mapped
          // in the account's datasource map. The folder created next then replaces o.
          if (isDatasource && op.getRestoreDatasource())
          {
            o = mbox.createFolder(
                zContext,
                folder.getName(),
                folderId,
                folder.getAttributes(),
                folder.getDefaultView(),
                flags,
                item.getColor(),
                folder.getUrl()
            );
            mAccount.getDatasourceMap().put(mItemId, o.getId());

            if (
                (op.incrementRestoredZimbraItemsCount() % ITEMS_TO_NOTIFY) == 0
                    || op.getForceFeedbackUpdate()
            )
            {
              op.feedback();
            }
          }

          // Datasource folders get a "Datasource <name> <dd-MM-yyyy HH.mm.ss>" name stamped from
          // mClock; other folders keep their name.
          o = mbox.createFolder(zContext,
              (isDatasource)? String.format("Datasource %s %s", folder.getName(), DateTimeFormat.forPattern("dd-MM-yyyy HH.mm.ss").print(mClock.now())) : folder.getName(),
              folderId,
              folder.getAttributes(),
              folder.getDefaultView(),
              flags,
              item.getColor(),
              folder.getUrl()
          );

          restoreFolderProperties(o, folder, mbox, zContext, op, extMap);

          break;
        case 2 : // search folder
          SearchFolder sFolder = item.toSearchFolder();

          o = mbox.createSearchFolder(
                  zContext,
                  folderId,
                  sFolder.getName(),
                  sFolder.getQuery(),
                  sFolder.getReturnTypes(),
                  sFolder.getSortField(),
                  sFolder.getFlagBitmask() & ~Flag.BITMASK_UNCACHED,
                  item.getColor()
          );

          break;
        case 3 : // tag
          Tag tag = item.toTag();

            boolean alreadyExists = false;
          try {
            o = mbox.getTagByName(zContext, item.getName());
            if(Objects.nonNull(o)) alreadyExists = true;
          } catch (NoSuchItemException ignored) { }

            // A listed tag with this name is reused as is. Otherwise creation goes ahead, and an
            // existing name ends in the AlreadyExistsException handler.
            if(alreadyExists && o.toTag().isListed()) break;

          Integer tagId = tag.getId();

          // backups older than 8.0.0 may contain bitmask tags
          if (
            op.isExternalRestore()
            && tagId < 256
            && op.compareBackupZimbraVersion("8.0.0") == -1
          ) {
            // Pre-8.0.0 tag ids map to bit (id - 64), so tag id 66 becomes "JalreTia_tmp_4". That
            // matches the names transformTag gives, and the tag is queued for renaming to its real
            // name.
            long tagMask = (1L << (tagId - 64));
            String tagName = "JalreTia_tmp_" + tagMask;
            o = mbox.createTag(
                zContext,
                tagName,
                item.getColor()
            );
            op.addTagToRename(mAccount.getMailName(), tagName, tag.getName());
          }
          else
          {
            o = mbox.createTag( zContext, tag.getName(), item.getColor() );
          }
          break;
        case 6 : // contact
          Contact contact = item.toContact();
          Map<String, String> fields = contact.getAllFields();

          // A skipped contact leaves o null, so null is returned and nothing is mapped.
          if (fields.containsKey("dn")) { // skip 'gal' contacts
            ZELog.backup.debug(op, "GAL contact " + itemId + " ignored.");
            break;
          }

          List<String> tags = null;
          tags = transformTag(contact.getTags());

          // Must run before ParsedContact is built, because it replaces "dlist" with "groupMember"
          // in fields.
          manageContactGroupAndDistributionLists(fields, op);

          ParsedContact pc;

          if (! hasContent()) {
            pc = new ParsedContact(fields);
          } else {
            pc = new ParsedContact(fields, getContent());
          }

          if ( artificialRootId != null )
          {
            // Items rebuilt under an artificial root are tagged with the operation's undeleted
            // tag.
            tags.add(op.getUndeletedTag(mbox).getName());
          }

          o = mbox.createContact(zContext, pc, folderId, tags);

          break;
        case 8 : // document
        case 14 : // wiki
          Document      document      = item.toDocument();
          byte[]        newContent;
          InputStream   inputStream = null;

          // Wiki pages are rendered through WikiTemplate and stored as a document of type 8 in
          // folder 16. Missing content becomes the text "Content not found".
          if ( item.getType() == 14 )
          {
            WikiPage.WikiContext wikiPageContext = new WikiPage.WikiContext(zContext);
            String      content;
            WikiTemplate  wikiTemplate;
            WikiTemplate.Context wikiTemplateContext;

            if ( hasContent() )
            {
              content = new String(getContent(), "UTF-8");
            } else {
              ZELog.backup.warn("Missing content for document " + mbox.getAccountId()+"/"+item.getId()+": restoring empty content");
              content = "Content not found";
            }

            wikiTemplate = new WikiTemplate(content, mbox.getAccountId(), Integer.toString(item.getFolderId()), item.getName());
            wikiTemplateContext = new WikiTemplate.Context(wikiPageContext, item, wikiTemplate);
            newContent = wikiTemplate.toString(wikiTemplateContext).getBytes("UTF-8");
            inputStream = new ByteArrayInputStream(newContent);
            item.unsetFlag(Flag.BITMASK_UNCACHED);
            ParsedDocument pd = new ParsedDocument(inputStream, document.getName(), "application/x-zimbra-doc; charset=utf-8",
                document.getDate(), document.getCreator(), document.getDescription());

            o = mbox.createDocument(zContext, 16, pd, (byte) 8, item.getFlagBitmask());

            break;
          }

          // Document history is replayed in order: the first revision creates the document and
          // each later one is added as a revision. Name, content type, creator and description
          // come from the revision when present and from the document otherwise. A revision
          // without a stored blob gets empty content and counts as an error.
          if ( mCurrentState.has("revisions") )
          {
            JSONArray     revisions = null;
            JSONObject    revisionObject;
            InputStream   revisionInputStream = null;

            try
            {
              revisions = mCurrentState.getJSONArray("revisions");
              for ( Object revision : revisions )
              {
                revisionObject = (JSONObject)revision;
                ZimbraMetadata revisionMetadata = new ZimbraMetadata(revisionObject.getString("metadata"));
                ZimbraMetadata revisionMeta = null;
                if ( revisionMetadata.getMap().containsKey("meta") ) {
                  revisionMeta = new ZimbraMetadata((String) revisionMetadata.getMap().get("meta"));
                }

                if (
                  revisionMetadata.getMap().containsKey(FN_LOCATOR)
                  && revisionMetadata.getMap().containsKey(FN_MOD_CONTENT)
                  && revisionObject.has("digest")
                ) {
                  revisionInputStream = getContentStream(revisionMetadata);
                } else {
                  ZELog.backup.warn("Missing content for document revision " + mbox.getAccountId() + "/" + item.getId() + ": restoring empty content");
                  op.incErrorCount();
                  revisionInputStream = new ByteArrayInputStream(new byte[]{});
                }

                String ct;
                if ( revisionMeta != null &&  revisionMeta.getMap().containsKey("ct") ) {
                  ct = (String)revisionMeta.getMap().get("ct");
                } else {
                  ct = document.getContentType();
                }

                String cr;
                if ( revisionMeta != null &&  revisionMeta.getMap().containsKey("cr") ) {
                  cr = (String)revisionMeta.getMap().get("cr");
                } else {
                  cr = document.getCreator();
                }

                String name;
                if ( revisionMetadata.getMap().containsKey(FN_NAME) ) {
                  name = (String)revisionMetadata.getMap().get(FN_NAME);
                } else {
                  name = document.getName();
                }

                String  description = "";
                if ( revisionMeta != null && revisionMeta.getMap().containsKey("de") ) {
                  description = (String) revisionMeta.getMap().get("de");
                }

                boolean descriptionEnabled = true;
                if ( revisionMeta != null && revisionMeta.getMap().containsKey("dee") ) {
                  // Boolean.valueOf gives true only for "true", ignoring case, so any other value
                  // disables the description.
                  descriptionEnabled = Boolean.valueOf((String) revisionMeta.getMap().get("dee"));
                }
                try {
                  if ( o == null )
                  {
                    o = mbox.createDocument(
                      zContext,
                      folderId,
                      name,
                      ct,
                      cr,
                      description,
                      descriptionEnabled,
                      revisionInputStream,
                      (byte) item.getType()
                    );
                  } else {
                    long date = 0;
                    if ( revisionMetadata.getMap().containsKey(FN_DATE_CHANGED) ) {
                      // "dc" is in seconds, so 1700 becomes 1700000 milliseconds. Without it the
                      // date is 0.
                      date = (Long)revisionMetadata.getMap().get(FN_DATE_CHANGED) * 1000;
                    }
                    ParsedDocument parsedDocument = new ParsedDocument(
                      revisionInputStream,
                      name,
                      ct,
                      date, cr, description
                    );
                    mbox.addDocumentRevision(zContext, o.getId(), parsedDocument);
                  }
                } finally
                {
                  ZEUtils.closeQuietly(revisionInputStream);
                }
              }
            } catch (JSONException ex)
            {
              ZELog.backup.err(ZEUtils.exceptionToString(ex));
            }
          }

          // The current content is added as the newest revision after the history, or creates the
          // document when there was none.
          InputStream contentInputStream = null;
          try {
            if ( hasContent() ) {
              contentInputStream = getContentStream();
            } else {
              ZELog.backup.warn("Missing content for document " + mbox.getAccountId()+"/"+item.getId()+": restoring empty content");
              op.incErrorCount();
              contentInputStream = new ByteArrayInputStream(new byte[]{});
            }

            if ( o != null ) {
              ParsedDocument parsedDocument = new ParsedDocument(
                      contentInputStream,
                      document.getName(), document.getContentType(),
                      document.getDate(), document.getCreator(), document.getDescription());
              mbox.addDocumentRevision(zContext, o.getId(), parsedDocument);
            } else {
              o = mbox.createDocument(zContext, folderId, document.getName(), document.getContentType(),
                  document.getCreator(), document.getDescription(), document.isDescriptionEnabled(),
                  contentInputStream, (byte) item.getType());
            }

          } finally {
            ZEUtils.closeQuietly(contentInputStream);
          }

          break;
        // Notes take their text from the content decoded as UTF-8, or empty text when there is
        // none, and their tags are reapplied afterwards.
        case 9 : // note
          String content;
          if ( hasContent() )
          {
            content = new String(getContent(), "UTF-8");
          } else {
            ZELog.backup.warn("Missing content for note " + mbox.getAccountId()+"/"+item.getId()+": restoring empty content");
            content = "";
          }
          Note note = item.toNote();
          o = mbox.createNote(zContext, content, note.getBounds(), item.getColor(), folderId);

          restoreTags(op, note, o, artificialRootId, mbox);
          break;
        case 11 : // appointment
        case 15 : // task
          CalendarItem calendarItem = item.toCalendarItem();
          try {
            // The invite replay path is taken only on server version 8.0.3 with content. Tags and
            // reply info are copied only when an item was created.
            if ( hasContent() && ZimbraVersion.current.is(8,0,3) )
            {
              o = restoreCalendarItemOld(zContext, mbox, folderId, calendarItem);
            } else {
              o = restoreCalendarItem(zContext, mbox, folderId, calendarItem);
            }
            if ( o != null ) {
              restoreTags(op, calendarItem, o, artificialRootId, mbox);
              CalendarItem tmpCalItem = o.toCalendarItem();
              mbox.copyCalendarReplyInfo(calendarItem, tmpCalItem, zContext);
            }
          }
          catch (ZimbraException ex)  {
            ZELog.backup.debug(this, "Unable to restore calendar responses: " + ZEUtils.exceptionToString(ex));
          } catch (MessagingException e) {
            ZELog.backup.debug(this, "Unable to restore calendar responses: " + ZEUtils.exceptionToString(e));
          }
          break;
        case 13 : // mountpoint
          o = this.mountPointRestorer.restore(op, dstAccount, item.toMountpoint(), folderId, mbox, zContext);
          break;

        // Chats are added like messages, with the size taken from getSize, but without the
        // artificial-root tag or IMAP-deleted handling.
        case 16 : // chat
          Message chat = item.toMessage();
          tags = transformTag(chat.getTags());
          InputStream chatInputStream = getContentStream();
          try
          {

            o = mbox.addMessage(
                    zContext,
                    chatInputStream,
                    getSize().intValue(),
                    chat.getDate(),
                    folderId,
                    true,
                    chat.getFlagBitmask() & ~Flag.BITMASK_UNCACHED,
                    tags,
                    -1,
                    chat.getRecipients(),
                    null
            );
          } catch (InvalidRequestException ex)
          {
            ZELog.backup.warn(op,"Mail rejected by zimbra validator: "+item.getId());
            throw new MailRejectedError(op, item);
          } finally
          {
            ZEUtils.closeQuietly(chatInputStream);
          }
          break;
        case 5 : // message
          Message message = item.toMessage();
          // Resolving the blob first makes a message with no locator or revision fail before
          // anything is added.
          getFile();
          tags = transformTag(message.getTags());
          if ( artificialRootId != null )
          {
            tags.add(op.getUndeletedTag(mbox).getName());
          }
          boolean tagAsImapDeleted = false;
          InputStream messageInputStream = getContentStream();
          try
          {
            int mask = ~Flag.BITMASK_UNCACHED;
            // When the IMAP-deleted flag is not to be restored, it is stripped and the message
            // gets the "imap deleted" tag instead. That tag is found or created once and cached on
            // the operation.
            if ( op.getRestoreIMAPDeletedFlag() == false )
            {
              mask = ~(Flag.BITMASK_UNCACHED | Flag.BITMASK_DELETED);
              tagAsImapDeleted = ( Flag.BITMASK_DELETED & message.getFlagBitmask() ) != 0;
            }

            o = mbox.addMessage(
              zContext,
              messageInputStream,
              getSize().intValue(),
              message.getDate(),
              folderId,
              true,
              message.getFlagBitmask() & mask,
              tags,
              -1,
              message.getRecipients(),
              null
            );
          } catch (InvalidRequestException ex)
          {
            ZELog.backup.warn(op,"Mail rejected by zimbra validator: "+item.getId());
            throw new MailRejectedError(op, item);
          } finally
          {
            ZEUtils.closeQuietly(messageInputStream);
          }

          List<String> customDataSections = message.getCustomDataSections();

          // Each custom data section of the old message is copied onto the new one.
          for ( String section : customDataSections )
          {
            Item.CustomMetadata cm = item.getCustomData(section);
            if ( cm != null )
              mbox.setCustomData(zContext, o.getId(), (byte) 5, cm);
          }

          if ( tagAsImapDeleted  )
          {
            Tag imapDeletedTag = op.getImapDeletedTag();
            if ( imapDeletedTag == null )
            {
              try
              {
                imapDeletedTag = mbox.getTagByName(zContext, "imap deleted");
              } catch (Throwable ex) {}

              if ( imapDeletedTag == null )
              {
                try
                {
                  imapDeletedTag = mbox.createTag(zContext, "imap deleted", Item.Color.RED);
                } catch (Throwable ex) {}
              }

              op.setImapDeletedTag(imapDeletedTag);
            }

            // Tagging failures are ignored, so the message is kept even without the tag.
            try
            {
              if ( imapDeletedTag != null )
              {
                tags.add("imap deleted");
                mbox.setTags(zContext, o.getId(), o.getType(), tags);
              }
            } catch (Throwable ex) {}

          }
          break;
        case 17 : // comment
          Comment comment = item.toComment();
          // Comments attach to parentId, not to the folder.
          o = mbox.createComment(zContext, parentId, comment.getText(), comment.getCreatorAccountId());
          break;
        case 18 : // link
          Link link = item.toLink();
          String ownerId = null;
          Integer remoteId = null;
          // On external restores the owner and remote item are translated through the owner's map.
          // An unknown owner keeps the original ids with a warning. A known owner whose item was
          // never restored gets no link, so o stays null.
          if ( op.isExternalRestore() )
          {
            if ( extMap.has(link.getOwnerId()) )
            {
              ownerId = extMap.resolve(link.getOwnerId());

              ZEBAccount ownerAccount = dstAccount.getColleague(ownerId);
              try
              {

                ItemBackupMap otherMap = ownerAccount.getMap(op.getForceAsExternalRestore());
                if ( otherMap.has(link.getOwnerId(), link.getRemoteId()) )
                {
                  remoteId = otherMap.resolve(link.getOwnerId(), link.getRemoteId());
                }
                else
                {
                  op.incWarningCount();
                  ZELog.backup.warn(op, "unable to restore link: itemId not found: " + link.getOwnerId() + "/" + link.getRemoteId() + " " + link.toString());
                  // the link is not created
                  break;
                }
              }
              finally
              {
                // The owner account is closed even when the link is skipped.
                ownerAccount.close();
              }
            }
            else
            {
              op.incWarningCount();

              ZELog.backup.warn(op,"unable to resolve link: accountId not found: " + link.getOwnerId() + "/" + link.getRemoteId() + " " + link.toString());
              ZELog.backup.warn(op,"restoring link with originals ids, see FixShares CLI command to fix this.");
              ownerId = link.getOwnerId();
              remoteId = link.getRemoteId();
            }
          }
          else
          {
            ownerId = link.getOwnerId();
            remoteId = link.getRemoteId();
          }
          o = mbox.createLink(zContext, parentId, link.getName(), ownerId, remoteId);
          break;
      }

      if ( getDigest() != null && ! getDigest().isEmpty() )
      {
        // Drops any cached parse of this blob's digest.
        Utils.purgeMessageCache(getDigest());
      }
    }
    catch (AlreadyExistsException ex)
    {
      // For folders, the existing folder is found by path: the artificial target's path with its
      // trailing slash removed, plus resolveVirtualPath. Example: "/Restored/" and "/Work" give
      // "/Restored/Work". Its properties are then reapplied. Failures leave o null. Other types
      // than folders and tags return null.
      switch (item.getType()) {
        case 1: // folder
          String artificialRootPath = "";
          if(artificialRootId != null){
            if(artificialFolderId != null){
              artificialRootPath += mbox.getFolderById(mbox.newOperationContext(), artificialFolderId).getPath();
            }else{
              artificialRootPath += mbox.getFolderById(mbox.newOperationContext(), artificialRootId).getPath();
            }

          }
          String path = artificialRootPath.replaceAll("/$", "") + resolveVirtualPath();
          try
          {
            o = mbox.getFolderByPath( zContext, path);

            restoreFolderProperties(o, item.toFolder(), mbox, zContext, op, extMap);
          } catch (Exception e) {
          }
          break;

        case 3: // tag
          try {
            o = mbox.getTagByName(zContext, item.getName());
          } catch (Exception e) { }
          break;
      }
    } catch (BlobNotFoundException | VfsError e) {
        // Blob and VFS failures become IOException, which restore wraps as
        // UnableToRestoreZEItemError.
        throw new IOException(e);
    }

    if ( o != null )
    {
      // The color is reapplied on every created or found item before its id is returned.
      mbox.setColor(zContext, new int[]{o.getId()}, o.getType(), item.getColor());
      return o.getId();
    }
    return null;
  }

  /**
   * Copies the retention policy when set and the ActiveSync setting. The ACL is then restored:
   * translated through extMap on external restores and applied unchanged otherwise, skipping empty
   * ACLs.
   */
  private void restoreFolderProperties(
    Item o,
    Folder folder,
    Mailbox mbox,
    OperationContext zContext,
    ZERestoreOperation op,
    ProvisioningBackupMap extMap
  )
  {
    RetentionPolicy retentionPolicy = folder.getRetentionPolicy();
    if (retentionPolicy.isSet())
      mbox.setFolderRetentionPolicy(zContext, o.getId(), retentionPolicy);

    mbox.setActiveSyncDisabled(zContext, o.getId(), folder.isActiveSyncDisabled());

    if ( op.isExternalRestore() )
    {
      Acl newAcl = new Acl();
      Acl acl = folder.getACL();
      if ( acl != null )
      {
        List<Grant> grantList = acl.getGrants();

        for(Grant grant : grantList )
        {
          if ( grant.hasGrantee() )
          {
            String newZimbraId = null;
            if ( extMap != null && extMap.has(grant.getGranteeId()) )
            {
              newZimbraId = extMap.resolve(grant.getGranteeId());
              newAcl.grantAccess(newZimbraId, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
            }
            else newAcl.grantAccess(grant.getGranteeId(), grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
          }
          else
          {
            newAcl.grantAccess(null, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
          }
        }

        if (!Mailbox.ACLIsEmpty(newAcl))
        {
          mbox.setPermissions(zContext, o.getId(), newAcl);
        }
      }
    }
    else
    {
      Acl acl = folder.getACL();
      if ( ! Mailbox.ACLIsEmpty(acl))
      {
        mbox.setPermissions(zContext, o.getId(), acl );
      }
    }
  }

  /**
   * Turns a non-empty "dlist" field into inline contact group members, one per pattern token with
   * trailing commas and blanks removed. Duplicate members are logged and skipped. The field is
   * replaced with the encoded "groupMember" value in the same map. Contacts of type "group" are
   * queued on the operation so their dlist can be enabled.
   */
  private void manageContactGroupAndDistributionLists(Map<String, String> fields, ZERestoreOperation op)
  {
    // manage groups with dlist
    if (fields.get("dlist") != null && fields.get("dlist").length() > 0)
    {
      String dlist = fields.remove("dlist");

      ContactGroup contactGroup = new ContactGroup();
      Matcher matcher = DLIST_PATTERN.matcher(dlist);

      while (matcher.find())
      {
        String token = matcher.group();

        if (token.length() > 0) {
          if (token.endsWith(","))
            token = token.substring(0, token.length() - 1);

          String addr = token.trim();

          if (addr.length() > 0) {
            try {
              contactGroup.addMember(ContactGroup.Type.INLINE, addr);
            } catch (ZimbraException ze) {
              ZELog.backup.info(op, "Skipping duplicate contact group member: " + addr);
            }
          }
        }
      }

      fields.put("groupMember", contactGroup.encode());
    }

    // add the contact group to the list in order to try to enable its dlist
    if ("group".equals(fields.get("type")))
      op.addContactGroup(mAccount.getZimbraId(), mItemId);
  }

  /**
   * Reapplies the old item's tags to the new item. Backups older than 8.0.0 have bitmask tags
   * expanded through transformTag. Items under an artificial root get the undeleted tag. The tags
   * are set with a fresh context from provisioning rather than the caller's.
   */
  private void restoreTags(ZERestoreOperation op, Item oldItem, Item newItem, Integer artificialRootId, Mailbox mbox)
      throws ZimbraException {
    List<String> tags = new ArrayList<String>(Arrays.asList(oldItem.getTags()));
    // backups older than 8.0.0 may contain bitmask tags
    if (op.compareBackupZimbraVersion("8.0.0") == -1)
    {
        tags = transformTag(oldItem.getTags());
    }

    if ( artificialRootId != null )
    {
      tags.add(op.getUndeletedTag(mbox).getName());
    }

    newItem.getMailbox().setTags(
      mProvisioning.createZContext(),
      newItem.getId(),
      newItem.getType(),
      tags
    );
  }

}
