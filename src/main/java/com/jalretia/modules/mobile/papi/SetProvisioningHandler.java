/*
 * Sets one mobile policy attribute on a class of service or an account from a key/value request.
 * keyMap gives each accepted attribute the type its value must have, and labelMap gives text
 * labels and numeric codes for the multiple-choice ones. handle resolves the target and then the
 * key, trying the zimbraMobilePolicy prefix when the key is not found as given. It checks the
 * value with rightValueClass, converts it to its stored form and writes it with
 * Provisioning.modifyAttrs. Failures inside the try are returned as encoded errors rather than
 * thrown.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.MultipleChoice;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Entry;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

public class SetProvisioningHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public SetProvisioningHandler(
      Provisioning provisioning
  )
  {
    mProvisioning = provisioning;
  }

  /**
   * Marker type only: attributes mapped to it take true/false style input but are stored as "1" or
   * "0", and type errors report them as Boolean.
   */
  private class IntBool {};

  /**
   * Every attribute this handler may change, with the type its value is checked against; a key
   * absent here both with and without the prefix is rejected with KeyNotFoundError.
   */
  public static final Map<String, Class> keyMap = new HashMap<String,Class>();

  static{
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowBluetooth, MultipleChoice.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowBrowser, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowCamera, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowConsumerEmail, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowDesktopSync, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowHTMLEmail, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowInternetSharing, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowIrDA, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowPOPIMAPEmail, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowRemoteDesktop, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation, MultipleChoice.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowSMIMESoftCerts, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowStorageCard, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowTextMessaging, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowUnsignedApplications, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowUnsignedInstallationPackages, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowWiFi, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyMaxCalendarAgeFilter, MultipleChoice.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyMaxEmailAgeFilter, MultipleChoice.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyMaxEmailBodyTruncationSize, Integer.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyMaxEmailHTMLBodyTruncationSize, Integer.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyRequireDeviceEncryption, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyRequireEncryptedSMIMEMessages, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyRequireEncryptionSMIMEAlgorithm, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyRequireManualSyncWhenRoaming, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyRequireSignedSMIMEAlgorithm, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyRequireSignedSMIMEMessages, IntBool.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicySuppressDeviceEncryption, Boolean.class);
    keyMap.put(ProvisioningImp.A_zimbraAttachmentsBlocked, Boolean.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyPasswordRecoveryEnabled, Boolean.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyMinDevicePasswordLength, Integer.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyMinDevicePasswordComplexCharacters, Integer.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyMaxDevicePasswordFailedAttempts, Integer.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAllowSimpleDevicePassword, Boolean.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyAlphanumericDevicePasswordRequired, Boolean.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyDevicePasswordExpiration, Integer.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyDevicePasswordHistory, Integer.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyMaxInactivityTimeDeviceLock, Integer.class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyUnapprovedInROMApplicationList, String[].class);
    keyMap.put(ProvisioningImp.A_zimbraMobilePolicyApprovedApplicationList , String[].class);
  }

  /**
   * Prefix tried when a request key is not found as given, so a key whose full name is in keyMap
   * may be sent without it.
   */
  public static final String ZIMBRA_MOBILE_POLICY = "zimbraMobilePolicy";

  /**
   * Label-to-code tables for MultipleChoice attributes, keyed by attribute name; the request value
   * must be one of the labels and the code is what gets stored, e.g. "hands free only" for
   * Bluetooth is stored as 1.
   */
  public static final Map<String, MultipleChoice> labelMap = new HashMap<String, MultipleChoice>();

  static{
    labelMap.put("zimbraMobilePolicyAllowBluetooth",
        new MultipleChoice()
        .addMapping("disable",0)
        .addMapping("allow",2)
        .addMapping("hands free only",1));

    labelMap.put("zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation",
        new MultipleChoice()
            .addMapping("block negotiation",0)
            .addMapping("strong algorithm only",1)
            .addMapping("allow any algorithm",2));

    labelMap.put("zimbraMobilePolicyMaxCalendarAgeFilter",
        new MultipleChoice()
            .addMapping("pass all",       0)
            .addMapping("two weeks",    4)
            .addMapping("one month",    5)
            .addMapping("three months", 6)
            .addMapping("six months",   7));

    labelMap.put("zimbraMobilePolicyMaxEmailAgeFilter",
        new MultipleChoice()
            .addMapping("pass all",   0)
            .addMapping("one day",    1)
            .addMapping("three days", 2)
            .addMapping("one week",   3)
            .addMapping("two weeks",  4)
            .addMapping("one month",  5));
  }

  @Override
  public ZEPAPIResponse handle(
      ZEPAPIContext context
  ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String targetType   =   context.getParameter("targetType");
    String targetStr    =   context.getParameter("target");
    String key          =   context.getParameter("key");
    String value        =   context.getParameter("value");

    try
    {
      // The target is resolved before the key, so an unknown target type or a missing entry fails
      // first even when the key is also wrong.
      Entry target = getTarget(targetStr, targetType);

      // E.g. key "X" missing from keyMap while "zimbraMobilePolicyX" is present becomes the
      // prefixed name.
      if(!keyMap.containsKey(key))
      {
        if(!keyMap.containsKey(ZIMBRA_MOBILE_POLICY + key))
        {
          return this.encodeError(resp, new KeyNotFoundError(key));
        }
        key = ZIMBRA_MOBILE_POLICY + key;
      }

      // The error names the expected type as a lower-cased class name, e.g. "java.lang.integer"
      // for an Integer attribute; IntBool is reported as "java.lang.boolean" so the private
      // marker's name never appears.
      if(!rightValueClass(keyMap.get(key), value))
      {
        resp.json().put("ok", false);
        Class c = keyMap.get(key);
        if(c.equals(IntBool.class))
        {
          c = Boolean.class;
        }
        return this.encodeError(new InvalidValueForParameter(c.getName().toLowerCase()));
      }
      // Converts to the stored form: IntBool values become "1" or "0" and MultipleChoice labels
      // become their codes; Integer, Boolean and String[] values pass through unchanged here.
      if(keyMap.get(key).equals(IntBool.class))
      {
        value=getIntBoolString(value);
      }
      else if (keyMap.get(key).equals(MultipleChoice.class)) {
        // A MultipleChoice key needs a labelMap entry under the same resolved name; without one
        // the request fails as an unknown key.
        MultipleChoice choice = labelMap.get(key);
        if(choice == null)
        {
          return this.encodeError(new KeyNotFoundError(key));
        }

        if(!choice.containsMapping(value))
        {
          // The error carries the accepted labels in the string form of getLabels().
          return this.encodeError(new InvalidValueForParameter(choice.getLabels().toString()));
        }
        // E.g. zimbraMobilePolicyMaxEmailAgeFilter with "one week" maps to 3 and is stored as "3".
        value = choice.getMapping(value).toString();

      }

      // Each request writes exactly the one resolved attribute.
      Map<String, Object> attrs = new HashMap<String, Object>();

      // Numbers and codes are unchanged by upper-casing; a Boolean value "true" is stored as
      // "TRUE". An application list (comma-separated names or hashes) is stored as given.
      attrs.put(key, keyMap.get(key).equals(String[].class) ? value : value.toUpperCase());

      // Any failure here or earlier in the try, including those raised by getTarget, goes to
      // encodeException instead of propagating.
      mProvisioning.modifyAttrs(target, attrs);
    }
    catch(Exception e)
    {
      return encodeException(e);
    }
    resp.json().put("message","Valued updated correctly.");
    return resp.setOk();
  }

  /**
   * Boolean needs true or false in any case, while IntBool passes any string because
   * getIntBoolString maps it later. Integer must parse with Integer.parseInt, so "12" passes while
   * "1.5" and "abc" fail. MultipleChoice and String[] pass here, MultipleChoice being checked
   * against labelMap afterwards, and any other class fails.
   */
  private boolean rightValueClass(Class c, String value)
  {
    if(c.equals(Boolean.class) || c.equals(IntBool.class))
    {
      if(c.equals(Boolean.class) && !"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
      {
        return false;
      }
      try{
        Boolean.parseBoolean(value);
      } catch (NumberFormatException e) {
        return false;
      }
      return true;
    }
    if (c.equals(Integer.class))
    {
      try {
        Integer.parseInt(value);
      } catch (NumberFormatException e) {
        return false;
      }
      return true;
    }
    if (c.equals(MultipleChoice.class) || c.equals(String[].class))
    {
      return true;
    }
    return false;
  }

  /**
   * targetType is compared case-insensitively with "cos" and "account"; any other type, or a
   * lookup returning null, raises an Exception whose message names the target.
   */
  private Entry getTarget(String targetStr, String targetType) throws Exception
  {
    Entry entry;
    if(targetType.equalsIgnoreCase("cos"))
    {
      entry = ZEUtils.getCosByNameOrId(mProvisioning, targetStr);
    }
    else if (targetType.equalsIgnoreCase("account"))
    {
      entry = ZEUtils.getAccountByNameOrId(mProvisioning, targetStr);
    }
    else
    {
      throw new Exception("Invalid target type '" + targetType + "'.");
    }
    if(entry == null)
    {
      throw new Exception("Cannot find " + targetType + " " + targetStr);
    }
    return entry;
  }

  /**
   * Maps "true" in any case or exactly "1" to "1"; every other string, such as "false", "yes" or
   * "2", maps to "0". A null value throws NullPointerException.
   */
  public static String getIntBoolString(String val)
  {
    if(val.equalsIgnoreCase("true") || val.equals("1"))
    {
      return "1";
    }
    return "0";
  }
}
