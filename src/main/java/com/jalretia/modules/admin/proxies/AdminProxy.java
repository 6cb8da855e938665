package com.jalretia.modules.admin.proxies;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.OverridenSoapHandler;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Records one admin SOAP request in the admin activity log. The server still runs its own
 * handler: preHandle is called before it, postHandle after it succeeded and handleFailedRequest
 * after it failed. Both extractors read the request before it runs, while the objects it names
 * still exist; the initial information is logged with every outcome, the additional information
 * only with a successful request.
 */
public class AdminProxy implements OverridenSoapHandler
{
  private static final Map<String, String> sActionNames = new HashMap<String, String>();
  static
  {
    // Request names whose logged action is not the request name without "Request".
    sActionNames.put("RenameAccountRequest", ZxAdminAction.RENAME_ACCOUNT);
    sActionNames.put("AddDistributionListAliasRequest", ZxAdminAction.ADD_DISTRIBUTION_LIST_ALIAS);
    sActionNames.put("RemoveDistributionListAliasRequest", ZxAdminAction.REMOVE_DISTRIBUTION_LIST_ALIAS);
  }

  protected final Provisioning                   mProvisioning;
  private final   ZxAdminActivityLogger          mAdminActivityLogger;
  private final   ServerConfig                   mServerConfig;
  private final   String                         mActionName;
  private final   AdditionalInformationExtractor mInitialInformationExtractor;
  private final   AdditionalInformationExtractor mAdditionalInformationExtractor;
  private final   ThreadLocal<Map<String, String>> mInitialInformation    = new ThreadLocal<Map<String, String>>();
  private final   ThreadLocal<Map<String, String>> mAdditionalInformation = new ThreadLocal<Map<String, String>>();

  @Inject
  public AdminProxy(
    Provisioning provisioning,
    ZxAdminActivityLogger adminActivityLogger,
    ConfigProvider configProvider,
    @Assisted String name,
    @Assisted("initial") AdditionalInformationExtractor initialInformationExtractor,
    @Assisted("additional") AdditionalInformationExtractor additionalInformationExtractor
  )
  {
    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    mServerConfig = configProvider.getServerConfig();
    mActionName = sActionNames.containsKey(name) ? sActionNames.get(name) : name.replaceFirst("Request$", "");
    mInitialInformationExtractor = initialInformationExtractor;
    mAdditionalInformationExtractor = additionalInformationExtractor;
  }

  public void preHandle(ZimbraContext context)
  {
    mInitialInformation.set(extract(mInitialInformationExtractor, context));
    mAdditionalInformation.set(extract(mAdditionalInformationExtractor, context));
  }

  public void postHandle(ZimbraContext context)
  {
    Map<String, String> info = takeInformation(mInitialInformation);
    info.putAll(takeInformation(mAdditionalInformation));
    log(context, true, info);
    onSuccess(context);
  }

  public void handleFailedRequest(ZimbraContext context, Exception exception)
  {
    Map<String, String> info = takeInformation(mInitialInformation);
    takeInformation(mAdditionalInformation);
    info.put("reason", String.valueOf(exception.getMessage()));
    log(context, false, info);
  }

  /**
   * Runs after the request succeeded and was logged.
   */
  protected void onSuccess(ZimbraContext context)
  {
  }

  /**
   * The name of the account that made the request.
   */
  protected String getAdminName(ZimbraContext context)
  {
    Account account = mProvisioning.getAccountById(context.getAuthenticatedAccontId());
    return account == null ? context.getAuthenticatedAccontId() : account.getName();
  }

  private Map<String, String> extract(AdditionalInformationExtractor extractor, ZimbraContext context)
  {
    // A failure here must never stop the request: it is logged and the information left out.
    try
    {
      Map<String, String> info = extractor.extractInfo(mProvisioning, context);
      return info == null ? new HashMap<String, String>() : info;
    }
    catch (Exception e)
    {
      ZELog.admin.warn("Unable to extract information from " + mActionName + ": " + ZEUtils.exceptionToString(e));
      return new HashMap<String, String>();
    }
  }

  private static Map<String, String> takeInformation(ThreadLocal<Map<String, String>> information)
  {
    Map<String, String> info = information.get();
    information.remove();
    return info == null ? new HashMap<String, String>() : new HashMap<String, String>(info);
  }

  private void log(ZimbraContext context, boolean outcome, Map<String, String> info)
  {
    try
    {
      if (!mServerConfig.isAdminLogEnabled(mProvisioning.getLocalServer()))
      {
        return;
      }
      String name = context.getParameter("name", null);
      if (name != null && !info.containsKey("name"))
      {
        info.put("name", name);
      }
      mAdminActivityLogger.addAction(new ZxAdminAction(
        getAdminName(context),
        mActionName,
        outcome,
        context.getRequesterIp(),
        System.currentTimeMillis(),
        info
      ));
    }
    catch (Exception e)
    {
      ZELog.admin.warn("Unable to log " + mActionName + ": " + ZEUtils.exceptionToString(e));
    }
  }
}
