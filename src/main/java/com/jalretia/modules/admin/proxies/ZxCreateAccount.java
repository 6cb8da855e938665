/*
 * Registers the audit proxy for CreateAccountRequest with an inline extractor that records the
 * requested account name. The empty extractor fills the last slot.
 */
package com.jalretia.modules.admin.proxies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs CreateAccountRequest with the name of the created account, which the monthly report counts
 * under its domain.
 */
@Singleton
public class ZxCreateAccount extends AdminProxy
{
  @Inject
  public ZxCreateAccount(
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
      "CreateAccountRequest",
      new AdditionalInformationExtractor()
      {
        @Override
        public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
        {
          // Copies the name straight from the request without a provisioning lookup. A request
          // with no name yields an empty map.
          Map<String, String> info = new HashMap<String, String>();
          String name = context.getParameter("name", null);
          if (name != null)
          {
            info.put("accountName", name);
          }
          return info;
        }
      },
      emptyAdditionalInformationExtractor
    );
  }
}
