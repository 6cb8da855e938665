/*
 * Reuses RestoreGroup's loop over the backed-up groups and overrides its two hooks. Lookup and
 * creation then go through the distribution-list calls of Provisioning instead of the
 * dynamic-group ones.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.json.JSONArray;

import java.util.Map;

import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Like RestoreGroup, for the distribution lists of a server backup.
 */
public class RestoreDistributionList extends RestoreGroup
{
  public RestoreDistributionList(Provisioning provisioning, JSONArray distributionLists)
  {
    super(provisioning, distributionLists);
  }

  /**
   * restoreGroups calls this only after getGroup returned null for the same name.
   */
  @Override
  protected Group createGroup(String name, Map<String, Object> attrs) throws ZimbraException
  {
    return mProvisioning.createDistributionList(name, attrs);
  }

  @Override
  protected Group getGroup(String name) throws ZimbraException
  {
    return mProvisioning.getDistributionListByName(name);
  }
}
