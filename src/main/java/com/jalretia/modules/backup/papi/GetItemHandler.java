/*
 * Answers a backup query for one item of one account and returns its stored states as JSON. handle
 * reads the request parameters and picks the backup path, blob volume and a date mode. It resolves
 * the account to an id, then treats the item id first as a numeric mailbox item and, if that
 * yields nothing, as a drive item id; both attempts go through one BackupItemInterpreter. Mailbox
 * items are read with ZEBItem and described by addExtraData, getGrantInfo and getGrantee, while
 * drive items are read through a BackupItemVisitor over the backup store. Failures are collected
 * by a shared SingleExceptionReceiver and, like any other exception, encoded into the response.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidItemIdError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.UnableToFindAccountItemInPathError;
import com.jalretia.lib.Error.UnableToFindItemStateInDateError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBItem;
import com.jalretia.modules.backup.ZEBackupResourceManager;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.OnTimeDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.ExceptionReceiver;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.Appointment;
import org.openzal.zal.Contact;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Document;
import org.openzal.zal.Domain;
import org.openzal.zal.Flag;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.Note;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Tag;
import org.openzal.zal.Task;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Extends ZEPAPIHandler. handle keeps all per-request data in locals, so instance state is only
 * the injected collaborators and the server config read at construction.
 */
public class GetItemHandler extends ZEPAPIHandler
{
  private final Provisioning                       mProvisioning;
  private final LegacyBackupMetadataPathProvider mLegacyBackupMetadataPathProvider;
  private final ServerConfig                       mServerConfig;
  private final BackupHandlerHelper                mBackupHandlerHelper;
  /**
   * Date modes chosen from the date parameter: "last", "all", or anything else parsed as epoch
   * milliseconds. They steer only the mailbox-item path; the drive path uses the matching
   * DateSelector instead.
   */
  private static final int LAST     = 0;
  private static final int ALL      = 1;
  private static final int SPECIFIC = 2;

  @Inject
  public GetItemHandler(
      Provisioning provisioning,
      LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
      ConfigProvider configProvider,
      BackupHandlerHelper backupHandlerHelper)
  {
    mProvisioning = provisioning;
    mLegacyBackupMetadataPathProvider = legacyBackupMetadataPathProvider;
    // The config object is taken once here and reused by every request for the backup path, the
    // archiving flag and the blob volume.
    mServerConfig = configProvider.getServerConfig();
    mBackupHandlerHelper = backupHandlerHelper;
  }

  @Override
  @SuppressWarnings({"CastToConcreteClass", "OverlyComplexAnonymousInnerClass"})
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // The account can be given either by name or by id.
    String accountNameOrId = context.getParameter("account");
    String itemId = context.getParameter("itemId");
    // When true, each state that has a blob path also gets roughly its first 200 lines of content
    // in a "blob" field.
    Boolean dumpBlob = context.getBoolean("dumpBlob", false);

    final String backupPath;
    final String dateStr;
    final String blobsArchive;
    final ZxVFS backupBlobsVFS;
    Server localServer = mProvisioning.getLocalServer();
    // dataPath overrides the server's configured backup path, and the account and item files are
    // looked up under it.
    backupPath = context.getParameter("dataPath", mServerConfig.getBackupPath(localServer));
    dateStr = context.getParameter("date", "last");
    blobsArchive = context.getParameter("blobsArchive", "");
    // The server's own blob volume is used only when no blobsArchive is given and archiving is
    // enabled. Otherwise the helper builds a VFS from the given archive value, which may be blank,
    // and the backup path.
    if (StringUtils.isBlank(blobsArchive) && mServerConfig.isBackupArchivingEnabled(localServer)) {
      backupBlobsVFS = mServerConfig.getBackupBlobsVolume(localServer);
    } else {
      backupBlobsVFS = mBackupHandlerHelper.retrieveBlobVFS(blobsArchive, backupPath);
    }

    final DateSelector dateSelector;
    final int dateOption;
    final Date selectedDate;
    // The match ignores case, so "LAST" and "All" are accepted. selectedDate stays null in both
    // keyword modes, and getAccountId passes it on to the name lookup.
    if (dateStr.equalsIgnoreCase("last")) {
      dateOption = LAST;
      selectedDate = null;
      dateSelector = new MostRecentDateSelector();
    } else if (dateStr.equalsIgnoreCase("all")) {
      dateOption = ALL;
      selectedDate = null;
      dateSelector = new AllDatesSelector();
    } else {
      dateOption = SPECIFIC;
      // Any other value goes through Long.parseLong as epoch milliseconds. A non-numeric value
      // throws NumberFormatException here, before the try, so it leaves handle instead of being
      // encoded.
      selectedDate = new Date(Long.parseLong(dateStr));
      dateSelector = new OnTimeDateSelector(selectedDate.getTime());
    }

    try {
      final String accountId;
      // Only a value that is not an id costs a backup lookup by name. A null result from
      // getAccountId is reported as UnableToFindAccountError.
      if (ZEUtils.isZimbraId(accountNameOrId)) {
        // already a zimbra id
        accountId = accountNameOrId;
      } else {
        // otherwise resolve it as an account name
        accountId = getAccountId(selectedDate, accountNameOrId, backupPath, backupBlobsVFS);
        if (accountId == null) {
          return encodeError(resp, new UnableToFindAccountError(accountNameOrId));
        }
      }

      // The concatenation turns a null itemId into the text "null" rather than a null reference.
      // This string names the item file on disk.
      final String itemIdStr = itemId + "";
      // The account directory must exist under the backup path before any backup resource is
      // opened.
      File dir = new File(backupPath, "accounts/" + accountId + "/");
      if (!dir.exists()) {
        return encodeError(resp, new UnableToFindAccountInPathError(accountId, dir.getAbsolutePath()));
      }

      // The account opened here is closed in the finally below on every exit, including the early
      // error returns.
      ZEBAccount account = BackupModule.getResourceManager().getBAccountFromId(backupPath, backupBlobsVFS, accountId);
      try {
        if (!account.hasState()) {
          return encodeError(resp, new UnableToFindAccountError(accountId));
        }
        // The store accessor is used only by the drive-id branch of the interpreter.
        BackupStoreAccessor backupAccessor = account.getBackupStoreAccessor();

        // Becomes true only when an interpret call returns true, and it decides whether the
        // drive-id attempt runs.
        boolean found = false;
        // Shared by both attempts and by the visitor. Failures are handed to it instead of thrown,
        // and throwsBlockingErrorIfNeeded later decides whether they abort the request.
        final ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
        // Builds the answer for a drive item: one JSON object per metadata state chosen by
        // dateSelector, written straight into resp.
        final BackupItemVisitor visitor = new BackupItemVisitor() {
          @Override
          protected void _visit(
              BackupItem entry,
              ContentAccessorFactory contentAccessorFactory,
              ReadInfo readInfo
          )
              throws Exception
          {
            List<MetadataState> states = entry.getMetadata().getStates();
            // An entry with no states at all counts as an invalid id.
            if (states.isEmpty()) {
              throw new InvalidItemIdError(entry.getId().onlyIdWithoutAccount());
            } else {
              JSONArray itemArray = new JSONArray();
              for (MetadataState state : states) {
                Container metadata = state.getContainer().getContainer("metadata");
                JSONObject item = new JSONObject();
                item.put("start_date",
                    DateUtils
                        .createDateFormat()
                        .format(new Date(state.getContainer().getLong("start_date")))
                );
                // Only nodes whose node_type matches the file code carry a creator and a
                // description. Every other node type is reported as a folder.
                if (DriveNodeType.File.toShort() == metadata.getInt("node_type")) {
                  item.put("type", "document");
                  item.put("creator", metadata.getString("creator_id"));
                  item.put("description", metadata.optString("description", ""));
                } else {
                  item.put("type", "folder");
                }
                item.put(
                    "metadata path",
                    mLegacyBackupMetadataPathProvider.getPath(entry.getId()).toString()
                );
                item.put("name", metadata.getString("name"));
                item.put(
                    "last modified",
                    DateUtils.createDateFormat().format(new Date(metadata.getLong("updated_timestamp")))
                );
                item.put("deleted", state.getContainer().optBoolean("deleted", false));
                // Only the first content value's digest is used for the blob path. With no value
                // or no digest the path is "none", which also skips the blob dump below.
                if (contentAccessorFactory.get(state).hasValue() && contentAccessorFactory
                    .get(state)
                    .getValue()
                    .iterator()
                    .next()
                    .hasDigest()) {
                  String digest = contentAccessorFactory
                      .get(state)
                      .getValue()
                      .iterator()
                      .next()
                      .getDigest();
                  item.put("blob path", mBackupHandlerHelper.getBackupItemPath(digest));
                } else {
                  item.put("blob path", "none");
                }

                // Shares are optional. The share array is added only when at least one exists, and
                // each share is reduced to its target uuid and rights.
                Iterator sharesIterator = metadata.optListContainer("share", Collections.emptyList()).iterator();
                if (sharesIterator.hasNext()) {
                  JSONArray grants = new JSONArray();
                  while (sharesIterator.hasNext()) {
                    Container share = (Container)sharesIterator.next();
                    JSONObject grant = new JSONObject();
                    grant.put("grantee", share.getString("target_uuid"));
                    grant.put("rights", share.getInt("rights"));
                    grants.add(grant);
                  }
                  item.put("share", grants);
                }
                // Reads the first content value in 1024-byte chunks, decoding each as UTF-8. The
                // 200-line limit is checked before each read, so the last chunk can overshoot: 190
                // newlines followed by a chunk with 30 keeps 220 lines and then the note. A read
                // failure goes into the blob field instead of failing the item, and the stream is
                // closed in any case.
                if (dumpBlob && !item.get("blob path").equals("none")) {
                  // Dump blob
                  InputStream is = null;
                  try {
                    String blob = "";
                    is = contentAccessorFactory.get(state).getValue().iterator().next().getDigestContent();
                    byte[] buf = new byte[1024];
                    int read, newlines = 0;
                    while ((read = is.read(buf)) > -1 && newlines < 200) {
                      String app = new String(buf, 0, read, "UTF-8");
                      blob += app;
                      newlines += ZEUtils.occurrencesInString('\n', app);
                    }
                    if (newlines >= 200) {
                      blob += "\n\nBlob limited to 200 lines. If you wish to see the whole content, run:\n\n   zless " +
                              item.getString("blob path") + "\n\nfrom the console.";
                    }
                    item.put("blob", blob);
                  } catch(Exception e) {
                    item.put("blob", "Error in retrieving blob: " + e.getMessage());
                  } finally {
                    ZEUtils.closeQuietly(is);
                  }
                }
                itemArray.add(item);
              }
              // Several states go under response.itemStates, while a single state becomes the
              // response object itself.
              if (itemArray.length() > 1) {
                resp.json().put("response", new JSONObject().put("itemStates", itemArray));
              } else {
                resp.setResponse(itemArray.getJSONObject(0));
              }
              resp.setOk();
            }
          }
        };
        // Dispatches on the concrete id type, and its Boolean results feed found in handle.
        BackupItemInterpreter<Boolean> interpreter = new BackupItemInterpreter<Boolean>()
        {
          @Override
          public Boolean interpret(BackupZimbraItemId itemId)
          {
            ZEBItem bitem = null;
            try {
              // Items are sharded by the last two characters of the id: "7" maps to items/07/7 and
              // "1234" to items/34/1234. An empty id makes substring throw, and that failure goes
              // to the receiver below.
              int idLen = itemIdStr.length();
              File itemFile = new File(
                  backupPath,
                  "accounts/" +
                  accountId +
                  "/items/" +
                  (idLen == 1 ? "0" + itemIdStr : itemIdStr.substring(idLen - 2)) +
                  "/" +
                  itemIdStr
              );

              // Deleted items are stored with a .del suffix
              if (!itemFile.exists()) {
                // The plain path is kept for the error, which reports both paths that were tried.
                String itemFilePath = itemFile.getAbsolutePath();
                itemFile = new File(itemFilePath + ".del");
                if (!itemFile.exists()) {
                  throw new UnableToFindAccountItemInPathError(itemIdStr,
                                                               accountNameOrId,
                                                               itemFilePath,
                                                               itemFile.getAbsolutePath()
                  );
                }
              }

              // The number comes from the id object, which handle built from the same itemId
              // parsed as an integer.
              int zimbraItemId = Integer.parseInt(itemId.onlyIdWithoutAccount());
              bitem = account.getBItem(zimbraItemId);
              JSONArray itemArray = new JSONArray();
              if (!bitem.hasState()) {
                throw new InvalidItemIdError(String.valueOf(zimbraItemId));
              }
              Account adminAccount = mProvisioning.getZimbraUser();
              // The fake mailbox for the admin user gives createFakeZimbraItem a mailbox in which
              // to build the typed item view.
              Mailbox mbox = Mailbox.createFakeMailbox(adminAccount);
              List<Date> dates = bitem.availableDates();
              // Dates are sorted ascending, so dates.get(0) is the earliest state, which the
              // specific-date check needs.
              Collections.sort(dates);
              // ALL lists every state in date order, after setDate switches the item to it. It
              // reports only start date, type, deleted flag and blob path, without the typed
              // details that addExtraData adds.
              if (dateOption == ALL) {
                for (Date date : dates) {
                  bitem.setDate(date);
                  JSONObject item = new JSONObject();
                  item.put("start_date", DateUtils.createDateFormat().format(bitem.getStartDate()));
                  item.put("type", Item.getNameForType(bitem.getType()));
                  // deleted is true when the state says so, or when the plain item file is missing
                  // and only the .del file exists on disk.
                  item.put("deleted",
                           bitem.isDeleted() || isFileDeleted(backupPath,
                                                                               accountId,
                                                                               itemId + ""
                           )
                  );
                  item.put("blob path", getItemPath(bitem));
                  // Same 200-line dump as in the visitor, but reading the content of the state
                  // currently selected on bitem.
                  if (dumpBlob && !item.getString("blob path").equalsIgnoreCase("none")) {
                    // Dump blob
                    InputStream is = null;
                    try {
                      String blob = "";
                      is = bitem.getContentStream();
                      byte[] buf = new byte[1024];
                      int read, newlines = 0;
                      while ((read = is.read(buf)) > -1 && newlines < 200) {
                        String app = new String(buf, 0, read, "UTF-8");
                        blob += app;
                        newlines += ZEUtils.occurrencesInString('\n', app);
                      }
                      if (newlines >= 200) {
                        blob += "\n\nBlob limited to 200 lines. If you wish to see the whole content, run:\n\n   zless " +
                                item.getString("blob path") + "\n\nfrom the console.";
                      }
                      item.put("blob", blob);
                    } catch(Exception e) {
                      item.put("blob", "Error in retrieving blob: " + e.getMessage());
                    } finally {
                      ZEUtils.closeQuietly(is);
                    }
                  }
                  itemArray.add(item);
                }
              } else if (dateOption == LAST) {
                // LAST makes no setDate call, so it describes whatever state bitem holds after
                // getBItem.
                Item fakeZimbraItem = bitem.createFakeZimbraItem(mbox, null);

                JSONObject item = new JSONObject();
                item.put("start_date", DateUtils.createDateFormat().format(bitem.getStartDate()));
                item.put("type", Item.getNameForType(fakeZimbraItem.getType()));
                item.put("deleted",
                         bitem.isDeleted() || isFileDeleted(backupPath,
                                                                             accountId,
                                                                             itemId + ""
                         )
                );
                // addExtraData sets "blob path", which the dump check below reads, so it has to
                // run first.
                addExtraData(itemFile, item, bitem, fakeZimbraItem);
                if (dumpBlob && !item.getString("blob path").equalsIgnoreCase("none")) {
                  // Dump blob
                  InputStream is = null;
                  try {
                    String blob = "";
                    is = bitem.getContentStream();
                    byte[] buf = new byte[1024];
                    int read, newlines = 0;
                    while ((read = is.read(buf)) > -1 && newlines < 200) {
                      String app = new String(buf, 0, read, "UTF-8");
                      blob += app;
                      newlines += ZEUtils.occurrencesInString('\n', app);
                    }
                    if (newlines >= 200) {
                      blob += "\n\nBlob limited to 200 lines. If you wish to see the whole content, run:\n\n   zless " +
                              item.getString("blob path") + "\n\nfrom the console.";
                    }
                    item.put("blob", blob);
                  } catch(Exception e) {
                    item.put("blob", "Error in retrieving blob: " + e.getMessage());
                  } finally {
                    ZEUtils.closeQuietly(is);
                  }
                }
                itemArray.add(item);
              } else {
                // A date before the earliest state is rejected, with both dates in the error. Any
                // later date is passed to setDate.
                if (selectedDate.before(dates.get(0))) {
                  throw new UnableToFindItemStateInDateError(itemIdStr,
                                                             accountNameOrId,
                                                             DateUtils
                                                                 .createDateFormat()
                                                                 .format(selectedDate),
                                                             DateUtils
                                                                 .createDateFormat()
                                                                 .format(dates.get(0))
                  );

                }

                bitem.setDate(selectedDate);
                Item fakeZimbraItem = bitem.createFakeZimbraItem(mbox, null);

                JSONObject item = new JSONObject();
                item.put("start_date", DateUtils.createDateFormat().format(bitem.getStartDate()));
                item.put("type", Item.getNameForType(fakeZimbraItem.getType()));
                item.put("deleted",
                         bitem.isDeleted() || isFileDeleted(backupPath,
                                                                             accountId,
                                                                             itemId + ""
                         )
                );
                addExtraData(itemFile, item, bitem, fakeZimbraItem);
                if (dumpBlob && !item.getString("blob path").equalsIgnoreCase("none")) {
                  // Dump blob
                  InputStream is = null;
                  try {
                    String blob = "";
                    is = bitem.getContentStream();
                    byte[] buf = new byte[1024];
                    int read, newlines = 0;
                    while ((read = is.read(buf)) > -1 && newlines < 200) {
                      String app = new String(buf, 0, read, "UTF-8");
                      blob += app;
                      newlines += ZEUtils.occurrencesInString('\n', app);
                    }
                    if (newlines >= 200) {
                      blob += "\n\nBlob limited to 200 lines. If you wish to see the whole content, run:\n\n   zless " +
                              item.getString("blob path") + "\n\nfrom the console.";
                    }
                    item.put("blob", blob);
                  } catch(Exception e) {
                    item.put("blob", "Error in retrieving blob: " + e.getMessage());
                  } finally {
                    ZEUtils.closeQuietly(is);
                  }
                }
                itemArray.add(item);
              }
              // Same shaping as the drive path: several states go under itemStates, and a single
              // state is put directly as the response.
              if (itemArray.length() > 1) {
                resp.json().put("response", new JSONObject().put("itemStates", itemArray));
              } else {
                resp.json().put("response", itemArray.get(0));
              }
              resp.setOk();
              // Returning true stops handle from trying the item as a drive id.
              return true;
            } catch(Exception e) {
              // Failures, including a missing item file or a non-numeric id, go to the receiver
              // and the method returns false. handle may then try the drive id, unless the
              // receiver raises first.
              exceptionReceiver.continueAfterException(e);
            } finally {
              // bitem is closed on every exit, and a failure while closing goes to the same
              // receiver.
              if (bitem != null) {
                try {
                  bitem.close();
                } catch(Exception e) {
                  exceptionReceiver.continueAfterException(e);
                }
              }
            }
            return false;
          }

          @Override
          public Boolean interpret(BackupDriveItemId driveItemId)
          {
            // Returns true even when no entry matched the selector. A drive id that yields no
            // visit therefore leaves resp without setOk.
            backupAccessor.visitItemById(visitor, exceptionReceiver, dateSelector, driveItemId);
            return true;
          }

          // handle builds only mailbox and drive ids, so these branches are not reached from it.
          @Override
          public Boolean interpret(BackupChatItemId chatItemId)
          {
            return null;
          }

          @Override
          public Boolean interpret(BackupAccountItemId backupAccountItemId)
          {
            return null;
          }
        };

        try {
          // Integer.parseInt fails for a non-numeric id. The catch swallows that, so the id falls
          // through to the drive attempt with found still false.
          BackupItemId backupItemId = new BackupZimbraItemId(accountId, Integer.parseInt(itemId));
          found = backupItemId.interpret(interpreter);
        } catch(Exception e) {
          // If we're here it could be BackupDriveItemId
        }
        // Runs between the two attempts, so an error the receiver treats as blocking ends the
        // request before the drive attempt.
        exceptionReceiver.throwsBlockingErrorIfNeeded();

        // Any item id string is tried as a drive id whenever the mailbox attempt did not return
        // true.
        if (!found) {
          try {
            BackupItemId backupItemId = new BackupDriveItemId(accountId, itemId);
            found = backupItemId.interpret(interpreter);
          } catch(Exception e) {
            // Nothing to do here
          }
        }
        exceptionReceiver.throwsBlockingErrorIfNeeded();
      } finally {
        account.close();
      }
      return resp;
    } catch(OperationBlockingError e) {
      if (e.getCause() != null) {
        return encodeException(resp, e.getCause());
      } else {
        return encodeException(resp, e);
      }
    } catch(Exception ex) {
      // Any other exception, including unchecked ones from the lookups, is encoded into the
      // response rather than thrown.
      return encodeException(resp, ex);
    }
  }

  /**
   * Adds the typed details of one mailbox item state to item: grants, metadata path, blob path and
   * change date, then fields chosen by zeItem's numeric type code. Each branch reads through the
   * matching typed view, such as toMessage or toContact, and a type code with no branch gets only
   * the common fields.
   */
  private void addExtraData(File itemFile, JSONObject item, ZEBItem zebitem, Item zeItem)
  {
    getGrantInfo(item, zeItem);
    byte type = zeItem.getType();
    item.put("metadata path", itemFile.getAbsolutePath());
    item.put("blob path", getItemPath(zebitem));
    item.put("last modified", DateUtils.createDateFormat().format(new Date(zeItem.getChangeDate())));

    if (type == 5) {
      Message message = zeItem.toMessage();
      item.put("sender", message.getSender());
      item.put("recipients", message.getSortRecipients());
      item.put("subject", message.getSubject());
      item.put("conversation id", message.getConversationId());
      item.put("fragment", message.getFragment());
    } else if (type == 6) {
      Contact contact = zeItem.toContact();
      item.put("email addresses", contact.getEmailAddresses().toString());
      // Contact fields are merged as they are and can replace keys already set under the same
      // name.
      item.putAll(contact.getFields());
    } else if (type == 1) {
      Folder folder = zeItem.toFolder();
      // The Folder overload is chosen at compile time for the folder view, and it rewrites the
      // "grants" set above.
      getGrantInfo(item, folder);
      item.put("name", folder.getName());
      // A blocking error while resolving the logical path just leaves that field out.
      try {
        item.put("logical path", zebitem.resolveVirtualPath());
      } catch(OperationBlockingError e) {
      }
    } else if(type == 3) {
      Tag tag = zeItem.toTag();
      item.put("name", tag.getName());
    } else if (type == 8) {
      Document document = zeItem.toDocument();
      item.put("name", document.getName());
      item.put("creator", document.getCreator());
      item.put("description", document.getDescription());
    } else if (type == 15) {
      Task task = zeItem.toTask();
      item.put("subject", task.getSubject());

      long startTime = task.getStartTime();
      long endTime = task.getEndTime();
      // Start and end times that are zero or negative are left out instead of being formatted.
      if (startTime > 0) {
        item.put("startTime", DateUtils.createDateFormat().format(new Date(startTime)));
      }
      if (endTime > 0) {
        item.put("endTime", DateUtils.createDateFormat().format(new Date(endTime)));
      }

      item.put("recurring", task.isRecurring());
      Invite defaultInvite = task.getDefaultInviteOrNull();
      if (defaultInvite != null) {
        // Percentage and description are optional. A ZimbraException is logged, and the fields
        // already set stay as they are.
        try {
          int perc = defaultInvite.getTaskPercentComplete();
          item.put("completion", perc + "%");
          item.put("description", defaultInvite.getDescription());
        } catch(ZimbraException e) {
          ZELog.backup.err(ZEUtils.exceptionToString(e));
        }
      }
    } else if (type == 11) {
      Appointment appointment = zeItem.toAppointment();
      item.put("subject", appointment.getSubject());
      item.put("startTime", DateUtils.createDateFormat().format(new Date(appointment.getStartTime())));
      item.put("endTime", DateUtils.createDateFormat().format(new Date(appointment.getEndTime())));
      item.put("recurring", appointment.isRecurring());
      Invite defaultInvite = appointment.getDefaultInviteOrNull();
      if (defaultInvite != null) {
        try {
          // Attendee addresses go into a set, so duplicates collapse and they print in the set's
          // order. Any exception is logged, and the fields set so far remain.
          Set<String> attendees = new HashSet<>();
          for (Attendee attendee : defaultInvite.getAttendees()) {
            attendees.add(attendee.getAddress());
          }
          item.put("attendees", attendees.toString());
          Attendee organizer = defaultInvite.getOrganizer();
          if (organizer != null) {
            item.put("organizer", organizer.getAddress());
          }
          item.put("description", defaultInvite.getDescription());
        } catch (Exception e) {
          ZELog.backup.err(ZEUtils.exceptionToString(e));
        }
      }
    } else if (type == 10) {
      Flag flag = zeItem.toFlag();
      item.put("name", flag.getName());
      item.put("index", flag.getIndex());
      item.put("system flag", flag.isSystemFlag());
    } else if (type == 9) {
      Note note = zeItem.toNote();
      item.put("name", note.getName());
      item.put("sender", note.getSender());
      item.put("text", note.getText());
    }
  }

  /**
   * Looks the account up by name in the backup data, with selectedDate null in the keyword modes,
   * and returns its id or null. The opened account is closed before returning in both cases.
   */
  private String getAccountId(Date selectedDate, String accountStr, String dataPath, ZxVFS backupBlobsVFS)
      throws OperationBlockingError
  {
    ZEBackupResourceManager brManager = BackupModule.getResourceManager();
    ZEBAccount account = brManager.getBAccountFromName(accountStr, selectedDate, dataPath, backupBlobsVFS);
    try {
      if (account != null) {
        return account.getZimbraId();
      } else {
        return null;
      }
    } finally {
      if (account != null) {
        account.close();
      }
    }
  }

  /**
   * Uses the same two-character sharding as the item lookup in handle, and returns true only when
   * the plain file is missing and a .del file exists. For example, itemId "42" with only
   * items/42/42.del present gives true.
   */
  private boolean isFileDeleted(String backupPath, String accountId, String itemId)
  {
    int idLen = itemId.length();
    File dir = new File(backupPath, "accounts/" + accountId + "/items/" + (idLen == 1 ? "0" + itemId : itemId
        .substring(idLen - 2)));
    File itemFile = new File(dir, itemId);

    if (itemFile.exists()) {
      return false;
    }
    itemFile = new File(dir, itemId + ".del");
    return itemFile.exists();
  }

  /**
   * Writes a grants object keyed by the grantee name from getGrantee, each entry holding the
   * grantee type and rights as text, and leaves item untouched for an empty ACL. Grants that
   * resolve to the same name share one key, and the later one wins.
   */
  private void getGrantInfo(JSONObject item, Item proxiedItem) {
    Acl acl = proxiedItem.getEffectiveACL();
    if (!acl.isEmpty()) {
      JSONObject grantObj = new JSONObject();
      List<Grant> grantList = acl.getGrants();
      for (Grant grant : grantList) {
        String granteeName = grant.getGranteeName();
        String granteeId = grant.getGranteeId();
        byte granteeType = grant.getGranteeType();
        short grantedRights = grant.getGrantedRights();
        String grantee = getGrantee(granteeName, granteeId, granteeType);
        grantObj.put(grantee, new JSONObject()
            .put("granteeType", Acl.typeToString(granteeType))
            .put("rights", Acl.rightsToString(grantedRights)));
      }
      item.put("grants", grantObj);
    }
  }

  /**
   * Same logic as the Item overload, but taking a Folder so that the folder's own effective ACL is
   * read.
   */
  private void getGrantInfo(JSONObject item, Folder proxiedItem) {
    Acl acl = proxiedItem.getEffectiveACL();
    if (!acl.isEmpty()) {
      JSONObject grantObj = new JSONObject();
      List<Grant> grantList = acl.getGrants();
      for (Grant grant : grantList) {
        String granteeName = grant.getGranteeName();
        String granteeId = grant.getGranteeId();
        byte granteeType = grant.getGranteeType();
        short grantedRights = grant.getGrantedRights();
        String grantee = getGrantee(granteeName, granteeId, granteeType);
        grantObj.put(grantee, new JSONObject()
            .put("granteeType", Acl.typeToString(granteeType))
            .put("rights", Acl.rightsToString(grantedRights)));
      }
      item.put("grants", grantObj);
    }
  }

  /**
   * Prefers the grantee name, then resolves the id by type code, then falls back to the type as
   * text. Codes 1 and 3 are looked up as accounts, 2 as distribution lists, 4 as domains and 5
   * through getCosByNameOrId. When a lookup finds nothing, and for every other code, the raw id is
   * returned.
   */
  private String getGrantee(String granteeName, String granteeId, byte granteeType) {
    if (granteeName != null) {
      return granteeName;
    } else if (granteeId != null) {
      switch (granteeType) {
        case 1:
        case 3:
          Account account = ZEUtils.getAccountByNameOrId(mProvisioning, granteeId);
          if (account != null) {
            return account.getName();
          } else {
            return granteeId;
          }
        case 2:
          DistributionList dl = ZEUtils.getDistributionListByNameOrId(mProvisioning, granteeId);
          if (dl != null) {
            return dl.getName();
          } else {
            return granteeId;
          }
        case 4:
          Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, granteeId);
          if (domain != null) {
            return domain.getName();
          } else {
            return granteeId;
          }
        case 5:
          Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, granteeId);
          if (cos != null) {
            return cos.getName();
          } else {
            return granteeId;
          }
        case 6:
        case 7:
        case 8:
          return granteeId;
        default:
          return granteeId;
      }
    } else {
      return Acl.typeToString(granteeType);
    }
  }

  /**
   * Returns the helper's path for the item's digest when the item has a content file. It returns
   * "none" otherwise or on a ZxError, and the dump code tests for exactly that string.
   */
  private String getItemPath(ZEBItem zebitem) {
    String itemPath = "none";
    try {
      if (Objects.nonNull(zebitem.getContentFile())) {
        itemPath = mBackupHandlerHelper.getBackupItemPath(zebitem.getDigest());
      }
    } catch (ZxError e) {
      // Nothing we can do
    }
    return itemPath;
  }
}
