/*
 * Builds the detail map for a distribution list rename. It resolves the id to the current list
 * name as "oldName" and copies "newName" as sent.
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the name of the distribution list before the rename and the new one.
 */
public class ZxRenameDistributionList implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    String id = context.getParameter("id", null);
    if (id != null)
    {
      DistributionList entry = provisioning.getDistributionListById(id);
      // Falls back to the raw id when no list matches. newName is added whether or not an id was
      // sent.
      info.put("oldName", entry == null ? id : entry.getName());
    }
    String newName = context.getParameter("newName", null);
    if (newName != null)
    {
      info.put("newName", newName);
    }
    return info;
  }
}
