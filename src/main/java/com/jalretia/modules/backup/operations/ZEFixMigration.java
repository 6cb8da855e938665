/*
 * Runs contact-group migration on the mailbox of every provisioned account and writes a report
 * with the success count and the accounts that failed. A per-account ZimbraException is caught
 * inside the visitor and appended to the report, so one failure does not stop the others. A
 * failure of the account walk itself becomes an OperationBlockingError and no report is stored.
 * ntOperationCompleted reads the stored report back from the context.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.utils.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEFixMigration extends ZEBackupOperation
{
	public static final String OPERATION_NAME                 = "FixMigration";

	public static final String KEY_REPORT                     = "report";

	private       final Provisioning   mProvisioning;

	public ZEFixMigration(final Account requester,
                          final String origin,
                          final Provisioning provisioning,
                          final ChatBackupHelper chatBackupHelper,
                          final ConfigAccessor configAccessor )
	{
		super(requester,
			  origin,
			  OPERATION_NAME,
			  "Fix Migration Issues",
			  provisioning,
			  chatBackupHelper,
			  configAccessor);

		mProvisioning = provisioning;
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

		// Appends the report stored by doOperation, or a placeholder when it is empty.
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
	public OperationGroupSet getOperationGroups()
	{
		return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.FIX);
	}

	@Override
	public void doOperation() throws OperationBlockingError
	{
		// The anonymous visitor can only capture effectively final locals, so the failure text
		// goes in a StringBuilder and the success count in an AtomicInteger used as a mutable
		// holder.
		final StringBuilder sb = new StringBuilder();
		final AtomicInteger succefulMigrations = new AtomicInteger(0);
		try
		{
			mProvisioning.visitAllAccounts(
					new SimpleVisitor<Account>()
					{
						@Override
						public void visit(Account account) throws ZimbraException
						{
							try
							{
								// Lookup and migration share one try, so a failure in either
								// counts the account as failed and leaves the success count
								// unchanged.
								Mailbox mbox = Mailbox.getByAccount(account);
								mbox.migrateContactGroup();
								succefulMigrations.incrementAndGet();
							}
							catch (org.openzal.zal.exceptions.ZimbraException ex)
							{
								sb.append("Unable to migrate group contacts of account ");
								sb.append(account.getName());
								sb.append("\n");
							}
						}
					});
		}
		catch (org.openzal.zal.exceptions.ZimbraException ex)
		{
			OperationBlockingError newEx = new OperationBlockingError(this);
			newEx.initCause(ex);
			throw newEx;
		}

		// The total is known only after the walk, so it is put in front: 5 successes and one
		// failure give "Successful migrated 5 accounts\n\nUnable to migrate group contacts of
		// account x\n".
		sb.insert(0, "Successful migrated " + succefulMigrations.get() + " accounts\n\n");
		setReport(sb.toString());
	}
}
