/*
 * Declares the actions on the nodes of one owner. Permission queries take a DriveShareTarget, so a
 * group can be checked as well as a user. Actions done on someone's behalf take a DriveUser
 * requester. Many take an Optional DriveRequestId, and calls that shape their answer per client
 * take an int apiVersion. Every method of the accessor itself throws DriveError. Backup works as a
 * set: getSequence gives a sequence string; dumpAllItemsForBackup and tombstoneSince take one;
 * restoreItem writes a dumped container back, pulling content through a DriveContentProvider.
 */
package com.jalretia.modules.drive.accessor;

import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.search.DriveSearchQuery;
import com.jalretia.modules.drive.server.DriveACL;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.tika.mime.MediaType;
import org.openzal.zal.Account;

/**
 * Every drive action on the nodes of one owner. LocalDriveAccessor works on this server's
 * database and stores; RemoteDriveAccessor forwards the action to the server that holds the owner.
 */
public interface DriveAccessor
{
  /**
   * Gives the content of a version of a node while it is restored, when the caller holds it.
   */
  interface DriveContentProvider
  {
    /**
     * Returns empty when the caller does not hold that version, identified by node uuid, version
     * number and digest. Unlike the accessor, this may throw any Exception.
     */
    Optional<FileStreamReader> read(String nodeUuid, int version, String digest) throws Exception;
  }

  /**
   * The four can* checks and getACL take a share target, so a DriveZimbraGroup can be checked as
   * well as an account.
   */
  boolean canRead(DriveShareTarget user, DriveNodeId itemId) throws DriveError;

  boolean canDelete(DriveShareTarget user, DriveNodeId itemId) throws DriveError;

  boolean canWrite(DriveShareTarget user, DriveNodeId itemId) throws DriveError;

  boolean canShare(DriveShareTarget user, DriveNodeId itemId) throws DriveError;

  DriveACL getACL(DriveShareTarget user, DriveNodeId itemId) throws DriveError;

  /**
   * Returns the id of the new folder; the conflict strategy decides what happens when the name
   * already exists in the parent.
   */
  DriveNodeId mkdir(DriveUser requester, DriveNodeId parent, String name, String description, DriveNameConflictStrategy nameConflictStrategy, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * Both briefcase calls act on a target account that may differ from the requester, with options
   * passed as a container.
   */
  void importBriefcase(DriveUser requester, DriveZimbraAccount target, Container options, Optional<DriveRequestId> requestId) throws DriveError;

  void deleteBriefcase(DriveUser requester, DriveZimbraAccount target, Container options, Optional<DriveRequestId> requestId) throws DriveError;

  DriveNodeId copy(DriveUser requester, DriveNodeId source, DriveNodeId destination, Optional<DriveRequestId> requestId) throws DriveError;

  DriveNodeId move(DriveUser requester, DriveNodeId source, DriveNodeId destination, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * The Optional version selects a single version of the item.
   */
  void delete(DriveUser requester, DriveNodeId item, Optional<Integer> version, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * markForDeletion and removeMarkForDeletion are a pair that set and clear a mark on the item.
   */
  void markForDeletion(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError;

  void removeMarkForDeletion(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError;

  void star(DriveUser requester, DriveNodeId item, boolean star, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * Creates or updates the share of the target on the item with the given ACL, and returns a
   * container describing the result.
   */
  Container upsertShare(DriveUser requester, DriveShareTarget target, DriveNodeId item, DriveACL acl, Optional<DriveRequestId> requestId) throws DriveError;

  CloseableIterator<Container> getSharedWith(DriveNodeId item) throws DriveError;

  void removeShare(DriveUser requester, DriveShareTarget target, DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * Public links are tied to a DriveAnonymousUser; the password and the expiration are optional.
   */
  Container upsertLink(DriveUser requester, DriveAnonymousUser target, DriveNodeId item, boolean isPublic, Optional<String> password, Optional<Long> expiration, Optional<DriveRequestId> requestId) throws DriveError;

  Container getLink(DriveUser requester, DriveNodeId item, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * This overload finds the link from its anonymous user rather than from a node.
   */
  Container getLink(DriveUser requester, DriveAnonymousUser target, Optional<DriveRequestId> requestId) throws DriveError;

  void removeLink(DriveUser requester, DriveNodeId item, DriveAnonymousUser target, Optional<DriveRequestId> requestId) throws DriveError;

  Container countList(DriveUser requester, DriveNodeId item) throws DriveError;

  /**
   * Size and offset are optional, and results are ordered by the given SortBy keys in turn.
   */
  CloseableIterator<Container> list(DriveUser requester, DriveNodeId item, Optional<Integer> size, Optional<Integer> offset, Collection<SortBy> sortOpt, Optional<DriveRequestId> requestId) throws DriveError;

  CloseableIterator<Container> listRoots(DriveUser requester, DriveZimbraAccount owner, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * Returns the id of the stored file. DriveDocumentHandler passes isAutosave true and
   * DriveNameConflictStrategy.Rename here.
   */
  DriveNodeId upload(DriveUser requester, DriveNodeId target, FileStreamReader stream, String name, MediaType mimeType, Optional<DriveRequestId> requestId, boolean isAutosave, DriveNameConflictStrategy nameConflictStrategy) throws DriveError;

  Container purgeVersions(DriveUser requester, DriveNodeId file, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * Adds a new version to an existing file rather than creating a node; the three flags are passed
   * through to the implementation.
   */
  DriveNodeId addVersion(DriveUser requester, DriveNodeId file, FileStreamReader stream, MediaType mimeType, Optional<DriveRequestId> requestId, boolean autosave, boolean keepForever, boolean ignoreAutosaveOverwrite) throws DriveError;

  Container restoreVersionAsCurrent(DriveUser requester, DriveNodeId target, int version, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError;

  void deleteVersion(DriveUser requester, DriveNodeId file, int version, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * The version's changes arrive as a map of parameters.
   */
  Container updateVersion(DriveUser requester, DriveNodeId nodeId, int version, Map<String, Object> parameterMap, int apiVersion, Optional<DriveRequestId> driveRequestId) throws DriveError;

  CloseableIterator<Container> getAllVersions(DriveUser driveUser, DriveNodeId nodeId, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * Three cleanups: one for a single file, and two for all of a requester's files, one removing
   * excess versions and one removing expired ones.
   */
  void removeExcessiveVersionsForFile(DriveUser requester, DriveNodeId file) throws DriveError;

  void removeExcessiveVersions(DriveUser requester) throws DriveError;

  void removeExpiredVersions(DriveUser requester) throws DriveError;

  /**
   * Takes a share target as the requester, so information can be asked for by a target that is not
   * a DriveUser; the Optional version selects a single version.
   */
  Container info(DriveShareTarget requester, DriveNodeId itemId, Optional<Integer> version, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError;

  Container getChatAttachmentInfo(DriveUser requester, DriveZimbraAccount owner, String conversationId, String messageId, int apiVersion) throws DriveError;

  Container updateInfo(DriveUser requester, DriveNodeId itemId, Container request, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * Turns a message part, named by message id and MIME part id, into a node under target; the
   * mailbox owner is optional.
   */
  DriveNodeId uploadEmailAttachmentAsNode(DriveUser driveUser, Optional<Account> mailboxOwner, int messageId, String mimePartId, DriveNodeId target, int apiVersion, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * The Optional version selects which version's content is read.
   */
  FileStreamReader content(DriveUser requester, DriveNodeId itemId, Optional<Integer> versionOpt) throws DriveError;

  CloseableIterator<Container> search(DriveUser requester, DriveSearchQuery query, int size, Optional<DriveRequestId> requestId) throws DriveError;

  ContainerList<Container> activities(DriveUser requester, DriveNodeId itemId, Optional<DriveRequestId> requestId) throws DriveError;

  /**
   * Returns empty when the item has no preview to give.
   */
  Optional<FileStreamReader> getPreview(DriveUser requester, DriveNodeId itemId) throws DriveError;

  /**
   * Returns empty when the node gives nothing to back up.
   */
  Optional<Container> dumpItemForBackup(DriveNodeId nodeId) throws DriveError;

  Iterator<Container> dumpAllItemsForBackup(DriveUser owner, String sequence) throws DriveError;

  String getSequence(DriveUser owner) throws DriveError;

  Iterator<BackupItemId> tombstoneSince(DriveUser user, String sequence) throws DriveError;

  /**
   * The two flags control whether links are restored and whether a missing folder is created.
   */
  void restoreItem(DriveUser user, Container container, DriveContentProvider driveContentProvider, boolean restoreLinks, boolean createFolderWhenMissing) throws DriveError;
}
