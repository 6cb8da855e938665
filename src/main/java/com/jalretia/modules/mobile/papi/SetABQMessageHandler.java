/*
 * Stores a customised ABQ message for one device status and one locale, either globally or for a
 * single domain. The message type is checked first. Then the plain and HTML bodies are validated
 * and read through ABQMessageHandlerHelper, and the optional sender addresses are validated. The
 * existing messages for that type are loaded from ConfigProvider, and the supplied fields are
 * merged into the helper's default message for the locale. The result is put back into the
 * container under its locale and written to the same global or domain config. Validation problems
 * return the helper's error response, and any exception in the main block is logged and reported
 * as a generic error.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessage;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class SetABQMessageHandler extends ZEPAPIHandler
{
  private final ConfigProvider      mConfigProvider;
  private final Provisioning        mProvisioning;
  private final ABQMessageHandlerHelper mAbqMessageHandlerHelper;

  @Inject
  public SetABQMessageHandler(
      final ConfigProvider configProvider,
      final Provisioning provisioning,
      final ABQMessageHandlerHelper abqMessageHandlerHelper
  )
  {
    mConfigProvider            = configProvider;
    mProvisioning              = provisioning;
    mAbqMessageHandlerHelper   = abqMessageHandlerHelper;
  }

  @Override
  public ZEPAPIResponse handle(
      final ZEPAPIContext context
  ) throws ZxError, JSONException
  {
    // The helper returns null when the type string is acceptable and a ready error response
    // otherwise. The parameter is only parsed into a DeviceStatus after this check passes.
    String messageTypeString = context.getParameter("abqMessageType");
    ZEPAPIResponse messageTypeCheck = mAbqMessageHandlerHelper.messageTypeCheck(messageTypeString);
    if(Objects.nonNull(messageTypeCheck)){
      return messageTypeCheck;
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();
    DeviceStatus messageType = DeviceStatus.fromString(context.getParameter("abqMessageType"));
    // valueOf is exact and case-sensitive and runs outside the try block, so an abqMessageClass
    // that is not a constant name throws IllegalArgumentException out of handle instead of giving
    // the generic error response.
    ABQMessage.Class messageClass = ABQMessage.Class.valueOf(context.getParameter("abqMessageClass"));
    String localeString = context.getParameter("locale");

    // Each of these is optional and stays null when the request omits it; they reach merge
    // unchanged unless replaced below.
    String subject       = context.getParameter("subject", null);
    String replyTo       = context.getParameter("replyTo", null);
    String from          = context.getParameter("from", null);
    String bodyPlain     = context.getParameter("bodyPlain", null);
    String bodyPlainFile = context.getParameter("bodyPlainFile", null);
    String bodyHtml      = context.getParameter("bodyHtml", null);
    String bodyHtmlFile  = context.getParameter("bodyHtmlFile", null);
    String workingDir    = context.getParameter("workingdir");

    try
    {
      // Each validator returns a pair: a non-null left side is an error response to return as is;
      // otherwise the right side is the body text to use in place of the raw parameter.
      Pair<ZEPAPIResponse, String> validatePlainTextBody = mAbqMessageHandlerHelper.validateAndReadPlainTextBody(workingDir, bodyPlain, bodyPlainFile);
      if(Objects.nonNull(validatePlainTextBody.getLeft())){
        return validatePlainTextBody.getLeft();
      }
      bodyPlain = validatePlainTextBody.getRight();

      Pair<ZEPAPIResponse, String> validateHtmlBody = mAbqMessageHandlerHelper.validateAndReadHtmlBody(workingDir, bodyHtml, bodyHtmlFile);
      if(Objects.nonNull(validateHtmlBody.getLeft())){
        return validateHtmlBody.getLeft();
      }
      bodyHtml = validateHtmlBody.getRight();

      // Any capitalisation, e.g. "DEFAULT", is normalised to lower case before the locale is used
      // for lookups.
      if(("default".equalsIgnoreCase(localeString)))
      {
        localeString = "default";
      }

      // Sender addresses are checked only when supplied, each with a quoted label for the field.
      if(Objects.nonNull(from)) {
        ZEPAPIResponse emailValidateFrom = mAbqMessageHandlerHelper.validateEmail("'from'", from);
        if(Objects.nonNull(emailValidateFrom)) {
          return emailValidateFrom;
        }
      }
      if(Objects.nonNull(replyTo)) {
        ZEPAPIResponse emailValidateReplyTo = mAbqMessageHandlerHelper.validateEmail("'reply_to'", replyTo);
        if(Objects.nonNull(emailValidateReplyTo)) {
          return emailValidateReplyTo;
        }
      }

      ABQMessage abqMessage;
      Container abqMessages;
      Domain domain = null;
      // Both branches yield the container of existing messages for the type and the helper's
      // default message for the locale; domain stays null for GLOBAL and is reused by the
      // write-back switch below.
      switch (messageClass)
      {
        case GLOBAL:
        {
          abqMessages = mConfigProvider.getGlobalConfig().getAbqMessageByType(messageType);
          abqMessage = mAbqMessageHandlerHelper.retrieveDefaultGlobal(messageType,localeString);
          break;
        }
        case DOMAIN:
        {
          String domainString = context.getParameter("domain");
          domain = mProvisioning.getDomainByName(domainString);

          if(Objects.isNull(domain))
          {
            resp.setOk(false).json().put("error", "Domain " + domainString + " does not exists");
            return resp;
          }
          abqMessages = mConfigProvider.getDomainConfig().getAbqMessageByType(messageType, domain, false);
          // A domain with no stored messages for this type starts from an empty container, so the
          // put below has a target.
          if (Objects.isNull(abqMessages)) {
            abqMessages = new ContainerImpl();
          }

          // A non-null response from the helper ends the request before anything is written.
          ZEPAPIResponse checkIfDefaultIsSet = mAbqMessageHandlerHelper.checkIfDefaultIsSet(localeString, abqMessages);
          if(Objects.nonNull(checkIfDefaultIsSet)){
            return checkIfDefaultIsSet;
          }

          abqMessage = mAbqMessageHandlerHelper.retrieveDefaultDomain(domain, messageType, localeString);

          break;
        }
        default:
        {
          // This exception is caught below and becomes the generic error response.
          throw new UnsupportedOperationException();
        }
      }

      // The supplied fields are merged into the default message, which is then stored in the
      // container keyed by its own locale string.
      abqMessage.merge(from,replyTo,subject,bodyPlain,bodyHtml);
      abqMessages.putContainer(abqMessage.getLocaleAsString(), abqMessage.toContainer());

      // The config set calls come only after every validation and lookup above has passed, and
      // write to the same scope the container was read from.
      switch (messageClass)
      {
        case GLOBAL:
        {
          mConfigProvider.getGlobalConfig().setAbqMessageByType(messageType, abqMessages);
          break;
        }
        case DOMAIN:
        {
          mConfigProvider.getDomainConfig().setAbqMessageByType(messageType, domain, abqMessages);
          break;
        }
        default:
        {
          break;
        }
      }
      return resp.setOk().setMessage("ok");
    }
    catch(Exception e)
    {
      // Any exception in the block, including the UnsupportedOperationException above, is logged
      // in full and reported with the message type's name in lower case.
      ZELog.mobile.err(ZEUtils.exceptionToString(e));
      resp.setOk(false).json().put("error", "Unable to set ABQ '" + messageType.name().toLowerCase() + "' message");
      return resp;
    }

  }

}
