/*
 * Builds the detail map for a volume creation from the nested volume node rather than from the
 * top-level parameters.
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the name and the root path of the created volume.
 */
public class ZxCreateVolume implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    ZimbraContext volume = context.getSubNode("volume");
    // Without a volume node the map stays empty. Each of name and rootpath is added only when it
    // is present.
    if (volume != null)
    {
      String name = volume.getParameter("name", null);
      if (name != null)
      {
        info.put("volumeName", name);
      }
      String rootPath = volume.getParameter("rootpath", null);
      if (rootPath != null)
      {
        info.put("rootPath", rootPath);
      }
    }
    return info;
  }
}
