/*
 * Resets and re-seeds the Blocked and Quarantined device messages kept in configuration. handle
 * always calls initAbqMessages with force. With force, the method clears non-empty global message
 * sets, walks every domain clearing its per-domain entries, and rethrows the first attribute error
 * after the walk. On both paths, each of the two types that lacks a global "default" entry then
 * gets one loaded from the resource bundle. IO and messaging failures become a failed response
 * with an error field.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessageFromResourceLoader;

import java.io.IOException;
import java.util.Objects;

import javax.mail.MessagingException;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class InitABQMessageHandler extends ZEPAPIHandler
{
  /**
   * Supplies the global and domain configuration objects read at the start of each initAbqMessages
   * call.
   */
  private final ConfigProvider              mConfigProvider;
  /**
   * Used only to visit every domain when a forced reset clears per-domain messages.
   */
  private final Provisioning                mProvisioning;
  private final ABQMessageFromResourceLoader mABQMessageFromResourceLoader;

  @Inject
  public InitABQMessageHandler(
    ConfigProvider configProvider,
    Provisioning   provisioning,
    ABQMessageFromResourceLoader abqMessageFromResourceLoader
  )
  {
    mConfigProvider               = configProvider;
    mProvisioning                 = provisioning;
    mABQMessageFromResourceLoader = abqMessageFromResourceLoader;
  }

  public void initAbqMessages( boolean force
  ) throws InvalidValueForAttributeError, IOException, MessagingException
  {
    GlobalConfig globalConfig = mConfigProvider.getGlobalConfig();
    DomainConfig domainConfig = mConfigProvider.getDomainConfig();

    // With force, non-empty stored messages are cleared before the "default" checks below run;
    // without it, the only change is adding a missing "default" entry.
    if ( force )
    {
      Container abqMessagesQuarantined = globalConfig.getAbqMessagesQuarantined();
      if ( !abqMessagesQuarantined.isEmpty() )
      {
        globalConfig.emptyAbqMessageByType( DeviceStatus.Quarantined );
      }

      Container abqMessagesBlocked = globalConfig.getAbqMessagesBlocked();
      if ( !abqMessagesBlocked.isEmpty() )
      {
        globalConfig.emptyAbqMessageByType( DeviceStatus.Blocked );
      }

      // The domain visitor catches the attribute error itself, and the receiver keeps it so it can
      // be rethrown after the walk.
      SingleExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
      mProvisioning.visitAllDomains( ( Domain domain ) ->
      {
        // After the first failure the remaining domains are still visited but left untouched.
        if ( exceptionReceiver.hasExceptions() )
        {
          return;
        }
        try
        {
          // Each type is cleared only when the domain holds a non-null value for it.
          if ( Objects.nonNull( domainConfig.getAbqMessagesBlocked( domain, false ) ) )
          {
            domainConfig.emptyAbqMessageByType( domain, DeviceStatus.Blocked );
          }
          if ( Objects.nonNull( domainConfig.getAbqMessagesQuarantined( domain, false ) ) )
          {
            domainConfig.emptyAbqMessageByType( domain, DeviceStatus.Quarantined );
          }
        }
        catch ( InvalidValueForAttributeError exception )
        {
          exceptionReceiver.continueAfterException( exception );
        }
      } );

      if ( exceptionReceiver.hasExceptions() )
      {
        // Only the first recorded error is rethrown; by then the global messages are already
        // cleared, and the defaults below are not restored.
        throw ((InvalidValueForAttributeError) exceptionReceiver.getExceptionList().get( 0 ));
      }
    }

    // Builds a container with a single "default" key holding the bundled Blocked message and
    // stores it as the global Blocked messages.
    if ( !globalConfig.getAbqMessagesBlocked().has( "default" ) )
    {
      Container blocked = new ContainerImpl();
      blocked.putContainer(
        "default",
        mABQMessageFromResourceLoader.loadMessageFromBundle( DeviceStatus.Blocked, null ).toContainer()
      );
      globalConfig.setAbqMessageByType( DeviceStatus.Blocked, blocked );
    }

    // Same step for Quarantined, run whether or not Blocked needed it.
    if ( !globalConfig.getAbqMessagesQuarantined().has( "default" ) )
    {
      Container quarantined = new ContainerImpl();
      quarantined.putContainer(
        "default",
        mABQMessageFromResourceLoader.loadMessageFromBundle( DeviceStatus.Quarantined, null ).toContainer()
      );
      globalConfig.setAbqMessageByType( DeviceStatus.Quarantined, quarantined );
    }
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext ctxt
  ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      // The API entry always forces, so every initABQMessage request clears stored messages before
      // reseeding.
      initAbqMessages( true );
    }
    catch ( IOException | MessagingException exception )
    {
      // Attribute errors are not caught here and leave handle as thrown; only IO and messaging
      // failures become a failed response, logged with the full exception text.
      ZELog.mobile.err( ZEUtils.exceptionToString( exception ) );
      // The client gets ok false plus a fixed "error" string in the JSON body, while the exception
      // detail stays in the log.
      resp.setOk( false ).json()
          .put( "error", "Unable to initialize abq messages" );
      return resp;
    }

    return resp.setOk().setMessage( "ok" );
  }
}
