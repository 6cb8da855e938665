/*
 * Copies the messages stored under one locale to another locale for one ABQ message type, in
 * either the global config or a named domain's config. handle first runs the shared type check and
 * parses the class. It answers ok without reading config when the two locales are equal. Otherwise
 * it reads the type's container, validates it with helper checks and writes back a copy whose
 * target locale holds the source locale's messages. Exceptions raised inside the main block are
 * logged with locales, type and class and returned as an error response.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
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
import com.jalretia.utils.DeepCopy;

import java.util.Objects;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class DuplicateABQMessageHandler extends ZEPAPIHandler
{

  private final ConfigProvider       mConfigProvider;
  private final Provisioning         mProvisioning;
  private final ABQMessageHandlerHelper mAbqMessageHandlerHelper;

  @Inject
  public DuplicateABQMessageHandler(
    ConfigProvider configProvider,
    Provisioning provisioning,
    ABQMessageHandlerHelper abqMessageHandlerHelper )
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mAbqMessageHandlerHelper = abqMessageHandlerHelper;
  }

  /**
   * Builds the container to store back: a clone of the whole type container, plus the localeTo key
   * set to the entry found under localeFrom in the original argument. For example, with entries
   * "en" and "it", copying "en" to "fr" yields a container with "en", "it" and "fr", where "fr"
   * holds the "en" messages. The new key is put into the returned copy, not into abqMessages.
   */
  private Container copyLocale(
    Container abqMessages,
    String localeFrom,
    String localeTo )
  {
    Container container = DeepCopy.cloneContainer( abqMessages );
    container.putContainer( localeTo, abqMessages.getContainer( localeFrom ) );
    return container;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context )
    throws ZxError, JSONException
  {
    // The helper returns a response only when it rejects the type, and that response is sent back
    // unchanged.
    String messageTypeString = context.getParameter( "abqMessageType" );
    ZEPAPIResponse messageTypeCheck = mAbqMessageHandlerHelper.messageTypeCheck( messageTypeString );
    if ( Objects.nonNull( messageTypeCheck ) )
      return messageTypeCheck;
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // An unknown or missing class name is reported as an error response before anything else is read.
    ABQMessage.Class messageClass;
    try
    {
      // Both an unrecognised name (IllegalArgumentException) and an absent parameter
      // (NullPointerException from valueOf) end up here.
      messageClass = ABQMessage.Class.valueOf( context.getParameter( "abqMessageClass" ) );
    }
    catch ( IllegalArgumentException | NullPointerException e )
    {
      resp.setOk( false ).json().put( "error", "Invalid abqMessageClass" );
      return resp;
    }
    DeviceStatus messageType = DeviceStatus.fromString( messageTypeString );
    String localeFrom = context.getParameter( "localeFrom" );
    String localeTo = context.getParameter( "localeTo" );
    // The domain is optional and only the DOMAIN branch reads it.
    String domainString = context.getParameter( "domain", null );

    try
    {
      // Equal locales make the copy a no-op, so this succeeds for both classes before any config
      // is touched. A missing localeFrom throws here, and the catch below turns that into the copy
      // error response.
      if ( localeFrom.equals( localeTo ) )
      {
        resp.setOk().setMessage("ok");
        return resp;
      }

      switch ( messageClass )
      {
        case GLOBAL:

          ZEPAPIResponse checkIfLocaleExists;

          Container abqMessageByType = mConfigProvider.getGlobalConfig().getAbqMessageByType( messageType );

          // The global check passes a null domain to the helper, while the DOMAIN branch passes
          // the resolved domain.
          if ( Objects.nonNull( checkIfLocaleExists = mAbqMessageHandlerHelper.checkIfMessagesContainsLocale( null, localeFrom , abqMessageByType) ) )
            return checkIfLocaleExists;
          // The whole type container is replaced, so entries for other locales are written back as
          // they were read.
          mConfigProvider.getGlobalConfig().setAbqMessageByType( messageType, copyLocale( abqMessageByType, localeFrom, localeTo ) );
          return resp.setOk().setMessage("ok");

        case DOMAIN:

          Domain domain = mProvisioning.getDomainByName( domainString );
          ZEPAPIResponse checkIfDefaultExists;
          if ( Objects.isNull( domain ) )
          {
            // An unknown domain name stops the request before any domain config is read.
            resp.setOk( false ).json().put( "error", "Domain " + domainString + " does not exists" );
            return resp;
          }
          abqMessageByType = mConfigProvider.getDomainConfig().getAbqMessageByType(
            messageType,
            domain,
            false
          );

          // Only the DOMAIN branch runs this default check, and it runs against the target locale
          // before the source locale is checked.
          if( Objects.nonNull( checkIfDefaultExists = mAbqMessageHandlerHelper.checkIfDefaultIsSet( localeTo, abqMessageByType ) ) )
            return checkIfDefaultExists;

          if( Objects.nonNull( checkIfLocaleExists = mAbqMessageHandlerHelper.checkIfMessagesContainsLocale( domain, localeFrom , abqMessageByType) ) )
            return checkIfLocaleExists;

          mConfigProvider.getDomainConfig().setAbqMessageByType(
            messageType, domain, copyLocale( abqMessageByType, localeFrom, localeTo )
          );
          return resp.setOk().setMessage("ok");

        default:
          // Any class besides GLOBAL and DOMAIN throws here, and the catch below reports it as the
          // copy error.
          throw new UnsupportedOperationException();
      }

    }
    catch ( Exception e )
    {
      // For example, copying "en" to "fr" produces "Unable to copy locale from 'en' to 'fr'  for
      // type '<type>'", with the type in lower case.
      String error = "Unable to copy locale from '" + localeFrom + "' to '" + localeTo + "'  for type '" + messageType.name().toLowerCase() + "'";
      ZELog.mobile.err( error + " class " + messageClass.name() + "\n" + ZEUtils.exceptionToString( e ) );
      resp.setOk( false ).json().put( "error", error );
      return resp;
    }



  }

}
