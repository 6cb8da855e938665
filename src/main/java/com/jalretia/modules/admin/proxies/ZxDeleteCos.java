/*
 * Registers the audit proxy for DeleteCosRequest with an inline extractor that resolves the COS id
 * to its name. The onSuccess override reads the same id parameter again. It passes that id to
 * ZxAdminCosUtils to clear the account limits that domains hold for it.
 */
package com.jalretia.modules.admin.proxies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.ZxAdminCosUtils;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs DeleteCosRequest with the name of the COS, read before it is deleted. Once the COS is gone
 * its account limits are removed from every domain.
 */
@Singleton
public class ZxDeleteCos extends AdminProxy
{
  @Inject
  public ZxDeleteCos(
    Provisioning provisioning,
    ZxAdminActivityLogger adminActivityLogger,
    ConfigProvider configProvider,
    EmptyAdditionalInformationExtractor emptyAdditionalInformationExtractor
  )
  {
    super(
      provisioning,
      adminActivityLogger,
      configProvider,
      "DeleteCosRequest",
      new AdditionalInformationExtractor()
      {
        @Override
        public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
        {
          Map<String, String> info = new HashMap<String, String>();
          String id = context.getParameter("id", null);
          if (id != null)
          {
            Cos cos = provisioning.getCosById(id);
            // When no COS has that id, the id is logged as the name.
            info.put("cosName", cos == null ? id : cos.getName());
          }
          return info;
        }
      },
      emptyAdditionalInformationExtractor
    );
  }

  /**
   * Uses the mProvisioning field inherited from AdminProxy. With no id in the request, nothing is
   * cleaned up.
   */
  @Override
  protected void onSuccess(ZimbraContext context)
  {
    String cosId = context.getParameter("id", null);
    if (cosId != null)
    {
      // Takes the id string rather than a Cos object, so the call does not depend on the COS still
      // being readable.
      ZxAdminCosUtils.removeObsoleteAccountLimitsFromDomains(mProvisioning, cosId);
    }
  }
}
