/*
 * Builds the detail map for a domain creation by copying the requested name under "domainName",
 * without a lookup. A request with no name yields an empty map.
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the name of the created domain.
 */
public class ZxCreateDomain implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    String name = context.getParameter("name", null);
    if (name != null)
    {
      info.put("domainName", name);
    }
    return info;
  }
}
