/*
 * Removes one locale's entry from the container of messages for a device status, in the global
 * configuration or in a named domain's configuration, and then writes the container back. The
 * message type, class and locale are read first, and the global default locale is refused before
 * any lookup. remove records a missing container or locale in the response and tells the caller to
 * stop, so nothing is written back in that case. Any exception inside the switch is logged and
 * answered with a generic error response.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessage;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Objects;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

/**
 * Deletes the blocked or quarantined message of one locale, global or of a domain. The global
 * "default" message is always kept, since devices fall back on it.
 */
public class DeleteABQMessageHandler extends ZEPAPIHandler
{
  private final ConfigProvider mConfigProvider;
  private final Provisioning   mProvisioning;

  @Inject
  public DeleteABQMessageHandler(ConfigProvider configProvider, Provisioning provisioning)
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    DeviceStatus messageType = DeviceStatus.fromString(context.getParameter("abqMessageType"));
    // valueOf needs the exact constant name, such as GLOBAL or DOMAIN, with matching case.
    ABQMessage.Class messageClass = ABQMessage.Class.valueOf(context.getParameter("abqMessageClass"));
    String locale = context.getParameter("locale");
    // Any casing of the default locale is normalised to the constant, so the check and the
    // container lookup below both use that one spelling.
    if (ABQMessage.DEFAULT.equalsIgnoreCase(locale))
    {
      locale = ABQMessage.DEFAULT;
    }
    try
    {
      switch (messageClass)
      {
        case GLOBAL:
        {
          if (ABQMessage.DEFAULT.equals(locale))
          {
            resp.setOk(false).json().put("error", "The global default message cannot be deleted");
            return resp;
          }
          Container messages = mConfigProvider.getGlobalConfig().getAbqMessageByType(messageType);
          // On a missing locale, remove has already put the error in resp, so resp is returned as
          // is and the configuration is not written.
          if (!remove(messages, locale, resp))
          {
            return resp;
          }
          // remove changed the container in place; it is then written back with
          // setAbqMessageByType.
          mConfigProvider.getGlobalConfig().setAbqMessageByType(messageType, messages);
          break;
        }
        case DOMAIN:
        {
          String domainName = context.getParameter("domain");
          // Only a domain name is looked up here, unlike the ABQ rule handlers, which accept a
          // name or an id.
          Domain domain = mProvisioning.getDomainByName(domainName);
          if (Objects.isNull(domain))
          {
            resp.setOk(false).json().put("error", "Domain " + domainName + " does not exists");
            return resp;
          }
          Container messages = mConfigProvider.getDomainConfig().getAbqMessageByType(messageType, domain, false);
          if (!remove(messages, locale, resp))
          {
            return resp;
          }
          mConfigProvider.getDomainConfig().setAbqMessageByType(messageType, domain, messages);
          break;
        }
        default:
          // Any other class throws here and, once caught below, ends as the generic error
          // response.
          throw new UnsupportedOperationException();
      }
      return resp.setOk().setMessage("ok");
    }
    catch (Exception e)
    {
      ZELog.mobile.err(ZEUtils.exceptionToString(e));
      // The message type is lower-cased into the text, so Blocked becomes 'blocked'.
      resp.setOk(false).json().put("error", "Unable to delete ABQ '" + messageType.name().toLowerCase() + "' message");
      return resp;
    }
  }

  private static boolean remove(Container messages, String locale, ZEPAPIResponse resp)
  {
    // A null container is reported the same way as a missing locale.
    if (Objects.isNull(messages) || !messages.has(locale))
    {
      resp.setOk(false).json().put("error", "No message for locale '" + locale + "'");
      return false;
    }
    messages.remove(locale);
    return true;
  }
}
