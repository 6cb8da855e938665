/*
 * Shared state and helpers for restore operations. Options are stored as operation parameters
 * under the KEY_ constants and read back with a default when unset. Item counts are AtomicIntegers
 * and the notes are concurrent collections, StringBuffers or volatile fields, so callers can
 * update them from more than one thread. Progress helpers act when a counter passed by the caller
 * is a multiple of an interval. getRestoreStats, getUnrestorableItems and getDigestWarningString
 * turn what was recorded into report text.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ProvisioningBackupMap;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.hsm.HSMBlobMover;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Tag;
import org.openzal.zal.VolumeManager;

/**
 * Base of the restores: the options shared by all of them (date, HSM, datasources, GAL ...), the
 * counts of restored, skipped and unrestorable items, and what the restore of each item leaves
 * for later (contact groups, tags to rename, digests that did not match).
 */
public abstract class ZERestoreOperation extends ZEBackupOperation
{
  public static final String KEY_DATE                       = "date";
  public static final String KEY_NEW_PASSWORD               = "newPassword";
  public static final String KEY_HIDE_IN_GAL                = "hideInGAL";
  public static final String KEY_OBEY_HSM                   = "obeyHSM";
  public static final String KEY_RESTORE_CHAT_BUDDIES       = "restoreChatBuddies";
  public static final String KEY_RESTORE_DATASOURCE         = "restoreDatasource";
  public static final String KEY_RESTORE_IMAP_DELETED_FLAG  = "restoreIMAPDeletedFlag";
  public static final String KEY_FORCE_AS_EXTERNAL_RESTORE  = "forceAsExternalRestore";
  public static final String KEY_SKIP_ALIASES               = "skipAliases";
  public static final String KEY_BACKUP_ZIMBRA_VERSION      = "backupZimbraVersion";

  /**
   * With these values, a counter of 5000 triggers feedback, a map flush and HSM together, while
   * 1100 triggers only feedback and a flush.
   */
  private static final int FEEDBACK_INTERVAL = 100;
  private static final int MAP_FLUSH_INTERVAL = 1000;
  private static final int HSM_INTERVAL = 5000;

  /**
   * removeInvalidLdapAttributes drops these names when checkImmutable is true.
   */
  private static final Set<String> sImmutableLdapAttributes = new HashSet<>(
    java.util.Arrays.asList("zimbraId", "zimbraCreateTimestamp", "objectClass")
  );

  protected final StoreAccessorProvider mStoreAccessorProvider;

  /**
   * Only incrementUnrestorable and addUnrestorableItem change the unrestorable mail count, and
   * only the drive restorer callback changes the three drive counts.
   */
  private final AtomicInteger mRestoredZimbraItems      = new AtomicInteger();
  private final AtomicInteger mSkippedZimbraItems       = new AtomicInteger();
  private final AtomicInteger mUnrestorableZimbraItems  = new AtomicInteger();
  private final AtomicInteger mRestoredDriveItems       = new AtomicInteger();
  private final AtomicInteger mSkippedDriveItems        = new AtomicInteger();
  private final AtomicInteger mUnrestorableDriveItems   = new AtomicInteger();

  /**
   * Contact groups are keyed by account id; tags to rename are keyed by account name, then by the
   * backed-up tag name.
   */
  private final Map<String, Set<Integer>>        mContactGroups   = new ConcurrentHashMap<>();
  private final Map<String, Map<String, String>> mTagsToRename    = new ConcurrentHashMap<>();
  private final Set<String>                      mRestoredAdmins  = ConcurrentHashMap.newKeySet();
  private final Set<String>                      mDomainsWithCos  = ConcurrentHashMap.newKeySet();
  private final Set<String>                      mIgnoredLdapAttributes = ConcurrentHashMap.newKeySet();
  /**
   * StringBuffer keeps appends from concurrent callers from interleaving within a single append.
   */
  private final StringBuffer                     mUnrestorableItems = new StringBuffer();
  private final StringBuffer                     mDigestWarnings    = new StringBuffer();

  /**
   * volatile makes a value set by one thread visible to the others without locking.
   */
  private volatile ProvisioningBackupMap mExternalMap = null;
  private volatile Tag                   mImapDeletedTag = null;

  public ZERestoreOperation(
    Account requester,
    String origin,
    String opName,
    String opDescName,
    Provisioning provisioning,
    ChatBackupHelper chatBackupHelper,
    ConfigAccessor configAccessor,
    StoreAccessorProvider storeAccessorProvider,
    VolumeManager volumeManager
  )
  {
    super(requester, origin, opName, opDescName, provisioning, chatBackupHelper, configAccessor);
    mStoreAccessorProvider = storeAccessorProvider;
  }

  /**
   * The tag the restored items are marked with, in the mailbox they are restored into.
   */
  public abstract Tag getUndeletedTag(Mailbox mbox);

  public abstract boolean isExternalRestore();

  @Override
  protected void doOperation() throws OperationBlockingError
  {
    ZELog.backup.info(this, "Restoring from " + getBackupPath() + " at " + getHumanDate());
  }

  @Override
  public String getOperationInfo()
  {
    // Adds to the base text: the backup path always, and the date line only when getHumanDate is
    // non-null.
    String ret = super.getOperationInfo();
    ret += "Backup path: " + getBackupPath() + "\n";
    if (getHumanDate() != null)
    {
      ret += "Date: " + getHumanDate() + "\n";
    }
    return ret;
  }

  // ---- options ----

  public void setDate(Date date)
  {
    // A null date removes the parameter, so getDate falls back to its null default, meaning the
    // most recent state.
    if (date == null)
    {
      removeParameter(KEY_DATE);
    }
    else
    {
      setParameter(KEY_DATE, date);
    }
  }

  /**
   * The date to restore the state of; null for the most recent state.
   */
  public Date getDate()
  {
    return (Date) getParameter(KEY_DATE, null);
  }


  public String getNewPassword()
  {
    // Nothing here sets this key; it reads null unless the parameter is put elsewhere.
    return (String) getParameter(KEY_NEW_PASSWORD, null);
  }

  public void setHideInGAL(Boolean hideInGAL)
  {
    setParameter(KEY_HIDE_IN_GAL, hideInGAL);
  }

  public boolean getHideInGAL()
  {
    // Defaults when unset: false for hideInGAL, obeyHSM, forceAsExternalRestore and skipAliases,
    // and true for restoreDatasource and restoreIMAPDeletedFlag.
    return (Boolean) getParameter(KEY_HIDE_IN_GAL, false);
  }

  public void setObeyHSM(Boolean obeyHSM)
  {
    setParameter(KEY_OBEY_HSM, obeyHSM);
  }

  public boolean getObeyHSM()
  {
    return (Boolean) getParameter(KEY_OBEY_HSM, false);
  }

  public void setRestoreChatBuddies(Boolean restoreChatBuddies)
  {
    setParameter(KEY_RESTORE_CHAT_BUDDIES, restoreChatBuddies);
  }


  public void setRestoreDatasource(Boolean restoreDatasource)
  {
    setParameter(KEY_RESTORE_DATASOURCE, restoreDatasource);
  }

  public boolean getRestoreDatasource()
  {
    return (Boolean) getParameter(KEY_RESTORE_DATASOURCE, true);
  }

  public void setRestoreIMAPDeletedFlag(Boolean restoreIMAPDeletedFlag)
  {
    setParameter(KEY_RESTORE_IMAP_DELETED_FLAG, restoreIMAPDeletedFlag);
  }

  public boolean getRestoreIMAPDeletedFlag()
  {
    return (Boolean) getParameter(KEY_RESTORE_IMAP_DELETED_FLAG, true);
  }

  public void setForceAsExternalRestore(Boolean forceAsExternalRestore)
  {
    setParameter(KEY_FORCE_AS_EXTERNAL_RESTORE, forceAsExternalRestore);
  }

  public boolean getForceAsExternalRestore()
  {
    return (Boolean) getParameter(KEY_FORCE_AS_EXTERNAL_RESTORE, false);
  }

  public void setSkipAliases(Boolean skipAliases)
  {
    setParameter(KEY_SKIP_ALIASES, skipAliases);
  }

  public boolean getSkipAliases()
  {
    return (Boolean) getParameter(KEY_SKIP_ALIASES, false);
  }

  public void setBackupZimbraVersion(String version)
  {
    setParameter(KEY_BACKUP_ZIMBRA_VERSION, version);
  }

  /**
   * Compares the mail server version the backup was made with to the given one, number by number:
   * -1, 0 or 1. A backup of unknown version counts as made by this server's version.
   */
  public int compareBackupZimbraVersion(String version)
  {
    // With no recorded version, every comparison returns 0.
    String backupVersion = (String) getParameter(KEY_BACKUP_ZIMBRA_VERSION, null);
    if (backupVersion == null)
    {
      return 0;
    }
    // Splitting on dot and underscore means "2.10" against "2.9" compares 2 with 2, then 10 with
    // 9, and returns 1, where a string comparison would order them the other way. Missing trailing
    // parts count as 0, so "3.0" equals "3.0.0".
    String[] backupParts = backupVersion.split("[._]");
    String[] parts = version.split("[._]");
    for (int i = 0; i < Math.max(backupParts.length, parts.length); i++)
    {
      int backupPart = i < backupParts.length ? parsePart(backupParts[i]) : 0;
      int part = i < parts.length ? parsePart(parts[i]) : 0;
      if (backupPart != part)
      {
        return backupPart < part ? -1 : 1;
      }
    }
    return 0;
  }

  private static int parsePart(String part)
  {
    try
    {
      // Keeps only the leading digits: "12rc1" gives 12. A part starting with a non-digit, such as
      // "P3", is emptied, so parseInt throws and the part counts as 0.
      return Integer.parseInt(part.replaceAll("[^0-9].*$", ""));
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  public void setExternalMap(ProvisioningBackupMap externalMap)
  {
    mExternalMap = externalMap;
  }

  /**
   * The map of the backed-up ids of accounts, domains and COS to the restored ones; null when the
   * restore keeps the ids.
   */
  public ProvisioningBackupMap getExternalMap()
  {
    return mExternalMap;
  }

  // ---- what the restore of the items leaves for later ----

  public void addContactGroup(String accountId, int itemId)
  {
    // The per-account set is created on first use as a concurrent set, so a repeated item id is
    // stored once.
    mContactGroups.computeIfAbsent(accountId, key -> ConcurrentHashMap.newKeySet()).add(itemId);
  }

  public Set<Integer> getContactGroupSet(String accountId)
  {
    Set<Integer> contactGroups = mContactGroups.get(accountId);
    // Returns the stored set itself, not a copy, or an empty set for an unknown account.
    return contactGroups == null ? Collections.<Integer>emptySet() : contactGroups;
  }

  public void addTagToRename(String accountName, String oldName, String newName)
  {
    // A second rename of the same old name for the account replaces the earlier new name.
    mTagsToRename.computeIfAbsent(accountName, key -> new ConcurrentHashMap<>()).put(oldName, newName);
  }

  /**
   * The tags of the account restored under another name, by their backed-up name; null when none.
   */
  public Map<String, String> getTagToRename(String accountName)
  {
    return mTagsToRename.get(accountName);
  }

  /**
   * Forgets the tags renamed so far for the account.
   */
  public void resetTagToRename(String accountName)
  {
    mTagsToRename.remove(accountName);
  }

  public void addRestoredAdmin(String accountName)
  {
    mRestoredAdmins.add(accountName);
  }

  public Set<String> getRestoredAdmin()
  {
    return mRestoredAdmins;
  }

  public void addDomainWithCos(String domainName)
  {
    mDomainsWithCos.add(domainName);
  }

  public boolean domainHasCos(String domainName)
  {
    return mDomainsWithCos.contains(domainName);
  }

  public Tag getImapDeletedTag()
  {
    return mImapDeletedTag;
  }

  public void setImapDeletedTag(Tag imapDeletedTag)
  {
    mImapDeletedTag = imapDeletedTag;
  }

  /**
   * Drops from the attributes to restore those that cannot be written on this server: the empty
   * ones and, unless checkImmutable is false, those set only at creation. The dropped names are
   * kept for the final notification.
   */
  public void removeInvalidLdapAttributes(Map<String, Object> attrs, boolean checkImmutable)
  {
    // The map passed in is changed in place, and removing through the iterator keeps it usable
    // during the loop.
    Iterator<Map.Entry<String, Object>> iterator = attrs.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<String, Object> attr = iterator.next();
      // Entries with a null value are always dropped. The creation-time names are dropped only
      // when checkImmutable is true. Each dropped name is recorded once in the set.
      if (attr.getValue() == null || (checkImmutable && sImmutableLdapAttributes.contains(attr.getKey())))
      {
        mIgnoredLdapAttributes.add(attr.getKey());
        iterator.remove();
      }
    }
  }

  public void removeInvalidLdapAttributes(Map<String, Object> attrs)
  {
    removeInvalidLdapAttributes(attrs, true);
  }

  /**
   * The names of the attributes not restored; null when none.
   */
  public Set<String> getIngoredLdapAttributes()
  {
    // Callers get null rather than an empty set when nothing was dropped.
    return mIgnoredLdapAttributes.isEmpty() ? null : mIgnoredLdapAttributes;
  }

  // ---- counts ----

  public int incrementRestoredZimbraItemsCount()
  {
    return mRestoredZimbraItems.incrementAndGet();
  }

  public int incrementSkippedZimbraItemsCount()
  {
    return mSkippedZimbraItems.incrementAndGet();
  }

  public int getRestoredZimbraItemsCount()
  {
    return mRestoredZimbraItems.get();
  }

  public int getSkippedZimbraItemsCount()
  {
    return mSkippedZimbraItems.get();
  }

  public int getUnrestorableZimbraItemsCount()
  {
    return mUnrestorableZimbraItems.get();
  }

  public int getRestoredDriveItemsCount()
  {
    return mRestoredDriveItems.get();
  }

  public int getSkippedDriveItemsCount()
  {
    return mSkippedDriveItems.get();
  }

  public int getUnrestorableDriveItemsCount()
  {
    return mUnrestorableDriveItems.get();
  }

  public void addUnrestorableItem(String accountId, String accountName, int itemId)
  {
    // The count and the text are updated separately, and each item adds one line in the form "name
    // (id): item".
    mUnrestorableZimbraItems.incrementAndGet();
    mUnrestorableItems.append(accountName).append(" (").append(accountId).append("): ").append(itemId).append("\n");
  }

  public String getUnrestorableItems()
  {
    return mUnrestorableItems.toString();
  }

  public void addDigestWarning(String accountName, int itemId)
  {
    mDigestWarnings.append(accountName).append(": ").append(itemId).append("\n");
  }

  /**
   * The items whose restored content does not match the digest kept in the backup; empty when all
   * matched.
   */
  public String getDigestWarningString()
  {
    if (mDigestWarnings.length() == 0)
    {
      return "";
    }
    // The header is added only when at least one warning was recorded.
    return "\n -- items whose content does not match its digest --\n" + mDigestWarnings + "\n";
  }

  public String getRestoreStats()
  {
    return " -- restore stats --\n"
      + "Restored items: " + getRestoredZimbraItemsCount() + "\n"
      + "Skipped items: " + getSkippedZimbraItemsCount() + "\n"
      + "Unrestorable items: " + getUnrestorableZimbraItemsCount() + "\n"
      + "Restored drive items: " + getRestoredDriveItemsCount() + "\n"
      + "Skipped drive items: " + getSkippedDriveItemsCount() + "\n"
      + "Unrestorable drive items: " + getUnrestorableDriveItemsCount() + "\n";
  }

  public static void logUnableToRestoreZimbraItem(String accountId, String accountName, int itemId, Exception exception)
  {
    ZELog.backup.warn(
      "Unable to restore item " + itemId + " of account " + accountName + " (" + accountId + "): "
        + ZEUtils.exceptionToString(exception)
    );
  }

  // ---- progress ----

  public void updateFeedback(int counter)
  {
    // Feedback is sent on every 100th counter value, or on any value while a forced update is
    // pending.
    if (counter % FEEDBACK_INTERVAL == 0 || getForceFeedbackUpdate())
    {
      feedback();
    }
  }

  /**
   * Writes the id map of the restored account every so many items, so a stopped restore keeps it.
   */
  public void flushMapIfNeeded(ZEBAccount dstBAccount, int counter) throws OperationBlockingError
  {
    if (counter % MAP_FLUSH_INTERVAL == 0)
    {
      // Flushes when the counter is 1000, 2000 and so on, but not at 2001. The flag selects which
      // map of the account is flushed.
      dstBAccount.getMap(getForceAsExternalRestore()).flush();
    }
  }

  public boolean hsmCanBeApplied(ZERestoreOperation op)
  {
    // Reads the option from the operation passed in rather than from this one. Returns false when
    // no secondary message volume exists.
    return op.getObeyHSM() && StoreVolume.hasSecondaryMessageVolume();
  }

  /**
   * Applies the storage policies to the mailbox every so many restored items.
   */
  public void applyHSMIfNeeded(int counter, HSMBlobMover hsmBlobMover, Mailbox mbox)
  {
    if (counter % HSM_INTERVAL == 0)
    {
      // Failures are logged and not rethrown, so a failing HSM run does not stop the restore.
      applyHSMWithoutExceptions(hsmBlobMover, mbox);
    }
  }

  public void applyHSMWithoutExceptions(HSMBlobMover hsmBlobMover, Mailbox mbox)
  {
    try
    {
      hsmBlobMover.applyHSM(mbox);
    }
    catch (Exception ex)
    {
      ZELog.backup.warn(this, "Unable to apply HSM policies: " + ZEUtils.exceptionToString(ex));
    }
  }

  /**
   * Counts the drive items the restore gives back and logs those it cannot.
   */
  public DriveItemsRestorer.ItemRestoreCallback getDriveRestorerCallback(final ZERestoreOperation op)
  {
    return new DriveItemsRestorer.ItemRestoreCallback()
    {
      @Override
      public void onSuccessfulRestore()
      {
        // Feedback is driven by the restored drive count, so every 100th restored drive item
        // updates it.
        mRestoredDriveItems.incrementAndGet();
        op.updateFeedback(mRestoredDriveItems.get());
      }

      @Override
      public void onException(String source, String sourceName, String destination, String blobCode, Exception exception)
      {
        // An OperationBlockingError counts the item as unrestorable and logs a warning with the
        // full exception. Any other exception counts it as skipped and logs only the message at
        // info level.
        if (exception instanceof OperationBlockingError)
        {
          mUnrestorableDriveItems.incrementAndGet();
          ZELog.backup.warn(op, "Unable to restore drive item " + blobCode + " of " + sourceName + " (" + source + ") on "
            + destination + ": " + ZEUtils.exceptionToString(exception));
        }
        else
        {
          mSkippedDriveItems.incrementAndGet();
          ZELog.backup.info(op, "Skipped drive item " + blobCode + " of " + sourceName + ": " + exception.getMessage());
        }
      }
    };
  }

}
