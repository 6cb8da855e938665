/*
 * Restores the access entries and delegated-sender addresses kept in a distribution list's
 * backed-up attributes. The static resolveAces is shared with the account variant: it turns the
 * zimbraACE value into a list of strings and rewrites each grantee id through the restore's
 * external map. Each setter calls modifyAttrs only when it has values to write, so an object
 * without these attributes is left untouched.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.backup.operations.ZEExternalRestoreOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

/**
 * Gives a restored distribution list the rights granted on it (its zimbraACE values, with the
 * grantees mapped to the restored ones) and its allowed delegated-sender addresses.
 */
public class RestoreDLDelegatedRights
{
  private final Provisioning               mProvisioning;
  private final ZEExternalRestoreOperation mOperation;

  public RestoreDLDelegatedRights(Provisioning provisioning, ZEExternalRestoreOperation operation)
  {
    mProvisioning = provisioning;
    mOperation = operation;
  }

  /**
   * The zimbraACE values of the attributes ("granteeId granteeType right"), the grantee id mapped
   * through the map when there is one.
   */
  static String[] resolveAces(JSONObject attrs, ProvisioningBackupMap externalMap)
  {
    // The attribute may be stored as an array or as a single value, and both become a list of
    // strings; when the attribute is absent the list is empty.
    Object value = attrs.opt(ProvisioningImp.A_zimbraACE);
    List<String> aces = new ArrayList<>();
    if (value instanceof JSONArray)
    {
      for (Object ace : (JSONArray) value)
      {
        aces.add(String.valueOf(ace));
      }
    }
    else if (value != null)
    {
      aces.add(String.valueOf(value));
    }
    List<String> resolved = new ArrayList<>(aces.size());
    for (String ace : aces)
    {
      // Only the text before the first space is mapped: with a map taking id1 to id9, "id1 usr
      // sendAs" becomes "id9 usr sendAs". An entry with no space, or one that starts with a space,
      // is copied unchanged, and so is every entry when there is no map.
      int separator = ace.indexOf(' ');
      if (externalMap != null && separator > 0)
      {
        resolved.add(externalMap.resolve(ace.substring(0, separator)) + ace.substring(separator));
      }
      else
      {
        resolved.add(ace);
      }
    }
    return resolved.toArray(new String[0]);
  }

  public void restoreDistributionListRights(DistributionList distributionList, JSONObject attrs)
  {
    // An empty result skips modifyAttrs, so the existing zimbraACE values of the list are not
    // touched.
    String[] aces = resolveAces(attrs, mOperation.getExternalMap());
    if (aces.length > 0)
    {
      Map<String, Object> newAttrs = new HashMap<>();
      newAttrs.put(ProvisioningImp.A_zimbraACE, aces);
      mProvisioning.modifyAttrs(distributionList, newAttrs);
    }
  }

  public void setZimbraPrefAllowAddressForDelegatedSender(DistributionList distributionList, JSONObject attrs)
  {
    JSONArray addresses = attrs.optJSONArray(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
    // An absent or empty address array writes nothing.
    if (addresses != null && !addresses.isEmpty())
    {
      Map<String, Object> newAttrs = new HashMap<>();
      newAttrs.put(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, addresses.toArray(new String[0]));
      mProvisioning.modifyAttrs(distributionList, newAttrs);
    }
  }
}
