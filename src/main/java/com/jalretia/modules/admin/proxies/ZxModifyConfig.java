/*
 * Builds the detail map for a global config change from the names of the request's parameters.
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the names of the global settings modified; their values are not logged.
 */
public class ZxModifyConfig implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    Map<String, String> parameters = context.getParameterMap();
    if (parameters != null && !parameters.isEmpty())
    {
      // The TreeSet sorts the names, so the list is stable; for example, keys b and a give
      // attributes=a,b. A null or empty parameter map adds nothing.
      info.put("attributes", String.join(",", new TreeSet<String>(parameters.keySet())));
    }
    return info;
  }
}
