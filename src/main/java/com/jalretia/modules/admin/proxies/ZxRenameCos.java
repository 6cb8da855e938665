/*
 * Builds the detail map for a COS rename. It resolves the id to the current COS name as "oldName"
 * and copies "newName" from the request.
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the name of the COS before the rename and the new one.
 */
public class ZxRenameCos implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    String id = context.getParameter("id", null);
    if (id != null)
    {
      Cos entry = provisioning.getCosById(id);
      // An id that matches no COS is logged as oldName unchanged.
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
