/*
 * Builds an Action that checks the policy key a device sends against the one stored for it, then
 * the device's acceptance code, and only when both pass replaces the stored key with a fresh one.
 * The policy values and device status read from the database are written back unchanged, so only
 * the key moves from temporary to final. A failed check writes a status event and leaves the
 * stored record as it was, so the device can retry with the same key.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Mailbox;

/**
 * Takes a device's acknowledgement of the policies it was sent: when it answers with the temporary
 * key it got and accepts them, it receives the final key it will send with every request.
 */
public class PoliciesConfirmActionFactory
{
  /**
   * Only this code from the device counts as acceptance; any other value gets GeneralServerError.
   */
  private static final int ACCEPTED = 1;

  private final DeviceDbManager mDeviceDbManager;

  @Inject
  public PoliciesConfirmActionFactory(DeviceDbManager deviceDbManager)
  {
    mDeviceDbManager = deviceDbManager;
  }

  public Action create(final Mailbox mailbox, final DeviceId deviceId, final PolicyStatusRequest policyStatus,
                       final String key)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        DbDeviceInfo device = mDeviceDbManager.readDevicesInfo(mailbox, deviceId);
        // Compared as text: the stored number's decimal form must equal the sent key exactly, so
        // stored 12345 matches only "12345", and a null key or one with leading zeros gets
        // ProtocolError. This check comes before the acceptance check.
        if (!String.valueOf(device.getPolicyKey()).equals(key))
        {
          new ProvisionStatusResponseEvent(ProvisionStatusResponse.ProtocolError, Optional.<String>empty()).encode(writer, encoder);
          return;
        }
        if (policyStatus.getCode() != ACCEPTED)
        {
          new ProvisionStatusResponseEvent(ProvisionStatusResponse.GeneralServerError, Optional.<String>empty())
            .encode(writer, encoder);
          return;
        }
        // The final key comes from the same generator as the temporary one, so it lies in
        // 1..Integer.MAX_VALUE-1; it is stored before the event is encoded, so the key sent is the
        // one on record.
        long finalKey = PoliciesSyncActionFactory.newPolicyKey();
        mDeviceDbManager.updateProvision(mailbox, deviceId.getDatabaseRepresentation(), finalKey, device.getPolicyValues(),
          device.getStatus());
        new ProvisionStatusResponseEvent(ProvisionStatusResponse.Success, Optional.of(String.valueOf(finalKey)))
          .encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "PoliciesConfirmAction";
      }
    };
  }
}
