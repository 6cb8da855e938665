/*
 * Finds store blobs with identical contents on the named volumes and links them, optionally as a
 * dry run that changes nothing. doOperation first checks whether the module may run on this
 * edition and server, then turns each volume name into a volume id. It hands those ids and the
 * shared operation context to HSMBlobDeduplicator, feeds it the blobs of every mailbox, and runs
 * one deduplication pass. The deduplicator writes its counters into context attributes, and
 * feedback() and the completion notification read them back from there. The volumeNameList and
 * dryrun parameters must be set before doOperation runs, because it reads both from the parameter
 * map.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PowerstoreOperationStoppedOnNEError;
import com.jalretia.lib.Error.UnknownVolumeError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.hsm.HSMBlobDeduplicator;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Performs HSM deduplication for selected storage volumes.
 * The Operation can be performed in simulation mode (dryrun = true).
 */
@SuppressWarnings("PMD.DoNotUseThreads")
public class ZEDeduplicateOperation extends ZEHSMOperation {

	/**
	 * Parameter-map keys behind the volume list and dry-run accessors below.
	 */
	private static final String KEY_VOLUME_NAME_LIST = "volumeNameList";
	private static final String KEY_DRYRUN = "dryrun";
	public static final String OPERATION_NAME = "Deduplicate";
	/**
	 * Each ${0,name} placeholder is filled from a key of the map built in feedback(), so renaming
	 * a key there blanks the matching line here.
	 */
	public static final String sProgressTemplate =
		" -- \n" +
		" Current Pass (Digest Prefix):                   ${0,pass}/${0,passNum}\n" +
		" Checked Mailboxes:                              ${0,numCheckedAccounts}/${0,numTotalAccounts}\n" +
		" Items linked to Blobs with identical contents:  ${0,numDuplicatedBlobs}\n" +
		" Deduplicated Blobs:                             ${0,numDeDuplicatedBlobs}\n" +
		" Already deduplicated Blobs:                     ${0,numAlreadyLinkedBlobs}\n" +
		" Skipped Blobs:                                  ${0,numSkippedBlobs}\n" +
		" Invalid Digests:                                ${0,numBadDigestBlobs}\n" +
		" Total Space Saved:                              ${0,numMBytesSaved}\n";
	/**
	 * Statistics block for the completion text; numMBytesSaved is written into the context at the
	 * end of doOperation, before that text is built.
	 */
	private static final String DEDUPLICATE_TEMPLATE =
		"- stats -\n" +
		"         total duplicated blobs: ${0,numDuplicatedBlobs}\n" +
		"                   linked blobs: ${0,numDeDuplicatedBlobs}\n" +
		"           already linked blobs: ${0,numAlreadyLinkedBlobs}\n" +
		"                  skipped blobs: ${0,numSkippedBlobs}\n" +
		"                invalid digests: ${0,numBadDigestBlobs}\n" +
		"                    bytes saved: ${0,numMBytesSaved}\n";

	public ZEDeduplicateOperation(Account requester,
								  String origin,
								  Provisioning provisioning,
								  StoreAccessorProvider storeAccessorProvider,
								  ConfigAccessor configAccessor,
								  PackageVendor packageVendor,
								  ServerConfig serverConfig,
								  ReplicaDataAccessor replicaDataAccessor,
								  MailboxManager mailboxManager) {
		// The module name is fixed to "ZxPowerstore", and OPERATION_NAME serves as both the
		// operation name and its description.
		super(
			requester,
			origin,
			"ZxPowerstore",
			OPERATION_NAME,
			OPERATION_NAME,
			provisioning,
			storeAccessorProvider,
			configAccessor,
			replicaDataAccessor,
			serverConfig,
			packageVendor,
			mailboxManager);
	}

	@Override
	protected String getFeedbackTemplate() {
		return sProgressTemplate;
	}

	@Override
	public OperationGroupSet getOperationGroups() {
		return new OperationGroupSet(OperationGroup.POWERSTORE,OperationGroup.DEDUPLICATE);
	}

	/**
	 * Progress feedback to the interactive command line.
	 */
	@Override
	public void feedback() {
		// Copies the deduplicator's counters from the context into the map that the progress
		// template is rendered from.
		HashMap<String,Object> feedback = new HashMap<String,Object>();
		feedback.put("numTotalAccounts",	getContext().getAttr("numTotalAccounts"));
		feedback.put("numCheckedAccounts",	getContext().getAttr("numCheckedAccounts"));
		feedback.put("numDeDuplicatedBlobs",getContext().getAttr("numDeDuplicatedBlobs"));
		feedback.put("numDuplicatedBlobs",	getContext().getAttr("numDuplicatedBlobs"));
		feedback.put("numAlreadyLinkedBlobs",  getContext().getAttr("numAlreadyLinkedBlobs"));
		feedback.put("numBadDigestBlobs",   getContext().getAttr("numBadDigestBlobs"));
		feedback.put("numSkippedBlobs",     getContext().getAttr("numSkippedBlobs"));
		feedback.put("pass",                getContext().getAttr("pass"));
		feedback.put("passNum",				getContext().getAttr("passNum"));
		// The counter may be stored as an Integer or a Long, so it goes through toString and is
		// parsed as a Long; when absent the default 0 gives a display string for zero bytes.
		Long numBytesSaved = Long.valueOf(
			getContext().getAttr("numBytesSaved", Integer.valueOf(0)).toString());
		if (numBytesSaved!=null) {
			feedback.put("numBytesSaved", numBytesSaved);
			feedback.put("numMBytesSaved", TextUtils.bytesAsDisplayString(numBytesSaved));
		}
		setFeedback(feedback);
	}

	@Override
	public Notification ntOperationStarted(boolean debugInfo) {
		String subject="";
		subject+=getCommercialModuleName()+" Notification, "+getDescName()+" started.";
		String text="";
		text+="This is an automated notification from "+getModuleName()+" about "+getDescName()+".\n\n";
		text+="Operation "+getDescName()+" Started.\n";
		text+="\n";
		text+="Operation Id: "+getUUId().toString()+"\n";
		text+="Operation Host: "+ZEConfig.getCurrentServer()+"\n";
		// The log path is shown only when the operation writes a dedicated log.
		if (dedicatedLog()) text+="Operation Log path: "+ZELogWriterOperation.getLogPath(this)+"\n";
		text+="Monitor Command: "+getMonitorCommand()+"\n";
		text+="\n";
		text+=getOperationInfo();
		text+="\n";
		if (debugInfo) {
			text+="- debug info -\n";
			text+=" -- parameters --\n";
			text+=TextUtils.dumpMap(getParametersMap());
			text+=" -- context --\n";
			text+=TextUtils.dumpMap(getContext().getMap());
		}

		// The start notice takes its severity from the completed-notification level getter, while
		// the completion notice below always uses INFORMATION.
		return new ZESimpleNotification(getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(), getUUId().toString(),additionalNotificationEmails());
	}

	@Override
	public Notification ntOperationCompleted(boolean debugInfo,long completedTime) {
		String subject="";
		subject+=getCommercialModuleName()+" Notification, "+getDescName()+" completed.";
		String text="";
		text+="This is an automated notification from "+getModuleName()+" about "+getDescName()+".\n\n";
		text+="Operation "+getDescName()+" Completed.\n";
		text+="\n";
		text+="Operation Id: "+getUUId().toString()+"\n";
		text+="Operation Host: "+ZEConfig.getCurrentServer()+"\n";
		text+="\n";
		text+=getOperationInfo();
		// Appends the statistics block rendered from DEDUPLICATE_TEMPLATE.
		text+=notificationText(DEDUPLICATE_TEMPLATE);
		if (debugInfo) {
			text+="- debug info -\n";
			text+="\n";
			text+=" -- parameters --\n";
			text+=TextUtils.dumpMap(getParametersMap());
			text+="\n";
			text+=" -- context --\n";
			text+=TextUtils.dumpMap(getContext().getMap());
		}

		// Severity does not depend on the counters, so skipped blobs or invalid digests still give
		// an INFORMATION notice.
		SeverityLevel severityLevel = SeverityLevel.INFORMATION;
		return new ZESimpleNotification(getNotificationGroup(), subject, text, severityLevel, getUUId().toString(),additionalNotificationEmails());
	}

	public void setVolumeNameList(List<String> volumeNameList) {
		setParameter(KEY_VOLUME_NAME_LIST, volumeNameList);
	}

	public List<String> getVolumeNameList() {
		// Unchecked cast; the caller must have stored a List<String> through setVolumeNameList.
		return (List<String>)getParameter(KEY_VOLUME_NAME_LIST);
	}

	public void setDryrun(boolean dryrun) {
		setParameter(KEY_DRYRUN, Boolean.valueOf(dryrun));
	}

	public boolean dryrun() {
		// Auto-unboxes the stored Boolean, so setDryrun must have been called before this is read.
		return (Boolean)getParameter(KEY_DRYRUN);
	}

	@Override
	public boolean mustNotify() {
		// Start and completion notifications are always requested for this operation.
		return true;
	}

	/**
	 * Resolve the selected volumes, collect the blobs of all mailboxes
	 * and deduplicate blobs with identical contents.
	 * @throws OperationBlockingError
	 */
	@Override
	public void doOperation() throws OperationBlockingError {

		// The prefix marks the start log line and the final summary log line as a dry run.
		String dryrunString = "";
		if (dryrun())
			dryrunString = "Dry-Run ";
		ZELog.powerstore.info(this, dryrunString + "Operation Started");
		getContext().setAttr("notificationMails", additionalNotificationEmails());

		// Runs before the try block, so PowerstoreOperationStoppedOnNEError reaches the caller
		// without wrapping. It fires only when the package is not vendor-sold, the configuration
		// is Network Edition and HSM is not enabled on the local server, and then nothing is
		// resolved or scanned.
		if (!packageVendor.isSoldByZimbra()
			&& mConfigAccessor.isNetwork()
			&& !serverConfig.isHSMEnabledOnNE(mProvisioning.getLocalServer())) {
			String warn = "The operation was interrupted because " + ModuleName.POWERSTORE.getCommercialName()
				+ " must be enabled before being used on Zimbra Network Edition. See http://wiki.vendor.example/wiki/ZxPowerstore:_Hierarchical_Storage_Management#Running_ZxPowerstore_on_Zimbra_Network_Edition for more informations.";
			ZELog.powerstore.crit(this, warn);
			throw new PowerstoreOperationStoppedOnNEError(this);
		}

		try {
			// The state is checked here before any volume lookup and again for each mailbox below,
			// so a run can stop between mailboxes.
			checkOperationState();

			List<String> volumeIdList = new LinkedList<String>();
			// Each name must resolve: with ["vol1","vlo2"] a valid vol1 does not help, and the
			// unknown "vlo2" stops the whole operation before any blob is collected.
			for (String name : getVolumeNameList()) {

				StoreVolume vol = StoreVolume.getVolumeByName(name);
				if (vol == null) {
					throw new OperationBlockingError(this, new UnknownVolumeError(name));
				}
				volumeIdList.add(vol.getId());
			}

			// The deduplicator shares this operation's context, so the counters it writes show up
			// in feedback() and in the notifications.
			HSMBlobDeduplicator dedup = new HSMBlobDeduplicator(volumeIdList, getContext(), mStoreAccessorProvider);
			dedup.setDryrun(dryrun());

			// process accounts
			HashMap<Account,Mailbox> accountmailboxIds = getAccountMailboxIds();
			// Total count for the "Checked Mailboxes" progress line.
			getContext().setAttr("numTotalAccounts",Integer.valueOf(accountmailboxIds.size()));

			// feedback
			feedback();

			// Blobs from all mailboxes are collected first and only then deduplicated in one call,
			// so identical contents are matched across mailboxes and not just within one.
			for (Account account : accountmailboxIds.keySet()) {

				checkOperationState();

				Mailbox mbox = accountmailboxIds.get(account);
				dedup.addMailboxBlobs(mbox);
			}

			// Receives this operation, presumably for progress and state checks during its passes.
			dedup.doDeduplication(this);

			// Same Integer-or-Long parsing as in feedback(); stores the readable size so the
			// completion template can show it.
			Long numBytesSaved = Long.valueOf(
				getContext().getAttr("numBytesSaved", Integer.valueOf(0)).toString());
			if (numBytesSaved != null) {
				getContext().setAttr("numMBytesSaved", TextUtils.bytesAsDisplayString(numBytesSaved));
			}

			feedback();

			// The completion notification is built here only for its text in the log; nothing is
			// sent from this point.
			ZELog.powerstore.info("HSM " +
				dryrunString +
				"Deduplication finished:\n" +
				ntOperationCompleted(false, System.currentTimeMillis()).notificationText());

		} catch (ZimbraException ex) {
			// Zimbra failures become an OperationBlockingError that keeps the original exception
			// as its cause.
			OperationBlockingError newEx = new OperationBlockingError(this);
			newEx.initCause(ex);
			throw newEx;
		} catch (OperationBlockingError ex) {

			// Blocking errors, such as the unknown-volume one raised above, are bound to this
			// operation and rethrown unchanged.
			ex.setOperation(this);
			throw ex;

		} catch (Exception ex) {
			// Any other exception is wrapped the same way, so doOperation only ever throws
			// OperationBlockingError.
			OperationBlockingError newEx = new OperationBlockingError(this);
			newEx.initCause(ex);
			throw newEx;
		}
	}

	/**
	 * Get information about the operation.
	 * Useful to show the operation parameter set.
	 */
	@Override
	public String getOperationInfo() {
		// Extends the base text with the selected volume names and any extra notification
		// addresses, ending with a blank line.
		String text = super.getOperationInfo();
		text+="Following volumes selected for deduplication: "+getVolumeNameList()+"\n";
		Set<String> additionalNotifications = additionalNotificationEmails();
		// A null or empty address set leaves out the notifications line.
		if (additionalNotifications!=null && additionalNotifications.size()!=0)
			text+="Additional notifications: "+StringUtils.join(additionalNotifications,", ")+"\n";
		text+="\n";
		return text;
	}

}
