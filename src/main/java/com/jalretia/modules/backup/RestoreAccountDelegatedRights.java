package com.jalretia.modules.backup;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.backup.operations.ZERestoreOperation;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

/**
 * Gives a restored account the rights granted on it (its zimbraACE values) and its allowed
 * delegated-sender addresses, as the backed-up attributes list them. On an external restore the
 * grantees are the restored accounts.
 */
public class RestoreAccountDelegatedRights
{
  private final Provisioning       mProvisioning;
  private final ZERestoreOperation mOperation;

  public RestoreAccountDelegatedRights(Provisioning provisioning, ZERestoreOperation operation)
  {
    mProvisioning = provisioning;
    mOperation = operation;
  }

  public void restoreAccountRights(Account account, JSONObject attrs)
  {
    String[] aces = RestoreDLDelegatedRights.resolveAces(attrs, mOperation.getExternalMap());
    if (aces.length > 0)
    {
      Map<String, Object> newAttrs = new HashMap<>();
      newAttrs.put(ProvisioningImp.A_zimbraACE, aces);
      mProvisioning.modifyAttrs(account, newAttrs);
    }
  }

  public void setZimbraPrefAllowAddressForDelegatedSender(Account account, JSONObject attrs)
  {
    JSONArray addresses = attrs.optJSONArray(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
    if (addresses != null && !addresses.isEmpty())
    {
      Map<String, Object> newAttrs = new HashMap<>();
      newAttrs.put(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, addresses.toArray(new String[0]));
      mProvisioning.modifyAttrs(account, newAttrs);
    }
  }
}
