/*
 * Handles a request that removes one mobile device of an account from the system. After the
 * account lookup and an access check, it tears the device down in order: cached authentication,
 * change tracking, publishing, stored sync state, then the device's database entry. A SQL failure
 * on the reset, or a false result from the database removal, ends with
 * UnableToDeleteDeviceFromSystemError. ZimbraException is encoded as an exception.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToDeleteDeviceFromSystemError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.modules.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.sql.SQLException;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoRemoveDeviceHandler extends ZEPAPIHandler {
	private final Provisioning mProvisioning;
	private final DeviceDbManager mDeviceDbManager;
	private final MailboxManager mMailboxManager;
	private final SyncStateStoreWriter mWriter;
	private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
	private final ChangesCollector mChangesCollector;
	private final ChangesPublisher mChangesPublisher;
	private final ACLAccessManager mAclAccessManager;

	@Inject
	public DoRemoveDeviceHandler(Provisioning provisioning, DeviceDbManager deviceDbManager, MailboxManager mailboxManager,
								 SyncStateStoreWriter writer, CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
								 ChangesCollector changesCollector, ChangesPublisher changesPublisher,
								 ACLAccessManager aclAccessManager)
	{
		mProvisioning = provisioning;
		mDeviceDbManager = deviceDbManager;
		mMailboxManager = mailboxManager;
		mWriter = writer;
		mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
		mChangesCollector = changesCollector;
		mChangesPublisher = changesPublisher;
		mAclAccessManager = aclAccessManager;
	}


	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
	{
		ZEPAPIResponse resp = new ZEPAPIResponse();
		try
		{
			String accountName = context.getParameter("accountName");
			String deviceId = context.getParameter("deviceId");

			// An unknown account yields UnableToFindAccountError before any permission check.
			Account account = mProvisioning.getAccountByName(accountName);
			if ( account == null)
			{
				return encodeError(new UnableToFindAccountError(accountName));
			}

			// Callers may always act on their own account; acting on another account needs
			// canModifyAccountStatus on it, otherwise PermissionDenied is thrown rather than
			// written into resp.
			if(!context.getAuthAccount().equals(account) &&
				!mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account)) {
				throw new PermissionDenied();
			}

			// One key built from the account id and device id addresses both the collector and the
			// publisher in steps 2 and 3.
			ObserverKey key = new ObserverKey(account.getId(), new DeviceId(deviceId));
			Mailbox mbox = mMailboxManager.getMailboxByAccount(account);

			// 1. remove the auth cache.
			mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);

			// 2. stop the event collector.
			mChangesCollector.untrack(key);

			// 3. stop the publisher.
			mChangesPublisher.abort(key);

			// 4. Reset the state for the device.
			try
			{
				// If this throws, steps 1 to 3 have already run and are not undone, and the
				// database entry is kept.
				mWriter.resetDeviceState(mbox, new DeviceId(deviceId));
			}
			catch (SQLException e)
			{
				return encodeError(new UnableToDeleteDeviceFromSystemError());
			}

			// 5. remove his db entry.
			if(mDeviceDbManager.removeDevicesFromDB(mbox, deviceId))
			{
				// Reached only when removeDevicesFromDB reports true; a false result returns an
				// error even though the sync state was already reset.
				resp.json().put("response", new JSONObject().put("message","Device deleted from system."));
				resp.setOk();
			}
			else
			{
				return encodeError(new UnableToDeleteDeviceFromSystemError());
			}
		}
		catch(ZimbraException ex)
		{
			return encodeException(ex);
		}
		return resp;
	}

	/**
	 * Returns true, so delegated admins may call this handler, but the access check above still
	 * limits which accounts they reach.
	 */
	@Override
	public boolean allowDelegatedAdmin(ZEPAPIContext context) {
		return true;
	}
}
