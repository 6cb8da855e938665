/*
 * Deletes content files in the backup content directory that no backup account's metadata refers
 * to. doOperation first gathers every file name in the content subdirectories as a candidate
 * digest. It then visits each backup account's items and removes the digests named by their
 * metadata states and revisions, and deletes the files still left. If any backup account lacks a
 * valid state, nothing is deleted. Counters kept in the operation context drive feedback and the
 * progress template, and a summary is stored as the report.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBItem;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DefaultBackupItemInterpreter;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.utils.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;

public class ZEFixOrphans extends ZEBackupOperation
{
	/**
	 * Its ${0,...} placeholders take the keys that feedback() puts into its map.
	 */
	public static final String sProgressTemplate = " -- \n Digests found: ${0,numDigestFound}\n Orphans found: ${0,numOrphansFound}\n Bytes deleted: ${0,bytesDeleted}\n";

	public static final String OPERATION_NAME    = "FixOrphans";
	public static final String KEY_REPORT        = "report";
	private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;

	public ZEFixOrphans( final Account requester, final String origin,
			final Provisioning provisioning, final ChatBackupHelper chatBackupHelper,
			final ConfigAccessor configAccessor,
			final LegacyBackupStoreProvider legacyBackupStoreProvider)
	{
		super(requester,
				origin,
				OPERATION_NAME,
				"Fix Orphans",
				provisioning,
				chatBackupHelper,
				configAccessor);
		mLegacyBackupStoreProvider = legacyBackupStoreProvider;
	}

	@Override
	protected String getFeedbackTemplate()
	{
		return sProgressTemplate;
	}

	@Override
	public OperationGroupSet getOperationGroups()
	{
		return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.FIX);
	}

	@Override
	public boolean mustNotify()
	{
		return true;
	}

	protected void setReport(String report)
	{
		getContext().setAttr(KEY_REPORT, report);
	}

	protected String getReport()
	{
		return getContext().getString(KEY_REPORT);
	}

	@Override
	public Notification ntOperationCompleted(boolean debugInfo, long completedTime )
	{
		String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
		String text    =
				"This is an automated notification from " + getModuleName() + " about " + getDescName() + "." +
				"\n\n" +  getDescName() + " Completed." + "\n";

		text +=	"\n";
		text +=	"Operation Id: " + getUUId().toString() + "\n";
		text +=	"Operation Host: " + ZEConfig.getCurrentServer() + "\n";
		text +=	"\n";
		text +=	getOperationInfo();
		text += "\n";

		if(getReport().length() > 0)
			text += getReport();
		else
			text += "nothing to report!\n";

		if ( debugInfo )
		{
			text += "- debug info -\n";
			text += "\n";
			text += " -- parameters --\n";
			text += TextUtils.dumpMap(getParametersMap());
			text += "\n";
			text += " -- context --\n";
			text += TextUtils.dumpMap(getContext().getMap());
		}

		return new ZESimpleNotification(getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(), getUUId().toString(), additionalNotificationEmails());
	}

	@Override
	public void feedback()
	{
		// Maps the context counters to the template keys, using "0" for any counter that has not
		// yet been incremented.
		HashMap<String, Object> feedback = new HashMap<String, Object>();
		feedback.put("numDigestFound", getContext().getAttr("numDigest", "0"));
		feedback.put("numOrphansFound", getContext().getAttr("numOrphans", "0"));
		feedback.put("bytesDeleted", getContext().getAttr("bytesDeleted", "0"));
		setFeedback(feedback);
	}

	@Override
	public void doOperation() throws OperationBlockingError
	{
		try
		{
			String report = "";
			long   size = 0;
			int    count = 0;
			long   numDigest = 0;
			// Candidate digests, keyed by file name only; a name found in two subdirectories is
			// one entry here but adds 2 to numDigest.
			HashSet<String> completeDigestList = new HashSet<String>();
			boolean accountWithoutState = false;

			// Generate complete digest list...
			File dir = ZEBItem.getContentDir(getBackupPath());
			// list() gives null when the directory is missing or unreadable; the whole search is
			// then skipped and the report reads "Found 0 digests, no orphans."
			String subDirList[] = dir.list();

			ZELog.backup.info(this, "ContentDir: " + dir.getAbsolutePath());
			ZELog.backup.info(this, "Adding all digests to list...");

			if(subDirList != null)
			{
				for(String subDir : subDirList)
				{
					File subDirFile = new File(dir, subDir);
					String digestList[] = subDirFile.list();

					if(digestList != null)
					{
						for(String digest : digestList)
						{
							completeDigestList.add(digest);
							numDigest++;
							getContext().inc("numDigest");
						}
					}
				}

				ZELog.backup.info(this, "Removing used digests from list...");

				// Remove all used digest from list!
				String[] baccountList = ZEBAccount.list(getBackupPath());

				BackupItemVisitor driveBackupItemVisitor = new BackupItemVisitor()
				{
					@Override
					protected void _visit( final BackupItem entry, final ContentAccessorFactory contentAccessorFactory,
							final ReadInfo readInfo ) throws Exception
					{
						// Zimbra and Drive items are handled the same way: the digests in their
						// metadata are taken off the candidate list.
						entry.getId().interpret(new DefaultBackupItemInterpreter<Void>()
						{
							private void removeMetadataDigests(BackupItem entry)
							{
								List<MetadataState> states = entry.getMetadata().getStates();

								states.forEach((Consumer<MetadataState>) metadataState ->
								{
									// A state's own digest is optional and skipped when absent,
									// while each revision's digest is always removed.
									String stateDigest = metadataState.getContainer().optString("digest", "");
									if( !stateDigest.isEmpty() )
									{
										completeDigestList.remove(stateDigest);
									}

									metadataState.getRevisions().forEach(revision ->
											completeDigestList.remove(revision.getString("digest"))
									);
								});
							}

							@Override
							public Void interpret( final BackupZimbraItemId zimbraItemId )
							{
								removeMetadataDigests(entry);
								return null;
							}

							@Override
							public Void interpret( final BackupDriveItemId driveItemId )
							{
								removeMetadataDigests(entry);
								return null;
							}
						});
					}
				};
				if(baccountList != null)
				{
					for(String baccountId : baccountList)
					{
						// The backup account is closed in the finally block even when it is
						// skipped for lacking a state or when the visit throws.
						ZEBAccount baccount = getResourceManager().getBAccountFromId(getBackupPath(), getBackupBlobsVolume(), baccountId);
						try
						{
							// Digests used by an account without a valid state cannot be known,
							// so no orphans are deleted in that case.
							if(baccount.hasState() == false)
							{
								ZELog.backup.info(this, "Backup account " + baccount.getZimbraId() + " doesn't have a valid state");
								accountWithoutState = true;
								continue;
							}

							ZELog.backup.info(this,"Removing digests from list used by " + baccount.getMailName());
							// Visits every item of this account across all backup dates, then
							// refreshes progress.
							mLegacyBackupStoreProvider.buildCustomStoreAccessor(getBackupPath()).visitItems(driveBackupItemVisitor, new SingleExceptionReceiver(), new AllDatesSelector(), new FilterPassAll<>(), new ZimbraId(baccountId));
							feedback();
						}
						finally
						{
							baccount.close();
						}
					}
				}

				// Clearing the candidates leaves the deletion loop empty, so count stays 0.
				if(accountWithoutState)
				{
					completeDigestList.clear();
				}

				// Remove orphans
				for (String digest : completeDigestList)
				{
					// The size is read before deletion, since the file no longer has a length once
					// it is gone.
					File digestFile = ZEBItem.getContentFile(getBackupPath(), digest);
					long digestSize = digestFile.length();
					try
					{
						// A delete that returns false is logged and skipped, and it is counted
						// nowhere.
						if(!digestFile.delete())
						{
							ZELog.backup.warn(this, "Unable to remove unused digest file: " + digestFile.getAbsolutePath());
							continue;
						}
						size += digestSize;
						getContext().inc("numOrphans");
						getContext().add("bytesDeleted", digestSize);
					}
					catch(Exception ex)
					{
						ZELog.backup.warn(this, "Unable to remove unused digest file: " + digestFile.getAbsolutePath());
						ZELog.backup.warn(this,"Exception: " + ZEUtils.exceptionToString(ex));
					}
					count++;
					ZELog.backup.info(this, "Digest " + digest + " is orphan");
				}
				feedback();
			}

			if(count > 0)
			{
				// Integer division rounds down, so 3,500,000 bytes shows as 3 MB and anything
				// under 1 MB as 0.
				report += "Found " + numDigest + " digests, " + count + " orphans, total deleted size: " + (size/1024/1024) + " MB\n";
			}
			else
			{
				report += "Found " + numDigest + " digests, no orphans.";
			}

			setReport(report);
		}
		catch (Exception ex)
		{
			// Any exception from listing, visiting or reporting aborts the operation before a
			// report is stored.
			OperationBlockingError newEx = new OperationBlockingError(this);
			newEx.initCause(ex);
			throw newEx;
		}
	}
}
