/*
 * Builds DocumentAccessor objects over three kinds of storage: drive nodes, mailbox items of type
 * 8 read as documents, and MIME parts of type-5 items read as messages. Callers then read metadata
 * and content, and write revisions where allowed, through one interface. The token-based create
 * overloads first compare the token's DocumentUuid with the requested target and throw
 * PermissionDenied on a mismatch, then resolve accounts and build the accessor. Each accessor
 * keeps the owner and the authenticated identity apart. The owner selects the mailbox or node,
 * while the authenticated account or drive user is used for reads, writes and permission checks.
 */
package com.jalretia.modules.docs.document;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.InputStreamReaderFactory;
import com.jalretia.modules.docs.lib.BestExtensionMatcher;
import com.jalretia.modules.docs.services.TokenProviderService;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.apache.commons.fileupload.util.mime.MimeUtility;
import org.apache.tika.mime.MediaType;
import org.openzal.zal.Account;
import org.openzal.zal.Document;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Message;
import org.openzal.zal.Mime;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.Provisioning;

public class DocumentAccessorFactory {

  private final MailboxManager         mMailboxManager;
  private final Provisioning           mProvisioning;
  private final DriveUserFactory       mDriveUserFactory;
  private final DriveAccessorProvider  mDriveAccessorProvider;
  private final InputStreamReaderFactory mInputStreamReaderFactory;
  private final BestExtensionMatcher mBestExtensionMatcher;

  /**
   * Custom-metadata section that holds the is_autosave flag, which the briefcase accessor reads
   * before a save and writes onto each revision it adds.
   */
  public static final String sZimbraDocsSection = "zimbra_docs";

  @Inject
  public DocumentAccessorFactory(
      final MailboxManager mailboxManager,
      Provisioning provisioning,
      DriveUserFactory driveUserFactory,
      DriveAccessorProvider driveAccessorProvider,
      InputStreamReaderFactory inputStreamReaderFactory,
      BestExtensionMatcher bestExtensionMatcher
  ) {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    mInputStreamReaderFactory = inputStreamReaderFactory;
    mBestExtensionMatcher = bestExtensionMatcher;
  }

  /**
   * The token must carry the DocumentUuid built from accountId and itemId, so a token issued for
   * one item cannot open another. Only those two values enter the comparison, and part and
   * revision are passed through as given. Both the authenticated and the owner account are
   * resolved from the token's ids through assertAccountById, not from the accountId argument.
   */
  public DocumentAccessor create(
      TokenProviderService.Token token,
      String accountId,
      int itemId,
      String part,
      int revision
  ) throws Exception {
    if (!token.getDocumentUuid().equals(new DocumentUuid(accountId, itemId))) {
      throw new PermissionDenied();
    }

    return create(
        mProvisioning.assertAccountById(token.getAuthenticatedAccountId()),
        mProvisioning.assertAccountById(token.getOwnerAccountId()),
        itemId,
        part,
        revision
    );
  }

  /**
   * Drive variant of the token check, where the DocumentUuid is built from the node id alone, so
   * the requested version plays no part in it. The drive user comes from the token's authenticated
   * account id.
   */
  public DocumentAccessor create(
      TokenProviderService.Token token,
      DriveNodeId driveNodeId,
      Optional<Integer> version
  ) throws PermissionDenied {
    if (!token.getDocumentUuid().equals(new DocumentUuid(driveNodeId))) {
      throw new PermissionDenied();
    }

    final DriveUser authenticatedDriveUser =
        mDriveUserFactory.createFromZimbraAccountId(token.getAuthenticatedAccountId());

    final DriveAccessor driveAccessor = mDriveAccessorProvider.get(driveNodeId);

    return new DriveDocumentAccessor(
        mInputStreamReaderFactory,
        mProvisioning,
        mBestExtensionMatcher,
        driveAccessor, authenticatedDriveUser,
        driveNodeId,
        version
    );
  }

  /**
   * Builds the same drive accessor as the token overload, but no token or DocumentUuid comparison
   * is made here.
   */
  public DocumentAccessor create(
      Account authenticatedAccount,
      DriveNodeId driveNodeId,
      Optional<Integer> version
  ) {
    final DriveUser authenticatedDriveUser =
        mDriveUserFactory.createFromZimbraAccount(authenticatedAccount);

    final DriveAccessor driveAccessor = mDriveAccessorProvider.get(driveNodeId);

    return new DriveDocumentAccessor(
        mInputStreamReaderFactory,
        mProvisioning,
        mBestExtensionMatcher,
        driveAccessor,
        authenticatedDriveUser,
        driveNodeId,
        version
    );
  }

  /**
   * The item is looked up in the owner's mailbox, but through an OperationContext for the
   * authenticated account, so every read runs as that account. part is used only for type-5 items,
   * where Mime.getMimePart picks the MIME part of the message. Any type other than 8 or 5 throws
   * UnsupportedOperationException naming the type.
   */
  public DocumentAccessor create(
      Account authenticatedAccount,
      Account ownerAccount,
      int itemId,
      String part,
      int revision
  ) throws Exception {

    final Mailbox mailbox = mMailboxManager.getMailboxByAccount(ownerAccount);

    final OperationContext context = new OperationContext(authenticatedAccount);

    final Item item = mailbox.getItemById(context, itemId, (byte) -1);
    switch (item.getType()) {

      case 8:
        Document document;
        // A positive revision loads that stored revision; for example, revision 3 fetches revision
        // 3 of the item as type 8. Zero or a negative value reuses the item already loaded, which
        // is the current version.
        if (revision > 0) {
          document = mailbox.getItemRevisionById(context, itemId, (byte) 8, revision).toDocument();
        } else {
          document = item.toDocument();
        }
        return new BriefcaseDocumentAccessor(
            mBestExtensionMatcher,
            document,
            ownerAccount,
            revision,
            authenticatedAccount,
            mailbox
        );

      case 5:
        final Message message = item.toMessage();
        final MimeMessage mimeMessage = message.getMimeMessage();
        final MimePart mimePart = Mime.getMimePart(mimeMessage, part);

        return new AttachmentDocumentAccessor(
            mBestExtensionMatcher,
            itemId,
            part,
            mimePart,
            message,
            ownerAccount
        );

      default:
        throw new UnsupportedOperationException(
            "Cannot handle item type " + Item.getNameForType(item.getType())
        );
    }
  }

  /**
   * Holds no metadata of its own; each getter calls getInfo again, so every call makes a separate
   * info request. When mVersion has a value, reads are pinned to that version and canWrite reports
   * false.
   */
  private static class DriveDocumentAccessor implements DocumentAccessor {

    private final InputStreamReaderFactory mInputStreamReaderFactory;
    private final Provisioning mProvisioning;
    private final BestExtensionMatcher mBestExtensionMatcher;
    private final DriveAccessor          mDriveAccessor;
    private final DriveUser              mAuthenticatedDriveUser;
    private final DriveNodeId            mDriveNodeId;
    private final Optional<Integer>      mVersion;

    DriveDocumentAccessor(
        final InputStreamReaderFactory inputStreamReaderFactory,
        Provisioning provisioning,
        BestExtensionMatcher bestExtensionMatcher,
        DriveAccessor driveAccessor,
        DriveUser authenticatedDriveUser,
        DriveNodeId driveNodeId,
        Optional<Integer> version
    ) {
      mInputStreamReaderFactory = inputStreamReaderFactory;
      mProvisioning = provisioning;
      mBestExtensionMatcher = bestExtensionMatcher;
      mDriveAccessor = driveAccessor;
      mAuthenticatedDriveUser = authenticatedDriveUser;
      mDriveNodeId = driveNodeId;
      mVersion = version;
    }

    /**
     * Returns the node's metadata container for the pinned version, or for the current one when
     * mVersion is empty. The fixed flag value and the empty trailing option are passed through
     * unchanged.
     */
    private Container getInfo() throws DriveError {
      return mDriveAccessor.info(
          mAuthenticatedDriveUser,
          mDriveNodeId,
          mVersion,
          7,
          Optional.empty()
      );
    }

    @Override
    public String getId() {
      return mDriveNodeId.getUuid();
    }

    @Override
    public DocumentUuid getDocumentUuid() {
      return new DocumentUuid(mDriveNodeId);
    }

    @Override
    public String getName() throws Exception {

      return getInfo().getString("name");
    }

    @Override
    public String getContentType() throws Exception {

      return getInfo().getString("mimeType");
    }

    @Override
    public String getExtension() throws Exception {
      // Calls getName and then getContentType, so this makes two info requests.
      return mBestExtensionMatcher.extractExtension(getName(), getContentType());
    }

    @Override
    public long getSize() throws Exception {

      return getInfo().getLong("size");
    }

    @Override
    public Date getContentModifiedTime() throws Exception {
      // Drops the milliseconds to give whole seconds; for example, 5123 ms minus 5123 % 1000 gives
      // 5000 ms.
      final long milliSeconds = getInfo().getLong("lastUpdate");
      return new Date(milliSeconds - (milliSeconds % 1000));
    }

    @Override
    public Account getOwner() {
      // The node owner's UUID is used directly as the account id for the lookup.
      return mProvisioning.assertAccountById(mDriveNodeId.getOwner().getUuid());
    }

    @Override
    public int getVersion() throws DriveError {
      // A pinned version is returned without a metadata request; otherwise the current version
      // number is read from info.
      if (mVersion.hasValue()) {
        return mVersion.get();
      }

      return getInfo().getInt("version");
    }

    @Override
    public InputStream openInputStream() throws Exception {

      // Content is fetched for mVersion, so a pinned accessor streams that version's bytes.
      return new InputStreamFileReaderWrapper(
          mDriveAccessor.content(mAuthenticatedDriveUser, mDriveNodeId, mVersion)
      );
    }

    @Override
    public void writeNewRevision(
        final InputStream inputStream,
        final long documentModifiedTimestamp,
        final String creatorDisplayName,
        final String creatorEmail,
        boolean isAutosave
    )
        throws Exception {

      // The new version keeps the node's current mimeType, so a write cannot change the type.
      // documentModifiedTimestamp, creatorDisplayName and creatorEmail are not passed on; of the
      // trailing options, only isAutosave varies, and the rest are empty or false.
      mDriveAccessor.addVersion(
          mAuthenticatedDriveUser,
          mDriveNodeId,
          mInputStreamReaderFactory.create(inputStream),
          MediaType.parse(getContentType()),
          Optional.empty(),
          isAutosave,
          false,
          false
      );
    }

    @Override
    public boolean canWrite() throws DriveError {
      // A pinned version is read-only whatever rights the user holds on the node.
      if (mVersion.hasValue()) {
        return false;
      }
      return mDriveAccessor.canWrite(mAuthenticatedDriveUser, mDriveNodeId);
    }
  }

  /**
   * Wraps a Document loaded once at creation, either the current item or one stored revision, so
   * its getters reflect that snapshot. A positive mRevision makes the accessor read-only and fixes
   * the reported version.
   */
  private static class BriefcaseDocumentAccessor implements DocumentAccessor {

    private final BestExtensionMatcher mBestExtensionMatcher;
    private final Document mDocument;
    private final Account mOwnerAccount;
    private final int mRevision;
    private final Account mAuthenticatedAccount;
    private final Mailbox mMailbox;

    BriefcaseDocumentAccessor(
        BestExtensionMatcher bestExtensionMatcher,
        Document document,
        Account ownerAccount,
        int revision,
        Account authenticatedAccount,
        Mailbox mailbox
    ) {
      mBestExtensionMatcher = bestExtensionMatcher;
      mDocument = document;
      mOwnerAccount = ownerAccount;
      mRevision = revision;
      mAuthenticatedAccount = authenticatedAccount;
      mMailbox = mailbox;
    }

    @Override
    public String getId() throws Exception {
      // Owner account id and item id joined by '-'; for example, owner abc and item 257 give
      // abc-257. The revision is not part of the id.
      return mOwnerAccount.getId() + "-" + mDocument.getId();
    }

    @Override
    public DocumentUuid getDocumentUuid() {
      return new DocumentUuid(mOwnerAccount.getId(), mDocument.getId());
    }

    @Override
    public String getName() {
      return mDocument.getName();
    }

    @Override
    public String getContentType() {
      return mDocument.getContentType();
    }

    @Override
    public String getExtension() throws Exception {
      return mBestExtensionMatcher.extractExtension(getName(), getContentType());

    }

    @Override
    public long getSize() {
      return mDocument.getSize();
    }

    @Override
    public Date getContentModifiedTime() {
      return new Date(mDocument.getDate());
    }

    @Override
    public Account getOwner() {
      return mOwnerAccount;
    }

    @Override
    public int getVersion() {
      // A pinned revision reports its own number; otherwise the loaded document's version is used.
      if (mRevision > 0) {
        return mRevision;
      }
      return mDocument.getVersion();
    }

    @Override
    public InputStream openInputStream() {

      return mDocument.getContentStream();
    }

    @Override
    public void writeNewRevision(
        final InputStream inputStream,
        final long documentModifiedTimestamp,
        final String creator,
        final String creatorEmail,
        boolean isAutosave
    ) throws IOException {

      // The new revision keeps the document's existing name, content type and description. Only
      // the content, the timestamp and the creator email come from the arguments, and the creator
      // display name is not used.
      final OperationContext operationContext = new OperationContext(mAuthenticatedAccount);
      final ParsedDocument parsedDocument = new ParsedDocument(
          inputStream,
          mDocument.getName(),
          mDocument.getContentType(),
          documentModifiedTimestamp,
          creatorEmail,
          mDocument.getDescription()
      );

      // The flag is read from the document as loaded; a missing section counts as not autosaved.
      Item.CustomMetadata oldCustomMetadata = mDocument.getCustomData(sZimbraDocsSection);
      final boolean wasAutosaved = oldCustomMetadata == null
          ? false
          : Boolean.parseBoolean(oldCustomMetadata.get("is_autosave"));

      // Captured before the revision is added, because it names the revision to delete below when
      // that revision was an autosave.
      int lastRevision = mDocument.getVersion();

      final Document document =
          mMailbox.addDocumentRevision(
              operationContext,
              mDocument.getId(),
              parsedDocument
          );

      // An autosaved previous revision is replaced rather than kept. For example, if version 4 was
      // an autosave, this save adds version 5 and then deletes 4.
      if (wasAutosaved) {
        mMailbox.deleteRevision(operationContext, mDocument.getId(), lastRevision);
      }

      // The flag is written onto the new revision's item, so the next save can tell whether to
      // delete it.
      final Item.CustomMetadata customMetadata = new Item.CustomMetadata(sZimbraDocsSection);
      customMetadata.put("is_autosave", String.valueOf(isAutosave));

      mMailbox.setCustomData(
          operationContext,
          document.getId(),
          document.getType(),
          customMetadata
      );
    }

    @Override
    public boolean canWrite() {
      // A stored revision is read-only; otherwise write permission is checked in the mailbox as
      // the authenticated account.
      if (mRevision > 0) {
        return false;
      }
      final OperationContext operationContext = new OperationContext(mAuthenticatedAccount);
      return mMailbox.canWrite(operationContext, mDocument.getId());
    }
  }

  /**
   * Read-only view of one MIME part of a message, identified by item id and part path. The version
   * is always 1, canWrite is false and writeNewRevision throws.
   */
  private static class AttachmentDocumentAccessor implements DocumentAccessor {

    private final BestExtensionMatcher mBestExtensionMatcher;
    private final int                  mItemId;
    private final String               mPart;
    private final MimePart             mMimePart;
    private final Message              mMessage;
    private final Account              mOwnerAccount;

    AttachmentDocumentAccessor(
        BestExtensionMatcher bestExtensionMatcher,
        int itemId,
        String part,
        MimePart mimePart,
        Message message,
        Account ownerAccount
    ) {
      mBestExtensionMatcher = bestExtensionMatcher;
      mItemId = itemId;
      mPart = part;
      mMimePart = mimePart;
      mMessage = message;
      mOwnerAccount = ownerAccount;
    }

    @Override
    public String getId() {
      // Adds the part to the owner and item id; for example, abc-257-2. The DocumentUuid below
      // leaves the part out, so every part of one message gets the same DocumentUuid.
      return mOwnerAccount.getId() + "-" + mItemId + "-" + mPart;
    }

    @Override
    public DocumentUuid getDocumentUuid() {
      return new DocumentUuid(mOwnerAccount.getId(), mItemId);
    }

    @Override
    public String getName() throws MessagingException {

      // With a Content-Disposition header, the filename parameter is parsed and decoded through
      // MimeUtility.decodeText. If that fails, a warning is logged and the name stays
      // "attachment". Without the header, the part's own getFileName result is returned.
      String name = "attachment";
      String[] header = mMimePart.getHeader("Content-Disposition");
      if ((header != null) && (header.length > 0)) {
        try {
          name = MimeUtility.decodeText(new ContentDisposition(header[0]).getParameter("filename"));
        } catch (Exception e) {
          ZELog.docs.warn(e.getMessage());
        }
      } else {
        name = mMimePart.getFileName();
      }

      return name;
    }

    @Override
    public String getContentType() throws MessagingException {

      return mMimePart.getContentType();
    }

    @Override
    public String getExtension() throws Exception {
      return mBestExtensionMatcher.extractExtension(getName(), getContentType());
    }

    @Override
    public long getSize() throws Exception {
      // Finds the size by draining the part's input stream. skip advances in large steps, and when
      // it returns 0 a single read separates a stall (one byte counted) from end of stream (-1
      // returns the total). The stream is closed in finally however the loop exits.
      InputStream inputStream = openInputStream();
      try {
        long size = 0;
        while (true) {
          final long skipped = inputStream.skip(Long.MAX_VALUE);
          if (skipped > 0) {
            size += skipped;
          } else if (inputStream.read() >= 0) {
            size++;
          } else {
            return size;
          }
        }
      } finally {
        inputStream.close();
      }
    }

    @Override
    public Date getContentModifiedTime() {

      // The message date is used as the attachment's modification time.
      return new Date(mMessage.getDate());
    }

    @Override
    public Account getOwner() {
      return mOwnerAccount;
    }

    @Override
    public int getVersion() {
      return 1;
    }

    @Override
    public InputStream openInputStream() throws Exception {

      return mMimePart.getInputStream();
    }

    @Override
    public void writeNewRevision(
        final InputStream inputStream,
        final long documentModifiedTimestamp,
        final String creator,
        final String creatorEmail,
        boolean isAutosave)
    {
      throw new UnsupportedOperationException("Trying to modify an attached document");
    }

    @Override
    public boolean canWrite() {
      return false;
    }
  }
}
