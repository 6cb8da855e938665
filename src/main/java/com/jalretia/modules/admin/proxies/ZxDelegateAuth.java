/*
 * Registers the audit proxy for DelegateAuthRequest with an inline extractor that resolves the
 * target account and logs its name. The empty extractor fills the last slot.
 */
package com.jalretia.modules.admin.proxies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs DelegateAuthRequest with the name of the account the admin logs in as.
 */
@Singleton
public class ZxDelegateAuth extends AdminProxy
{
  @Inject
  public ZxDelegateAuth(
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
      "DelegateAuthRequest",
      new AdditionalInformationExtractor()
      {
        @Override
        public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
        {
          Map<String, String> info = new HashMap<String, String>();
          // The same account parameter is both what gets resolved and the fallback value logged,
          // so the key is present whenever the parameter was sent.
          String account = context.getParameter("account", null);
          if (account != null)
          {
            // The value is resolved through ZEUtils.getAccountByNameOrId. When that returns null,
            // the raw value is logged; for example, an unmatched value u1 gives accountName=u1.
            Account target = ZEUtils.getAccountByNameOrId(provisioning, account);
            info.put("accountName", target == null ? account : target.getName());
          }
          return info;
        }
      },
      emptyAdditionalInformationExtractor
    );
  }
}
