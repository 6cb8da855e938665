/*
 * Builds the detail map for a volume modification by copying the id under "volumeId", with no
 * lookup. The changed settings are not logged, and a missing id leaves the map empty.
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the id of the modified volume.
 */
public class ZxModifyVolume implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    String id = context.getParameter("id", null);
    if (id != null)
    {
      info.put("volumeId", id);
    }
    return info;
  }
}
