/*
 * Handles a license uploaded through the web interface and answers with a small HTML page. The
 * page's onload passes a JSON result to a function in the parent window. It parses the body and
 * renews an ISP license temporarily. When checkWarnings is on and the manager reports differences
 * from the current license, it stores the raw bytes for DoWebConfirmLicenseHandler and returns the
 * warning keys instead of installing anything. Otherwise it activates the license locally and
 * proxies doUploadLicense, with force set, to every other listed server, recording whether each
 * one succeeded. The parsed license is kept in a field that the confirm subclass reads when it
 * builds its response.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseFactory;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.licenses.ISPLicense;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.LicenseNotificationList;
import com.jalretia.lib.license.notifications.Notification;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;

public class DoWebUploadLicenseHandler extends ZEPAPIHandler {

  private final Provisioning     mProvisioning;
  private final LicenseManager   mLicenseManager;
  private final LicenseFactory   mLicenseFactory;
  private final ConfigAccessor   mConfigAccessor;
  private final PackageVendor    mPackageVendor;
  private final PublicAPIManager mPublicAPIManager;
  private final ServerConfig     mServerConfig;
  /**
   * Package-visible and overwritten by each request that parses successfully.
   * DoWebConfirmLicenseHandler reads it in createResponse after handle has set it.
   */
  License mNewLicense;

  @Inject
  public DoWebUploadLicenseHandler(Provisioning provisioning,
                                   LicenseManager licenseManager,
                                   LicenseFactory licenseFactory,
                                   ConfigAccessor configAccessor,
                                   PackageVendor packageVendor,
                                   PublicAPIManager publicAPIManager,
                                   ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mLicenseManager = licenseManager;
    mLicenseFactory = licenseFactory;
    mConfigAccessor = configAccessor;
    mPackageVendor = packageVendor;
    mPublicAPIManager = publicAPIManager;
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    byte[] licenseBytes = context.getContent();
    // Only a missing body is rejected here; an empty array still goes on to the factory.
    if(licenseBytes == null)
    {
      ZELog.core.err("Uploaded empty license");
      return createErrorResponse("Uploaded empty license");
    }

    // Maps each other server's name to whether its forwarded upload answered with ok true.
    HashMap<String, Boolean> serverResults = new HashMap<String, Boolean>();
    RawLicense rawLicense = new RawLicense(licenseBytes);

    try
    {
      mNewLicense = mLicenseFactory.createLicense(rawLicense);
    }
    catch (Exception ex)
    {
      // Any exception from parsing, not only license errors, becomes an error page carrying the
      // exception message.
      ZELog.core.warn(ZEUtils.exceptionToString(ex));
      return createErrorResponse(ex.getMessage());
    }

    // Defaults to true. DoWebConfirmLicenseHandler passes false to install a license whose
    // warnings were already shown.
    boolean checkWarnings = context.getBoolean("checkWarnings", true);

    if(mNewLicense instanceof ISPLicense)
    {
      ISPLicense ispLicense = (ISPLicense) mNewLicense;
      try
      {
        mNewLicense = ispLicense.temporaryRenewal(mLicenseManager);
      }
      catch (Throwable ex)
      {
        return createErrorResponse("Unable to validate new isp license: " + ex.getMessage());
      }
    }

    if(checkWarnings)
    {
      LicenseNotificationList warnings = mLicenseManager.compareWithCurrentLicense(mNewLicense);
      if (!warnings.isEmpty())
      {
        // The raw bytes are stored, not the renewed license, so the confirm step parses and renews
        // them again.
        DoWebConfirmLicenseHandler.sRawLicense = rawLicense;
        return createResponse(warnings,
                              mNewLicense.getPaymentEmail(),
                              mNewLicense.getStoreEmail());
      }
    }

    // Activate the license locally, then forward it to every other server
    try
    {
      // Activation happens before forwarding, so the local server keeps the new license even if
      // every other server fails.
      mLicenseManager.activateNewLicense(mNewLicense);

      Map<String, String> parameters = new HashMap<String, String>();
      // force is the only parameter sent. It makes each receiving DoUploadLicenseHandler skip its
      // own warning comparison, because warnings were already dealt with here.
      parameters.put("force", Boolean.TRUE.toString());

      // Targets the doUploadLicense action and carries the same license bytes that were parsed
      // locally.
      ZEPAPIContext proxiedContext = new ZEPAPIContext(context,
                                                       "System",
                                                       "ZxCore",
                                                       "doUploadLicense",
                                                       parameters,
                                                       rawLicense.data,
                                                       true,
                                                       true,
                                                       false,
                                                       null,
                                                       mProvisioning);

      String currentServer = mConfigAccessor.getCurrentServer();
      for (String server : mConfigAccessor.getServerList())
      {
        // The current server is skipped because it was activated above. A server whose call throws
        // is recorded as failed and does not stop the loop.
        if(!currentServer.equals(server))
        {
          try
          {
            JSONObject response = mPublicAPIManager.proxyRequest(proxiedContext,server);
            boolean result = response.optBoolean("ok",false);
            serverResults.put(server,result);
          }
          catch (Throwable ex)
          {
            serverResults.put(server,false);
          }
        }
      }
    } catch (Exception ex) {
      // A failure outside the per-server calls, such as during activation, returns an error page,
      // and no per-server results are reported.
      ZELog.core.warn(ZEUtils.exceptionToString(ex));
      return createErrorResponse(ex.getMessage());
    }

    // Failed servers turn the result into an error only for ISP licenses; for other licenses
    // forwarding failures are ignored and the outcome is ok. For example, with servers a, b and c,
    // c current and b failing, the message ends with "b ". Several names follow HashMap iteration
    // order.
    if(mNewLicense instanceof ISPLicense)
    {
      boolean failed = false;
      String error = mPackageVendor.getCommercialName() + " was unable to upload the licenses to the following servers: ";
      for (Map.Entry<String, Boolean> entry : serverResults.entrySet())
      {
        if (!entry.getValue().booleanValue())
        {
          failed = true;
          error += entry.getKey() + " ";
        }
      }
      if(failed)
      {
        return createErrorResponse(error);
      }
    }
    return createResponse(context,
                          "ok",
                          mNewLicense.getPaymentEmail(),
                          mNewLicense.getStoreEmail());
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

  private String encodeResponse(JSONObject response)
  {
    // The JSON is placed inside a single-quoted script string within a double-quoted HTML
    // attribute, so it is escaped first to keep it from ending either one.
    return "<html><head></head><body onload=\"window.parent._zxUploadManager.loaded('" + escapeForScriptString(response.toString()) + "')\"></body></html>";
  }

  private static String escapeForScriptString(String value)
  {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray())
    {
      if (c == '\\')
      {
        sb.append("\\\\");
      }
      else if (c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
        || c < 0x20 || c == 0x2028 || c == 0x2029)
      {
        sb.append(String.format("\\u%04x", (int) c));
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Protected so DoWebConfirmLicenseHandler can answer errors with JSON instead of the HTML page.
   */
  protected ZEPAPIResponse createErrorResponse(String error)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    JSONObject ret = new JSONObject();
    ret.put("outcome", "error");
    ret.put("error", error);

    resp.writeHack(encodeResponse(ret));
    return resp;
  }

  /**
   * The context argument is not read here.
   */
  protected ZEPAPIResponse createResponse(ZEPAPIContext context,
                                          String result,
                                          String paymentEmail,
                                          String storeEmail)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    JSONObject ret = new JSONObject();
    ret.put("outcome", result);
    ret.put("payment_mail", paymentEmail);
    ret.put("store_mail", storeEmail);
    ret.put("current_notif_value", mServerConfig.getLicenseWarningContacts(mProvisioning.getLocalServer()));

    resp.writeHack(encodeResponse(ret));
    return resp;
  }

  /**
   * Only the property keys and the template map are sent, so no warning text is formatted on the
   * server, unlike in DoUploadLicenseHandler.
   */
  private ZEPAPIResponse createResponse(LicenseNotificationList warningList,
                                        String paymentEmail,
                                        String storeEmail)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    Map<String, Object> templateMap = warningList.createTemplateMap();

    JSONArray keys = new JSONArray();
    for (Notification warning : warningList)
    {
      keys.add(warning.getTemplatePropertyKeyForUpload());
    }

    JSONObject ret = new JSONObject();
    ret.put("propertyKeys", keys);
    ret.put("templateMap", templateMap);
    ret.put("payment_mail", paymentEmail);
    ret.put("store_mail", storeEmail);
    ret.put("current_notif_value",
            mServerConfig.getLicenseWarningContacts(mProvisioning.getLocalServer()));
    ret.put("outcome", "warnings");

    resp.writeHack(encodeResponse(ret));
    return resp;
  }
}
