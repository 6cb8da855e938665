/*
 * Defines doPurgeMailboxes, which takes a mailbox id or all, optional flags to ignore retention
 * and to include orphans, and notification addresses. Its progress text is built once as a
 * constant from the two counter-key constants, so the keys and the template stay in step.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxEmail;

public class DoPurgeMailboxes extends ZxPowerstoreCommand {

	public final static String COUNT_DELETED                   = "countDeleted";
	public final static String COUNT_TOTAL                 = "countTotal";
	/**
	 * With the constants expanded, the counter part reads ${0,countDeleted}/${*,countTotal}, that
	 * is, deleted over total mailboxes.
	 */
	public final static String FEEDBACK_TEMPLATE = " -- \n"
			+ " Deleted mailboxes:  "
			+ "${0,"+COUNT_DELETED+"}/${*,"+COUNT_TOTAL+"}";

	public DoPurgeMailboxes(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public ZxCLIParameter[] getSchema () {
		ZxCLIParameter[] schema = new ZxCLIParameter[4];
		schema[0] = new ZxCLIParameter("mailbox", "mailbox", true, String.class)
				.setExample("Mailbox id or \"all\" to delete all mailboxes moved more than 30 days ago");
		schema[1] = new ZxCLIParameter("ignore_retention", "force", false, Boolean.class)
				.setExample("Also remove mailboxes moved in last 30 days");
		// The option name and the request field are both purge_orphan, while the other entries map
		// to differently named fields.
		schema[2] = new ZxCLIParameter("purge_orphan", "purge_orphan", false, Boolean.class)
				.setExample("Also remove orphan mailboxes moved or synced");
		// Accepts several e-mail values, typed as ZxEmail, which are sent under notificationMails.
		schema[3] = new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class);

		return schema;
	}

	@Override
	public String getCommandName() {
		return "doPurgeMailboxes";
	}

	@Override
	public String getUsageExample() {
		String res = "zxsuite "+getParentCommand().getCommandName() + " doPurgeMailboxes all";
		res += "\n"+"Delete mailboxes moved more than 30 days ago";
		res += "\n" +
				"zxsuite "+getParentCommand().getCommandName() + " doPurgeMailboxes all ignore_retention true" +
				"\n"+ "Delete every moved mailbox" +
				"\n";
		return res;
	}

	@Override
	public String getDescription() {
		return "Delete all leftover data of a mailbox that has been moved to another server";
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isProgressSupported() {return true;}


	@Override
	public String getProgressTemplate() {
		return FEEDBACK_TEMPLATE;
	}


}
