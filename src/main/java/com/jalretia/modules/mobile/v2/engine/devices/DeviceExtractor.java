/*
 * Turns device data into JSON for administration. getAllLocalDevices walks every device from
 * DeviceTracker, resolves its account through Provisioning and writes one object per device with
 * writeFullDeviceInfo. writeInfoFromSyncState adds a device's folders with their sync keys and
 * item counts read through SyncStateStoreReader. Both writers fill a JSONObject the caller
 * supplies instead of returning one, so a caller can combine them in one object.
 */
package com.jalretia.modules.mobile.v2.engine.devices;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collection;
import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;

/**
 * Writes what is known of devices as JSON, for the administration commands.
 */
public class DeviceExtractor
{
  private final DeviceTracker        mDeviceTracker;
  private final Provisioning         mProvisioning;
  private final SyncStateStoreReader mSyncStateStoreReader;

  @Inject
  public DeviceExtractor(DeviceTracker deviceTracker, Provisioning provisioning, SyncStateStoreReader syncStateStoreReader)
  {
    mDeviceTracker = deviceTracker;
    mProvisioning = provisioning;
    mSyncStateStoreReader = syncStateStoreReader;
  }

  /**
   * The devices of this server's accounts, only those of the given domains when some are given
   * (a delegated administrator's).
   */
  public JSONArray getAllLocalDevices(Collection<String> administeredDomainIds, Account authAccount, boolean verbose)
  {
    JSONArray devices = new JSONArray();
    try
    {
      for (Iterator<FullDeviceInfo> iterator = mDeviceTracker.getAllDevices(); iterator.hasNext(); )
      {
        FullDeviceInfo device = iterator.next();
        Account account = mProvisioning.getAccountById(device.getAccountId());
        // Devices whose account id no longer resolves are left out of the list.
        if (account == null)
        {
          continue;
        }
        // An empty domain collection means no restriction. Otherwise only accounts of the listed
        // domains pass, e.g. with domains {d1} a device whose account is in d2 is skipped.
        if (!administeredDomainIds.isEmpty() && !administeredDomainIds.contains(account.getDomainId()))
        {
          continue;
        }
        JSONObject json = new JSONObject();
        json.put("accountName", account.getName());
        writeFullDeviceInfo(device, json, verbose);
        devices.put(json);
      }
    }
    catch (Exception e)
    {
      // Any failure, including a failed read of the devices table, is logged with who asked and
      // aborts the whole list, so no partial array is returned.
      ZELog.mobile.warn("Unable to list the devices requested by " + authAccount.getName() + ": " + ZEUtils.exceptionToString(e));
      throw new RuntimeException("Unable to list the devices", e);
    }
    return devices;
  }

  public void writeFullDeviceInfo(FullDeviceInfo device, JSONObject json, boolean verbose)
  {
    // A null device leaves the object untouched.
    if (device == null)
    {
      return;
    }
    json.put("accountId", device.getAccountId());
    json.put("deviceId", device.getDeviceId());
    json.put("deviceType", device.getDeviceType());
    json.put("userAgent", device.getUserAgent());
    json.put("protocolVersion", device.getEasVersion().toString());
    json.put("status", device.getStatus());
    // Times are written as epoch milliseconds.
    json.put("firstSeen", ZEUtils.toEpochMillis(device.getFirstSeen()));
    json.put("lastSeen", ZEUtils.toEpochMillis(device.getLastSeen()));
    json.put("isOnline", device.isOnline());
    // Verbose output adds the device-reported fields, each one the device never sent as an empty
    // string, plus the provisioning flag and the Ping heartbeat.
    if (verbose)
    {
      json.put("model", device.getModel().optValue(""));
      json.put("imei", device.getImei().optValue(""));
      json.put("friendlyName", device.getFriendlyName().optValue(""));
      json.put("os", device.getOs().optValue(""));
      json.put("osLanguage", device.getOsLanguage().optValue(""));
      json.put("phoneNumber", device.getPhoneNumber().optValue(""));
      json.put("provisionable", device.isProvisionable());
      json.put("lastPingTimeout", device.getLastPingTimeout());
    }
  }

  /**
   * The folders the device synchronizes, from its folder hierarchy state, with the key and the
   * number of items of each.
   */
  public void writeInfoFromSyncState(Mailbox mailbox, DeviceId deviceId, SyncStateReadable hierarchy, JSONObject json)
  {
    // The hierarchy state's own key comes first, then one entry for each folder it records.
    json.put("folderSyncKey", hierarchy.key().toString());
    JSONArray folders = new JSONArray();
    for (ItemId folder : hierarchy.getItems().keySet())
    {
      JSONObject jsonFolder = new JSONObject();
      jsonFolder.put("folderId", folder.toString());
      try
      {
        SyncStateReadable state = mSyncStateStoreReader.readMostRecentSyncState(mailbox, deviceId, folder);
        jsonFolder.put("syncKey", state.key().toString());
        jsonFolder.put("items", state.getItems().size());
        jsonFolder.put("badItems", state.getBadItems().size());
      }
      catch (Exception notSynchronized)
      {
        // A folder with no readable sync state is listed with 0 items and no syncKey or badItems,
        // so one unsynchronized folder does not fail the rest.
        jsonFolder.put("items", 0);
      }
      folders.put(jsonFolder);
    }
    json.put("folders", folders);
  }
}
