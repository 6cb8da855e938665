/*
 * Builds the detail map logged when a member is added to a distribution list. The list id is
 * resolved to a name, and the dlm parameter is copied under the key "member".
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the name of the distribution list and the member added.
 */
public class ZxAddDistributionListMember implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    String id = context.getParameter("id", null);
    if (id != null)
    {
      DistributionList entry = provisioning.getDistributionListById(id);
      // Falls back to the raw id when no list has that id, so the entry is not dropped.
      info.put("name", entry == null ? id : entry.getName());
    }
    String dlm = context.getParameter("dlm", null);
    if (dlm != null)
    {
      info.put("member", dlm);
    }
    return info;
  }
}
