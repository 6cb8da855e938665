/*
 * Walks a JSON array of backed-up groups, keeps those whose mail address falls in a requested
 * domain, and looks each one up by that address before creating it. Lookup and creation are
 * protected hooks, so a subclass can run the same loop against another kind of group. Each group,
 * found or created, has its backup id mapped to its current id in the map passed in. A
 * ZimbraException for one group counts as an error on the operation and does not stop the others.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.backup.operations.ZEExternalRestoreOperation;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Recreates the dynamic groups of a server backup in the domains restored, each with its
 * backed-up attributes; the id it gets is added to the map of the restore. A group that already
 * exists keeps its id and attributes.
 */
public class RestoreGroup
{
  /**
   * Attributes the server sets itself on a new entry.
   */
  private static final Set<String> sGeneratedAttributes = new HashSet<>(Arrays.asList(
    ProvisioningImp.A_zimbraId, "zimbraCreateTimestamp", "objectClass", "mail", "uid", "cn"
  ));

  /**
   * Protected so that the overriding hooks of subclasses can call Provisioning directly.
   */
  protected final Provisioning mProvisioning;
  private final   JSONArray    mGroups;

  public RestoreGroup(Provisioning provisioning, JSONArray groups)
  {
    mProvisioning = provisioning;
    mGroups = groups;
  }

  protected Group createGroup(String name, Map<String, Object> attrs) throws ZimbraException
  {
    return mProvisioning.createDynamicGroup(name, attrs);
  }

  protected Group getGroup(String name) throws ZimbraException
  {
    return mProvisioning.getGroupByName(name);
  }

  private static String firstValue(Object value)
  {
    if (value instanceof JSONArray)
    {
      JSONArray values = (JSONArray) value;
      return values.isEmpty() ? null : String.valueOf(values.get(0));
    }
    return value == null ? null : String.valueOf(value);
  }

  public void restoreGroups(List<String> domainsToRestore, ProvisioningBackupMap restoredItemIds, ZEExternalRestoreOperation op)
    throws JSONException
  {
    for (int n = 0; n < mGroups.length(); n++)
    {
      JSONObject backupGroup = mGroups.getJSONObject(n);
      // Only ZimbraException is caught below, so a JSONException from reading the id stops the
      // loop for every later group.
      String oldId = backupGroup.getString(ProvisioningImp.A_zimbraId);
      String name = firstValue(backupGroup.opt("mail"));
      // Entries without an address containing '@' cannot be placed in a domain, so they are
      // skipped without counting an error.
      if (name == null || name.indexOf('@') < 0)
      {
        continue;
      }
      String domain = name.substring(name.indexOf('@') + 1);
      if (domainsToRestore != null && !domainsToRestore.isEmpty() && !domainsToRestore.contains(domain))
      {
        continue;
      }
      try
      {
        Group group = getGroup(name);
        if (group == null)
        {
          Map<String, Object> attrs = new HashMap<>();
          for (String key : backupGroup.keySet())
          {
            // Attributes listed in sGeneratedAttributes are left out of the creation request; the
            // address is passed separately as the name.
            if (!sGeneratedAttributes.contains(key))
            {
              Object value = backupGroup.get(key);
              // Multi-valued attributes become String arrays, and any other value becomes its
              // string form.
              attrs.put(key, value instanceof JSONArray ? ((JSONArray) value).toArray(new String[0]) : String.valueOf(value));
            }
          }
          group = createGroup(name, attrs);
          ZELog.backup.info(op, "Restored group " + name);
        }
        // This also runs for a group that already existed, so later restore steps map the old id
        // onto the group that is there now.
        restoredItemIds.add(oldId, group.getId());
      }
      catch (ZimbraException e)
      {
        op.incErrorCount();
        ZELog.backup.warn(op, "Unable to restore group " + name + ": " + ZEUtils.exceptionToString(e));
      }
    }
  }
}
