package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.openzal.zal.Mailbox;

/**
 * Keeps the sync states of the devices of a mailbox in its configuration: under
 * "ZXM_SYNCSTATE_{device}" the latest state of each folder and the state before it (so a device
 * that did not get a response can repeat its request with the older key), and under
 * "ZXM_SYNCSTATE_DEVICES" the devices that have states.
 */
@Singleton
public class SyncStateStoreWriter
{
  private static final String DEVICE_PREFIX = "ZXM_SYNCSTATE_";
  private static final String DEVICE_INDEX  = "ZXM_SYNCSTATE_DEVICES";

  static String deviceKey(DeviceId deviceId)
  {
    return DEVICE_PREFIX + deviceId.getDatabaseRepresentation();
  }

  /**
   * Keeps the state as the latest of its folder, with its original as the one before it.
   */
  public synchronized void writeSyncState(Mailbox mailbox, DeviceId deviceId, SyncStateWritable syncState)
    throws SQLException, UnableToDecodeSyncState
  {
    ObjectNode device = SyncStateCodec.parseDevice(mailbox.rawGetConfig(deviceKey(deviceId)));
    ObjectNode folder = device.putObject(syncState.getFolderId().toString());
    folder.set(SyncStateCodec.CURRENT, SyncStateCodec.encode(syncState));
    if (syncState.hasOriginal())
    {
      folder.set(SyncStateCodec.PREVIOUS, SyncStateCodec.encode(syncState.getOriginalState()));
    }
    mailbox.rawSetConfig(deviceKey(deviceId), SyncStateCodec.toString(device));

    Set<String> devices = readDeviceIndex(mailbox);
    if (devices.add(deviceId.getDatabaseRepresentation()))
    {
      writeDeviceIndex(mailbox, devices);
    }
  }

  /**
   * Forgets every state of a device, which then has to synchronize from scratch.
   */
  public synchronized void resetDeviceState(Mailbox mailbox, DeviceId deviceId) throws SQLException
  {
    mailbox.rawSetConfig(deviceKey(deviceId), null);
    Set<String> devices = readDeviceIndex(mailbox);
    if (devices.remove(deviceId.getDatabaseRepresentation()))
    {
      writeDeviceIndex(mailbox, devices);
    }
  }

  /**
   * Forgets every state of every device of the mailbox.
   */
  public synchronized void resetAccountState(Mailbox mailbox) throws SQLException
  {
    for (String deviceId : readDeviceIndex(mailbox))
    {
      mailbox.rawSetConfig(deviceKey(new DeviceId(deviceId)), null);
    }
    mailbox.rawSetConfig(DEVICE_INDEX, null);
  }

  private Set<String> readDeviceIndex(Mailbox mailbox) throws SQLException
  {
    Set<String> devices = new LinkedHashSet<String>();
    String value = mailbox.rawGetConfig(DEVICE_INDEX);
    if (value == null || value.isEmpty())
    {
      return devices;
    }
    try
    {
      JSONArray array = JSONArray.fromString(value);
      for (int i = 0; i < array.length(); i++)
      {
        devices.add(array.getString(i));
      }
    }
    catch (JSONException e)
    {
      throw new SQLException("Invalid device index", e);
    }
    return devices;
  }

  private void writeDeviceIndex(Mailbox mailbox, Set<String> devices) throws SQLException
  {
    mailbox.rawSetConfig(DEVICE_INDEX, new JSONArray(devices).toString());
  }
}
