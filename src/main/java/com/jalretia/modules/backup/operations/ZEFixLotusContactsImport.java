/*
 * Splits contact tags that were imported as one semicolon-joined name into separate tags, creates
 * those tags and applies them to each contact, and removes the combined tags and duplicate
 * contacts. doOperation picks the accounts from mAccountName and runs fixAccount on each.
 * fixAccount queues work in an AccountFixer, which uses ContactFixer equality to tell retagging
 * from duplicate deletion, and then runs it. The counters and the fixed and warning collections
 * are instance state shared by all accounts, and ntOperationCompleted reads them to build the
 * notification text.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Contact;
import org.openzal.zal.Item;
import org.openzal.zal.MailItemType;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.Tag;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEFixLotusContactsImport extends ZEBackupOperation
{
	public static final String OPERATION_NAME                 = "FixLotusContactsImport";

	public static final String KEY_REPORT                     = "report";

	private final Provisioning mProvisioning;
	private final String       mAccountName;

	/**
	 * Palette for new tags: the n-th tag created gets mColors[n % 7], so the 8th tag (mCountTags
	 * 7) wraps back to the first color.
	 */
	private final String[]         mColors        =
	{
			"#5AAC86",
			"#39C9C9",
			"#D69F48",
			"#4A7EC4",
			"#CC5454",
			"#CDCF2A",
			"#9E72C2",
	};
	/**
	 * Account name mapped to the reason it was skipped; a later failure for the same name
	 * overwrites the earlier message.
	 */
	private final Map<String,String> mWarnings    = new HashMap<String,String>();
	/**
	 * Names of accounts whose AccountFixer.fix ran to the end; a HashSet, so the notification
	 * lists them in no set order.
	 */
	private final Set<String>        mFixedAccounts = new HashSet<String>();
	/**
	 * Grows only on a successful createTag and is never reset per account, so the color index
	 * carries on from one account to the next.
	 */
	private       int                mCountTags         = 0;
	private       int                mCountContacts     = 0;

	public ZEFixLotusContactsImport(final Account requester,
	                                final String origin,
	                                final Provisioning provisioning,
	                                final ChatBackupHelper chatBackupHelper,
	                                String accountName,
	                                final ConfigAccessor configAccessor )
	{
		super(requester,
		      origin,
		      OPERATION_NAME,
		      "Fix Lotus Contacts Import Issues",
		      provisioning,
		      chatBackupHelper,
		      configAccessor);

		mProvisioning = provisioning;
		mAccountName = accountName;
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

	/**
	 * An exception escaping the visitor ends the whole walk and reaches doOperation, which wraps
	 * it in OperationBlockingError.
	 */
	protected void visitAllAccounts() throws ZimbraException
	{
		mProvisioning.visitAllAccounts(
				new SimpleVisitor<Account>()
				{
					@Override
					public void visit(Account account) throws ZimbraException
					{
						// Skip system accounts
						if (!account.isIsSystemAccount() && !account.isIsSystemResource())
							fixAccount(account);
					}
				});
	}

	/**
	 * An unknown name is only recorded as a warning, so the remaining names of a comma list are
	 * still processed.
	 */
	protected void visitAccount(String accountName) throws ZimbraException, OperationBlockingError
	{
		Account account = mProvisioning.getAccountByName(accountName);
		if (account == null)
		{
			mWarnings.put(accountName, "account not found");
			return;
		}
		fixAccount(account);
	}

	protected List<Contact> findContacts(Mailbox mailbox, OperationContext octxt) throws  ZimbraException
	{
		List<Contact> contacts = new LinkedList<Contact>();
		// item type 6: contacts
		for(Item item : mailbox.getItemList((byte) 6, octxt))
		{
			// Skip trash
			if (item.getFolderId() != 3)
			contacts.add(item.toContact());
		}
		return contacts;
	}

	/**
	 * A failure in mailbox lookup, context creation or item listing is caught as any Throwable and
	 * stored as the account's warning, and the account is left untouched.
	 */
	protected int fixAccount(Account account)
	{
		int count = 0;
		Mailbox mbox;
		AccountFixer accountFixer;
		List<Contact> contacts;
		try
		{
			mbox = Mailbox.getByAccount(account);
			OperationContext octxt = mbox.newOperationContext();
			accountFixer = new AccountFixer(mbox, octxt);
			contacts = findContacts(mbox, octxt);
		}
		catch (Throwable e)
		{
			mWarnings.put(account.getName(), e.getMessage());
			return count;
		}

		for (Contact contact : contacts)
		{
			// Only a contact with exactly one tag whose name holds ";" qualifies: a tag "Work;
			// Friends" does, while a contact tagged both "Work" and "Friends" is skipped.
			String[] tags = contact.getTags();
			if (tags.length == 0 || tags.length > 1)
				continue;
			if (!tags[0].contains(";"))
				continue;

			ContactFixer contactFixer = new ContactFixer(account, contact, mbox);
			// addContactFixer returns false when an equal fixer (same sort name, folder, name,
			// addresses and split tags) is already queued; this contact then counts as a duplicate
			// and is deleted instead of retagged.
			if (!accountFixer.addContactFixer(contactFixer))
			{
				accountFixer.addContact(contact);
			}
			// The combined tag is recorded for every qualifying contact, and the set keeps one
			// copy, so it is deleted once even when many contacts share it.
			accountFixer.addTag(tags[0]);
		}
		// A ZimbraException from any deletion or retag stops the remaining steps for this account;
		// steps already done are not undone here.
		try
		{
			accountFixer.fix();
		} catch (ZimbraException e)
		{
			mWarnings.put(account.getName(), e.getMessage());
			return count;
		}

		// Reached only when fix() succeeded, so a failed account is listed as skipped only.
		mFixedAccounts.add(account.getName());
		return count;

	}


	@Override
	protected void doOperation() throws OperationBlockingError
	{
		try
		{
			// An empty name means every non-system account. Names in a comma list are trimmed,
			// so "a, b" looks up "b".
			if(mAccountName.length() == 0)
			{
				visitAllAccounts();
			}
			else if(!mAccountName.contains(","))
			{
				// single account
				visitAccount(mAccountName);
			}
			else
			{
				// multiple accounts
				String[] accountList = mAccountName.split(",");
				// Names are handled in order; a ZimbraException from one of them aborts the rest
				// through the catch below.
				for (String accountName : accountList)
				{
					visitAccount(accountName.trim());
				}
			}
		}
		catch (ZimbraException ex)
		{
			OperationBlockingError newEx = new OperationBlockingError(this);
			newEx.initCause(ex);
			throw newEx;
		}
		// Written only when no exception reached this point; per-account results live in
		// mFixedAccounts and mWarnings, not in the report.
		setReport("Successfully fixed imported contacts\n\n");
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

		if(mFixedAccounts.size() > 0)
		{
			text += "\nFixed accounts: ";

			for(String account : mFixedAccounts)
				text += account + ", ";

			// Drops the last separator, e.g. "a, b, " becomes "a, b\n".
			text = text.replaceAll(", $", "\n");
			text += "Fixed contacts: " + mCountContacts + "\n";
			text += "Fixed tags: " + mCountTags + "\n";
		}

		if(mWarnings.size() > 0)
		{
			text += "\nSkipped accounts:\n";

			for(String account : mWarnings.keySet())
			{
				text += " " + account + ": " + mWarnings.get(account) + "\n";
			}
		}

		text +=	"\n";
		text +=	"Operation Id: " + getUUId().toString() + "\n";
		text +=	"Operation Host: " + ZEConfig.getCurrentServer() + "\n";
		text +=	"\n";
		text += getOperationInfo();
		text += "\n";

		// The report stored by doOperation is appended, or a placeholder when it is empty.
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

	/**
	 * Collects one account's work. fix deletes combined tags first, then duplicate contacts, then
	 * runs every ContactFixer, so a combined tag is gone before the split tags are created and
	 * set.
	 */
	private static class AccountFixer
	{
		private final Set<String>     mBrokenTags;
		private final Set<Contact>     mBrokenContacts;
		private final Set<ContactFixer> mContactFixers;
		private final Mailbox          mMailbox;
		private final OperationContext mOctxt;

		public AccountFixer(Mailbox mailbox, OperationContext octxt)
		{
			mMailbox = mailbox;
			mOctxt = octxt;
			mBrokenTags = new HashSet<String>();
			mBrokenContacts = new HashSet<Contact>();
			mContactFixers = new HashSet<ContactFixer>();
		}

		public void fix() throws ZimbraException
		{
			for (String tag : mBrokenTags)
			{
				// Looks up each combined tag by its full name to get the id needed for deletion.
				Tag tagItem = mMailbox.getTagByName(mOctxt, tag);
				// item type 3: tags
				mMailbox.delete(mOctxt, tagItem.getId(), (byte) 3);
			}
			for (Contact contact : mBrokenContacts)
			{
				// item type 6: contacts
				mMailbox.delete(mOctxt, contact.getId(), (byte) 6);
			}
			for (ContactFixer contactFixer : mContactFixers)
			{
				contactFixer.fix();
			}
		}


		public void addTag(String tag)
		{
			mBrokenTags.add(tag);
		}

		public void addContact(Contact contact)
		{
			mBrokenContacts.add(contact);
		}

		public boolean addContactFixer(ContactFixer contactFixer)
		{
			return mContactFixers.add(contactFixer);
		}
	}

	/**
	 * Non-static because fix updates the outer mCountTags and mCountContacts and reads mColors.
	 */
	private class ContactFixer
	{
		private final Set<String>     mTags    = new HashSet<String>();
		private final Account          mAccount;
		private final OperationContext mOctxt;
		private final Contact          mContact;
		private final Mailbox          mMailbox;

		public ContactFixer(Account account, Contact contact, Mailbox mailbox)
		{
			mAccount = account;
			mContact = contact;
			mMailbox = mailbox;
			// Each fixer takes its own operation context from the mailbox rather than sharing the
			// AccountFixer's.
			mOctxt = mailbox.newOperationContext();
			String[] tags = contact.getTags();
			// Spaces around separators are removed, then empty tokens are dropped: "Work ;
			// Friends;;Home " becomes "Work;Friends;;Home " and then {"Work", "Friends", "Home "},
			// and fix trims each name when creating it.
			String tagsString = tags[0].replaceAll("\\s*;\\s*", ";");
			mTags.addAll(Arrays.asList(StringUtils.split(tagsString, ';')));
		}

		public void fix() throws ZimbraException
		{
			for (String tag : mTags)
			{
				try
				{
					// A failed creation skips the counter increment, so no palette color is used
					// up.
					mMailbox.createTag(mOctxt, tag.trim(), new Item.Color(mColors[mCountTags % mColors.length]));
					mCountTags++;
				} catch (ZimbraException e)
				{
					// Tag creation failures are ignored
				}

			}
			// All split tags are set on the contact in one call, and mCountContacts grows once per
			// contact.
			mMailbox.setTags(mOctxt, mContact.getId(), MailItemType.CONTACT.toByte(), mTags);
			mCountContacts++;
		}

		/**
		 * Defines what counts as a duplicate contact; an exception while reading the sort name or
		 * folder makes the two fixers unequal, so both contacts are kept and retagged.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ContactFixer other = (ContactFixer) obj;
			try
			{
				if (!mContact.getSortName().equals(other.getContact().getSortName()))
					return false;
				if (mContact.getFolderId() != other.getContact().getFolderId())
					return false;
			} catch (ZimbraException e)
			{
				return false;
			}
			if (!mContact.getName().equals(other.getContact().getName()))
				return false;
			if (!mContact.getEmailAddresses().equals(other.getContact().getEmailAddresses()))
				return false;
			if (!mTags.equals(other.getTags()))
				return false;
			return true;
		}

		@Override
		public int hashCode()
		{
			// Built only from the tag count and address count, which equals also compares, so
			// equal fixers always hash alike.
			return mTags.size() + mContact.getEmailAddresses().size();
		}

		private Contact getContact()
		{
			return mContact;
		}

		public Account getAccount()
		{
			return mAccount;
		}

		public Set<String> getTags()
		{
			return mTags;
		}
	}
}
