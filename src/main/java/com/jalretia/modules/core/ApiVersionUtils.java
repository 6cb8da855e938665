package com.jalretia.modules.core;

import com.jalretia.modules.core.services.versions.ApiVersionService;
import com.jalretia.modules.core.services.versions.ServiceApiVersionRange;
import com.jalretia.modules.core.versioning.APIService;

import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class ApiVersionUtils
{
  /**
   * The range of API versions of the service that every mailbox server of the cluster speaks. A
   * server that published no range runs a module older than the version registry and speaks
   * minVersion only; when the servers have no version in common, minVersion is used.
   */
  public static ServiceApiVersionRange assertApiVersion(
    APIService service,
    Provisioning provisioning,
    ApiVersionService apiVersionService,
    int minVersion
  )
  {
    ServiceApiVersionRange oldModuleRange = new ServiceApiVersionRange(minVersion, minVersion);
    Map<String, ServiceApiVersionRange> published = apiVersionService.getServerRanges(service);

    ServiceApiVersionRange range = null;
    for (Server server : provisioning.getAllServers("mailbox"))
    {
      ServiceApiVersionRange serverRange = published.getOrDefault(server.getServerHostname(), oldModuleRange);
      range = range == null ? serverRange : range.intersect(serverRange);
    }
    if (range == null)
    {
      range = apiVersionService.getClusterRange(service).orElse(oldModuleRange);
    }
    return range.isValid() ? range : oldModuleRange;
  }
}
