/*
 * Builds the detail map for a right grant by copying target, grantee and right from the request as
 * given, with no provisioning lookup.
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the target, the grantee and the right granted.
 */
public class ZxGrantRight implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    // Each key is added only when its parameter is present. For example, a request with only a
    // right yields a one-entry map.
    String target = context.getParameter("target", null);
    if (target != null)
    {
      info.put("target", target);
    }
    String grantee = context.getParameter("grantee", null);
    if (grantee != null)
    {
      info.put("grantee", grantee);
    }
    String right = context.getParameter("right", null);
    if (right != null)
    {
      info.put("right", right);
    }
    return info;
  }
}
