/*
 * Handles an API request that installs a license sent as the request body. It parses the bytes
 * into a license and gives an ISP license a temporary renewal against the license manager. Unless
 * the force flag is set, it compares the result with the current license and refuses on any
 * warning. Once past those checks it activates the license and, unless proxiedFromWeb is set, adds
 * the license's payment and store emails to the local server's license warning recipients.
 * Rejections come back as JSON with ok false rather than as thrown errors.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Localizer;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.license.LicenseFactory;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.licenses.ISPLicense;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.LicenseNotificationList;
import com.jalretia.lib.license.licenses.MigLicense;
import com.jalretia.lib.license.notifications.Notification;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.TextUtils;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.openzal.zal.Provisioning;

public class DoUploadLicenseHandler extends ZEPAPIHandler {

  private final LicenseManager mLicenseManager;
  private final LicenseFactory mLicenseFactory;
  private final Provisioning   mProvisioning;
  private final ServerConfig   mServerConfig;
  private final AttributeList  mAttributeList;

  @Inject
  public DoUploadLicenseHandler(LicenseManager licenseManager,
                                LicenseFactory licenseFactory,
                                Provisioning provisioning,
                                ConfigProvider configProvider,
                                AttributeList attributeList
  )
  {
    mLicenseManager = licenseManager;
    mLicenseFactory = licenseFactory;
    mProvisioning = provisioning;
    // The server config is taken from the provider once, at construction, and reused for every
    // later request.
    mServerConfig = configProvider.getServerConfig();
    mAttributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Both flags default to false when absent. DoWebUploadLicenseHandler forwards licenses to the
    // other servers with force set to true, so those forwarded requests skip the warning
    // comparison below.
    boolean force = context.getBoolean("force", false);
    boolean proxiedFromWeb = context.getBoolean("proxiedFromWeb", false);

    // While the current license is a MigLicense, no upload is accepted and the request body is
    // never parsed.
    if (mLicenseManager.getLicense() instanceof MigLicense)
    {
      resp.json().put("message", "unable to upload license on ZxMig");
      resp.json().put("ok", false);
      return resp;
    }

    RawLicense rawLicense = new RawLicense(context.getContent());
    License newLicense;
    try
    {
      newLicense = mLicenseFactory.createLicense(rawLicense);
    }
    catch (LicenseError ex)
    {
      // A body that the factory cannot turn into a license is answered through encodeException
      // instead of being thrown.
      return encodeException(ex);
    }

    if(newLicense instanceof ISPLicense)
    {
      ISPLicense ispLicense = (ISPLicense) newLicense;
      try
      {
        // The ISP license is replaced by its renewed form, so the comparison and activation below
        // use the renewed license. Any Throwable is logged and returned as an error response.
        newLicense = ispLicense.temporaryRenewal(mLicenseManager);
      }
      catch (Throwable ex)
      {
        ZELog.core.err("Unable to validate new isp license: " + ZEUtils.exceptionToString(ex));
        return encodeException(ex);
      }
    }

    if(!force)
    {
      // With force off, any notification the manager reports against the current license stops the
      // upload with ok false.
      LicenseNotificationList warnings = mLicenseManager.compareWithCurrentLicense(newLicense);
      if (!warnings.isEmpty())
      {
        JSONArray warningJSON = new JSONArray();
        Properties properties = new Properties();
        Localizer localizer;
        // The English strings file is loaded from the classpath to turn warning keys into text. If
        // loading fails, for example when the resource is missing and the stream is null, the
        // localizer is set to null and each warning's toString is used instead.
        try (InputStream bundleStream = getClass().getClassLoader().getResourceAsStream("localization/strings_en.properties")) {
          properties.load( bundleStream );
          localizer = new Localizer(properties);
        }
        catch (Exception e)
        {
          ZELog.core.debug(ZEUtils.exceptionToString(e));
          localizer = null;
        }
        if(localizer != null)
        {
          Map<String, Object> templateMap = warnings.createTemplateMap();
          for (Notification warning : warnings)
          {
            // The warning's upload key is looked up in the strings file, falling back to the key
            // itself when absent. The found template is then filled from a map built from all the
            // warnings together.
            String formattedText = TextUtils.formatText(
              properties.getProperty(warning.getTemplatePropertyKeyForUpload(),warning.getTemplatePropertyKeyForUpload()),
              templateMap,
              null);
            warningJSON.put(formattedText);
          }
        }
        else
        {
          for (Notification warning : warnings)
          {
            warningJSON.put(warning.toString());
          }
        }
        resp.json().put("templateMap", warnings.createTemplateMap());
        resp.json().put("warnings", warningJSON);
        resp.json().put("message", "License was NOT uploaded. If you want to ignore the warnings and upload the license anyway, set the force option to true.");
        resp.json().put("ok", false);
        return resp;
      }
    }

    // From here the license is active even if the email step below fails, because that step's
    // errors are only logged.
    mLicenseManager.activateNewLicense(newLicense);

    if(!proxiedFromWeb)
    {
      try
      {
        addEmailToLicenseWarning(newLicense.getPaymentEmail());
        addEmailToLicenseWarning(newLicense.getStoreEmail());
      }
      catch (Throwable throwable)
      {
        ZELog.core.err(ZEUtils.exceptionToString(throwable));
      }
    }

    resp.json().put("message", "License uploaded");
    resp.setOk();
    return resp;
  }

  private void addEmailToLicenseWarning(String email)
    throws InvalidValueForAttributeError
  {
    // Null or empty emails are skipped, so a license without emails leaves the recipient list as
    // it was.
    if(email == null || email.isEmpty())
    {
      return;
    }

    // The attribute is written only when the email is not already present, so uploading the same
    // license again causes no config write. The returned set gets the new email added and is then
    // saved back whole.
    Set<String> licenseWarningRecipients =
      mServerConfig.getLicenseWarningContacts(mProvisioning.getLocalServer());
    if(!licenseWarningRecipients.contains(email))
    {
      licenseWarningRecipients.add(email);
      mServerConfig.setAttribute(
        mProvisioning.getLocalServer(),
        mAttributeList.coreLicenseWarningRecipients,
        licenseWarningRecipients
      );
    }
  }


  /**
   * Answers false for every request and never looks at the context.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
