/*
 * Handles one probe per stream. The request header names the owner account, the device, the sync
 * key and the folder. The handler resolves the owner's mailbox, loads the stored sync state for
 * that device, key and folder, and asks an item provider built on that state whether anything
 * differs. The reply goes back as a JSON header with ok and hasChanges, followed by the
 * end-of-packet marker.
 */
package com.jalretia.modules.mobile.v2.engine.assembler;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

/**
 * Tells another server whether a folder shared from this server's mailbox changed since the state
 * a device got: an unknown state counts as changed.
 */
public class RemoteChangesProbeHandler
{
  private final Provisioning         mProvisioning;
  private final MailboxManager       mMailboxManager;
  private final SyncStateStoreReader mSyncStateStoreReader;
  private final ItemProviderFactory  mItemProviderFactory;

  @Inject
  public RemoteChangesProbeHandler(Provisioning provisioning, MailboxManager mailboxManager,
                                   SyncStateStoreReader syncStateStoreReader, ItemProviderFactory itemProviderFactory)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mSyncStateStoreReader = syncStateStoreReader;
    mItemProviderFactory = itemProviderFactory;
  }

  /**
   * An exception while reading the request or resolving the account or mailbox happens outside the
   * try block, so it propagates to the caller and no reply is written.
   */
  public void handleRequest(ZELinkStream stream) throws Exception
  {
    JSONObject request = stream.getJSON();
    Account owner = mProvisioning.getAccountById(request.getString("accountId"));
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(owner);
    boolean hasChanges;
    try
    {
      SyncStateReadable state = mSyncStateStoreReader.readSyncState(mailbox, new DeviceId(request.getString("deviceId")),
        SyncStateKey.fromString(request.getString("syncKey")), ItemId.fromString(request.getString("folderId")));
      // A partially synchronized state reports changes straight away; the short-circuit means no
      // item provider is built in that case.
      hasChanges = state.isPartiallySynchronized()
        || mItemProviderFactory.createItemProvider(mailbox, mailbox.newOperationContext(), state, null).hasChanges();
    }
    catch (Exception unknownState)
    {
      // Any failure here falls back to true, not only an unknown sync key, so an error never hides
      // a change.
      hasChanges = true;
    }
    stream.writeHeader(new JSONObject().put("ok", true).put("hasChanges", hasChanges));
    stream.writeEndOfPacket();
  }
}
