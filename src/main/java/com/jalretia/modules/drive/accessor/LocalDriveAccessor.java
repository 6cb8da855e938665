/*
 * Implements drive operations against the local database, blob stores and mail accounts: folders,
 * uploads and versions, copy and move, shares and links, deletion, search, briefcase import and
 * cleanup, and backup restore. Most public methods follow the same pattern: they open a frozen log
 * context, check the requester's rights through the ACL manager, run the statements (often in one
 * transaction), and then fire observer events so clients see the change. Writes to a file go
 * through commonUpload and the private upload and addVersion methods, which write the version row
 * before the blob and remove the blob again on failure. Briefcase import and delete walk the
 * mailbox tree recursively and report progress as Feedback events carrying warnings. Copy and move
 * fetch node info through the accessor picked for each node, so the two sides may be served by
 * different accessors.
 */
package com.jalretia.modules.drive.accessor;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.CloseableIteratorStub;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailMessageFactory;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.Error.DriveCannotCopyFolderOnSubFolder;
import com.jalretia.lib.Error.DriveCannotCopyOnSelf;
import com.jalretia.lib.Error.DriveCannotMoveFolderOnSubFolder;
import com.jalretia.lib.Error.DriveCannotMoveOnFile;
import com.jalretia.lib.Error.DriveCannotMoveOnSelf;
import com.jalretia.lib.Error.DriveConcurrentFileEditError;
import com.jalretia.lib.Error.DriveFileSizeExceeded;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.TeamInspector;
import com.jalretia.lib.UTF8Control;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.names.FilenameConflictResolver;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.InputStreamReaderFactory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.exceptions.DriveAccountInMaintenanceError;
import com.jalretia.modules.drive.exceptions.DriveBriefcaseItemNotDeleted;
import com.jalretia.modules.drive.exceptions.DriveCannotChangeOwnerError;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveDeleteBriefcaseNoMigrationReportFound;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.exceptions.DriveIOException;
import com.jalretia.modules.drive.exceptions.DriveImportNoEnoughSpace;
import com.jalretia.modules.drive.exceptions.DriveImportNoSuchItems;
import com.jalretia.modules.drive.exceptions.DriveImportShareGranteeTypeNotSupported;
import com.jalretia.modules.drive.exceptions.DriveNameAlreadyExists;
import com.jalretia.modules.drive.exceptions.DrivePermissionDeniedError;
import com.jalretia.modules.drive.exceptions.DriveQuotaExceededError;
import com.jalretia.modules.drive.exceptions.DriveSearchException;
import com.jalretia.modules.drive.exceptions.DriveUnsupportedNameError;
import com.jalretia.modules.drive.exceptions.DriveWriteError;
import com.jalretia.modules.drive.exceptions.NoSuchChatAttachmentItem;
import com.jalretia.modules.drive.exceptions.NoSuchDriveItem;
import com.jalretia.modules.drive.exceptions.PreviewNotFound;
import com.jalretia.modules.drive.index.DriveIndexAccessor;
import com.jalretia.modules.drive.index.DriveIndexAccessorFactory;
import com.jalretia.modules.drive.index.DriveIndexStatus;
import com.jalretia.modules.drive.preview.DrivePreviewAccessor;
import com.jalretia.modules.drive.search.DriveSearchQuery;
import com.jalretia.modules.drive.server.BackupStatements;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.drive.server.DriveACL;
import com.jalretia.modules.drive.server.DriveAclManager;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.services.DriveClusterService;
import com.jalretia.modules.drive.services.DriveIndexService;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;
import com.jalretia.modules.drive.utils.export.DriveNameFormatter;
import com.jalretia.modules.drive.utils.export.DriveZipOutputBuilderFactory;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.utils.DeepCopy;
import com.jalretia.utils.MimeUtils;

import io.netty.util.internal.ConcurrentSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.tika.mime.MediaType;
import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Document;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.Group;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Message;
import org.openzal.zal.Mime;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Signature;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;
import org.openzal.zal.lucene.search.IndexSearcher;
import org.openzal.zal.lucene.search.ScoreDoc;
import org.openzal.zal.lucene.search.TopDocs;

/**
 * Rights checks for write, delete and share also depend on the drive module license, while read
 * checks depend on the ACL alone.
 */
public class LocalDriveAccessor implements DriveAccessor
{
  private final Clock mClock;
  private final InputStreamReaderFactory mInputStreamReaderFactory;
  private final DrivePreviewAccessor mDrivePreviewAccessor;
  /**
   * Picks the accessor for a node; copy, move and attachment upload use it so each side of an
   * operation is served by the accessor that owns that node.
   */
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final DriveIndexAccessorFactory mDriveIndexAccessorFactory;
  private final DriveStatements                   mDriveStatements;
  private final BackupStatements                  mBackupStatements;
  private final DriveObserverManager              mDriveObserverManager;
  private final DriveStoreProvider                mDriveStoreProvider;
  private final DriveAclManager                   mDriveAclManager;
  private final DriveDeleteNodeVisitorFactory     mDriveDeleteNodeVisitorFactory;
  private final MailboxManager                    mMailboxManager;
  private final DriveUserFactory                  mDriveUserFactory;
  private final Provisioning                      mProvisioning;
  private final AttributeList                     mAttributeList;
  private final AccountConfig                     mAccountConfig;
  private final DriveIndexService                 mDriveIndexService;
  /**
   * Holds the uuids of files whose version row is being created right now; addVersion adds a uuid
   * on entry and removes it in a finally block, so a second concurrent addVersion on the same file
   * in this process fails at once.
   */
  private final ConcurrentSet<String>             mVersionLock;
  private final DriveZipOutputBuilderFactory      mDriveZipOutputBuilderFactory;
  private final EmailTransport                    mEmailTransport;
  private final LicenseManager                    mLicenseManager;
  private final EmailMessageFactory               mEmailMessageFactory;
  private final DriveClusterService               mDriveClusterService;
  private final TeamInspector                     mTeamInspector;

  /**
   * Names holding any of these substrings are rejected by mkdir and updateInfo and rewritten by
   * commonUpload.
   */
  private static final String[] sUNSUPPORTED_FILENAME_CHARS = new String[] { "/", "\\", ":", "?", "+", "*", "%" };

  @Inject
  public LocalDriveAccessor (
    MailboxManager mailboxManager,
    DriveStatements driveStatements,
    BackupStatements backupStatements,
    DriveObserverManager driveObserverManager,
    DriveStoreProvider driveStoreProvider,
    DriveAclManager driveAclManager,
    Clock clock,
    InputStreamReaderFactory inputStreamReaderFactory,
    DrivePreviewAccessor drivePreviewAccessor,
    DriveIndexAccessorFactory driveIndexAccessorFactory,
    DriveDeleteNodeVisitorFactory driveDeleteNodeVisitorFactory,
    DriveAccessorProvider driveAccessorProvider,
    DriveUserFactory driveUserFactory,
    Provisioning provisioning,
    DriveZipOutputBuilderFactory driveZipOutputBuilderFactory,
    AttributeList attributeList,
    ConfigProvider configProvider,
    DriveIndexService driveIndexService,
    EmailTransport emailTransport,
    LicenseManager licenseManager,
    DriveClusterService driveClusterService,
    EmailMessageFactory emailMessageFactory,
    TeamInspector teamInspector
  )
  {
    mMailboxManager = mailboxManager;
    mBackupStatements = backupStatements;
    mClock = clock;
    mInputStreamReaderFactory = inputStreamReaderFactory;
    mDrivePreviewAccessor = drivePreviewAccessor;
    mDriveIndexAccessorFactory = driveIndexAccessorFactory;
    mDriveDeleteNodeVisitorFactory = driveDeleteNodeVisitorFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveStatements = driveStatements;
    mDriveObserverManager = driveObserverManager;
    mDriveStoreProvider = driveStoreProvider;
    mDriveAclManager = driveAclManager;
    mDriveUserFactory = driveUserFactory;
    mProvisioning = provisioning;
    mDriveZipOutputBuilderFactory = driveZipOutputBuilderFactory;
    mAttributeList = attributeList;
    mDriveIndexService = driveIndexService;
    mEmailTransport = emailTransport;
    mDriveClusterService = driveClusterService;
    mLicenseManager = licenseManager;
    mEmailMessageFactory = emailMessageFactory;
    mTeamInspector = teamInspector;
    mVersionLock = new ConcurrentSet<>();
    // The account config is read once here; every later lookup of version limits and retention
    // days goes through this instance.
    mAccountConfig = configProvider.getAccountConfig();
  }

  /**
   * Turns a false canRead into DrivePermissionDeniedError so callers can check and stop in one
   * line; the three helpers below do the same for write, delete and share.
   */
  private void checkReadPermission(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    if(!canRead(user, itemId))
      throw new DrivePermissionDeniedError();
  }

  private void checkWritePermission(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    if(!canWrite(user, itemId))
      throw new DrivePermissionDeniedError();
  }

  private void checkDeletePermission(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    if(!canDelete(user, itemId))
      throw new DrivePermissionDeniedError();
  }

  private void checkSharePermission(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    if(!canShare(user, itemId))
      throw new DrivePermissionDeniedError();
  }

  /**
   * A public link needs the sharePublicLinkEnabled capability on top of the share right; a
   * non-public link needs only the share right, which itself needs a drive license.
   */
  public void checkShareLinkPermission(DriveUser user, DriveNodeId itemId, boolean isPublic) throws DriveError
  {
    Container capabilities = user.getCapabilities();
    if(isPublic && !capabilities.getBoolean("sharePublicLinkEnabled"))
      throw new DrivePermissionDeniedError();
    checkSharePermission(user, itemId);
  }

  /**
   * Returns true when every user has the same uuid as the first one, compared case-insensitively;
   * an empty or one-element collection counts as the same user.
   */
  private boolean checkSameUser(Collection<DriveUser> users) throws DriveError
  {
    Iterator<DriveUser> iterator = users.iterator();
    if(iterator.hasNext()) {
      DriveUser requester = iterator.next();
      while(iterator.hasNext())
      {
        DriveUser owner = iterator.next();
        if(!requester.getUuid().equalsIgnoreCase(owner.getUuid()))
          return false;
      }
    }
    return true;
  }

  /**
   * Read access is the only right not gated by the license, so unlicensed users can still list and
   * download.
   */
  @Override
  public boolean canRead(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    return mDriveAclManager.canRead(user, itemId);
  }

  /**
   * The license is checked before the ACL, so an unlicensed module answers false without
   * consulting the ACL manager.
   */
  @Override
  public boolean canDelete(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    return mLicenseManager.getLicense().isModuleLicensed(ModuleName.DRIVE.getModuleName())
           && mDriveAclManager.canDelete(user, itemId);
  }

  @Override
  public boolean canWrite(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    return mLicenseManager.getLicense().isModuleLicensed(ModuleName.DRIVE.getModuleName())
           && mDriveAclManager.canWrite(user, itemId);
  }

  @Override
  public boolean canShare(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    return mLicenseManager.getLicense().isModuleLicensed(ModuleName.DRIVE.getModuleName())
           && mDriveAclManager.canShare(user, itemId);
  }

  /**
   * Takes the stored ACL and clears write, delete and share when the module is unlicensed, leaving
   * read as stored; for example a stored full ACL becomes read-only without a license.
   */
  @Override
  public DriveACL getACL(DriveShareTarget user, DriveNodeId itemId) throws DriveError
  {
    DriveACL acl = mDriveAclManager.getAcl(user, itemId);
    boolean licensed = mLicenseManager.getLicense().isModuleLicensed(ModuleName.DRIVE.getModuleName());
    acl.canWrite(acl.canWrite() && licensed);
    acl.canDelete(acl.canDelete() && licensed);
    acl.canShare(acl.canShare() && licensed);

    return acl;
  }

  /**
   * Creates a folder and returns its id; on a name clash the strategy decides: AddVersion,
   * Override and Skip return the existing folder, Rename retries with an incremented name, Error
   * rethrows.
   */
  @Override
  public DriveNodeId mkdir (
    DriveUser requester,
    DriveNodeId parent,
    String name,
    String description,
    DriveNameConflictStrategy nameConflictStrategy,
    Optional<DriveRequestId> requestId
  ) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("owner", parent.getOwner().getUuid())
      .set("action", "createFolder")
      .freeze();

    try
    {
      ZELog.drive.info(
        MessageFormat.format("[requester={0}] - Creating new folder {1} in folder {2}", requester.getName(), name, parent)
      );
      // Permission and name are checked before anything is written, so a denied or invalid request
      // leaves no row behind.
      checkWritePermission(requester, parent);
      if(isFileNameInvalid(name))
        throw new DriveUnsupportedNameError(name);
      // Fails with NoSuchDriveItem when the parent is missing or flagged deleted, so folders are
      // never created inside the trash.
      infoCheckDeletion(requester, parent, 7);
      String uuid;
      try
      {
        // The statement throws DriveNameAlreadyExists when the parent already holds a node with
        // this name; that case is resolved in the catch below.
        uuid = mDriveStatements.addDirectory(parent.getOwner().getUuid(), parent.getUuid(), name, description, requester.getUuid());
      }
      catch(DriveNameAlreadyExists err)
      {
        // The clash is only treated as resolvable when the existing node can be found and carries
        // a nodeId; otherwise the original error is rethrown.
        Container existingNode = mDriveStatements.getNodeByName(parent.getOwner(), parent.getUuid(), name);
        if(existingNode != null && existingNode.has("nodeId"))
        {
          uuid = existingNode.getString("nodeId");
        }
        else
        {
          throw err;
        }

        // Returning here skips the NewContent event, because the folder already existed and no new
        // content was created.
        switch(nameConflictStrategy)
        {
          case AddVersion:
          case Override:
          case Skip:
            return new DriveNodeId(parent.getOwner(), uuid);

          case Rename:
            // The recursion keeps incrementing the name until one is free, for example a taken
            // name goes to the next numbered form and is tried again with the same strategy.
            return mkdir(requester, parent, FilenameConflictResolver.increamentFileName(name), description, nameConflictStrategy, requestId);

          case Error:
          default:
            throw err;
        }
      }
      DriveNodeId nodeId = new DriveNodeId(parent.getOwner(), uuid);
      // The info for the new folder includes the creator's ACL and is sent as the event payload,
      // so listeners get the same shape as an info call.
      Container newFolder = info (requester, nodeId, Optional.empty (), 7, requestId);
      mDriveObserverManager.fireEvent(
        Optional.of(nodeId),
        Optional.empty(),
        newFolder,
        DriveEventType.NewContent
      );

      return nodeId;
    }
    catch(SQLException e)
    {
      throw new DriveDbException(e);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Sums up the briefcase of a mailbox starting from the item id 1 and returns counts and sizes in
   * a container; the target argument is not read.
   */
  private Container getBriefcaseInfo (
    Mailbox mailbox, OperationContext context,
    DriveZimbraAccount target
  ) throws DriveException
  {
    // Atomic holders are used as mutable counters shared by the recursive walk, not for thread
    // safety.
    AtomicInteger items = new AtomicInteger();
    AtomicLong biggestSize = new AtomicLong();
    AtomicLong size = new AtomicLong();

    // The walk starts at item id 1, the same id the import and delete code list root folders from.
    getBriefcaseDataFrom(mailbox, context, 1, items, biggestSize, size);
    Container briefcase = new ContainerImpl();
    briefcase.putLong("briefcaseItemCounter", items.get());
    briefcase.putLong("briefcaseBiggestSize", biggestSize.get());
    briefcase.putLong("briefcaseSize", size.get());

    return briefcase;
  }

  /**
   * Checks whether a document is referenced by any of the account's signatures by matching the
   * quoted path inside a "doc:" reference in the HTML or plain signature attribute.
   */
  @SuppressWarnings("WeakerAccess")
  public boolean isSignature(Mailbox mailbox, Document document)
  {
    for (Signature signature : mailbox.getAccount().getAllSignatures())
    {
      String signatureHtml = signature.getAttr("zimbraPrefMailSignatureHTML");
      // Pattern.quote makes every character of the document path literal, so dots or brackets in a
      // path cannot change the match; matches() must cover the whole signature text, hence the
      // leading and trailing wildcards.
      if (signatureHtml != null && signatureHtml.matches(".*\"doc:.*" + Pattern.quote(document.getPath()) + "\".*"))
      {
        return true;
      }
      String signatureTxt = signature.getAttr("zimbraPrefMailSignature");
      if (signatureTxt != null && signatureTxt.matches(".*\"doc:.*" + Pattern.quote(document.getPath()) + "\".*"))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Recursively counts folders and documents below parentId and sums the size of every revision of
   * each counted document, tracking the largest single revision.
   */
  private void getBriefcaseDataFrom (
    Mailbox mailbox,
    OperationContext context,
    Integer parentId,
    AtomicInteger items,
    AtomicLong    biggestSize,
    AtomicLong    size
  ) throws DriveException
  {
    try
    {
      // Type byte -1 lists children of any type; each child is then loaded and dispatched on its
      // type code.
      for(Integer itemId : mailbox.listItemIds(context, (byte) -1, parentId))
      {
        Item item = mailbox.getItemById(context, itemId, (byte) -1);
        switch (item.getType())
        {
          case 1:
          {
            Folder folder = item.toFolder();
            // Only visible folders with default view 8 are counted or descended into; any other
            // folder is skipped along with its whole subtree.
            if (!folder.isHidden() && folder.getDefaultView() == 8)
            {
              // Folders directly under item 1 are walked but not counted as items; deeper folders
              // add one each.
              if (folder.getParentId() != 1)
              {
                items.incrementAndGet();
              }

              // The same counters are passed down, so totals accumulate across the whole tree.
              getBriefcaseDataFrom(mailbox, context, itemId, items, biggestSize, size);
            }
            break;
          }
          case 8:
          {

            Document document = item.toDocument();
            // The migration report document and signature images are left out of the counts,
            // because import and delete also skip them.
            boolean hidden = document.getName().equalsIgnoreCase("drive-last-migration");
            hidden |= isSignature(mailbox, document);

            if (!hidden)
            {
              items.incrementAndGet();

              // Every revision counts toward size, so a document with revisions of 10 and 30 bytes
              // adds 40 to size and sets biggest to at least 30.
              for (Item revision : mailbox.getAllRevisions(context, itemId, (byte) 8))
              {
                long itemSize = revision.toDocument().getSize();
                size.addAndGet(itemSize);
                biggestSize.set(Math.max(biggestSize.get(), itemSize));
              }
            }
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new DriveException(e);
    }
  }

  /**
   * Imports the target account's briefcase into its drive: it estimates space, refuses when the
   * quota cannot hold the result, imports every root briefcase folder, and then replaces the
   * migration report document with the final feedback.
   */
  @Override
  public void importBriefcase(
    DriveUser requester,
    DriveZimbraAccount target,
    Container options,
    Optional<DriveRequestId> requestId
  ) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getName())
      .set("targetName", target.getName())
      .set("options", options.toJsonString())
      .set("action", "importBriefcase")
      .freeze();
    try
    {
      Account account = target.getAccount();
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
      OperationContext context = mailbox.newOperationContext();
      // Indexing for the mailbox is suspended for the whole import and resumed in the outer
      // finally block, even on failure.
      mDriveIndexService.suspendIndexFor(mailbox);

      Container feedback = new ContainerImpl();
      List<String> warnings = new ArrayList<>();
      try
      {
        feedback.putString("account", account.getName());
        feedback.putString("server", account.getMailHost());

        // An account in maintenance is reported as a warning and the method returns; the finally
        // block still sends the feedback and resumes indexing.
        if (AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(account.getAccountStatusAsString()))
        {
          warnings.add(new DriveAccountInMaintenanceError().getMessage());
          return;
        }
        else
        {
          try
          {
            // The inner finally sends the sizes gathered so far even if the space check throws, so
            // the caller learns why the import stopped.
            Container briefcase = getBriefcaseInfo(mailbox, context, target);
            long briefcaseItems = briefcase.optInt("briefcaseItemCounter", 0);
            feedback.putLong("briefcaseItemCounter", briefcaseItems);
            long mailboxQuota   = account.getMailQuota();
            feedback.putLong("accountQuota", mailboxQuota);
            long mailboxSize    = mailbox.getSize();
            feedback.putLong("mailboxSize", mailboxSize);
            // An empty briefcase stops here with a warning, so no report document is written and
            // no division by the briefcase size is reached.
            if(briefcaseItems == 0)
            {
              warnings.add(new DriveImportNoSuchItems().getMessage());
              return;
            }

            long briefcaseSize  = briefcase.optLong("briefcaseSize", 0);
            feedback.putLong("briefcaseSize", briefcaseSize);
            long briefcaseBiggestSize  = briefcase.optLong("briefcaseBiggestSize", 0);
            // Mail that is not briefcase stays in the mailbox, so the space check adds it to the
            // estimated drive size.
            long nonBriefcaseSize = mailboxSize - briefcaseSize;

            // The estimate starts from a 5 percent margin; with deleteSources it adds one copy
            // plus the ratio of the biggest revision to the total, otherwise two copies, since
            // sources and new files coexist.
            float bufferMult = 0.05f;
            long driveSize = briefcaseSize;
            if(options.optBoolean("deleteSources", false))
            {
              bufferMult+= 1.0f;
              bufferMult+= ((float)briefcaseBiggestSize / briefcaseSize);
            }
            else
            {
              bufferMult+= 2.0f;
            }
            // Example: briefcase 100 MB, biggest revision 20 MB, deleteSources true gives 0.05 + 1
            // + 0.2 = 1.25 and 125 MB; without deleteSources 2.05 gives 205 MB.
            driveSize = Math.round(driveSize * bufferMult);

            // A quota of zero or less means no limit; otherwise the import is refused when
            // estimated drive size plus other mail exceeds it, and the error reports the extra
            // space needed, driveSize minus briefcaseSize.
            if (mailboxQuota > 0 && driveSize + nonBriefcaseSize >  mailboxQuota)
            {
              throw new DriveImportNoEnoughSpace(driveSize - briefcaseSize);
            }
          }
          finally
          {
            // This Feedback event is sent before the tree walk; the outer finally sends another
            // one with warnings at the end.
            feedback.putString("action", DriveEventType.Update.toString());
            mDriveObserverManager.fireEvent(requester, requestId, feedback, DriveEventType.Feedback);
          }

          // A root-level drive folder is created for each briefcase root only when there is more
          // than one briefcase root or any of them has an ACL; a single unshared root is imported
          // straight into the drive root.
          boolean createFolder = false;
          List<Folder> rootFolders = Lists.newArrayList();
          List<Integer> rootFoldersId = mailbox.listItemIds(context, (byte) -1, 1);
          for(Integer rootFolderId : rootFoldersId)
          {
            Item item = mailbox.getItemById(context, rootFolderId, (byte) -1);
            switch (item.getType())
            {
              case 1:
              {
                Folder folder = item.toFolder();
                if (folder.getDefaultView() == 8)
                {
                  // The flag is set from the second matching root on, or from any root with an
                  // ACL, and once true it stays true.
                  createFolder |= (rootFolders.size() > 0 || folder.getACL() != null);
                  rootFolders.add(folder);
                }
                break;
              }
            }
          }

          // All roots are imported into the owner's LOCAL_ROOT node.
          DriveNodeId rootNode = DriveNodeId.fromString(
            target.getUuid(),
            "LOCAL_ROOT",
            mDriveUserFactory
          );
          for(Folder rootFolder : rootFolders)
          {
            importBriefcase(
              requester,
              mailbox,
              context,
              rootFolder,
              rootNode,
              createFolder,
              options,
              requestId
            );
          }
        }

        /** Delete old revision **/
        try
        {
          // An older report is removed first so only one document of this name exists; a missing
          // report is normal on the first import.
          Item driveLastMigration = mailbox.getItemByPath(context, "drive-last-migration");
          mailbox.delete(context, driveLastMigration.getId(), driveLastMigration.getType());
        }
        catch (NoSuchItemException ignored)
        {
        }

        /** Add new revision **/
        feedback.putLong("creationDate", System.currentTimeMillis());
        // The feedback is stored as a plain text document under item 1; deleteBriefcase later
        // requires this document to exist.
        mailbox.createDocument(
          context,
          1,
          "drive-last-migration",
          MediaType.text("plain").toString(),
          account.getName(),
          "",
          false,
          new ByteArrayInputStream(feedback.toJsonString().getBytes()),
          (byte) -1
        );
        // The size after import is added after the report was written, so it appears only in the
        // final event, not in the stored report.
        feedback.putLong("quotaInUseAfterImport", mailbox.getSize());
      }
      finally
      {
        feedback.putListString("warnings", warnings);
        feedback.putString("action", DriveEventType.Update.toString());
        mDriveObserverManager.fireEvent(requester, requestId, feedback, DriveEventType.Feedback);

        // Resuming in finally pairs with suspendIndexFor above on every path, including the early
        // returns.
        mDriveIndexService.resumeIndexFor(mailbox);
      }
    }
    finally
    {
      // The context is ended only if still frozen, so paths that never reached freeze do not end
      // someone else's context.
      if (CurrentZeLogContext.current().isFrozen())
      {
        CurrentZeLogContext.end();
      }
    }
  }

  /**
   * Imports one briefcase folder: optionally creates a matching drive folder, copies user and
   * group shares from the folder ACL, recurses into subfolders and documents, and deletes the
   * source folder when it ended up empty and deleteSources is set.
   */
  private void importBriefcase(
    DriveUser requester,
    Mailbox mailbox,
    OperationContext context,
    Folder folder,
    DriveNodeId parent,
    boolean createFolder,
    Container options,
    Optional<DriveRequestId> requestId
  ) throws DriveError
  {
    Container feedback = new ContainerImpl();
    List<String> warnings = new ArrayList<>();
    // Options are cloned because this method switches deleteSources off after a warning; the
    // change then reaches this folder and the children imported after it, but not the caller's
    // copy.
    options = DeepCopy.cloneContainer(options);
    try
    {
      if(folder.isHidden())
      {
        return;
      }

      // In a dry run no folder is created and parent stays the given node, yet the folder is still
      // reported as imported.
      if(createFolder)
      {
        if(!options.optBoolean("dryRun", false))
        {
          // Skip means a drive folder of the same name is reused, so running the import twice
          // merges into the same folders.
          parent = mkdir(requester, parent, folder.getName (), "", DriveNameConflictStrategy.Skip, requestId);
        }
        feedback.putBoolean("briefcaseItemImported", true);
      }

      // Each grant of this folder is copied to the drive folder that receives its content.
      if(folder.getACL() != null)
      {
        for(Grant grant : folder.getACL().getGrants())
        {
          switch (grant.getGranteeType ())
          {
            case 1:
            case 2:
            {
              // Bits of the granted rights are mapped as the code reads them: bit 1 to read, bit 2
              // to both write and delete, bit 0x100 to share; for example rights 3 give read,
              // write and delete without share.
              short zRights = grant.getGrantedRights();
              DriveACL acl = new DriveACL();
              acl = acl.canRead ((zRights & 1) == 1);
              acl = acl.canWrite ((zRights & 2) == 2);
              acl = acl.canDelete ((zRights & 2) == 2);
              acl = acl.canShare ((zRights & 0x100) == 256);

              // A grant that maps to no drive right is not applied, because a zero ACL would
              // revoke rather than share.
              if(acl.encode() != 0 && !options.optBoolean("dryRun", false))
              {
                try
                {
                  DriveShareTarget target = mDriveUserFactory.createFromZimbraAccountOrGroupIdOrName(
                    grant.getGranteeId ()
                  );
                  // Notifications follow the sendShareNotifications option, defaulting to false,
                  // so bulk imports send no mail unless asked.
                  upsertShare(requester, target, parent, acl, options.optBoolean("sendShareNotifications", false), requestId);
                }
                catch (NoSuchAccountException ignored)
                {
                  ZELog.drive.info(String.format("Skipped %s share for user id %s", folder.getName (), grant.getGranteeId()));
                }
              }
              break;
            }
            // Any other grantee type is reported as unsupported and turns off deleteSources, so
            // the source folder, whose sharing could not be copied, is kept.
            default:
              options.putBoolean("deleteSources", false);
              warnings.add(new DriveImportShareGranteeTypeNotSupported(folder, grant).getMessage());
          }
        }
      }

      // Children are read after the shares are set up, so files inherit the drive folder's sharing
      // once created.
      List<Integer> ids = mailbox.listItemIds(context, (byte) -1, folder.getId());
      for(Integer itemId : ids)
      {
        Item item = mailbox.getItemById(context, itemId, (byte) -1);
        switch (item.getType())
        {
          case 1:
            importBriefcase(requester, mailbox, context, item.toFolder(), parent, true, options, requestId);
            break;

          case 8:
            try
            {
              if (options.optBoolean("itemRevisions", false))
              {

                // With itemRevisions, the first revision is imported normally and every later one
                // as a new version of the same node, so drive versions follow revision order.
                Iterator<Item> revisions = mailbox.getAllRevisions(context, itemId, (byte) 8).iterator();
                if (revisions.hasNext())
                {
                  importBriefcase(requester, mailbox, context, revisions.next().toDocument(), parent, false, options, requestId);
                  while(revisions.hasNext())
                  {
                    importBriefcase(requester, mailbox, context, revisions.next().toDocument(), parent, true, options, requestId);
                  }
                }
              }
              else
              {
                Document document = mailbox.getDocumentById(context, itemId);
                importBriefcase(requester, mailbox, context, document, parent, false, options, requestId);
              }
            }
            catch (DriveError err)
            {
              warnings.add(err.getMessage());
              options.putBoolean("deleteSources", false);
            }
            break;
        }
      }
      // The folder is deleted only when not a dry run, deleteSources is still on, its id is not 16
      // and it has no items left after the import.
      if(!options.optBoolean("dryRun", false) && options.optBoolean("deleteSources", false) && folder.getId() != 16
         && mailbox.listItemIds(context, (byte) -1, folder.getId()).isEmpty())
      {
        try
        {
          mailbox.delete(context, folder.getId(), (byte) 1);
        }
        catch (Exception e)
        {
          warnings.add(new DriveBriefcaseItemNotDeleted(folder, e).getMessage());
        }
      }
    }
    finally
    {
      feedback.putListString("warnings", warnings);
      feedback.putString("action", DriveEventType.Update.toString());
      // The folder's feedback is sent on the drive parent it was imported into, which after mkdir
      // is the newly created drive folder.
      mDriveObserverManager.fireEvent(Optional.of(parent), requester, requestId, feedback, DriveEventType.Feedback);
    }
  }

  /**
   * Imports one briefcase document into parent and returns the node it landed in; signature images
   * are skipped and left in place, and most drive errors become warnings instead of aborting.
   */
  private DriveNodeId importBriefcase(
    DriveUser requester,
    Mailbox mailbox,
    OperationContext context,
    Document document,
    DriveNodeId parent,
    boolean addVersion,
    Container options,
    Optional<DriveRequestId> requestId
  ) throws DriveError
  {
    Container feedback = new ContainerImpl();
    List<String> warnings = new ArrayList<>();
    try
    {
      DriveNodeId nodeId = parent;
      // Signature images stay in the mailbox and are not imported.
      if(isSignature(mailbox, document))
      {
        return nodeId;
      }
      FileStreamReader stream = mInputStreamReaderFactory.create(document.getContentStream ());
      MediaType mediaType = MediaType.parse(document.getContentType ());
      // The strategy is Skip by default, Override when the override option is set, and AddVersion
      // when this is a later revision, which wins over override.
      DriveNameConflictStrategy conflictStrategy = DriveNameConflictStrategy.Skip;
      if(options.optBoolean("override", false))
      {
        conflictStrategy = DriveNameConflictStrategy.Override;
      }
      if(addVersion)
      {
        conflictStrategy = DriveNameConflictStrategy.AddVersion;
      }
      try
      {
        try
        {
          // An existing node with the same name is only reported as a warning; the upload below
          // still runs and resolves the clash through the chosen strategy.
          Container node = mDriveStatements.getNodeByName(parent.getOwner(), parent.getUuid(), document.getName());
          if(node != null && !DriveNameConflictStrategy.AddVersion.equals(conflictStrategy))
          {
            nodeId = DriveNodeId.fromString(
              node.getString("ownerId"),
              node.getString("nodeId"),
              mDriveUserFactory
            );
            warnings.add(new DriveNameAlreadyExists(document.getPath()).getMessage());
          }
        }
        catch (SQLException e)
        {
          throw new DriveDbException(e);
        }
        // Uploading through uploadFromBriefcase keeps the document's creation and change dates on
        // the drive node.
        if(!options.optBoolean("dryRun", false))
        {
          nodeId = uploadFromBriefcase(
            requester,
            parent,
            stream,
            document.getName (),
            mediaType,
            requestId,
            false,
            conflictStrategy,
            document.getDate(),
            document.getChangeDate()
          );
          // The source document is deleted only after its upload returned, and a failed delete is
          // only a warning.
          if(options.optBoolean("deleteSources", false))
          {
            try
            {
              mailbox.delete(context, document.getId(), (byte) 8);
            } catch (Exception e)
            {
              warnings.add(new DriveBriefcaseItemNotDeleted(document, e).getMessage());
            }
          }
        }
        feedback.putBoolean("briefcaseItemImported", true);
      }
      catch (DriveQuotaExceededError e)
      {
        throw e;
      }
      catch (DriveError e)
      {
        warnings.add(e.getMessage());
      }
      finally
      {
        // The content stream is closed on every path, including dry runs where it was never read.
        VfsUtils.closeQuietly(stream);
      }
      return nodeId;
    }
    finally
    {
      feedback.putListString("warnings", warnings);
      feedback.putString("action", DriveEventType.Update.toString());
      mDriveObserverManager.fireEvent(Optional.of(parent), requester, requestId, feedback, DriveEventType.Feedback);
    }
  }

  /**
   * Deletes the briefcase of an account that was imported before; it requires the migration report
   * document, walks every root briefcase folder, and removes the report at the end unless this is
   * a dry run.
   */
  @Override
  public void deleteBriefcase(
    DriveUser requester,
    DriveZimbraAccount target,
    Container options,
    Optional<DriveRequestId> requestId
  ) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getName())
      .set("targetName", target.getName())
      .set("options", options.toJsonString())
      .set("action", "deleteBriefcase")
      .freeze();
    try
    {
      Account account = target.getAccount();

      Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
      OperationContext context = mailbox.newOperationContext();

      Container feedback = new ContainerImpl();
      List<String> warnings = new ArrayList<>();
      try
      {
        // Looking up the report first makes any NoSuchItemException, here or below, end as
        // DriveDeleteBriefcaseNoMigrationReportFound.
        Item driveLastMigration = mailbox.getItemByPath(context, "drive-last-migration");
        feedback.putString("account", account.getName());
        feedback.putString("server", account.getMailHost());

        if (AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(account.getAccountStatusAsString()))
        {
          warnings.add(new DriveAccountInMaintenanceError().getMessage());
        }
        else
        {
          try
          {
            Container briefcase = getBriefcaseInfo(mailbox, context, target);
            long briefcaseItems = briefcase.optInt("briefcaseItemCounter", 0);
            feedback.putLong("briefcaseItemCounter", briefcaseItems);
            // With nothing to delete the method returns early; the finally blocks still send both
            // feedback events.
            if (briefcaseItems == 0)
            {
              return;
            }
          }
          finally
          {
            feedback.putString("action", DriveEventType.Update.toString());
            mDriveObserverManager.fireEvent(requester, requestId, feedback, DriveEventType.Feedback);
          }

          // Only root folders with default view 8 are passed on; other root items are left
          // untouched.
          for (Integer id : mailbox.listItemIds(context, (byte) -1, 1))
          {
            Item item = mailbox.getItemById(context, id, (byte) -1);
            switch (item.getType())
            {
              case 1:
                Folder folder = item.toFolder();
                if (folder.getDefaultView() == 8)
                {
                  deleteBriefcase(requester, mailbox, context, folder, options, requestId);
                }
                break;
            }
          }
          // The report is deleted last, so a run that fails midway can be repeated because the
          // report is still there.
          if (!options.optBoolean("dryRun", false))
          {
            mailbox.delete(context, driveLastMigration.getId(), (byte) 8);
          }
        }
      }
      catch (NoSuchItemException e)
      {
        throw new DriveDeleteBriefcaseNoMigrationReportFound();
      }
      finally
      {
        feedback.putListString("warnings", warnings);
        feedback.putString("action", DriveEventType.Update.toString());
        mDriveObserverManager.fireEvent(requester, requestId, feedback, DriveEventType.Feedback);
      }
    }
    finally
    {
      if (CurrentZeLogContext.current().isFrozen())
      {
        CurrentZeLogContext.end();
      }
    }
  }

  /**
   * Deletes the content of one briefcase folder recursively and then the folder itself; it returns
   * false only for a hidden folder, which the caller reads as a reason to keep its own folder.
   */
  public boolean deleteBriefcase(
    DriveUser requester,
    Mailbox mailbox,
    OperationContext context,
    Folder folder,
    Container options,
    Optional<DriveRequestId> requestId
  )
  {

    Container feedback = new ContainerImpl();
    List<String> warnings = new ArrayList<>();
    try
    {
      if (folder.isHidden())
      {
        return false;
      }
      // The flag goes false when any child folder is hidden or any child document is a signature,
      // so folders that still hold kept items are not deleted.
      boolean delete = true;
      for (int id : mailbox.listItemIds(context, (byte) -1, folder.getId()))
      {
        Item item = mailbox.getItemById(context, id, (byte) -1);
        switch (item.getType())
        {
          case 1:
            // The recursive call sends its own feedback event for each child before this folder's
            // event.
            delete &= deleteBriefcase(requester, mailbox, context, item.toFolder(), options, requestId);
            break;

          case 8:
            delete &= deleteBriefcase(requester, mailbox, context, item.toDocument(), options, requestId);
            break;
        }
      }
      // Folders directly under item 1 are emptied but never deleted themselves.
      if (delete && !options.optBoolean("dryRun", false) && folder.getParentId() != 1)
      {
        try
        {
          mailbox.delete(context, folder.getId(), (byte) 1);
        }
        catch (Exception e)
        {
          warnings.add(new DriveBriefcaseItemNotDeleted(folder, e).getMessage());
        }
      }
      feedback.putBoolean("briefcaseItemDeleted", true);
    }
    finally
    {
      feedback.putListString("warnings", warnings);
      feedback.putString("action", DriveEventType.Update.toString());
      mDriveObserverManager.fireEvent(requester, requestId, feedback, DriveEventType.Feedback);
    }
    // The result is true even when deleting this folder failed; such a failure only shows up as a
    // warning in the event.
    return true;
  }

  /**
   * Deletes one briefcase document unless it is a signature image, which is kept and makes this
   * method return false so its folder is kept too.
   */
  public boolean deleteBriefcase(
    DriveUser requester,
    Mailbox mailbox,
    OperationContext context,
    Document document,
    Container options,
    Optional<DriveRequestId> requestId
  )
  {
    Container feedback = new ContainerImpl();
    List<String> warnings = new ArrayList<>();
    try
    {
      // Returning before the delete keeps signatures working after the briefcase is removed.
      if (isSignature(mailbox, document))
      {
        return false;
      }

      if (!options.optBoolean("dryRun", false))
      {
        try
        {
          mailbox.delete(context, document.getId(), (byte) 8);
        }
        catch (Exception e)
        {
          warnings.add(new DriveBriefcaseItemNotDeleted(document, e).getMessage());
        }
      }
      feedback.putBoolean("briefcaseItemDeleted", true);
    }
    finally
    {
      feedback.putListString("warnings", warnings);
      feedback.putString("action", DriveEventType.Update.toString());
      mDriveObserverManager.fireEvent(requester, requestId, feedback, DriveEventType.Feedback);
    }
    return true;
  }

  /**
   * Copies a file or a whole folder tree into destination and returns the id of the top copy;
   * folders are created with the Error strategy and files uploaded with Rename.
   */
  @Override
  public DriveNodeId copy (DriveUser requester, DriveNodeId source, DriveNodeId destination, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("ownerSource", source.getOwner().getUuid())
      .set("ownerDestination", destination.getOwner().getUuid())
      .set("action", "copy")
      .freeze();

    try
    {
      ZELog.drive.debug("Copying item " + source.toString() + " to " + destination.toString());
      // Uuids are compared case-insensitively, so the same node written in different case still
      // counts as copying onto itself.
      if(destination.getUuid().equalsIgnoreCase(source.getUuid()))
        throw new DriveCannotCopyOnSelf(source);

      DriveAccessor sourceDriveAccessor = mDriveAccessorProvider.get(source);
      DriveAccessor destinationDriveAccessor = mDriveAccessorProvider.get(destination);

      // Only write access to the destination is checked directly; reading the source is checked by
      // the info call on the source below.
      if(!destinationDriveAccessor.canWrite(requester, destination))
        throw new DrivePermissionDeniedError();

      // Both info calls go through the accessor for their own node and fail with NoSuchDriveItem
      // when a node is missing.
      Container destinationNode = destinationDriveAccessor.info(requester, destination, Optional.empty(), 7, requestId);
      Container sourceNode = sourceDriveAccessor.info(requester, source, Optional.empty(), 7, requestId);

      if(DriveNodeType.File.equals(DriveNodeType.fromString(destinationNode.getString("nodeType"))))
      {
        throw new DriveCannotMoveOnFile(destination);
      }

      // The containment check runs for files as well, but its result only matters when the source
      // is a folder; a database error is reported as a subfolder copy error.
      boolean isDestinationContainedInSource;
      try
      {
        isDestinationContainedInSource = isNodeContainedInFolder(destination, source);
      }
      catch(SQLException exception)
      {
        ZELog.drive.warn(ZEUtils.exceptionToString(exception));
        throw new DriveCannotCopyFolderOnSubFolder(source, destination);
      }
      if(DriveNodeType.Folder.equals(DriveNodeType.fromString(sourceNode.getString("nodeType"))) &&
         isDestinationContainedInSource)
      {
        throw new DriveCannotCopyFolderOnSubFolder(source, destination);
      }

      try
      {
        Iterator<Container> iterator;
        // The iterator yields the source node and its descendants, each with a level; an empty
        // result means the source was not found.
        iterator = mDriveStatements.buildDeepChildrenIterator(source.getOwner().getUuid(), source.getUuid());
        if(!iterator.hasNext())
          throw new RuntimeException();

        // The stack holds the copy of the current branch, bottom first, with the destination at
        // index 0.
        Stack<DriveNodeId> stack = new Stack<>();
        stack.push(destination);

        int level = 0;
        while(iterator.hasNext())
        {
          Container node = iterator.next();
          int nodeLevel = node.getInt("level");
          // When the next node is shallower than the current depth, copies are popped until its
          // parent's copy is on top. Example: source S at level 0, children A and B at level 1: S
          // goes into destination, A into the copy of S, then level 2 > 1 pops A's copy and B goes
          // into the copy of S too.
          while (level > nodeLevel)
          {
            level--;
            stack.pop();
          }
          DriveNodeId newId = copy(
            sourceDriveAccessor,
            destinationDriveAccessor,
            requester,
            node,
            stack.peek(),
            requestId
          );
          stack.push(newId);
          level++;
        }

        // Index 1 holds the copy of the first node from the iterator, the copy of the source
        // itself.
        return stack.get(1);
      }
      catch (SQLException e)
      {
        throw new DriveDbException(e);
      }
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Copies a single node from the iterator under destination: folders with mkdir, files by
   * streaming the listed version from the source accessor into an upload on the destination
   * accessor.
   */
  private DriveNodeId copy (
    DriveAccessor sourceDriveAccessor,
    DriveAccessor destinationDriveAccessor,
    DriveUser requester,
    Container node,
    DriveNodeId destination,
    Optional<DriveRequestId> requestId
  ) throws DriveError
  {
    if(DriveNodeType.File != DriveNodeType.fromString(node.getString("nodeType")))
    {
      // Any node that is not a file is recreated as a folder; with the Error strategy a folder of
      // the same name already in the destination aborts the copy.
      return destinationDriveAccessor.mkdir(requester, destination, node.getString("name"), node.getString("description"), DriveNameConflictStrategy.Error, requestId);
    }
    else
    {
      DriveNodeId nodeId = DriveNodeId.fromString(node.getString("ownerId"), node.getString("nodeId"), mDriveUserFactory);
      Integer version = node.getInt("version");
      // The version from the iterator row is read, so each copied file gets the content of that
      // version only, not its history.
      FileStreamReader stream = sourceDriveAccessor.content(requester, nodeId, Optional.of(version));
      try
      {
        // Rename resolves name clashes by numbering, so a copied file never replaces or versions
        // an existing one.
        return destinationDriveAccessor.upload(requester, destination, stream, node.getString("name"), MediaType.parse(node.getString("mimeType")), requestId, false, DriveNameConflictStrategy.Rename);
      }
      finally
      {
        stream.close();
      }
    }
  }

  /**
   * Moves a node under destination within the same owner's drive: it checks rights and structure,
   * records who could see each moved node, updates the position in one statement, then tells
   * former viewers it is gone and current viewers where it is.
   */
  @Override
  public DriveNodeId move(
      DriveUser requester,
      DriveNodeId source,
      DriveNodeId destination,
      Optional<DriveRequestId> requestId
  ) throws DriveError {
    CurrentZeLogContext
        .begin()
        .set("requester", requester.getUuid())
        .set("owner", source.getOwner().getUuid())
        .set("action", "move")
        .freeze();

    try
    {
      ZELog.drive.debug("Moving item " + source.toString() + " to " + destination.toString());
      if (destination.getUuid().equalsIgnoreCase(source.getUuid())) {
        throw new DriveCannotMoveOnSelf(source);
      }

      checkWritePermission(requester, source);
      checkWritePermission(requester, destination);

      // Moving between owners is refused; the destination's owner becomes the owner of the moved
      // id returned below.
      if (!checkSameUser(Arrays.asList(source.getOwner(), destination.getOwner()))) {
        throw new DriveCannotChangeOwnerError();
      }

      // The destination check goes through this accessor's info, which also requires read access
      // to the destination.
      if (DriveNodeType.File == DriveNodeType.fromString(info(
          requester, destination, Optional.empty(), 7, Optional.empty()
      ).getString("nodeType"))) {
        throw new DriveCannotMoveOnFile(destination);
      }

      Container sourceNode = mDriveAccessorProvider.get(source).info(requester, source, Optional.empty(), 7, requestId);

      boolean isDestinationContainedInSource;
      try {
        isDestinationContainedInSource = isNodeContainedInFolder(destination, source);
      } catch (SQLException exception) {
        ZELog.drive.warn(ZEUtils.exceptionToString(exception));
        throw new DriveCannotMoveFolderOnSubFolder(source, destination);
      }

      if (DriveNodeType.Folder.equals(DriveNodeType.fromString(sourceNode.getString("nodeType"))) &&
          isDestinationContainedInSource) {
        throw new DriveCannotMoveFolderOnSubFolder(source, destination);
      }

      // Each moved node is paired with the users who could see it before the move, because once
      // the position changes inherited shares point to the new location.
      List<Pair<DriveNodeId, List<DriveShareTarget>>> interestedUsers = new ArrayList<>();

      Iterator<Container> allChildrenIterator;
      try {
        allChildrenIterator = mDriveStatements.buildAllChildrenIterator(
            source.getOwner().getUuid(), source.getUuid()
        );
      } catch (SQLException e) {
        throw new DriveDbException(e);
      }

      while (allChildrenIterator.hasNext()) {

        Container node = allChildrenIterator.next();
        DriveNodeId nodeId =
            DriveNodeId.fromString(node.getString("ownerId"), node.getString("nodeId"), mDriveUserFactory);

        // store interested users before move
        Iterator<DriveShareTarget> users = mDriveAclManager.getInterestedUsersRecursive(nodeId);
        List<DriveShareTarget> usersList = new ArrayList<>();
        while (users.hasNext()) {
          usersList.add(users.next());
        }

        interestedUsers.add(Pair.of(nodeId, usersList));
      }

      // Descendants are not updated one by one; the single statement moves the top node.
      mDriveStatements.updateNodePosition(
          source.getUuid(), destination.getOwner().getUuid(), destination.getUuid()
      );

      // The node keeps its uuid; only the owner part of the id comes from the destination, which
      // checkSameUser made equal to the source owner.
      DriveNodeId copy = new DriveNodeId(destination.getOwner(), source.getUuid());

      // delete the old location using info
      Container notifyDelete = new ContainerImpl();
      // The same container is reused for every node; each event gets its nodeId and ownerId
      // overwritten before being fired.
      for (Pair<DriveNodeId, List<DriveShareTarget>> toNotify : interestedUsers) {
        notifyDelete.putString("nodeId", toNotify.getLeft().getUuid());
        notifyDelete.putString("ownerId", source.getOwner().getUuid());
        mDriveObserverManager.fireEvent(
            Optional.of(toNotify.getLeft()),
            toNotify.getRight().iterator(),
            Optional.empty(),
            notifyDelete,
            DriveEventType.Delete_Info
        );
      }

      // notify users involved on the new location
      try {
        // After the move, the subtree is read again from its new place and one Info event per node
        // goes to whoever can see it now.
        Iterator<Container> nodesIterator =
            mDriveStatements.buildAllChildrenIterator(copy.getOwner().getUuid(), copy.getUuid());

        while (nodesIterator.hasNext()) {
          Container node = nodesIterator.next();
          mDriveObserverManager.fireEvent(
              Optional.of(new DriveNodeId(destination.getOwner(), node.getString("nodeId"))),
              Optional.empty(),
              node,
              DriveEventType.Info
          );
        }

        return copy;
      } catch (SQLException e) {
        throw new DriveDbException(e);
      }
    } finally {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Deletes a node, or one version when version is given, by visiting the node with a delete
   * visitor; the visitor decides what is removed and which events are sent.
   */
  @Override
  public void delete(DriveUser requester, @Nonnull DriveNodeId item, Optional<Integer> version, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", "delete")
      .freeze();
    try
    {
      String versionForLog = version.hasValue() ? "version "+version.get() : "";
      ZELog.drive.info(MessageFormat.format("[requester={0}] - Deleting node {1} version {2}", requester.getName(), item.getUuid(), versionForLog));
      // The two root nodes can never be deleted, whatever the ACL says.
      if("LOCAL_ROOT".equals(item.getUuid()) || "LOCAL_CHAT_ROOT".equals(item.getUuid()) || !canDelete(requester, item))
      {
        throw new DrivePermissionDeniedError();
      }

      try
      {
        // The visit starts at the item with its version; with an empty version the visitor
        // receives the whole node.
        mDriveStatements.visit(
          item.getOwner().getUuid(),
          item.getUuid(),
          version,
          mDriveDeleteNodeVisitorFactory.create(requester, requestId)
        );
      }
      catch (SQLException e)
      {
        throw new DriveDbException(e);
      }
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  @Override
  public void markForDeletion(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError
  {
    setMarkForDeletion(requester, item, requestId, true);
  }

  @Override
  public void removeMarkForDeletion(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError
  {
    setMarkForDeletion(requester, item, requestId, false);
  }

  /**
   * Sets or clears the trash flag of a node and sends Mark_For_Deletion to every shared node in
   * its subtree and itself; the drive root and nodes under the chat root are refused.
   */
  private void setMarkForDeletion(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId, boolean markForDeletion) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", markForDeletion ? "markForDeletion" : "unmarkForDeletion")
      .set("owner", item.getOwner().getUuid())
      .freeze();

    try
    {
      if("LOCAL_ROOT".equals(item.getUuid()))
      {
        throw new DrivePermissionDeniedError();
      }
      ZELog.drive.debug((markForDeletion ? "Marking" : "Unmarking") + " for deletion item " + item.toString());
      // The node is read with the requester's uuid first, to find out whether it lies under the
      // chat root before any right is checked.
      Container nodeInfo = mDriveStatements.getNode(
          item.getOwner().getUuid(), item.getUuid(), Optional.empty(), Optional.of(requester.getUuid())
      );
      // Nodes under LOCAL_CHAT_ROOT cannot be trashed or restored this way; the error is logged
      // and thrown as a plain DriveException.
      if (nodeInfo.has("parent_root")
          && nodeInfo.getContainer("parent_root").getString("nodeId").equals("LOCAL_CHAT_ROOT")) {

        String error = new StringBuilder()
            .append(markForDeletion ? "Marking" : "Unmarking").append(" for deletion was attempted on ")
            .append(item.toString()).append(" but it resides in ").append("LOCAL_CHAT_ROOT")
            .toString();
        ZELog.drive.err(error);
        throw new DriveException(error);
      }

      // The delete right is checked after the root checks, so denied and forbidden cases report
      // different errors.
      checkDeletePermission (requester, item);
      mDriveStatements.markForDeletion(item.getOwner().getUuid(), item.getUuid(), markForDeletion);
      // Only shared nodes in the subtree and the node itself get events, each with the new deleted
      // flag.
      Iterator<Container> sharedChildrenNodes = mDriveAclManager.getSharedChildrenNodesAndSelf (item);
      while (sharedChildrenNodes.hasNext()) {
        Container sharedChildrenNodeInfo = sharedChildrenNodes.next();
        DriveNodeId nodeId = DriveNodeId.fromString(
            sharedChildrenNodeInfo.getString("ownerId"),
            sharedChildrenNodeInfo.getString("nodeId"),
            mDriveUserFactory
        );
        Container nodeUpdate = new ContainerImpl();
        nodeUpdate.putString("nodeId", nodeId.getUuid());
        nodeUpdate.putString("ownerId", nodeId.getOwner().getUuid());
        nodeUpdate.putBoolean("deleted", markForDeletion);

        mDriveObserverManager.fireEvent(
            Optional.of(nodeId),
            Optional.empty(),
            nodeUpdate,
            DriveEventType.Mark_For_Deletion
        );
      }
    }
    catch (SQLException e)
    {
      throw new DriveDbException (e);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Stars or unstars a node for the requester only, as a per-user custom entry, so stars are never
   * visible to other users.
   */
  @Override
  public void star (DriveUser requester, @Nonnull DriveNodeId item, boolean star, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", star ? "star" : "unstar")
      .set("owner", item.getOwner().getUuid())
      .freeze();

    try
    {
      ZELog.drive.debug((star ? "Starring" : "Removing star from") + " item " + item.toString());
      Container entry = new ContainerImpl();
      entry.putBoolean("star", star);
      // The entry is keyed by requester and node uuid, not by owner.
      mDriveStatements.setCustomEntry(requester.getUuid(), item.getUuid(), entry);
    }
    catch(DriveDbException e)
    {
      ZELog.drive.err(ZEUtils.exceptionToString(e));
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Public share updates always send a notification mail; only the briefcase import calls the
   * private overload with notifications off.
   */
  @Override
  public Container upsertShare(DriveUser requester, DriveShareTarget target, DriveNodeId item, DriveACL acl, Optional<DriveRequestId> requestId) throws DriveError
  {
    return upsertShare(requester, target, item, acl, true, requestId);

  }

  /**
   * Creates, changes or revokes the share of target on item; a zero ACL revokes. The requester
   * needs the share right and, to grant write, the write right too.
   */
  private Container upsertShare(DriveUser requester, DriveShareTarget target, DriveNodeId item, DriveACL acl, boolean sendNotification, Optional<DriveRequestId> requestId) throws DriveError
  {
    DriveACL itemAcl = getACL(requester, item);
    // Example: a requester with read and share may grant read or read plus share, but a request
    // that includes write is denied.
    if(
      !itemAcl.canShare()
      ||
      (
        acl.canWrite() &&
        !itemAcl.canWrite()
      )
    )
    {
      throw new DrivePermissionDeniedError();
    }
    // The log context is begun after the permission check, so a denied request throws before any
    // context is open.
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", "upsertShare")
      .set("owner", item.getOwner().getUuid())
      .freeze();
    ZELog.drive.info(
        MessageFormat.format("[requester={0}] - Starting to create/update the share (read:{1} - write:{2} - share:{3}) to {4} of node {5}",
        requester.getName(),
        acl.canRead(),
        acl.canWrite(),
        acl.canShare(),
        target.getName(),
        item.getUuid()
        )
    );
    try
    {
      try
      {
        Container infoBefore = mDriveStatements.getNode(item.getOwner().getUuid(), item.getUuid(), Optional.empty(), Optional.empty());
        if (infoBefore == null) {
          throw new NoSuchDriveItem(item);
        }

        DriveACL aclBefore = null;
        // An encoded value of 0 means no right at all and removes the target's share.
        if(acl.encode() == 0)
        {
          mDriveAclManager.revokeAcl(target, item);
        }
        else
        {
          // The previous ACL is fetched only for the notification; if it cannot be read it stays
          // null and the change is announced as a new share.
          try
          {
            aclBefore = mDriveAclManager.getAcl(target, item);
          }
          catch(Exception ignored)
          {

          }
          mDriveAclManager.setAcl(target, item, acl, Optional.empty());
        }
        Container infoAfter = mDriveStatements.getNode(item.getOwner().getUuid(), item.getUuid(), Optional.empty(), Optional.empty());
        if (infoAfter == null) {
          throw new NoSuchDriveItem(item);
        }

        // The visitor walks the item and its subtree to send each affected user an Update with the
        // ACL that applies to them.
        mDriveStatements.visit(item.getOwner().getUuid(), item.getUuid(), Optional.empty(), new DriveVisitor<Container>()
        {
          @Override
          public void visit(Container element)
          {
            try
            {
              DriveNodeId nodeId = DriveNodeId.fromString(
                element.getString("ownerId"),
                element.getString("nodeId"),
                mDriveUserFactory
              );
              // The requester only gets an event for the item itself and only when its node data
              // changed, for example when its shared flag flipped.
              if(nodeId.equals(item) && !infoBefore.equals(infoAfter))
              {
                // The element is cloned because it is then overwritten with the target's ACL for
                // the target's event.
                Container container4Requester = DeepCopy.cloneContainer(element);
                container4Requester.putLong("acl", mDriveAclManager.getAcl(requester, nodeId).encode());
                mDriveObserverManager.fireEvent(Optional.of(nodeId), Collections.<DriveShareTarget>singleton(requester).iterator(), Optional.empty(), container4Requester, DriveEventType.Update);
              }

              // The target gets an Update for every node in the subtree with its own effective
              // ACL, so a revoke tells it that nodes are no longer accessible.
              element.putLong("acl", mDriveAclManager.getAcl(target, nodeId).encode());
              mDriveObserverManager.fireEvent(Optional.of(nodeId), Collections.singleton(target).iterator(), Optional.empty(), element, DriveEventType.Update);
            }
            catch (DriveError e)
            {
              ZELog.drive.err(ZEUtils.exceptionToString(e));
            }
          }

          @Override
          public boolean continueVisit()
          {
            return true;
          }

          @Override
          public void endVisit()
          {
          }
        });

        // Name and type for the mail come from node info before and after the change; the owner is
        // the item owner, not the requester.
        if(sendNotification)
        {
          sendShareNotification(
            requester,
            item.getOwner(),
            target,
            infoBefore.getString("name"),
            DriveNodeType.fromString(infoAfter.getString("nodeType")),
            acl,
            aclBefore
          );
        }
        return infoAfter;
      }
      catch (SQLException e)
      {
        throw new DriveDbException(e);
      }
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Returns the HTML icon snippet for files and folders; any other node type gets an empty string.
   */
  private String loadIcon(DriveNodeType type) throws IOException
  {
    switch (type)
    {
      case File:
        return loadFromTemplate("/html/drive/icon/icon_file.html");
      case Folder:
        return loadFromTemplate("/html/drive/icon/icon_folder.html");
    }
    return "";
  }

  /**
   * The strongest right picks the icon: share beats write beats read, and no right gives an empty
   * string.
   */
  private String loadIcon(DriveACL permission) throws IOException
  {
    if(permission.canShare())
    {
      return loadFromTemplate("/html/drive/icon/icon_share.html");
    }
    if(permission.canWrite())
    {
      return loadFromTemplate("/html/drive/icon/icon_write.html");
    }
    if(permission.canRead())
    {
      return loadFromTemplate("/html/drive/icon/icon_read.html");
    }
    return "";
  }

  private String loadFromTemplate(String path) throws IOException
  {
    InputStream is = getClass().getResourceAsStream(path);
    try
    {
      return ZEUtils.toString(is);
    }
    finally
    {
      ZEUtils.closeQuietly(is);
    }
  }

  /**
   * Maps an ACL to the localization key of its strongest right, in the same order as loadIcon; an
   * ACL with no rights gives an empty key.
   */
  private String aclToBundleString(DriveACL permission)
  {
    if(permission.canShare())
    {
      return "permission_can_share";
    }

    if(permission.canWrite())
    {
      return "permission_can_write";
    }

    if(permission.canRead())
    {
      return "permission_can_read";
    }

    return "";
  }

  /**
   * Sends a localized mail to the share target about a new, changed or removed share, in plain
   * text and HTML; every failure is logged, never thrown.
   */
  private void sendShareNotification(
      DriveUser requester,
      DriveUser owner,
      DriveShareTarget target,
      String sharedItem,
      DriveNodeType type,
      DriveACL acl,
      DriveACL aclBefore
  )
  {
    // Nothing is sent when the encoded ACL did not change, for example re-sharing read-only with a
    // user who already had read-only.
    if(aclBefore != null && acl.encode() == aclBefore.encode())
    {
      return;
    }
    try
    {
      StringBuilder plainText = new StringBuilder("Drive").append("\n")
                                                          .append("------------------------------------------------------------------------").append("\n\n");

      String recipient;
      Locale locale;

      // Accounts and groups get mail at their own name and locale; any other target type, or an
      // unknown id, gets no mail.
      switch(target.getType())
      {
        case Account:
          final Account account = mProvisioning.getAccountById(target.getUuid());
          if(account == null)
            return;
          recipient = account.getName();
          locale = mProvisioning.getLocale(account);
          break;

        case Group:
          final Group group = mProvisioning.getGroupById(target.getUuid());
          if(group == null)
            return;
          recipient = group.getName();
          locale = mProvisioning.getLocale(group);
          break;

        default:
          return;
      }

      // Both owner and requester must exist; assertAccountById failures land in the outer catch
      // and only log a warning.
      Account ownerAccount = mProvisioning.assertAccountById(owner.getUuid());
      Account requesterAccount = mProvisioning.assertAccountById(requester.getUuid());
      // UTF8Control makes the bundle read as UTF-8 for the recipient's locale.
      ResourceBundle messages = ResourceBundle.getBundle("localization/drive.com_jalretia_module_drive", locale, new UTF8Control());

      String subject;
      String textHtml;
      // The branch is chosen from the ACLs: zero means removed, a previous nonzero ACL means
      // edited, anything else is a new share.
      if(acl.encode() == 0)
      {
        subject = MessageFormat.format(
            messages.getString("remove_share_subject"),
            sharedItem,
            ZEUtils.getDefaultDisplayName(requesterAccount)
        );

        plainText.append(MessageFormat.format(
            messages.getString("remove_share"),
            ZEUtils.getDefaultDisplayName(requesterAccount),
            sharedItem,
            ZEUtils.getDefaultDisplayName(ownerAccount)
        )).append("\n\n");

        textHtml = loadFromTemplate("/html/drive/share_revoked_notification.html");
        String description = MessageFormat.format(
            messages.getString("remove_share"),
            "",
            String.format("%s %s", loadIcon(type), sharedItem),
            ""
        );
        textHtml = textHtml.replace("${description}", description);
      }
      else if (aclBefore != null && aclBefore.encode() != 0)
      {
        subject = MessageFormat.format(
            messages.getString("edit_share_subject"),
            sharedItem,
            ZEUtils.getDefaultDisplayName(requesterAccount)
        );

        plainText.append(MessageFormat.format(
            messages.getString("edit_share"),
            ZEUtils.getDefaultDisplayName(requesterAccount),
            sharedItem,
            ZEUtils.getDefaultDisplayName(ownerAccount)
        )).append("\n\n")
                 .append(messages.getString("old_rights"))
                 .append(messages.getString(aclToBundleString(aclBefore)))
                 .append("\n")
                 .append(messages.getString("new_rights"))
                 .append(messages.getString(aclToBundleString(acl)))
                 .append("\n\n");

        textHtml = loadFromTemplate("/html/drive/share_modified_notification.html");
        String description = MessageFormat.format(
            messages.getString("edit_share"),
            "",
            String.format("%s %s", loadIcon(type), sharedItem),
            ""
        );
        textHtml = textHtml.replace("${description}", description);
        textHtml = textHtml.replace("${rights_old_desc}", messages.getString("old_rights"));
        textHtml = textHtml.replace("${icon_rights_old}", loadIcon(aclBefore));
        textHtml = textHtml.replace("${rights_old}", messages.getString(aclToBundleString(aclBefore)));
        textHtml = textHtml.replace("${rights_new_desc}", messages.getString("new_rights"));
        textHtml = textHtml.replace("${icon_rights_new}", loadIcon(acl));
        textHtml = textHtml.replace("${rights_new}", messages.getString(aclToBundleString(acl)));
      }
      else
      {
        subject = MessageFormat.format(
            messages.getString("new_share_subject"),
            sharedItem,
            ZEUtils.getDefaultDisplayName(requesterAccount)
        );

        plainText.append(MessageFormat.format(
            messages.getString("new_share"),
            ZEUtils.getDefaultDisplayName(requesterAccount),
            sharedItem,
            ZEUtils.getDefaultDisplayName(ownerAccount)
        )).append("\n\n")
                 .append(messages.getString("rights_granted"))
                 .append(messages.getString(aclToBundleString(acl)))
                 .append("\n\n");

        textHtml = loadFromTemplate("/html/drive/share_created_notification.html");
        String description = MessageFormat.format(
            messages.getString("new_share"),
            "",
            String.format("%s %s", loadIcon(type), sharedItem),
            ""
        );
        textHtml = textHtml.replace("${description}", description);
        textHtml = textHtml.replace("${rights_granted_desc}", messages.getString("rights_granted"));
        textHtml = textHtml.replace("${icon_rights_new}", loadIcon(acl));
        textHtml = textHtml.replace("${rights_new}", messages.getString(aclToBundleString(acl)));
      }

      // These placeholders are shared by all three templates and are filled after the
      // branch-specific ones.
      textHtml = textHtml.replace("${style}", loadFromTemplate("/html/drive/style/style.html"));
      textHtml = textHtml.replace("${logo}", loadFromTemplate("/html/drive/icon/icon_drive.html"));
      textHtml = textHtml.replace("${filename}", sharedItem);
      textHtml = textHtml.replace("${icon_node_type}", loadIcon(type));
      textHtml = textHtml.replace("${email_sender}", ZEUtils.getDefaultAddress(requesterAccount));
      textHtml = textHtml.replace("${sender}", ZEUtils.getDefaultDisplayName(requesterAccount));
      textHtml = textHtml.replace("${email_owner}", ZEUtils.getDefaultAddress(ownerAccount));
      textHtml = textHtml.replace("${owner}", ZEUtils.getDefaultDisplayName(ownerAccount));
      plainText.append("------------------------------------------------------------------------\n")
               .append(messages.getString("email_generated"));
      textHtml = textHtml.replace("${footer}", messages.getString("email_generated"));

      EmailMessage message = mEmailMessageFactory.create(
        ZEUtils.getDefaultAddress(requesterAccount),
        ZEUtils.getDefaultDisplayName(requesterAccount),
        new String[]{recipient},
        plainText.toString(),
        textHtml,
        subject
      );
      // The mail is sent on behalf of the owner's account; a send failure is logged as a warning
      // with the stack only at debug level.
      try
      {
        mEmailTransport.sendMessage(ownerAccount, message);
      }
      catch(Exception ex)
      {
        ZELog.drive.warn("Unable to notify share: " + ex.getMessage());
        ZELog.drive.debug(ZEUtils.exceptionToString(ex));
      }

    }
    catch (Exception e)
    {
      ZELog.drive.warn(ZEUtils.exceptionToString(e));
    }

  }

  /**
   * Lists every user or group the node is shared with and, for each, the ACL set directly on the
   * node and the ACL inherited from its parent.
   */
  @Override
  public CloseableIterator<Container> getSharedWith(DriveNodeId item) throws DriveError
  {
    // Info is fetched as the owner, so the listing works regardless of the caller's rights on the
    // node.
    Container info = info(item.getOwner(), item, Optional.empty(), 7, Optional.empty() );
    boolean hasParent = info.has("parentNodeId");
    DriveNodeId parentId = null;
    if(hasParent)
    {
      parentId = DriveNodeId.fromString(item.getOwner().getUuid(), info.getString("parentNodeId"), mDriveUserFactory);
    }

    Iterator<Container> users = mDriveAclManager.getSharedWith(item);
    List<Container> list = new ArrayList<>();
    while(users.hasNext())
    {
      Container containerSource = users.next();
      try
      {
        DriveShareTarget target = mDriveUserFactory.createFromZimbraAccountOrGroupId(
          containerSource.getString("userId")
        );

        Container container = new ContainerImpl();
        container.putString("target", target.getUuid());
        // A node without a parent has nothing to inherit: the owner is shown with 7 and everyone
        // else with 0.
        if(parentId == null) {
          boolean owner = item.getOwner().getUuid().equals(target.getUuid());
          container.putLong("aclParent", (owner ? 7L : 0L));
        }
        else {
          // With a parent, the inherited ACL is whatever the target holds on the parent.
          container.putLong("aclParent", mDriveAclManager.getAcl(target, parentId).encode());
        }

        container.putLong("aclDirect", mDriveAclManager.getAclDirect(target, item).encode());
        if (containerSource.has("shareDate")) {
          container.putLong("shareDate", containerSource.getLong("shareDate"));
        }
        if (containerSource.has("shareExpireDate")) {
          container.putLong("shareExpireDate", containerSource.getLong("shareExpireDate"));
        }

        list.add(container);
      }
      catch(NoSuchAccountException ignore)
      {
      }
    }
    return new CloseableIteratorStub<>(list.iterator());
  }

  /**
   * Removing a share is upsertShare with an all-zero ACL, so the same permission rules and revoke
   * notification apply.
   */
  @Override
  public void removeShare(DriveUser requester, DriveShareTarget target, DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", "removeShare")
      .set("owner", item.getOwner().getUuid())
      .freeze();
    try
    {
      ZELog.drive.debug("Removing share from item " + item.toString() + " to " + target.getType().name() + " " + target.getUuid());
      upsertShare(requester, target, item, DriveACL.decode((short)(0)), requestId);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Creates or updates the link for item and returns the stored link; the requester needs the
   * share right and, for public links, the public link capability.
   */
  @Override
  public Container upsertLink(DriveUser requester, DriveAnonymousUser target, @Nonnull DriveNodeId item, boolean isPublic, Optional<String> password, Optional<Long> expiration, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", "upsertLink")
      .set("owner", item.getOwner().getUuid())
      .freeze();
    try
    {
      checkShareLinkPermission(requester, item, isPublic);
      if(password.hasValue())
      {
        // The password is stored Base64 encoded, using the platform default charset for the bytes.
        String encodedPassword = Base64.encodeBase64String(password.getValue().getBytes());
        password = Optional.of(encodedPassword);
      }
      ZELog.drive.debug("Upsert link for item " + item.toString());
      mDriveAclManager.setLink(item, target, isPublic, password, expiration);
      return mDriveAclManager.getLink(item);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  @Override
  public Container getLink(DriveUser requester, @Nonnull DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", "getLink")
      .set("owner", item.getOwner().getUuid())
      .freeze();
    try
    {
      checkReadPermission(requester, item);
      return mDriveAclManager.getLink(item);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Resolves the link from the anonymous user alone, with no node involved.
   */
  @Override
  public Container getLink(DriveUser requester, DriveAnonymousUser target, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", "getLink")
      .freeze();
    try
    {
      return mDriveAclManager.getLink(target);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Removing a link needs write access to the item, not the share right used to create it.
   */
  @Override
  public void removeLink(DriveUser requester, @Nonnull DriveNodeId item, DriveAnonymousUser target, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("action", "getLink")
      .set("owner", item.getOwner().getUuid())
      .freeze();
    try
    {
      checkWritePermission(requester, item);
      mDriveAclManager.removeLink(item, target);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Returns the number of live and deleted folders and files directly or below the item as counted
   * by the four statements, after a read check.
   */
  @Override
  public Container countList(DriveUser requester, @Nonnull DriveNodeId item) throws DriveError
  {
    checkReadPermission(requester, item);
    int folders;
    int files;
    int deletedFolders;
    int deletedFiles;
    try {
      folders = mDriveStatements.countFolders(item.getOwner(), item.getUuid());
      files = mDriveStatements.countFiles(item.getOwner(), item.getUuid());
      deletedFolders = mDriveStatements.countDeletedFolders(item.getOwner(), item.getUuid());
      deletedFiles = mDriveStatements.countDeletedFiles(item.getOwner(), item.getUuid());
    } catch (SQLException e) {
      throw new DriveDbException(e);
    }

    Container container = new ContainerImpl();
    container.putString("type", "ListCountResponse");
    container.putLong("folders", folders);
    container.putLong("files", files);
    container.putLong("deletedFolders", deletedFolders);
    container.putLong("deletedFiles", deletedFiles);

    return container;
  }

  /**
   * Lists the children of a folder after a read check; paging is applied only when both offset and
   * size are given, otherwise the full list is returned.
   */
  @Override
  public CloseableIterator<Container> list(
    DriveUser requester,
    @Nonnull DriveNodeId item,
    Optional<Integer> size,
    Optional<Integer> offset,
    Collection<SortBy> sortOpt,
    Optional<DriveRequestId> requestId
  ) throws DriveError
  {
    ZELog.drive.debug("Listing folder " + item.toString());
    checkReadPermission(requester, item);

    if(offset.hasValue() && size.hasValue())
    {
      return new CloseableIteratorStub<>(
        mDriveStatements.listNodes(requester, item.getOwner(), item.getUuid(), offset, size.getValue(), sortOpt)
      );
    }
    else
    {
      return new CloseableIteratorStub<>(
        mDriveStatements.listNodes(requester, item.getOwner(), item.getUuid(), sortOpt)
      );
    }
  }

  /**
   * Lists the owner's root nodes, dropping those the requester cannot read and hiding the chat
   * root when teams are off and it holds no files.
   */
  @Override
  public CloseableIterator<Container> listRoots(DriveUser requester, DriveZimbraAccount owner, Optional<DriveRequestId> requestId) throws DriveError {
    return new CloseableIteratorStub<>(
        new FilteredIterator<>(
          new Filter<Container>() {
            // Returning true removes the root; any exception, including a denied read check,
            // removes it and logs the reason.
            @Override public boolean filterOut(Container container)
            {
              try {
                DriveNodeId driveNodeId = new DriveNodeId(owner, container.getString("nodeId"));
                checkReadPermission(requester, driveNodeId);
                // The chat root is hidden when the team feature is off for the owner or globally,
                // unless it still contains files somewhere below it.
                if(container.has("nodeId") && container.getString("nodeId").equals("LOCAL_CHAT_ROOT")) {
                  return
                      (
                          !mTeamInspector.isTeamEnabledForUser(owner.getUuid()) ||
                          !mTeamInspector.isTeamZimletEnabled()
                      ) &&
                      !mDriveStatements.folderHasFilesRecursive(owner, "LOCAL_CHAT_ROOT");
                }
              } catch (Exception exception) {
                ZELog.drive.err(MessageFormat.format(
                  "Unable to retrieve list of roots for the user {0}. {1}",
                  requester.getName(),
                  exception.toString()
                ));
                return true;
              }
              return false;
            }

            @Override public void setChildFilter(Filter<Container> filter) {}
          },
          mDriveStatements.listRoots(owner)
        )
    );
  }

  /**
   * Uploads a new file with the current time as both creation and update time.
   */
  @Override
  public DriveNodeId upload(
    DriveUser requester,
    @Nonnull DriveNodeId target,
    FileStreamReader stream,
    String name,
    MediaType mimeType,
    Optional<DriveRequestId> requestId,
    boolean isAutosave,
    DriveNameConflictStrategy nameConflictStrategy
  ) throws DriveError
  {
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Starting to upload a new file {1} in folder {2}", requester.getName(), name, target.getUuid()));
    return commonUpload(requester, target, stream, name, mimeType, requestId, isAutosave, nameConflictStrategy, mClock.now(), mClock.now());
  }

  /**
   * Deletes every version of a file except the newest and those marked keepForever, in one
   * transaction, and returns the remaining versions.
   */
  @Override
  public Container purgeVersions(DriveUser requester, @Nonnull DriveNodeId file, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError
  {
    if(apiVersion < 8)
    {
      throw new DriveError(SeverityLevel.ERROR, ErrorCodes.UNSUPPORTED_API_CALL);
    }

    checkDeletePermission(requester, file);

    DbHelper.DbConnection connection = null;
    try
    {
      // Sorted newest first, so index 0 holds the current version.
      List<Container> allVersions = mDriveStatements.getAllVersions(file.getUuid())
                                                    .stream()
                                                    .sorted((v1, v2) ->
                                                      (int)(v2.getLong("version") - v1.getLong("version"))
                                                    )
                                                    .collect(Collectors.toList());

      long currentVersion = allVersions.get(0).getLong("version");
      // Example: versions 1 to 5 with 2 marked keepForever leaves 1, 3 and 4 to delete and keeps 2
      // and 5.
      List<Container> versionsToDelete = allVersions
          .stream()
          .filter(version -> !version.getBoolean("keepForever") && version.getLong("version") != currentVersion)
          .collect(Collectors.toList());

      MailboxData mailboxData = mMailboxManager.getMailboxByAccountId(file.getOwner().getUuid()).getMailboxData();
      // All deletions share one transaction, so a failure rolls back every row deleted so far.
      connection = mDriveStatements.beginTransaction();
      for (Container version : versionsToDelete)
      {
        deleteVersion(connection, requester, file, mailboxData, (int) version.getLong("version"), requestId);
      }

      // The remaining versions are read on the same connection before commit, so the list reflects
      // the deletions.
      Iterator<Container> versions = mDriveStatements.getAllVersions(connection, file.getUuid()).iterator();
      mDriveStatements.commitAndClose(connection);
      Container responseContainer = new ContainerImpl();
      List<Container> versionsList = new ContainerListContainer();

      while (versions.hasNext())
      {
        Container nextVersion = versions.next();
        nextVersion.remove("compressed");
        nextVersion.remove("volumeId");
        versionsList.add(nextVersion);
      }

      responseContainer.putListContainer("versions", versionsList);
      responseContainer.putString("nodeId", file.toString());
      responseContainer.putString("type", "PurgeVersionsResponse");
      return responseContainer;
    }
    catch (SQLException e)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw new DriveDbException(e);
    }
    catch (DriveError e)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw e;
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Same as upload but with caller-given timestamps, so briefcase documents keep their original
   * dates.
   */
  @VisibleForTesting
  public DriveNodeId uploadFromBriefcase(
    DriveUser requester,
    @Nonnull DriveNodeId target,
    FileStreamReader stream,
    String name,
    MediaType mimeType,
    Optional<DriveRequestId> requestId,
    boolean isAutosave,
    DriveNameConflictStrategy nameConflictStrategy, long creationTimestampMs, long updatedTimestampMs
  )
      throws DriveError
  {
    return commonUpload(requester, target, stream, name, mimeType, requestId, isAutosave, nameConflictStrategy, creationTimestampMs, updatedTimestampMs);
  }

  /**
   * Shared body of both upload entry points: it checks rights and the target folder, writes the
   * node and version in a transaction, then fires a version list event and a NewContent event.
   */
  private DriveNodeId commonUpload(
    DriveUser requester,
    @Nonnull DriveNodeId target,
    FileStreamReader stream,
    String name,
    MediaType mimeType,
    Optional<DriveRequestId> requestId,
    boolean isAutosave,
    DriveNameConflictStrategy nameConflictStrategy,
    long creationTimestamp,
    long updatedTimestamp
  ) throws DriveError
  {
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("owner", target.getOwner().getUuid())
      .set("action", "upload")
      .freeze();

    DbHelper.DbConnection connection = null;
    try
    {
      ZELog.drive.debug("Uploading file " + name + " to " + target.toString());
      checkWritePermission(requester, target);
      // Unlike mkdir, an invalid name is not refused but normalized, so uploads with such
      // characters still succeed under a changed name.
      if(isFileNameInvalid(name))
      {
        String sanitizeFileName = DriveNameFormatter.normalizeNameForDrive(name);
        ZELog.drive.debug("Renamed " + name + " to " + sanitizeFileName + " to avoid invalid characters");
        name = sanitizeFileName;
      }
      // Fails with NoSuchDriveItem when the target folder is missing or in the trash.
      infoCheckDeletion(requester, target, 7);

      Mailbox mbox = mMailboxManager.getMailboxByAccount(target.getOwner().getAccount());
      MailboxData mailboxData = mMailboxManager.getMailboxByAccountId(target.getOwner().getUuid()).getMailboxData();
      long mailboxSize = mbox.getSize();

      // The mailbox size is read before the transaction and passed down for the quota check in
      // addVersion.
      connection = mDriveStatements.beginTransaction();
      Container uploadedNode = upload(connection, requester, target, mailboxSize, mailboxData, stream, name,
                                      mimeType, isAutosave, nameConflictStrategy, creationTimestamp, updatedTimestamp);
      // Events are fired only after commit, so listeners never see a node that is later rolled
      // back.
      mDriveStatements.commitAndClose(connection);

      // The version list is read after commit, outside the transaction; compressed and volumeId
      // are stripped before it is sent.
      CloseableIterator<Container> allFileVersions = new CloseableIteratorStub<>(
          mDriveStatements.getAllVersions(uploadedNode.getString("nodeId")).iterator()
      );
      Container listVersionsResponse = new ContainerImpl();
      listVersionsResponse.putString("type", "ListVersionsEvent");
      listVersionsResponse.putString("nodeId", uploadedNode.getString("nodeId"));
      List<Container> versionContainers = IteratorUtils.toList(allFileVersions);
      versionContainers.forEach(dbVersion -> {
        dbVersion.remove("compressed");
        dbVersion.remove("volumeId");
      });
      listVersionsResponse.putListContainer("versions", versionContainers);

      DriveNodeId node = new DriveNodeId(target.getOwner(), uploadedNode.getString("nodeId"));
      // Two events go out: the version list for viewers of the node and the new content tagged
      // with the caller's request id.
      mDriveObserverManager.fireEvent(Optional.of(node), Optional.empty(), listVersionsResponse, DriveEventType.Info);
      mDriveObserverManager.fireEvent(Optional.of(node), requestId, uploadedNode, DriveEventType.NewContent);
      return node;
    }
    catch (DriveError e)
    {
      ZELog.drive.err("Uploading file " + name + " to " + target.toString() + " failed");
      ZELog.drive.crit(ZEUtils.exceptionToString(e));
      mDriveStatements.rollbackAndClose(connection);
      throw e;
    }
    catch (SQLException e)
    {
      ZELog.drive.err("Uploading file " + name + " to " + target.toString() + " failed");
      ZELog.drive.crit(ZEUtils.exceptionToString(e));
      mDriveStatements.rollbackAndClose(connection);
      throw new DriveDbException(e);
    }
    finally
    {
      CurrentZeLogContext.end();
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Creates the file node, or resolves a name clash, and adds the uploaded stream as a version on
   * the given connection; returns the node container used as the event payload.
   */
  private Container upload(
    DbHelper.DbConnection connection,
    DriveUser requester,
    @Nonnull DriveNodeId target,
    long userMailboxSize,
    MailboxData userMailboxData,
    FileStreamReader stream,
    String name,
    MediaType mimeType,
    boolean isAutosave,
    DriveNameConflictStrategy nameConflictStrategy,
    long creationTimestamp,
    long updatedTimestamp
  ) throws DriveError, SQLException
  {
    // A fresh uuid is proposed; addNode returns the uuid actually stored.
    String uuid = UUID.randomUUID().toString();
    Account account = target.getOwner().getAccount();

    StoreAccessor store = mDriveStoreProvider.get(connection, target, Optional.empty());
    try
    {
      // create node entry
      uuid = mDriveStatements.addNode(
        connection,
        target.getOwner().getUuid(),
        uuid,
        target.getUuid(),
        name,
        "",
        DriveNodeType.File.toShort(),
        DriveIndexStatus.NOT_INDEXED.toCode(),
        creationTimestamp,
        updatedTimestamp,
        false,
        requester.getUuid(),
        requester.getUuid()
      );
    }
    catch(DriveNameAlreadyExists err)
    {
      // The clash is resolved only when an existing node with version and nodeId is found, that is
      // an existing file; a folder of that name rethrows the error.
      Container existingNode = mDriveStatements.getNodeByName(connection, target.getOwner(), target.getUuid(), name);
      if(existingNode == null || !existingNode.has("version") || !existingNode.has("nodeId"))
      {
        throw err;
      }
      uuid = existingNode.getString("nodeId");

      // AddVersion and Override continue below using the existing node's uuid; Override later
      // replaces all of its versions.
      switch(nameConflictStrategy)
      {
        case AddVersion:
        case Override:
          break;

        case Skip:
          // Skip returns the existing node unchanged and the stream is never read.
          return existingNode;

        case Rename:
          // Rename retries with the next numbered name on the same connection until an insert
          // succeeds.
          return upload(connection, requester, target, userMailboxSize, userMailboxData, stream,
                        FilenameConflictResolver.increamentFileName(name), mimeType, isAutosave,
                        nameConflictStrategy, creationTimestamp, updatedTimestamp);

        case Error:
        default:
          throw err;
      }
    }

    // add data
    DriveNodeId nodeId = new DriveNodeId(target.getOwner(), uuid);
    // Only Override replaces all earlier versions; AddVersion, a fresh node and other strategies
    // append or reuse an autosave slot.
    Container uploadNode = addVersion(
      connection,
      account,
      userMailboxSize,
      userMailboxData,
      store,
      requester,
      nodeId,
      stream,
      mimeType,
      updatedTimestamp,
      isAutosave,
      (nameConflictStrategy == DriveNameConflictStrategy.Override),
      false,
      false
    );
    // completed
    uploadNode.putString("parentNodeId", target.getUuid());
    uploadNode.putString("name", name);
    uploadNode.putBoolean("deleted", false);
    uploadNode.putString("ownerId", target.getOwner().getUuid());
    uploadNode.putString("creatorId", requester.getUuid());
    uploadNode.putBoolean("shared", false);
    uploadNode.putBoolean("linked", false);

    ZELog.drive.debug("Uploaded file " + name + " to " + target.toString() + " successful");
    return uploadNode;
  }

  /**
   * Writes a version row and then the blob, and checks size and quota on the bytes actually
   * written; returns the version details. Any failure after the row is written deletes the blob
   * again and leaves rollback of the row to the caller's transaction.
   */
  private Container addVersion(
    DbHelper.DbConnection connection,
    Account account,
    long mailboxSize,
    MailboxData userMailboxData,
    StoreAccessor store,
    DriveUser requester,
    @Nonnull DriveNodeId file,
    FileStreamReader stream,
    MediaType mimeType,
    long versionTimestamp,
    boolean autosave,
    boolean override,
    boolean keepForever,
    boolean ignoreAutosaveOverwrite
  )
    throws DriveError, SQLException
  {
    // A second addVersion on the same file in this process fails while the first is creating its
    // version row.
    if(!mVersionLock.add(file.getUuid()))
    {
      throw new DriveConcurrentFileEditError(file);
    }

    List<Container> versionsToOverride = new ArrayList<>();
    long gainedSize = 0;
    int version;
    try
    {
      // Override deletes every version row and credits their sizes to the quota check; the new
      // version restarts at 1.
      if(override)
      {
        versionsToOverride = mDriveStatements.getAllVersions(connection, file.getUuid());

        for(Container node : versionsToOverride)
        {
          mDriveStatements.deleteVersion(connection, file.getUuid(), node.getInt("version"));
          gainedSize += node.getLong("size");
        }

        version = 1;
      }
      else
      {
        // overwrite autosave version if already present
        Container current_info = mDriveStatements.getNode(connection, file.getOwner().getUuid(), file.getUuid(), Optional.empty(), Optional.empty());

        // An autosave current version is replaced in place: its row is deleted and its number
        // reused, so repeated autosaves do not pile up versions, unless ignoreAutosaveOverwrite is
        // set.
        if(!ignoreAutosaveOverwrite && current_info.optBoolean("isAutosave", false))
        {
          version = current_info.getInt("version");
          mDriveStatements.deleteVersion(connection, file.getUuid(), version);
          gainedSize += current_info.getLong("size");
        }
        else
        {
          // Otherwise the next number is current plus one, and 1 for a node with no version yet.
          version = current_info.optInt("version", 0) + 1;
        }
      }

      // Size -1 and an empty digest are placeholders until the blob is written and the row is
      // updated below.
      mDriveStatements.addFileVersion(
          connection,
          file.getUuid(),
          version,
          mimeType.toString(),
          -1,
          "",
          BlobCompression.NO_COMPRESSION.toShort(),
          requester.getUuid(),
          versionTimestamp,
          store.getVolumeId(),
          autosave,
          keepForever
      );
    }
    finally
    {
      mVersionLock.remove(file.getUuid());
    }

    // add data to store
    BlobCompression compression = BlobCompression.NO_COMPRESSION;
    WriteInfo writeInfo;
    try
    {
      // Trimming runs after the new row exists, so the new version counts toward the limit.
      removeExcessiveVersionsForFile(connection, userMailboxData, requester, file);

      // add copy data to store
      ZELog.drive.info(MessageFormat.format("[requester={0}] - Uploading the node {1} via powerstore", requester.getName(), file.getUuid()));
      long startTimestamp = mClock.now();
      // The blob is stored under file uuid and version number; syncAndGet waits for the write to
      // finish and returns its size and digest.
      writeInfo = store.copy(
          stream,
          MailboxData.empty(),
          DriveItemData.of(file.getUuid(), version),
          -1
      ).syncAndGet();
      ZELog.drive.info(MessageFormat.format("[requester={0}] - Finished to upload the node {1} (written bytes: {2}) via powerstore in {3} ms",
                                            requester.getName(),
                                            file.getUuid(),
                                            writeInfo.getWrittenLength(),
                                            (mClock.now() - startTimestamp)));

      Container capabilities = requester.getCapabilities();
      long maxFileSize = capabilities.getLong("maxFileSize");
      // The size limit is checked on the uncompressed length; a maxFileSize of zero or less means
      // no limit.
      if(maxFileSize > 0 && writeInfo.getLengthBeforeCompression() > maxFileSize)
      {
        throw new DriveFileSizeExceeded(maxFileSize);
      }

      long quota = account.getMailQuota();
      // Example: quota 1000, mailbox 900, 50 freed by override or a replaced autosave allows up to
      // 150 bytes; a quota of zero or less means unlimited.
      if(quota > 0 && writeInfo.getLengthBeforeCompression() > (quota - mailboxSize + gainedSize))
      {
        throw new DriveQuotaExceededError(account);
      }

      // Compression is decided by the store and recorded so readers know how to decode the blob.
      compression = writeInfo.isCompressed() ? BlobCompression.GZIP : BlobCompression.NO_COMPRESSION;
      // update digest and size
      HashMap<String, Object> updateParamsMap = new HashMap<>();
      updateParamsMap.put("size", writeInfo.getLengthBeforeCompression());
      updateParamsMap.put("digest", writeInfo.getDigest("SHA-384"));
      updateParamsMap.put("compressed", compression.toShort());
      updateParamsMap.put("mime_type", mimeType.toString());
      mDriveStatements.updateFileVersion(connection, file.getUuid(), version, updateParamsMap);

        // cleanup old revisions
        for(Container versionToOverride : versionsToOverride)
        {
          // Old blobs of overridden versions are removed only after the new row is updated; the
          // blob with the same number as the new version is skipped because it now holds the new
          // content.
          if(versionToOverride.getInt("version") != version)
          {
            mDriveStoreProvider.get(versionToOverride.getString("volumeId")).delete(
                new MailboxData(file.getOwner().getUuid()),
                DriveItemData.of(file.getUuid(), versionToOverride.getInt("version"))
            ).syncAndGet();
          }
        }
    }
    catch(Exception e)
    {
      // The blob just written is deleted on any failure, so a rolled-back row leaves no orphaned
      // content; a failure here is only logged.
      try
      {
        store.delete(new MailboxData(file.getOwner().getUuid()), DriveItemData.of(file.getUuid(), version))
             .syncAndGet();
      }
      catch(Exception ex)
      {
        ZELog.drive.warn(ZEUtils.exceptionToString(ex));
      }
      // The original exception is rethrown as is, except a VfsError, which is wrapped in
      // DriveException.
      try
      {
        throw e;
      }
      catch(VfsError vfsError)
      {
        throw new DriveException(vfsError);
      }
    }

    Container container = new ContainerImpl();
    container.putString("nodeId", file.getUuid());
    container.putString("ownerId", file.getOwner().getUuid());
    container.putString("nodeType", DriveNodeType.File.toString().toLowerCase());
    container.putLong("version", version);
    container.putLong("size", writeInfo.getLengthBeforeCompression());
    container.putString("mimeType", mimeType.toString());
    container.putString("digest", writeInfo.getDigest("SHA-384"));
    container.putString("compressed", compression.name());
    container.putLong("indexStatus", DriveIndexStatus.NOT_INDEXED.toCode());
    container.putString("lastUpdateEditorId", requester.getUuid());
    container.putLong("lastUpdate", versionTimestamp);
    container.putString("volumeId", store.getVolumeId());
    return container;
  }

  /**
   * Adds a version to an existing, non-deleted file in its own transaction and fires the version
   * list and NewContent events after commit.
   */
  @Override
  public DriveNodeId addVersion(
    DriveUser requester,
    @Nonnull DriveNodeId file,
    FileStreamReader stream,
    MediaType mimeType,
    Optional<DriveRequestId> requestId,
    boolean autosave,
    boolean keepForever,
    boolean ignoreAutosaveOverwrite
  ) throws DriveError
  {
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Starting to upload a new version of node {1}",  requester.getName(), file.getUuid()));
    CurrentZeLogContext
      .begin()
      .set("requester", requester.getUuid())
      .set("owner", file.getOwner().getUuid())
      .set("action", "addVersion")
      .freeze();

    try
    {
      ZELog.drive.debug("Uploading new file version to " + file.toString());
      checkWritePermission(requester, file);
      // The current node info is needed to pick the store of its current version.
      Container node = infoCheckDeletion(requester, file, 7);

      try
      {
        Mailbox mbox = mMailboxManager.getMailboxByAccount(file.getOwner().getAccount());
        MailboxData mailboxData = mMailboxManager.getMailboxByAccountId(file.getOwner().getUuid()).getMailboxData();
        Account account = mbox.getAccount();
        long mailboxSize = mbox.getSize();


        DriveNodeId newNodeId;
        Container container;
        DbHelper.DbConnection connection = mDriveStatements.beginTransaction();
        try
        {
          // The store is chosen from the file and its current version number.
          StoreAccessor store = mDriveStoreProvider.get(connection, file, Optional.of(node.getInt("version")));
          newNodeId = new DriveNodeId(file.getOwner(), file.getUuid());
          container = addVersion(
            connection,
            account,
            mailboxSize,
            mailboxData,
            store,
            requester,
            newNodeId,
            stream,
            mimeType,
            mClock.now(),
            autosave,
            false,
            keepForever,
            ignoreAutosaveOverwrite
          );
          // Any exception rolls the transaction back; drive errors pass through unchanged and
          // others are wrapped.
          connection.commitAndClose();
        }
        catch (Exception ex)
        {
          ZELog.drive.err("Uploading new file version to " + file.toString() + ": " + ZEUtils.exceptionToString(ex));
          connection.rollbackAndClose();
          if (ex instanceof DriveError)
          {
            throw (DriveError) ex;
          }
          throw new DriveException(ex);
        }
        // The version list is read after commit so it includes the new version; nodeId here is the
        // full id string, unlike commonUpload which sends the bare uuid.
        CloseableIterator<Container> allFileVersions = new CloseableIteratorStub<>(
            mDriveStatements.getAllVersions(file.getUuid()).iterator()
        );
        Container listVersionsResponse = new ContainerImpl();
        listVersionsResponse.putString("type", "ListVersionsEvent");
        listVersionsResponse.putString("nodeId", file.toString());
        List<Container> versionContainers = IteratorUtils.toList(allFileVersions);
        versionContainers.forEach(dbVersion -> {
          dbVersion.remove("compressed");
          dbVersion.remove("volumeId");
        });
        listVersionsResponse.putListContainer("versions", versionContainers);
        mDriveObserverManager.fireEvent(Optional.of(file), Optional.empty(), listVersionsResponse, DriveEventType.Info);
        mDriveObserverManager.fireEvent(Optional.of(file), requestId, container, DriveEventType.NewContent);
        return newNodeId;
      }
      catch (DriveError ex)
      {
        throw ex;
      }
      catch (Exception e)
      {
        ZELog.drive.err("Uploading new file version to " + file.toString() + " failed");
        throw new DriveException(e);
      }
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Restores an old version by adding its content as a new version, so the old one stays and
   * becomes the current content; the current version itself cannot be restored.
   */
  @Override
  public Container restoreVersionAsCurrent(DriveUser requester, @Nonnull DriveNodeId target, int version, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError
  {
    if(apiVersion < 8)
    {
      throw new DriveError(SeverityLevel.ERROR, ErrorCodes.UNSUPPORTED_API_CALL);
    }
    checkWritePermission(requester, target);
    try
    {
      Container oldVersion = mDriveStatements.getFileVersionDetails(target.getUuid(), version);
      Container currentNode = info(requester, target, Optional.empty(), apiVersion, requestId);
      int currentVersion = currentNode.getInt("version");
      // Restoring the current version would only duplicate it, so it is refused.
      if(version == currentVersion)
      {
        throw new DriveException("The current version can't be restored");
      }
      String volumeId = oldVersion.getString("volumeId");
      StoreAccessor driveStore = mDriveStoreProvider.get(volumeId);
      MailboxData mailboxData = mMailboxManager.getMailboxByAccountId(target.getOwner().getUuid()).getMailboxData();
      // The old blob is read from the store of its own volume and decoded with the compression
      // recorded for that version, defaulting to none.
      FileStreamReader oldContent = driveStore.cachedContent(
          mailboxData, DriveItemData.of(target.getUuid(), version),
          BlobCompression.fromName(
              oldVersion.optString("compressed", BlobCompression.NO_COMPRESSION.name())
          )
      );
      try
      {
        // The restored copy is never autosave or keepForever and bypasses autosave replacement, so
        // a current autosave version is kept and the restore gets the next number.
        addVersion(requester, target, oldContent, MediaType.parse(oldVersion.getString("mimeType")), requestId, false, false, true);
      }
      finally
      {
        VfsUtils.closeQuietly(oldContent);
      }
      // The returned list goes through getAllVersions, which checks read access again and needs
      // apiVersion 8 or more.
      CloseableIterator<Container> allVersions = getAllVersions(requester, target, apiVersion, requestId);
      List<Container> versionsContainer = new ContainerListContainer();
      while (allVersions.hasNext())
      {
        Container nextVersion = allVersions.next();
        nextVersion.remove("compressed");
        nextVersion.remove("volumeId");
        versionsContainer.add(nextVersion);
      }

      Container response = new ContainerImpl();
      response.putString("type", "RestoreVersionResponse");
      response.putString("nodeId", target.toString());
      if(requestId.hasValue())
      {
        response.putString("requestId", requestId.getValue().getRequestId());
      }
      response.putList("versions", new ContainerListContainer(versionsContainer));
      return response;
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
    catch (VfsError e)
    {
      throw new DriveException(e);
    }
  }

  /**
   * Deletes one version in its own transaction after a delete-right check; the newest version
   * cannot be deleted.
   */
  @Override
  public void deleteVersion(DriveUser requester, @Nonnull DriveNodeId file, int version, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError
  {
    if(apiVersion < 8)
    {
      throw new DriveError(SeverityLevel.ERROR, ErrorCodes.UNSUPPORTED_API_CALL);
    }

    checkDeletePermission(requester, file);

    DbHelper.DbConnection connection = null;
    try
    {
      MailboxData mailboxData = mMailboxManager.getMailboxByAccountId(file.getOwner().getUuid()).getMailboxData();
      // The mailbox data is fetched before the transaction starts.
      connection = mDriveStatements.beginTransaction();
      deleteVersion(connection, requester, file, mailboxData, version, requestId);
      mDriveStatements.commitAndClose(connection);
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
    catch (DriveError e)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw e;
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Deletes one version row and its blob on the given connection; the newest version is refused
   * and a number that does not exist does nothing.
   */
  private void deleteVersion (
    DbHelper.DbConnection connection,
    DriveUser requester,
    @Nonnull DriveNodeId file,
    MailboxData userMailboxData,
    int    version,
    Optional<DriveRequestId> requestId
  )
      throws DriveError
  {
    try
    {
      List<Container> versionList = mDriveStatements.getAllVersions(connection, file.getUuid())
                                                    .stream()
                                                    .sorted((v1, v2) -> (int)(v2.getLong("version") - v1.getLong("version")))
                                                    .collect(Collectors.toList());

      // The list is sorted newest first, so index 0 is the current version.
      if(versionList.get(0).getLong("version") == version)
      {
        throw new DriveException("Cannot delete current version");
      }

      // The matching row is needed for its volumeId, which tells which store holds the blob.
      java.util.Optional<Container> versionToDelete = versionList
          .parallelStream()
          .filter(v -> v.getLong("version") == version)
          .findFirst();

      // The row is deleted before the blob.
      if(versionToDelete.isPresent())
      {
        mDriveStatements.deleteVersion(connection, file.getUuid(), version);
        mDriveStoreProvider.get(versionToDelete.get().getString("volumeId"))
                           .delete(userMailboxData, DriveItemData.of(file.getUuid(), version));
        ZELog.drive.info("Deleted version " + version + " for file " + file.getUuid());
      }
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * Updates the columns given in parameterMap for one version after a write check and returns the
   * version as stored afterwards.
   */
  @Override
  public Container updateVersion(
    DriveUser requester,
    @Nonnull DriveNodeId nodeId,
    int version,
    Map<String, Object> parameterMap,
    int apiVersion,
    Optional<DriveRequestId> driveRequestId
  ) throws DriveError
  {
    if(apiVersion < 8)
    {
      throw new DriveError(SeverityLevel.ERROR, ErrorCodes.UNSUPPORTED_API_CALL);
    }
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Starting to upload the version {1} of node {2}",  requester.getName(), version, nodeId.getUuid()));
    checkWritePermission(requester, nodeId);
    try
    {
      mDriveStatements.updateFileVersion(nodeId.getUuid(), version, parameterMap);
      return mDriveStatements.getFileVersionDetails(nodeId.getUuid(), version);
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * Returns all versions of a node after a read check; calls with apiVersion below 8 are rejected.
   */
  @Override
  public CloseableIterator<Container> getAllVersions(DriveUser driveUser, @Nonnull DriveNodeId nodeId, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError
  {
    if(apiVersion < 8)
    {
      throw new DriveError(SeverityLevel.ERROR, ErrorCodes.UNSUPPORTED_API_CALL);
    }
    checkReadPermission(driveUser, nodeId);
    try
    {
      return new CloseableIteratorStub<>(mDriveStatements.getAllVersions(nodeId.getUuid()).iterator());
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * Trims one excess version of a file in its own transaction, after a delete-right check.
   */
  @Override
  public void removeExcessiveVersionsForFile (DriveUser requester, @Nonnull DriveNodeId file) throws DriveError
  {
    DbHelper.DbConnection connection = null;
    checkDeletePermission(requester, file);
    try
    {
      MailboxData mailboxData = mMailboxManager.getMailboxByAccountId(file.getOwner().getUuid()).getMailboxData();
      connection = mDriveStatements.beginTransaction();
      removeExcessiveVersionsForFile(connection, mailboxData, requester, file);
      mDriveStatements.commitAndClose(connection);
    }
    catch (SQLException e)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw new DriveDbException(e);
    }
    catch (DriveError e)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw e;
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Deletes versions beyond the requester's configured maximum across all their files; a maximum
   * of 0 disables trimming and an unknown account does nothing.
   */
  @Override
  public void removeExcessiveVersions(DriveUser requester) throws DriveError
  {
    try
    {
      Account account = mProvisioning.getAccountById(requester.getUuid());
      if(account != null)
      {
        // The limit comes from the account config as a Long; every later deletion runs in its own
        // transaction through the public deleteVersion.
        long maxVersions = (Long) mAccountConfig.getValue(account, mAttributeList.driveMaxVersionNumber);
        if(maxVersions != 0)
        {
          Iterator<Container> allExcessRevisions = mDriveStatements.getAllExcessVersions(requester.getUuid(), maxVersions);
          while (allExcessRevisions.hasNext())
          {
            Container currentRevision = allExcessRevisions.next();
            DriveNodeId toBeDeleted = DriveNodeId.fromString(
                requester.getUuid(),
                currentRevision.getString("nodeId"),
                mDriveUserFactory
            );
            checkDeletePermission(requester, toBeDeleted);
            // Api version 10 is passed so the apiVersion check in deleteVersion passes; the newest
            // version of each file is still refused there.
            deleteVersion(requester, toBeDeleted, (int) currentRevision.getLong("version"), 10, Optional.empty());
          }
        }
      }
    }
    catch (SQLException e)
    {
      throw new DriveException(e);
    }
  }

  /**
   * Deletes at most one version per call: the oldest version not marked keepForever, when there
   * are more such versions than the configured maximum.
   */
  private void removeExcessiveVersionsForFile(
    DbHelper.DbConnection connection,
    MailboxData userMailboxData,
    DriveUser requester,
    @Nonnull DriveNodeId file
  )
      throws DriveError {
    // The limit comes from the requester's account, not the file owner's; an unknown requester
    // skips trimming.
    Account requesterAccount = mProvisioning.getAccountById(requester.getUuid());
    if (requesterAccount == null) {
      return;
    }
    try {
      // A limit of 0 disables trimming.
      Long maxVersionsNumber =
          (Long) mAccountConfig.getValue(requesterAccount, mAttributeList.driveMaxVersionNumber);
      if (maxVersionsNumber != 0) {
        List<Container> versions = mDriveStatements.getAllVersions(connection, file.getUuid())
                                                   .stream()
                                                   .sorted((v1, v2) ->
                                                     (int)(v1.getLong("version") - v2.getLong("version"))
                                                   )
                                                   .filter(v -> !v.getBoolean("keepForever"))
                                                   .collect(Collectors.toList());

        // Example: limit 3 and versions 1 to 4 without keepForever, 4 just added, gives 4 > 3 and
        // deletes version 1; with versions 1 to 5 still only 1 is deleted in this call.
        if (versions.size() > maxVersionsNumber) {
          // The list is sorted oldest first, so the last entry is the newest and is never chosen.
          long currentVersion = versions.get(versions.size() - 1).getLong("version");
          java.util.Optional<Container> deletableVersion = versions
              .stream()
              .filter(v -> v.getLong("version") != currentVersion)
              .findFirst();

          if (deletableVersion.isPresent()) {
            deleteVersion(
                connection,
                requester,
                file,
                userMailboxData,
                (int) deletableVersion.get().getLong("version"),
                Optional.empty()
            );
          }
        }
      }
    } catch (SQLException e) {
      throw new DriveDbException(e);
    }
  }

  /**
   * Deletes versions older than the requester's configured retention days, each in its own
   * transaction; 0 days disables it and an unknown account does nothing.
   */
  @Override
  public void removeExpiredVersions(DriveUser requester) throws DriveError
  {
    try
    {
      Account account = mProvisioning.getAccountById(requester.getUuid());
      if(account != null)
      {
        long retentionDays = (Long) mAccountConfig.getValue(account, mAttributeList.driveMaxVersionRetentionDays);
        if(retentionDays != 0)
        {
          Iterator<Container> allExpiredRevisions = mDriveStatements.getAllExpiredVersions(requester.getUuid(), retentionDays);
          while (allExpiredRevisions.hasNext())
          {
            Container currentRevision = allExpiredRevisions.next();
            DriveNodeId toBeDeleted = DriveNodeId.fromString(
                requester.getUuid(),
                currentRevision.getString("nodeId"),
                mDriveUserFactory
            );
            checkDeletePermission(requester, toBeDeleted);
            deleteVersion(requester, toBeDeleted, (int) currentRevision.getLong("version"), 10, Optional.empty());
          }
        }
      }
    }
    catch (SQLException e)
    {
      throw new DriveException(e);
    }
  }

  /**
   * Returns node info with the requester's encoded ACL added; a missing or empty result throws
   * NoSuchDriveItem.
   */
  @Nonnull
  @Override
  public Container info(DriveShareTarget requester, @Nonnull DriveNodeId itemId, Optional<Integer> version, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError
  {
    Container container = getItemInfo(requester, itemId, version, apiVersion);
    if(container != null && !container.isEmpty())
    {
      container.putLong("acl", mDriveAclManager.getAcl(requester, itemId).encode());
      return container;
    }
    throw new NoSuchDriveItem(itemId);
  }

  /**
   * Returns node info for nodes that exist and are not flagged deleted, without adding the ACL;
   * used before writing into or changing a node.
   */
  @Nonnull
  private Container infoCheckDeletion(DriveUser requester, @Nonnull DriveNodeId itemId, int apiVersion) throws DriveError
  {
    Container container = getItemInfo(requester, itemId, Optional.empty(), apiVersion);
    if (container != null && !container.optBoolean("deleted", false))
    {
      return container;
    }
    throw new NoSuchDriveItem(itemId);
  }

  /**
   * Looks up the file node stored for a chat conversation and message and returns its info; the
   * node is assumed to belong to owner.
   */
  @Override
  public Container getChatAttachmentInfo(DriveUser requester, DriveZimbraAccount owner, String conversationId, String messageId, int apiVersion) throws DriveError
  {
    try
    {
      // Retrieve `nodeId` for the given conversation and message columns
      Optional<String> optNodeId = mDriveStatements.getFileChatAttachment(conversationId, messageId);
      if(!optNodeId.hasValue()) {
        throw new NoSuchChatAttachmentItem(conversationId, messageId);
      }

      // Create the `DriveNodeId`
      DriveNodeId nodeId = DriveNodeId.fromString(
          owner.getUuid(),
          optNodeId.get(),
          mDriveUserFactory
      );

      // Return the node info
      return getItemInfo(requester, nodeId, Optional.empty(), /* apiVersion */ 10);
    }
    catch (SQLException exception)
    {
      throw new DriveDbException(exception);
    }

  }

  /**
   * Renames or re-describes a node after a write check and fires an Update with the resulting
   * fields; requests without name or description change nothing and return an empty container.
   */
  @Override
  public Container updateInfo(DriveUser requester, @Nonnull DriveNodeId itemId, Container request, Optional<DriveRequestId> requestId) throws DriveError
  {
    CurrentZeLogContext.begin()
                       .set("requester", requester.getUuid())
                       .set("owner", itemId.getOwner().getUuid())
                       .set("action", "updateIndo")
                       .freeze();

    try
    {
      ZELog.drive.debug("Update node info " + itemId.toString() + " " + request.toJsonString());
      checkWritePermission(requester, itemId);

      Container info = infoCheckDeletion(requester, itemId, 7);
      // Only name and description are applied; other request keys are ignored.
      if(request.has("name") || request.has("description"))
      {
        Container update = new ContainerImpl();
        update.putString("nodeId", itemId.getUuid());
        update.putString("ownerId", itemId.getOwner().getUuid());
        update.putString("nodeType", info.getString("nodeType"));
        update.putLong("indexStatus", info.getInt("indexStatus"));

        // The update container is filled from the request where given and from the current info
        // otherwise, so the event carries the full new state.
        DbHelper.DbConnection connection = null;
        try
        {
          Optional<String> name = Optional.empty();
          if(request.has("name"))
          {
            name = Optional.of(request.getString("name"));
            // Invalid names are refused here, unlike upload, which renames them.
            if(isFileNameInvalid(name.getValue()))
            {
              throw new DriveUnsupportedNameError(name.getValue());
            }
            update.putString("name", name.getValue());
          }
          else
          {
            update.putString("name", info.getString("name"));
          }

          Optional<String> description = Optional.empty();
          if(request.has("description"))
          {
            description = Optional.of(request.getString("description"));
            update.putString("description", description.getValue());
          }
          else
          {
            update.putString("description", info.getString("description"));
          }

          if(info.has("size"))
          {
            update.putLong("size", info.getLong("size"));
          }
          if(info.has("mimeType"))
          {
            update.putString("mimeType", info.getString("mimeType"));
          }

          connection = mDriveStatements.beginTransaction();
          mDriveStatements.updateNodeInfo (connection, itemId.getUuid(), name, description, Optional.of(requester.getUuid()), Optional.empty(), Optional.empty());

          Container currentNode = mDriveStatements.getNode(connection, itemId.getOwner().getUuid(), itemId.getUuid(), Optional.empty(), Optional.empty());
          // Renaming a file re-detects its MIME type from the new name and writes it to every
          // version; a name without a detectable type keeps the stored types.
          if(name.hasValue() && currentNode.has("nodeType") && currentNode.getString("nodeType").equals(DriveNodeType.File.toString().toLowerCase()))
          {
            List<Container> allVersions = mDriveStatements.getAllVersions(connection, itemId.getUuid());
            // Example: renaming a node to a name ending in .pdf sets each version to the type
            // detected for that extension.
            Optional<String> newMimeType = MimeUtils.detectMimeFromFileName(name.get());
            if(newMimeType.hasValue()) // update version mime type
            {
              for(Container version : allVersions)
              {
                HashMap<String, Object> updateMap = new HashMap<>();
                updateMap.put("MIME_TYPE", newMimeType.get());
                mDriveStatements.updateFileVersion(connection, itemId.getUuid(), (int)version.getLong("version"), updateMap);
              }
              update.putString("mimeType", newMimeType.get());
            }
          }

          // The event is fired after commit, so listeners never see a rename that was rolled back.
          mDriveStatements.commitAndClose(connection);

          mDriveObserverManager.fireEvent(Optional.of(itemId), Optional.empty(), update, DriveEventType.Update);
          return update;
        }
        catch(SQLIntegrityConstraintViolationException e)
        {
          mDriveStatements.rollbackAndClose(connection);
          // A unique-key violation is told apart from other constraint errors by the text at the
          // start of the message and reported as a name clash.
          if(e.getMessage().startsWith("integrity constraint violation: unique constraint or index violation"))
          {
            throw new DriveNameAlreadyExists(request.optString("name", itemId.toString()));
          }
          else
          {
            throw new DriveDbException(e);
          }
        }
        catch(SQLException e)
        {
          mDriveStatements.rollbackAndClose(connection);
          throw new DriveDbException(e);
        }
        finally
        {
          ZEUtils.closeQuietly(connection);
        }
      }
      // Nothing was requested, so nothing is written and no event is fired.
      return new ContainerImpl();
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Stores an email attachment as a new file in target; needs apiVersion 9 or more, and reads from
   * the given mailbox owner or else the requester's own mailbox.
   */
  @Override
  public DriveNodeId uploadEmailAttachmentAsNode(
    DriveUser driveUser,
    Optional<Account> mailboxOwner,
    int    messageId,
    String mimePartId,
    DriveNodeId target,
    int apiVersion,
    Optional<DriveRequestId> requestId
  )
      throws DriveError
  {
    if(apiVersion < 9)
    {
      throw new DriveError(SeverityLevel.ERROR, ErrorCodes.UNSUPPORTED_API_CALL);
    }
    try
    {
      Mailbox mailbox;
      // With no owner given, the requester's account must exist or assertAccountById fails.
      if (mailboxOwner.hasValue())
      {
        mailbox = mMailboxManager.getMailboxByAccountId(mailboxOwner.get().getId());
      }
      else
      {
        mailbox = mMailboxManager.getMailboxByAccount(mProvisioning.assertAccountById(driveUser.getUuid()));
      }

      OperationContext context = mailbox.newOperationContext();
      Message message           = mailbox.getMessageById(context, messageId);
      MimePart attachment       = Mime.getMimePart(message.getMimeMessage(), mimePartId);
      // A missing name falls back to "file" both for MIME detection and for the stored name.
      Optional<String> name = DriveUtils.composeAttachmentName(message, messageId, mimePartId);
      InputStreamReader inputStream = null;
      try
      {
        // The MIME type comes from the file name if it gives one, otherwise from the base type of
        // the attachment's Content-Type header.
        MediaType mimeType =
            MediaType.parse(MimeUtils.detectMimeFromFileNameOrDefault(
                name.orElse("file"),
                new ContentType(attachment.getContentType()).getBaseType()
            ));

        inputStream = mInputStreamReaderFactory.create(attachment.getInputStream ());
        // Uploading through the target's accessor with Rename means a clash with an existing name
        // creates a numbered copy.
        return mDriveAccessorProvider.get(target).upload(
            driveUser,
            target,
            inputStream,
            DriveNameFormatter.normalizeNameForDrive(name.orElse("file")),
            mimeType,
            Optional.empty(),
            false,
            DriveNameConflictStrategy.Rename
        );
      }
      finally
      {
        if(inputStream != null)
        {
          inputStream.close();
        }
      }
    }
    catch (DriveError e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new DriveException(e);
    }
  }

  /**
   * Returns a readable stream for a file version, or a zip builder for a folder or LocalStore
   * node; other types are rejected.
   */
  @Override
  public FileStreamReader content(DriveUser requester, @Nonnull DriveNodeId itemId, Optional<Integer> versionOpt) throws DriveError
  {
    Container container = info(requester, itemId, versionOpt, 7, Optional.empty());
    switch(DriveNodeType.fromString(container.getString("nodeType")))
    {
      case File:
        StoreAccessor store = mDriveStoreProvider.get(container.getString("volumeId"));
        // Without an explicit version, the node's current version is read.
        int version;
        if (versionOpt.hasValue())
        {
          version = versionOpt.getValue();
        }
        else
        {
          version = container.getInt("version");
        }
        try
        {
          ZELog.drive.info(MessageFormat.format("[requester={0}] - Starting to download the node {1} version {2}",
                                                requester.getName(),
                                                itemId.getUuid(),
                                                version));
          return store.cachedContent(
            MailboxData.empty(),
            DriveItemData.of(itemId.getUuid(), version),
            BlobCompression.fromName(container.optString("compressed", BlobCompression.NO_COMPRESSION.name()))
          );
        }
        catch(VfsError vfsError)
        {
          throw new DriveException(vfsError);
        }

      // Folders and LocalStore nodes are returned as a zip built on the fly for the requester.
      case Folder:
      case LocalStore:
        ZELog.drive.info(MessageFormat.format("[requester={0}] - Starting to download a zipped folder {1}",  requester.getName(), itemId.getUuid()));
        return mDriveZipOutputBuilderFactory.createZipOutputBuilder(requester, itemId);
      default:
        throw new DriveIOException("Unsupported content for " + itemId.toString());
    }
  }

  /**
   * Reads a node after a read check; for apiVersion 8 or more it adds the requester's version
   * limits to file nodes.
   */
  @Nullable
  private Container getItemInfo(DriveShareTarget requester, @Nonnull DriveNodeId itemId, Optional<Integer> version, int apiVersion) throws DriveError
  {
    checkReadPermission(requester, itemId);
    try
    {
      Container container = mDriveStatements.getNode(itemId.getOwner().getUuid(), itemId.getUuid(), version, Optional.of(requester.getUuid()));
      // The limits come from the requester's account, and are added only when that account exists
      // locally.
      if (apiVersion >= 8)
      {
        Account account = mProvisioning.getAccountById(requester.getUuid());
        if (account != null && container.getString("nodeType").equals("file"))
        {
          container.putLong("maxVersionNumber", (Long)mAccountConfig.getValue(account, mAttributeList.driveMaxVersionNumber));
          container.putLong("maxVersionRetentionTime", (Long)mAccountConfig.getValue(account, mAttributeList.driveMaxVersionRetentionDays));
        }
      }

      return container;
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * Runs a drive search: when the index service is up and the query has full-text parts, it
   * searches the index of each local involved user, loads the hits into a table on the connection,
   * and lets the database search join against them.
   */
  @Override
  public CloseableIterator<Container> search(
    DriveUser requester,
    DriveSearchQuery query,
    int size,
    Optional<DriveRequestId> requestId
  ) throws DriveError
  {
    List<ScoreDoc> luceneDocs = new ArrayList<>();
    DbHelper.DbConnection connection = null;
    try
    {
      // Without full-text parts or a running index service, the hit table stays empty and only the
      // database criteria apply.
      if(mDriveIndexService.isServiceRunning() && query.hasLuceneInteractions())
      {
        Set<DriveUser> localInvolvedUsers = mDriveAclManager.getLocalInvolvedUsers(requester);
        Account accountRequester = mProvisioning.getAccountById(requester.getUuid());
        // The requester's own index is searched only when the account lives on this server.
        if(accountRequester != null && mProvisioning.onLocalServer(accountRequester))
          localInvolvedUsers.add(requester);
        for(DriveUser user : localInvolvedUsers)
        {
          DriveIndexAccessor driveIndexAccessor = mDriveIndexAccessorFactory.createIndexAccessorFromDriveUser(user);
          IndexSearcher searcher = null;
          try
          {
            searcher = driveIndexAccessor.getIndexStore().openSearcher();
            TopDocs topDocs = driveIndexAccessor.search(searcher, query.toLuceneTokens());
            luceneDocs.addAll(topDocs.getScoreDocs());
          }
          catch (Exception e)
          {
            throw new DriveSearchException(e);
          }
          finally
          {
            ZEUtils.closeQuietly(searcher);
          }
        }
      }

      connection = mDriveStatements.beginTransaction();
      // The hit table is created on this connection, so the search below must run on the same one.
      mDriveStatements.createLuceneTable(connection);
      for(ScoreDoc doc : luceneDocs)
      {
        // Scores are stored as whole numbers by scaling: a score of 0.734 is stored as 73.
        mDriveStatements.addLucene(
          connection,
          doc.getDocument().get("node_id"),
          Math.round(doc.getScore() * 100)
        );
      }
      // Results are filtered by the requester's uuid and the uuids it inherits rights from.
      return new CloseableIteratorStub<>(
        mDriveStatements.search(connection, requester.getUuid(), requester.getInheritedUuids(), query, size, query.getSort())
      );
    }
    catch(SQLException ex)
    {
      throw new DriveDbException(ex);
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Activities are not supported by this accessor and always throw.
   */
  @Override
  public ContainerList<Container> activities(
    DriveUser requester,
    @Nonnull DriveNodeId itemId,
    Optional<DriveRequestId> requestId
  )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Null, empty, or containing any of the listed characters counts as invalid; for example "a:b"
   * is invalid.
   */
  private boolean isFileNameInvalid(String name)
  {
    return name == null || name.isEmpty() || Arrays.stream(sUNSUPPORTED_FILENAME_CHARS).anyMatch(name::contains);
  }

  /**
   * Returns the preview after a read check; when none exists it fires Missing_preview with the
   * node info and returns empty.
   */
  @Override
  public Optional<FileStreamReader> getPreview(DriveUser requester, @Nonnull DriveNodeId itemId) throws DriveError
  {
    ZELog.drive.info(MessageFormat.format("[requester={0}] - Starting to preview the node {1}",  requester.getName(), itemId.getUuid()));
    checkReadPermission(requester, itemId);

    try
    {
      return Optional.of(mDrivePreviewAccessor.getPreview(itemId));
    }
    catch(PreviewNotFound previewNotFound)
    {
      Container container = getItemInfo(requester, itemId, Optional.empty(), 7);
      mDriveObserverManager.fireEvent(Optional.of(itemId), Optional.empty(), container, DriveEventType.Missing_preview);
      ZELog.drive.debug("Fired " + DriveEventType.Missing_preview + " event");
      return Optional.empty();
    }
  }

  /* -------------------------- BACKUP -------------------------- */

  @Override
  public Optional<Container> dumpItemForBackup(@Nonnull DriveNodeId nodeId) throws DriveError
  {
    // Backup dumps and sequence lookups below only delegate to the backup statements.
    return mBackupStatements.dumpNodeId(nodeId);
  }

  @Override
  public Iterator<Container> dumpAllItemsForBackup(DriveUser owner, String sequence) throws DriveError
  {
    return mBackupStatements.dumpAllNodes(owner, sequence);
  }

  @Override
  public String getSequence(DriveUser owner) throws DriveDbException
  {
    return mBackupStatements.getSequence(owner);
  }

  @Override
  public Iterator<BackupItemId> tombstoneSince (DriveUser user, String sequence) throws DriveError
  {
    return mBackupStatements.tombstoneSince (user, sequence);
  }

  /**
   * Restores one node from a backup dump in a single transaction: clears its tombstone, optionally
   * finds or creates a parent folder, writes the rows, then copies each version's content into the
   * primary store and updates the version row.
   */
  @Override
  public void restoreItem(
    DriveUser user, Container container,
    DriveContentProvider driveContentProvider,
    boolean restoreLinks,
    boolean createFolderWhenMissing
  )
    throws DriveError
  {
    StoreAccessor store = mDriveStoreProvider.getPrimary();
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mDriveStatements.beginTransaction();
      // The tombstone is removed first so the restored node is not reported as deleted again.
      mDriveStatements.deleteTombstone(connection, container.getString("node_id"));
      // When the original parent is gone, the node is put in an UnknownFolder under LOCAL_ROOT,
      // created if needed.
      if(createFolderWhenMissing)
      {
        String folderId = null;
        try
        {
          Container folder = null;
          if(container.has("folder_id"))
          {
            folder = mDriveStatements.getNode(connection, user.getUuid(), container.getString("folder_id"), Optional.empty(), Optional.empty());
          }
          // A missing or empty original folder falls back to an existing UnknownFolder under
          // LOCAL_ROOT.
          if(folder == null || folder.isEmpty())
          {
            folder = mDriveStatements.getNodeByName(connection, user, "LOCAL_ROOT", "UnknownFolder");
          }
          // Lookups may return the id under nodeId or node_id, so both keys are accepted.
          if(folder != null && !folder.isEmpty())
          {
            if(folder.has("nodeId"))
            {
              folderId = folder.getString("nodeId");
            }
            else if(folder.has("node_id"))
            {
              folderId = folder.getString("node_id");
            }
          }
        }
        catch(Exception ignored){}

        // Any lookup failure leaves folderId null, which leads to creating UnknownFolder.
        if(folderId == null || folderId.isEmpty())
        {
          folderId = mDriveStatements
              .addDirectory(connection, user.getUuid(), "LOCAL_ROOT", "UnknownFolder", "", user.getUuid());
        }
        container.putString("folder_id", folderId);
      }
      // The callback registers each restored share with the cluster service; a cluster failure is
      // logged and the restore goes on.
      Collection<BackupStatements.WrittenVersionInfo> versions = mBackupStatements.restoreItem(
          connection,
          user,
          store.getVolumeId(),
          container,
          restoreLinks,
          new UpdateDistributedShareInfo() {
            @Override
            public void add(String target, String item) throws DriveError
            {
              try
              {
                mDriveClusterService.addShare(target, user.getUuid(), item);
              }
              catch (ClusterError clusterError)
              {
                ZELog.drive.warn(ZEUtils.exceptionToString(clusterError));
              }
            }
          }
      );

      // Content is written only for versions the backup statements report as written.
      for(BackupStatements.WrittenVersionInfo versionInfo : versions)
      {
        Optional<FileStreamReader> reader = driveContentProvider.read(
          versionInfo.getNodeUuid(),
          versionInfo.getVersion(),
          versionInfo.getDigest()
        );
        // A version with no content in the backup keeps its row and gets a warning.
        if(reader.hasValue())
        {
          try
          {
            WriteInfo writeInfo = store.copy(
                reader.get(),
                MailboxData.empty(),
                DriveItemData.of(versionInfo.getNodeUuid(), versionInfo.getVersion()),
                versionInfo.getSize()
            ).syncAndGet();
            Map<String, Object> updateParams = new HashMap<>();
            updateParams.put("volume_id", store.getVolumeId());
            updateParams.put("digest", writeInfo.getDigest("SHA-384"));
            updateParams.put("size", writeInfo.getLengthBeforeCompression());
            updateParams.put("compressed", (writeInfo.isCompressed() ? BlobCompression.GZIP : BlobCompression.NO_COMPRESSION).toShort());
            mDriveStatements.updateFileVersion(connection, versionInfo.getNodeUuid(), versionInfo.getVersion(), updateParams);
          }
          catch(VfsError err)
          {
            throw new DriveWriteError(err);
          }
          finally
          {
            VfsUtils.closeQuietly(reader.get());
          }
        }
        else
        {
          // The missing content is only logged; the transaction still commits.
          ZELog.backup.warn("Unable to find content file for version "+versionInfo.getVersion()+" for node "+versionInfo.getNodeUuid());
        }
      }
      mDriveStatements.commitAndClose(connection);
    }
    catch (SQLException e)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw new DriveDbException(e);
    }
    catch (DriveNameAlreadyExists ex)
    {
      mDriveStatements.rollbackAndClose(connection);
      ZELog.backup.info("Unable to restore item "+ex.getName()+", item already exists");
    }
    catch (Throwable t)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw new DriveException(t);
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Restores node rows from a dump like restoreItem but without copying any content; it always
   * resolves a parent folder and always restores links.
   */
  public void restoreItemSkipBlobs(
    DriveUser user,
    Container container
  )
      throws DriveError
  {
    StoreAccessor store = mDriveStoreProvider.getPrimary();
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mDriveStatements.beginTransaction();
      mDriveStatements.deleteTombstone(connection, container.getString("node_id"));
      String folderId = null;
      try
      {
        Container folder = null;
        if(container.has("folder_id"))
        {
          folder = mDriveStatements.getNode(connection, user.getUuid(), container.getString("folder_id"), Optional.empty(), Optional.empty());
        }
        if(folder == null || folder.isEmpty())
        {
          folder = mDriveStatements.getNodeByName(connection, user, "LOCAL_ROOT", "UnknownFolder");
        }
        if(folder != null && !folder.isEmpty())
        {
          if(folder.has("nodeId"))
          {
            folderId = folder.getString("nodeId");
          }
          else if(folder.has("node_id"))
          {
            folderId = folder.getString("node_id");
          }
        }
      }
      catch(Exception ignored){}

      if(folderId == null || folderId.isEmpty())
      {
        folderId = mDriveStatements
            .addDirectory(connection, user.getUuid(), "LOCAL_ROOT", "UnknownFolder", "", user.getUuid());
      }
      container.putString("folder_id", folderId);
      // The returned written-version list is not used here, since no content is copied.
      mBackupStatements.restoreItem(
          connection,
          user,
          store.getVolumeId(),
          container,
          true,
          (target, item) ->
          {
            try
            {
              mDriveClusterService.addShare(target, user.getUuid(), item);
            }
            catch (ClusterError clusterError)
            {
              ZELog.drive.warn(ZEUtils.exceptionToString(clusterError));
            }
          }
      );
      mDriveStatements.commitAndClose(connection);
    }
    catch (SQLException e)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw new DriveDbException(e);
    }
    catch (DriveNameAlreadyExists ex)
    {
      mDriveStatements.rollbackAndClose(connection);
      ZELog.backup.info("Unable to restore item "+ex.getName()+", item already exists");
    }
    catch (Throwable t)
    {
      mDriveStatements.rollbackAndClose(connection);
      throw new DriveException(t);
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }
  }

  /**
   * Tells whether a node is contained in a folder by walking the node path stored in the db.
   *
   * @return true if node is inside folder node, false otherwise
   */
  private boolean isNodeContainedInFolder(DriveNodeId nodeId, DriveNodeId folderId) throws SQLException
  {
    // The path is compared case-insensitively against the folder uuid; a database error is passed
    // on to the caller.
    Iterator<String> nodePath = mDriveStatements.getNodePath(nodeId.getUuid());
    while(nodePath.hasNext()) {
      if (folderId.getUuid().equalsIgnoreCase(nodePath.next()))
        return true;
    }
    return false;
  }

  /* -------------------------- RESTORE -------------------------- */

  public interface UpdateDistributedShareInfo
  {
    /**
     * Called by the backup statements for each share target and item restored, so the share can be
     * registered beyond this server.
     */
    void add(String target, String item) throws DriveError ;
  }
}
