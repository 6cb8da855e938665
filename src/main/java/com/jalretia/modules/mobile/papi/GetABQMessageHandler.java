/*
 * Returns the stored ABQ messages of one type, from the global config or a domain's config, either
 * for one locale or for every locale when the locale parameter is "all" in any case. After the
 * shared type check, handle picks the container by class. It then builds a "values" array of
 * single-key objects, each mapping a locale to its messages. Next to it sits a field named after
 * the lower-cased type, whose value is "global" or "domain " plus the domain name. Exceptions
 * inside the main block are logged and returned as an error response.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessage;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class GetABQMessageHandler extends ZEPAPIHandler
{
  
  private final ConfigProvider       mConfigProvider;
  private final Provisioning         mProvisioning;
  private final ABQMessageHandlerHelper mAbqMessageHandlerHelper;

  @Inject
  public GetABQMessageHandler(
    ConfigProvider configProvider,
    Provisioning provisioning,
    ABQMessageHandlerHelper abqMessageHandlerHelper )
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mAbqMessageHandlerHelper = abqMessageHandlerHelper;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context )
    throws ZxError, JSONException
  {
    String messageTypeString = context.getParameter( "abqMessageType" );
    ZEPAPIResponse messageTypeCheck = mAbqMessageHandlerHelper.messageTypeCheck( messageTypeString );
    if ( Objects.nonNull( messageTypeCheck ) )
      return messageTypeCheck;
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // An unknown class name makes valueOf throw IllegalArgumentException here, outside the try
    // below, so it leaves handle instead of becoming an error response.
    ABQMessage.Class messageClass = ABQMessage.Class.valueOf( context.getParameter( "abqMessageClass" ) );
    DeviceStatus messageType = DeviceStatus.fromString( messageTypeString );
    String localeString = context.getParameter( "locale" );
    String domainString = context.getParameter( "domain", null );
    // For example "ALL" or "All" also selects every locale; any other value is used as a single
    // locale key.
    boolean all = "all".equalsIgnoreCase( localeString );

    // one object per locale, keyed by the locale name
    JSONArray values = new JSONArray();

    try
    {
      Container abqMessageByType;
      Pair<ZEPAPIResponse,Domain> domainCheck;

      switch ( messageClass )
      {
        case GLOBAL:

          abqMessageByType = mConfigProvider.getGlobalConfig().getAbqMessageByType( messageType );
          break;

        case DOMAIN:

          // domainCheck pairs a response with a domain: a non-null left side is an error response
          // returned as-is, otherwise the right side is the domain to read.
          if ( Objects.nonNull( ( domainCheck = mAbqMessageHandlerHelper.domainCheck( domainString ) ).getLeft() ) )
            return domainCheck.getLeft();
          Domain domain =  domainCheck.getRight();
          abqMessageByType = mConfigProvider.getDomainConfig().getAbqMessageByType( messageType, domain, false );

          // A domain without stored messages gets an empty container, so "all" then yields an
          // empty values array. The global branch has no such substitution.
          if( Objects.isNull( abqMessageByType ) )
            abqMessageByType = new ContainerImpl();
          break;

        default:

          throw new UnsupportedOperationException();

      }

      if ( all )
      {
        // Each locale becomes its own object in the array, in the key set's iteration order.
        Set<String> locales = abqMessageByType.keySet();
        for ( String locale : locales )
        {
          JSONObject object = new JSONObject();
          object.put( locale, new JSONObject( abqMessageByType.getContainer( locale ) ) );
          values.add( object );
        }
      }
      else
      {
        JSONObject object = new JSONObject();
        // The key is the locale string exactly as the caller sent it.
        object.put(  localeString, new JSONObject( abqMessageByType.getContainer( localeString ) ) );
        values.add( object );
      }

      JSONObject jsonResponse = new JSONObject();
      // For a DOMAIN request the value is "domain " followed by the domain parameter, and for
      // GLOBAL it is "global". The key is the type name in lower case.
      jsonResponse.put( messageType.name().toLowerCase(), messageClass.equals( ABQMessage.Class.DOMAIN ) ? "domain " + domainString : "global" );
      jsonResponse.put( "values", values );

      return resp.setOk().setResponse( jsonResponse );
    }
    catch ( Exception e )
    {
      // The message names the lower-cased type and the requested locale, which may be "all".
      String error = "Unable to retrieve '" + messageType.name().toLowerCase() + "' message for locale '" + localeString + "'";
      ZELog.mobile.err( error + " class " + messageClass.name() + "\n" + ZEUtils.exceptionToString( e ) );
      resp.setOk( false ).json().put( "error", error );
      return resp;
    }
  }

}
