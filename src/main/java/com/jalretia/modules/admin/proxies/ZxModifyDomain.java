/*
 * Builds the detail map for a domain modification by resolving the id to the domain name under
 * "domainName".
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the name of the modified domain.
 */
public class ZxModifyDomain implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    String id = context.getParameter("id", null);
    if (id != null)
    {
      Domain entry = provisioning.getDomainById(id);
      // An id that no domain matches is logged in place of the name.
      info.put("domainName", entry == null ? id : entry.getName());
    }
    return info;
  }
}
