/*
 * Abstract base for storage-module operations: it holds the injected collaborators, keeps a
 * name-to-volume snapshot taken at construction, keeps running notes in the operation context, and
 * builds the account-to-mailbox map that subclasses walk. Local accounts come from the database
 * account id list, filtered to accounts that exist and live on this server. A failed mailbox
 * lookup becomes a note and is skipped. When HA preview is on and HA is enabled for the local
 * server, mailboxes of accounts replicated onto this server are merged in.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.utils.PackageVendor;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public abstract class ZEHSMOperation extends ZEOperation
{
	protected final StoreAccessorProvider mStoreAccessorProvider;
  protected final ConfigAccessor mConfigAccessor;
  private final ReplicaDataAccessor replicaDataAccessor;
	protected final ServerConfig serverConfig;
  protected final PackageVendor packageVendor;
  protected final MailboxManager mailboxManager;
  /**
   * Volumes keyed by name, filled once in the constructor; volumes added later are not in it, and
   * a repeated name keeps only the last volume.
   */
  private HashMap<String, StoreVolume> mVolumesMap;

  public ZEHSMOperation(
	  Account acct,
	  String origin,
	  String modName,
	  String opName,
	  String opDescName,
	  Provisioning provisioning,
	  StoreAccessorProvider storeAccessorProvider,
	  ConfigAccessor configAccessor,
	  ReplicaDataAccessor replicaDataAccessor,
	  ServerConfig serverConfig,
	  PackageVendor packageVendor,
	  MailboxManager mailboxManager
                         )
  {
    super(acct, origin, modName, opName, opDescName, configAccessor, provisioning);

	  mStoreAccessorProvider = storeAccessorProvider;
    mConfigAccessor = configAccessor;
	  this.replicaDataAccessor = replicaDataAccessor;
	  this.serverConfig = serverConfig;
	  this.packageVendor = packageVendor;
	  this.mailboxManager = mailboxManager;

    mVolumesMap = new HashMap<String, StoreVolume>();
    for (StoreVolume volume : StoreVolume.getAll())
    {
      mVolumesMap.put(volume.getName(), volume);
    }

    // Starts the notes attribute as an empty string that addNote appends to.
    getContext().setAttr("notes", "");
  }

	@Override
	public void setParameter(String key,Object value) {
		super.setParameter(key,value);
	}

  @Override
  public void addNote(String note)
  {
	  // Each note ends with a newline, so the notes "a" then "b" give "a\nb\n".
	  String notes = getNotes() + note + "\n";
    getContext().setAttr("notes", notes);
  }

	protected HashMap<Account,Mailbox> getAccountMailboxIds() throws ZimbraException {
		// Starts from a copy of the local map; putAll then replaces the local entry of any account
		// that is also returned as a replica.
		HashMap<Account,Mailbox> accountMailboxMap = new HashMap<>(getLocalAccountMailboxIds());
		if(packageVendor.isHAPreview() && serverConfig.isHAEnabled(mProvisioning.getLocalServer())) {
			accountMailboxMap.putAll(getReplicaAccountMailboxIds());
		}
		return accountMailboxMap;
	}

	private HashMap<Account, Mailbox> getLocalAccountMailboxIds() throws ZimbraException {
		HashMap<Account,Mailbox> accToMbox = new HashMap<Account,Mailbox>();
		Connection conn = null;
		try {
			conn = ZimbraDatabase.getConnectionLegacy();
			// An id is kept only when getLocalAccount finds an account hosted on this server.
			Set<String> accountIds = ZimbraDatabase.listAccountIds(conn); // we check if the account really exists and it belongs to us
			for (String accountId : accountIds) {
				Account account = getLocalAccount(accountId);
				if (account != null) {
					try {
						// One mailbox failure adds a note and skips that account instead of
						// aborting the scan; the warning goes to the backup logger.
						Mailbox mbox = mailboxManager.getMailboxByAccountId(account.getId(), false);
						accToMbox.put(account, mbox);
					} catch (ZimbraException e) {
						ZELog.backup.warn(this, "Cannot get mailbox for account " + account + ". Skipping.");
						ZELog.backup.debug(this, ZEUtils.exceptionToString(e));
						this.addNote("Skipped account " + account);
					}
				}
			}
		} finally {
			// Runs in finally, so the connection is closed even when listing or lookup throws.
			DatabaseAccessor.quietClose(conn);
		}
		return accToMbox;
	}

	private HashMap<Account,Mailbox> getReplicaAccountMailboxIds() throws ZimbraException {
		HashMap<Account,Mailbox> accountMailboxMap = new HashMap<>();
		// Replica references are resolved by name or id, and references that resolve to nothing
		// are dropped.
		List<Account> accountsReplicatedOnServer = replicaDataAccessor.getReplicaAccountsOnServer(mProvisioning.getLocalServer().getId()).stream()
			.map(accountRef -> ZEUtils.getAccountByNameOrId(mProvisioning, accountRef))
			.filter(Objects::nonNull)
			.collect(Collectors.toList());

		accountsReplicatedOnServer.forEach(account -> {
			// A null mailbox is skipped, but an exception here is not caught and propagates to the
			// caller.
			Mailbox mbox = mailboxManager.getMailboxByAccountId(account.getId(), false);
			if(Objects.nonNull(mbox)) {
				accountMailboxMap.put(account, mbox);
			}
		});
		return accountMailboxMap;
	}

	/**
	 * Returns null for an unknown id, an account on another server, or any ZimbraException during
	 * lookup.
	 */
	protected Account getLocalAccount(String accountId) {
		Account account = null;
		try {
			account = mProvisioning.getAccountById(accountId);
			if (account == null) {
				return null;
			}

			if (mProvisioning.onLocalServer(account)) {
				return account;
			} else {
				return null;
			}
		} catch (ZimbraException ex) {
			return null;
		}
	}

	@Override
	protected NotificationGroup getNotificationGroup() {
		return NotificationGroup.POWERSTORE;
	}
}
