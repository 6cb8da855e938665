/*
 * Registers the audit proxy for AuthRequest with the empty extractor in both extractor slots. No
 * extra detail is logged, and only the way the admin name is found is overridden.
 */
package com.jalretia.modules.admin.proxies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the admin logins (AuthRequest). The request is not authenticated yet, so the admin is the
 * account it names.
 */
@Singleton
public class ZxAuthRequest extends AdminProxy
{
  @Inject
  public ZxAuthRequest(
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
      "AuthRequest",
      emptyAdditionalInformationExtractor,
      emptyAdditionalInformationExtractor
    );
  }

  /**
   * Takes "name" first and reads "account" only when "name" is absent. It returns null if neither
   * is sent. For example, a request with only account=x yields x.
   */
  @Override
  protected String getAdminName(ZimbraContext context)
  {
    String name = context.getParameter("name", null);
    if (name == null)
    {
      name = context.getParameter("account", null);
    }
    return name;
  }
}
