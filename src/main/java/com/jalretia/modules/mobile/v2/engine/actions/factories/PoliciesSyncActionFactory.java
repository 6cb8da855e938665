/*
 * Builds an Action that computes the account's policy list, draws a temporary key, stores both on
 * the device record while keeping its status, and sends them to the device. The static helpers are
 * shared: newPolicyKey also supplies the final key in PoliciesConfirmActionFactory, and toString
 * flattens the list into the stored form. The store happens before encoding, so the key the device
 * gets is the one on record.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.ZxPair;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.SendPoliciesEvent;
import com.jalretia.modules.mobile.v2.as.events.types.PolicyStatusResponse;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.ProvisioningImp;

/**
 * Sends a device the policies of its account with a temporary policy key, which the device then
 * acknowledges (PoliciesConfirmActionFactory). Policies derived from others are sent from their
 * source: a password is required when a minimum length is set, attachments and their size follow
 * the attachment policy.
 */
public class PoliciesSyncActionFactory
{
  /**
   * One generator shared by every instance and thread; SecureRandom tolerates concurrent use.
   */
  private static final SecureRandom sRandom = new SecureRandom();

  private final DeviceDbManager mDeviceDbManager;

  @Inject
  public PoliciesSyncActionFactory(DeviceDbManager deviceDbManager)
  {
    mDeviceDbManager = deviceDbManager;
  }

  public Action create(final Mailbox mailbox, final DeviceId deviceId)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        List<ZxPair<PolicyType, String>> policies = policies(mailbox.getAccount());
        long temporaryKey = newPolicyKey();
        // The device record is read only so its current status can be written back alongside the
        // new key and policies.
        DbDeviceInfo device = mDeviceDbManager.readDevicesInfo(mailbox, deviceId);
        mDeviceDbManager.updateProvision(mailbox, deviceId.getDatabaseRepresentation(), temporaryKey,
          PoliciesSyncActionFactory.toString(policies), device.getStatus());
        new SendPoliciesEvent(PolicyStatusResponse.Success, String.valueOf(temporaryKey), policies).encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "PoliciesSyncAction";
      }
    };
  }

  static long newPolicyKey()
  {
    // nextInt(Integer.MAX_VALUE - 1) yields 0..Integer.MAX_VALUE-2, so the key lies in
    // 1..Integer.MAX_VALUE-1: never zero or negative, and the int sum cannot overflow.
    return 1 + sRandom.nextInt(Integer.MAX_VALUE - 1);
  }

  static List<ZxPair<PolicyType, String>> policies(Account account)
  {
    List<ZxPair<PolicyType, String>> policies = new ArrayList<ZxPair<PolicyType, String>>();
    for (PolicyType type : PolicyType.values())
    {
      // Types without an attribute are derived below instead of read; attributes that are unset or
      // empty are left out rather than sent blank.
      if (type.getAttribute() == null)
      {
        continue;
      }
      String value = account.getAttr(type.getAttribute(), null);
      if (value != null && !value.isEmpty())
      {
        policies.add(new ZxPair<PolicyType, String>(type, value));
      }
    }
    String minLength = account.getAttr(PolicyType.MinDevicePasswordLength.getAttribute(), null);
    // A minimum length of "0" counts as no password: "6" gives "1", while "0", empty or unset give
    // "0". This entry is inserted first in the list.
    boolean passwordRequired = minLength != null && !minLength.isEmpty() && !"0".equals(minLength);
    policies.add(0, new ZxPair<PolicyType, String>(PolicyType.DevicePasswordEnabled, passwordRequired ? "1" : "0"));
    boolean attachmentsBlocked = account.getBooleanAttr(ProvisioningImp.A_zimbraAttachmentsBlocked, false);
    // AttachmentsEnabled is the inverse of the blocked flag and is appended last; an unset flag
    // counts as not blocked, giving "1".
    policies.add(new ZxPair<PolicyType, String>(PolicyType.AttachmentsEnabled, attachmentsBlocked ? "0" : "1"));
    return policies;
  }

  static String toString(List<ZxPair<PolicyType, String>> policies)
  {
    StringBuilder result = new StringBuilder();
    for (ZxPair<PolicyType, String> policy : policies)
    {
      // Entries are joined as NAME=value separated by ';', e.g.
      // DevicePasswordEnabled=1;AttachmentsEnabled=1; an empty list gives an empty string.
      if (result.length() > 0)
      {
        result.append(';');
      }
      result.append(policy.getFirst().name()).append('=').append(policy.getSecond());
    }
    return result.toString();
  }
}
