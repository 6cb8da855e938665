/*
 * Provides the shared scanning logic that backup operations build on: doOperation validates the
 * backup path, and doAccountScan brings one account's backup in line with its live mailbox. For
 * each account, the scan either replays only the changes made since the backup's stored last
 * sequence (tombstones, then modified items, folders and tags) or walks every item of a fixed list
 * of item types and then deletes from the backup whatever the scan left behind. Counters, skip
 * notes, the existing-item set and old digests live in the operation context as named attributes,
 * while scan flags live in operation parameters. Frequent checkpoints call checkOperationState and
 * checkWritePermission, so a stop request, low free space or lost write access aborts the run
 * mid-scan.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.BackupNotInitializedError;
import com.jalretia.lib.Error.BackupPathAlreadyInUseError;
import com.jalretia.lib.Error.FSCaseInsensitiveError;
import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;
import com.jalretia.lib.Error.NullItemError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationCriticalError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.TooManyIOErrorsError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.Error.UnableToCreateBackupDirectoryError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.Report;
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBItem;
import com.jalretia.modules.core.ReportManager;
import com.jalretia.modules.powerstore.FSFactory;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Tag;
import org.openzal.zal.exceptions.MailServiceException;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * OBSOLETE
 */
@Deprecated
public abstract class ZEScanOperation extends ZEBackupOperation
{
	/**
	 * Used to test whether an account lives on the local server and to create the mail operation
	 * context for each account scan.
	 */
	private final Provisioning    mProvisioning;
	/**
	 * Receives a report when detecting deleted items fails during the incremental scan with a
	 * ZimbraException other than MailServiceException.
	 */
	private final ReportManager   mReportManager;
	/**
	 * Left null by two of the three constructors, in which case isZxMig returns false.
	 */
	private final LicenseManager  mLicenseManager;
	@SuppressWarnings("FieldCanBeLocal")
	private final FSFactory	      mFSFactory;

	/**
	 * Attribute and parameter names; those read in this class are the old digest list, first-scan
	 * flag, last account sequence, deep and skip-smart-scan flags, and the trivial I/O counter and
	 * limit.
	 */
	public static final String KEY_OLD_DIGEST_LIST = "olgDigestList";
	public static final String KEY_OLD_ACCOUNT_LIST = "oldAccountList";
	public static final String KEY_OLD_ITEM_LIST = "oldItemList";
	public static final String KEY_DOMAIN_NAME_LIST = "domainNameList";
	public static final String KEY_CAN_BE_FIRST_SCAN = "canBeFirstScan";
	public static final String KEY_LAST_ACCOUNT_SEQUENCE = "lastAccountSequence";
	public static final String KEY_DEEP_SCAN = "deepScan";
	public static final String KEY_SMART_SCAN = "smartScan";
	public static final String KEY_SKIP_SMART_SCAN = "skipSmartScan";
	public static final String KEY_NUM_TRIVIAL_IO = "numTrivialIO";
	public static final String KEY_MAX_TRIVIAL_IO_ALLOWED = "maxTrivialIOAllowed";
	/**
	 * Trivial I/O limit used when the context holds none; a stored limit of 0 turns the check in
	 * addTrivialIO off.
	 */
	public static final int DEFAULT_MAX_TRIVIAL_ALLOWED = 1000;

	/**
	 * Constructor without a license manager, so isZxMig is false for operations built this way.
	 */
	public ZEScanOperation(
		Account requester, String origin, String opName, String opDescName, Provisioning provisioning,
		ChatBackupHelper chatBackupHelper, ReportManager reportManager, ConfigAccessor configAccessor
	)
	{
		super(requester, origin, opName, opDescName, provisioning, chatBackupHelper, configAccessor);
		mProvisioning  = provisioning;
		mReportManager = reportManager;
		mLicenseManager = null;
		mFSFactory = null;
	}

	public ZEScanOperation(
		Account requester, String origin, String opName, String opDescName, Provisioning provisioning,
		ChatBackupHelper chatBackupHelper, ReportManager reportManager,
		LicenseManager licenseManager, ConfigAccessor configAccessor
	)
	{
		super(requester, origin, opName, opDescName, provisioning, chatBackupHelper, configAccessor);
		mProvisioning  = provisioning;
		mReportManager = reportManager;
		mLicenseManager = licenseManager;
		mFSFactory = null;
	}

	/**
	 * Variant that forwards an explicit operation id and remote host to the superclass.
	 */
	public ZEScanOperation(
		Account requester, String origin, String opName, String opDescName, UUID id, String remoteHost,
		Provisioning provisioning, ChatBackupHelper chatBackupHelper, ReportManager reportManager,
		ConfigAccessor configAccessor
	)
	{
		super(requester, origin, opName, opDescName, id, remoteHost, provisioning, chatBackupHelper, configAccessor);
		mProvisioning  = provisioning;
		mReportManager = reportManager;
		mLicenseManager = null;
		mFSFactory = null;
	}

	public void setCanBeFirstScan(boolean canBeFirstScan)
	{
		setParameter(KEY_CAN_BE_FIRST_SCAN, canBeFirstScan);
	}

	/**
	 * Defaults to false when the parameter was never set; false makes doOperation refuse an
	 * uninitialized backup path and lets the case-sensitivity check use its cached result.
	 */
	public boolean canBeFirstScan()
	{
		return (boolean)getParameter(KEY_CAN_BE_FIRST_SCAN, false);
	}



	/**
	 * Flags a warning and counts every skip, but only while the counter returned by inc is below
	 * 10 is the item logged and appended to the skippedItemsExceptions text, which keeps that text
	 * bounded. Any failure here is only logged at debug level, so recording a skip never aborts
	 * the scan.
	 */
	public void addScanSkippedItem(int itemId, String account, OperationBlockingError reason)
	{
		setHasWarning();
		try
		{
			int numSkippedItems = getContext().inc("skippedItems");
			if (numSkippedItems<10)
			{
				String skippedItems = (String)getContext().getAttr("skippedItemsExceptions", "");
				String text = "item: "+itemId+" on account "+account+"\n";
				text += " reason:"+reason.getMessage()+"\n";
				
				ZELog.backup.info("skipped "+text);
				getContext().setAttr("skippedItemsExceptions", skippedItems+text);
			}
		}
		catch(Exception ex)
		{
			ZELog.backup.debug("Exception on addSkippedItem: "+ZEUtils.exceptionToString(ex));
		}
	}

	public void  setMaxTrivialIoAllowed(int num)
	{
		getContext().setAttr(KEY_MAX_TRIVIAL_IO_ALLOWED, num);
	}

	public int getMaxTrivialAllowed()
	{
		return (int)getContext().getAttr(KEY_MAX_TRIVIAL_IO_ALLOWED, DEFAULT_MAX_TRIVIAL_ALLOWED);
	}

	protected void setSequence(int sequence)
	{
		getContext().setAttr(KEY_LAST_ACCOUNT_SEQUENCE, sequence);
	}

	/**
	 * Returns 0 until doAccountScan has stored a sequence in the context.
	 */
	public int getSequence()
	{
		int sequence = 0;
		if (getContext().hasAttr(KEY_LAST_ACCOUNT_SEQUENCE))
		{
			sequence =  (int)getContext().getAttr(KEY_LAST_ACCOUNT_SEQUENCE);
		}
		return sequence;
	}

	public boolean isDeep()
	{ //returns true if the deep-scan is forced.
		return (boolean)getParameter(KEY_DEEP_SCAN, false);
	}

	public void setDeep(boolean deep)
	{
		setParameter(KEY_DEEP_SCAN, deep);
	}

	public boolean isPurging()
	{ //returns true if the purge option has been set.
		return false;
	}

	public boolean isExport()
	{ //returns true if the export_all option has been set.
		return false;
	}

	public void setSkipSmartScan(boolean skipSmartScan)
	{
		setParameter(KEY_SKIP_SMART_SCAN, skipSmartScan);
	}

	public boolean skipSmartScan()
	{
		return (boolean)getParameter(KEY_SKIP_SMART_SCAN, false);
	}

	/**
	 * Revisits every item already in the account backup through its own softScan, without reading
	 * the mailbox; the finally block closes each item even when softScan throws. doAccountScan
	 * uses this only in the purging branch when no full item scan is needed.
	 */
	protected void softItemsScan(ZEBAccount baccount)
		throws OperationBlockingError
	{
		for(final int id : baccount.itemList(true,this))
		{
			ZEBItem bitem = baccount.getBItem(id);
			try
			{
				bitem.softScan(this);
			}
			finally
			{
				bitem.close();
			}
		}
		return;
	}

	/**
	 * Syncs one item into the account backup, given either the item or only its id. When only the
	 * id is given, the item is fetched with type -1, and a lookup failure is recorded as a skipped
	 * item carrying the cause. Items from another mailbox are logged and not synced. Critical
	 * errors propagate, other blocking errors become skip notes, and TrivialIOError goes to
	 * addTrivialIO, which may itself throw TooManyIOErrorsError.
	 */
	private void scanMailItem(ZEBAccount baccount, Item item, Integer itemId, Mailbox mbox, OperationContext zContext)
		throws OperationBlockingError, ZimbraException
	{
		try
		{
			//item not passed, look it up by id
			if (item == null)
			{
				try
				{
					item = mbox.getItemById(zContext, itemId, (byte) -1);
				}
				catch(ZimbraException itemEx)
				{
					OperationBlockingError ex2 = new OperationBlockingError(this);
					ex2.initCause(itemEx);
					addScanSkippedItem(itemId, mbox.getAccount().getName(), ex2);
					return;
				}
			}
			if (item.getMailboxId() != mbox.getId())
			{
				ZELog.backup.debug(this, "item not in the current mailbox: "+item.toString());
			}
			else
			{
				baccount.synchronize(item, mbox, this);
			}
		}
		catch(OperationBlockingError ex)
		{
			if (ex instanceof OperationCriticalError)
			{
				throw ex;
			}
			else
			{
				// itemId is null when the item was passed in directly, as for folders and tags, so
				// the item's own id is used instead.
				addScanSkippedItem(itemId != null ? itemId : item.getId(), mbox.getAccount().getName(), ex);
			}
		}
		catch(TrivialIOError e)
		{
			addTrivialIO(itemId != null ? itemId : item.getId(), mbox.getAccount().getName(), e);
		}
		return;
	}

	/**
	 * Counts every trivial I/O error and throws once the count reaches a nonzero limit. With the
	 * default 1000, the call that brings the counter to 1000 throws; earlier calls only log the
	 * item. Unlike addScanSkippedItem, this neither sets the warning flag nor adds to the skip
	 * text.
	 */
	public void addTrivialIO(int itemId, String account, ZxError reason)
		throws OperationBlockingError
	{
		int numTrivialIO = getContext().inc(KEY_NUM_TRIVIAL_IO);
		if ( (numTrivialIO >= getMaxTrivialAllowed()) && (getMaxTrivialAllowed() != 0))
		{
			throw new TooManyIOErrorsError(this,getMaxTrivialAllowed(),reason.getMessage());
		}
		else
		{
			String text = "item: "+itemId+" on account "+account+"\n";
			text += " reason: "+reason.getMessage()+"\n";
			ZELog.backup.info("skipped "+text);
		}
		return;
	}

	/**
	 * Incremental path that uses the backup's last sequence as the change watermark. Deleted items
	 * found through tombstones are removed first; failures in that step are treated as minor and
	 * only logged (and reported, for non-MailServiceException errors), so the scan continues.
	 * Modified items by id, then modified folders, then modified tags are each passed to
	 * scanMailItem.
	 */
	protected void fastItemsScan(Mailbox mbox, OperationContext zContext, ZEBAccount baccount) 
		throws OperationBlockingError, ZimbraException
	{
		//get DeletedItems from the log history
		try {
			mbox.beginTrackingSync();

			List<Integer> tombstoneList = mbox.listTombstones(baccount.getLastSequence());

			baccount.deleteItems(new HashSet<Integer>(tombstoneList),this);
		}
		catch (MailServiceException ex)
		{
			ZELog.backup.err(this, mbox.getAccount(), "Minor Error, unable to detected deleted items during SmartScan: "+ex.getMessage());
		}
		catch (ZimbraException ex)
		{
			mReportManager.doReport(new Report().setOperationException(ex, this));
			ZELog.backup.info(this, mbox.getAccount(), "Minor Exception, unable to detected deleted items during SmartScan: "+ZEUtils.exceptionToString(ex));
		}

		//get changed and created items.
		for(final int itemId : mbox.getModifiedItems(zContext, baccount.getLastSequence()))
		{
			scanMailItem(baccount, null, itemId, mbox, zContext);
		}

		//get changed and created folders
		for(final Folder folder : mbox.getModifiedFolders(baccount.getLastSequence()))
		{
			scanMailItem(baccount, folder, null, mbox, zContext);
		}

		//get changed and created tags
		for(final Item tag : mbox.getModifiedTags(zContext, baccount.getLastSequence()))
		{
			scanMailItem(baccount, tag, null, mbox, zContext);
		}
		return;
	}

	/**
	 * Run start time in milliseconds, set by doOperation; the items4s rate divides checked
	 * accounts by the seconds elapsed since then.
	 */
	long startTime = 0;
	/**
	 * Scans one account. Accounts not on the local server return silently, while accounts in
	 * maintenance mode are counted and noted. When purging is off, a COS-disabled account is
	 * counted as skipped and checked. With fastScan, only incremental changes are applied;
	 * otherwise a full item scan runs when the scan is deep or the sequences differ, and the
	 * account itself is synchronized afterwards. scanItems=false skips item work but still
	 * synchronizes the account.
	 */
	protected void doAccountScan(Account account, boolean cleanAccount,boolean fastScan, boolean scanItems)
		throws ZimbraException, OperationBlockingError
	{
		checkOperationState();
		checkWritePermission();
		// check backup enabled by COS
		boolean backupEnabled = isBackupEnabled(account);

		//format for statistics
		DecimalFormat df = new DecimalFormat("#.#");

		if (!mProvisioning.onLocalServer(account))
		{
			ZELog.backup.debug(this, "Account "+account.getName()+" skipped: not on local server");
			return;
		}

		if (AccountStatus.maintenance.equals(account.getAccountStatus()))
		{
			ZELog.backup.warn(this, "Account "+account.getName()+" skipped: Maintenance mode");
			getContext().inc("numSkippedAccounts");
			addNote("Account "+account.getName()+" skipped: Maintenance mode");
			return;
		}

		if (!isPurging() && !backupEnabled)
		{
			if (isExport())
			{
				ZELog.backup.warn(this, "Export of account "+account.getName()+" skipped (disabled by COS)");
			} else
			{
				ZELog.backup.warn(this, "Backup of account "+account.getName()+" skipped (disabled by COS)");
			}
			getContext().inc("numSkippedAccounts");
			getContext().inc("numCheckedAccounts");
			// Example: 30 checked accounts after 60000 ms gives 30 / 60 = 0.5, stored as "0.5" by
			// the "#.#" format.
			double numChecked = ((Integer)getContext().getAttr("numCheckedAccounts")).intValue();
			String item4s = df.format(numChecked/((System.currentTimeMillis() - startTime) / 1000d));
			getContext().setAttr("items4s",item4s);
			return;
		}

		ZELog.backup.info(this, "Starting Account Scan: "+account.getName());

		OperationContext zContext = mProvisioning.createZContext();

		Mailbox mbox;
		try
		{
			mbox = Mailbox.getByAccount(account, true);
		} catch (ZimbraException e)
		{
			ZELog.backup.warn(this, "Cannot get mailbox for account " + account + ". Skipping.");
			ZELog.backup.debug(this, ZEUtils.exceptionToString(e));
			addNote("Skipped account "+account);
			return;
		}
		ZEBAccount baccount=null;
		try
		{
			// A ZxError while loading the backup account is wrapped in OperationBlockingError, so
			// callers handle a single error type.
			baccount = BackupModule.getResourceManager().getBAccountFromId(getBackupPath(), getBackupBlobsVolume(), account.getId());
		}
		
		catch(ZxError zxError)
		{
			throw new OperationBlockingError(zxError);
		}

		try
		{
			// Backup can only be disabled at this point when isPurging is true, since the earlier
			// check returns otherwise; in that case the account's whole backup is deleted once and
			// counted in numDeletedAccounts.
			getContext().setAttr("lastAccountId", baccount.getZimbraId());
			//if the account backup function is disabled
			//and the account backup is not deleted yet,
			//delete it.
			if (!backupEnabled)
			{
				if (isExport())
				{
					ZELog.backup.warn(this, "Export of account "+account.getName()+" skipped (disabled by COS)");
				} 
				else
				{
					ZELog.backup.warn(this, "Backup of account "+account.getName()+" skipped (disabled by COS)");
				}
				getContext().inc("numSkippedAccounts");
				//delete the whole backup of this account
				if (!baccount.isDeleted())
				{
					getContext().inc("numDeletedAccounts");
					baccount.delete(this);
				}
			}
			mbox.beginTrackingSync();
			if (backupEnabled)
			{
				getContext().inc("numActiveBackuppedAccounts");
			}
			//OPERATION CHECK POINT!
			checkOperationState();
			checkWritePermission();

			// Stores the backup's previous sequence before any syncing, so getSequence reports the
			// watermark of the account being scanned.
			setSequence(baccount.getLastSequence());

			// Compared with the backup's last sequence: equal values skip the full item scan
			// unless deep is forced. For example, a backup at 500 and a mailbox at 512 trigger a
			// full scan.
			int currentSequence = mbox.getLastChangeID();
			//store totItems in the context
			getContext().setAttr("totItems", ZEUtils.getMailboxItemsCount(mProvisioning, mbox));
			if (fastScan)
			{
				if (backupEnabled)
				{
					if (scanItems)
					{
						fastItemsScan(mbox, zContext, baccount);
					}
					baccount.synchronize(account, mbox, currentSequence, this);
				}
			}
			else if (isPurging())
			{
				if (backupEnabled &&
					(isDeep() || (baccount.getLastSequence() != currentSequence)))
				{
					if (scanItems)
					{
						doAllItemsScan(mbox, zContext, baccount);
					}
				}
				else
				{
					if (scanItems)
					{
						softItemsScan(baccount);
					}
				}
			//NOT Purging
			} 
			else
			{
				if (backupEnabled)
				{
					//if it's not a perfect match do the real items scan.
					//also if the scan mode is DEEP.
					if ( isDeep() || (baccount.getLastSequence() != currentSequence) )
					{
						//deep items scan
						if (scanItems)
						{
							doAllItemsScan(mbox, zContext, baccount);
						}
					}
				}
			}//NOT Purging
			// not a fast scan: update the account backup
			if (backupEnabled && !fastScan)
			{
				baccount.synchronize(account, mbox, currentSequence,this);
			}
		}
		finally
		{
			// Runs even when the scan throws, so the backup account is closed and failed accounts
			// still count toward numCheckedAccounts and the rate.
			baccount.close();
			getContext().inc("numCheckedAccounts");
			double numChecked = new Double(((Integer  )getContext().getAttr("numCheckedAccounts")).intValue());
			String item4s = df.format(numChecked/((System.currentTimeMillis() - startTime) / 1000d));
			getContext().setAttr("items4s",item4s);
		}		
		return;
	}
	
	/**
	 * Full scan: the backup's item set is stored in the context as existingItemList before any
	 * pass, and deleteItems runs only after every type pass. Calling it earlier would delete items
	 * whose type had not been visited yet.
	 */
	private void doAllItemsScan(Mailbox mbox, OperationContext zContext, ZEBAccount baccount) 
		throws ZimbraException, OperationBlockingError
	{
		//store existingItemList: it's needed to check for deleted items.
		//items left in the list after the scan are deleted from the backup
		Set<Integer> baccountItemList = baccount.itemList(true, this);
		setExistingBAccountItemList(baccountItemList);
		ZELog.backup.debug(this, "begin doItemsScan");
		// Each item type code gets its own pass, in this fixed order; a type left out of the list
		// is never synced by a full scan.
		doItemsScan(mbox, zContext, baccount, (byte) 1);
		doItemsScan(mbox, zContext, baccount, (byte) 2);
		doItemsScan(mbox, zContext, baccount, (byte) 3);
		doItemsScan(mbox, zContext, baccount, (byte) 5);
		doItemsScan(mbox, zContext, baccount, (byte) 6);
		doItemsScan(mbox, zContext, baccount, (byte) 8);
		doItemsScan(mbox, zContext, baccount, (byte) 9);

		doItemsScan(mbox, zContext, baccount, (byte) 10);
		doItemsScan(mbox, zContext, baccount, (byte) 11);
		doItemsScan(mbox, zContext, baccount, (byte) 13);

		doItemsScan(mbox, zContext, baccount, (byte) 14);
		doItemsScan(mbox, zContext, baccount, (byte) 15);
		doItemsScan(mbox, zContext, baccount, (byte) 16);
		doItemsScan(mbox, zContext, baccount, (byte) 17);
		doItemsScan(mbox, zContext, baccount, (byte) 18);

		ZELog.backup.debug(this, "end doItemsScan");
		//update the deleted items of the mailbox.
		baccount.deleteItems(baccountItemList, this);
		return;
	}

	/**
	 * Visits every item of one type, with a checkpoint before each item so a stop or low space
	 * aborts mid-mailbox. A null item aborts the whole operation instead of being skipped.
	 * numZimbraItems counts each visited item, including foreign-mailbox and failed ones. Error
	 * handling matches scanMailItem.
	 */
	private void doItemsScan(Mailbox mbox, OperationContext zContext, ZEBAccount baccount, byte type)
		throws ZimbraException, OperationBlockingError
	{
		for(final Item item : mbox.getItemList(type, zContext))
		{
			//OPERATION CHECK POINT!
			checkOperationState();
			checkWritePermission();
			if (item == null)
			{
				throw new NullItemError(this);
			}
			getContext().inc("numZimbraItems");
			try
			{
				if (item.getMailboxId() != mbox.getId())
				{
					ZELog.backup.debug(this, "item not in the current mailbox: "+item.toString());
				}
				else
				{
					baccount.synchronize(item, mbox, this);
				}
			}
			catch(OperationBlockingError ex)
			{
				if (ex instanceof OperationCriticalError)
				{
					throw ex;
				}
				else
				{
					addScanSkippedItem(item.getId(),mbox.getAccount().getName(), ex);
				}
			}
			catch(TrivialIOError e)
			{
				addTrivialIO(item.getId(), mbox.getAccount().getName(), e);
			}
		}
		return;
	}
	
	

	public void removeFromExistingItemList(int id)
	{
		getContext().delFromSet("existingItemList", id);
	}

	/**
	 * These setters and removers keep sets in the operation context under fixed names, and other
	 * code removes entries as they are seen.
	 */
	public void setExistingBAccountList(Set<String> baccountList)
	{
		getContext().setAttr("baccountList", baccountList);
	}

	public void removeFromExistingBAccountList(String zid)
	{
		getContext().delFromSet("baccountList", zid);
	}

	public void setExistingBAccountItemList(Set<Integer> baccountItemList)
	{
		getContext().setAttr("existingItemList", baccountItemList);
	}

	public void addOldDigestToList(String digest)
	{
		getContext().addToSet(KEY_OLD_DIGEST_LIST, digest);
	}

	/**
	 * Casts the context attribute to HashSet, the set filled by addOldDigestToList.
	 */
	public Set<String> getOldDigestList()
	{
		HashSet<String> oldDigestList = (HashSet<String>)getContext().getAttr(KEY_OLD_DIGEST_LIST);
		return oldDigestList;
	}

	public void removeOldDigestFromList(String digest)
	{
		getContext().delFromSet(KEY_OLD_DIGEST_LIST, digest);
	}

	@Override
	public Notification ntOperationException(boolean debuginfo, Throwable ex)
	{
		return super.ntOperationException(debuginfo, ex);
	}


	/**
	 * Validates the backup path in order: initialized (unless this may be the first scan),
	 * directory created if absent, writable, case-sensitive, and lock held. Any failed check
	 * throws. The not-initialized error carries DEBUG severity, while the directory, write and
	 * case errors carry CRITICAL.
	 */
	@Override
	public void doOperation()
		throws OperationBlockingError
	{
		startTime = System.currentTimeMillis();

		//Backup must be initialized, unless this scan is allowed to be the first one.
		if ( !BackupModule.isBackupInitialized(getBackupPath()) && (!canBeFirstScan()))
		{
			String notInitialized = "Operation will be ignored. Please run a Live Smart Scan to initialize the backup system.";
			ZELog.backup.info(this, notInitialized);
			OperationBlockingError newEx = new BackupNotInitializedError(this);
			newEx.setSeverity(SeverityLevel.DEBUG);
			throw newEx;
		}

		File backupFile = new File(getBackupPath());
		
		if (!backupFile.exists())
		{
			boolean res = backupFile.mkdirs();
			if (!res)
			{
				OperationCriticalError newEx = new UnableToCreateBackupDirectoryError(this,getBackupPath());
				newEx.setSeverity(SeverityLevel.CRITICAL);
				throw newEx;
			}
		}

		if (!backupFile.canWrite())
		{
			OperationCriticalError newEx = new UnableToWriteOnFolderError(this, getBackupPath());
			newEx.setSeverity(SeverityLevel.CRITICAL);
			throw newEx;
		}

		// A possible first scan bypasses the cached case-sensitivity result, so a freshly created
		// path is actually probed.
		boolean useCache = !(canBeFirstScan());
		if (!BackupModule.getInstance().isFileSystemCaseSensitive(getBackupPath(),useCache))
		{
			OperationCriticalError newEx = new FSCaseInsensitiveError(this, getBackupPath());
			newEx.setSeverity(SeverityLevel.CRITICAL);
			throw newEx;
		}

		if (!BackupModule.isLockOk(getBackupPath()))
		{
			throw new BackupPathAlreadyInUseError(this, getBackupPath());
		}
	}

	/**
	 * Logs at critical level and throws when the backup path is not writable; doAccountScan and
	 * doItemsScan call this at each checkpoint.
	 */
	public void checkWritePermission()
		throws OperationBlockingError
	{
		File backupFile = new File(getBackupPath());
		if (!backupFile.canWrite())
		{
			ZELog.backup.crit(this, "Write permissions missing on backup directory: "+getBackupPath());
			throw new UnableToWriteOnFolderError(this, getBackupPath());
		}
	}

	/**
	 * Checks the stop request before disk space. Usable bytes are divided by 1024 twice to get MB;
	 * for example, 5368709120 bytes gives 5120 MB, and the operation throws when the result is
	 * below the module threshold.
	 */
	@Override
	public void checkOperationState()
		throws OperationBlockingError
	{
		if (isOperationStopped())
		{
			throw new StoppedByUserError(this);
		}

		File backupFile = new File(getBackupPath());
		long freeSpace = backupFile.getUsableSpace()/1024/1024;
		if (freeSpace < BackupModule.getInstance().getSpaceThreshold())
		{
			ZELog.backup.crit(this, "Free space is under the threshold. Available Disk Space: "+freeSpace+" MB");
			throw new FreeSpaceUnderThresholdError(this, BackupModule.getInstance().getSpaceThreshold(), freeSpace);
		}
	}

	/**
	 * True only when a license manager is present and its license type name equals "ZxMig".
	 */
	public boolean isZxMig()
	{
		return mLicenseManager!=null && mLicenseManager.getLicense().getLicenseTypeName().equals("ZxMig");
	}

}
