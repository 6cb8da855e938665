/*
 * Asks each chosen mailbox server to run internalInitVolume with an sproxyd volume configuration
 * built here. For each server, the configuration comes from StoreConfigurationContainerProvider
 * with either the shared "centralized" prefix or "volume_" plus the server id. The current flag
 * and volume type are then added to it. Servers are processed one at a time, and failures are
 * collected and reported together in one error after the loop.
 */
package com.jalretia.modules.sproxyd.operation;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.sproxyd.papi.StoreConfigurationContainerProvider;
import com.jalretia.modules.sproxyd.papi.volume.InternalInitVolumeHandler;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

/**
 * Creates an sproxyd volume on each server (all mailbox servers when none is given) with the
 * stored sproxyd credentials, through the servers' internalInitVolume request. A centralized
 * volume has the same prefix everywhere; any other has one prefix a server. The servers that fail
 * are listed in the error that ends the operation.
 */
public class InitOrApplyVolumeOperation extends BaseOperation
{
  public static final String OPERATION_NAME = "InitOrApplyVolume";

  /**
   * Sent as InternalInitVolumeHandler.IS_CURRENT in every volume configuration.
   */
  private final boolean                             mCurrent;
  /**
   * Chooses between one prefix shared by all servers and one prefix per server.
   */
  private final boolean                             mCentralized;
  /**
   * Sent as InternalInitVolumeHandler.VOLUME_TYPE.
   */
  private final short                               mVolumeType;
  /**
   * Empty means every mailbox server, looked up when exec runs.
   */
  private final Set<Server>                         mServers;
  private final Provisioning                        mProvisioning;
  private final StoreConfigurationContainerProvider mStoreConfigurationContainerProvider;
  private final SproxydServersRequest               mRequest;
  private final OperationStopper                    mOperationStopper;

  @Inject
  public InitOrApplyVolumeOperation(
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress,
    @Assisted("current") boolean current,
    @Assisted("centralized") boolean centralized,
    @Assisted short volumeType,
    @Assisted Set<Server> servers,
    Provisioning provisioning,
    StoreConfigurationContainerProvider storeConfigurationContainerProvider,
    ZxLinkStreamProvider zxLinkStreamProvider,
    OperationStopperFactory operationStopperFactory
  )
  {
    super(new OperationInfo(
      new OperationId(),
      OPERATION_NAME,
      "Init Or Apply Sproxyd Volume",
      ModuleName.SPROXYD,
      true,
      false,
      Collections.<String>emptySet(),
      origin,
      requesterAddress,
      new OperationGroupSet(OperationGroup.POWERSTORE),
      false,
      false
    ));
    mCurrent = current;
    mCentralized = centralized;
    mVolumeType = volumeType;
    mServers = servers;
    mProvisioning = provisioning;
    mStoreConfigurationContainerProvider = storeConfigurationContainerProvider;
    mRequest = new SproxydServersRequest(zxLinkStreamProvider);
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    // Origin, requester and the three volume values are exported; the server set is not.
    Container container = new ContainerImpl();
    container.putString("origin", getOperationInfo().getOrigin());
    container.putString("requesterAddress", getOperationInfo().getRequesterAddress());
    container.putBoolean("current", mCurrent);
    container.putBoolean("centralized", mCentralized);
    // putLong widens the short without changing its value.
    container.putLong("volumeType", mVolumeType);
    return container;
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    // This operation has no feedback or notification support.
    throw new UnsupportedOperationException();
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    throw new UnsupportedOperationException();
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // Set first so log lines from every server's request carry this operation; ended in finally on
    // every exit.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try
    {
      // The server list is read when exec runs, not when the operation is created.
      Collection<Server> servers = mServers.isEmpty()
        ? mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX)
        : mServers;
      List<String> failed = new ArrayList<>();
      for (Server server : servers)
      {
        // A centralized volume gets the "centralized" prefix on every server. Otherwise a server
        // with id "abc" gets "volume_abc", which differs from server to server. The boolean passed
        // to the provider follows the same choice.
        Container volume = mCentralized
          ? mStoreConfigurationContainerProvider.createVolumeConfiguration(StoreType.SPROXYD, true, "centralized")
          : mStoreConfigurationContainerProvider.createVolumeConfiguration(StoreType.SPROXYD, false, "volume_" + server.getId());
        // A fresh container is built per server, so both values are written into each one before
        // it is sent.
        volume.putBoolean(InternalInitVolumeHandler.IS_CURRENT, mCurrent);
        volume.putLong(InternalInitVolumeHandler.VOLUME_TYPE, mVolumeType);
        try
        {
          JSONObject response = mRequest.send(server, InternalInitVolumeHandler.REQUEST, volume);
          // A missing or false "ok" is a failure, and the whole response text is recorded.
          if (!response.optBoolean("ok", false))
          {
            failed.add(server.getServerHostname() + ": " + response.toString());
          }
          else
          {
            // Only the hostname is logged on success; the response content is not.
            ZELog.sproxyd.info("Sproxyd volume created on " + server.getServerHostname());
          }
        }
        catch (Exception e)
        {
          ZELog.sproxyd.err(ZEUtils.exceptionToString(e));
          // An exception from the send is recorded with its message, and the loop goes on to the
          // next server.
          failed.add(server.getServerHostname() + ": " + e.getMessage());
        }
      }
      if (!failed.isEmpty())
      {
        // With servers a, b and c where only c fails, the message is the header and one line "c:
        // <reason>". The volumes already created on a and b are left in place.
        throw new GenericError("Unable to create the sproxyd volume on:\n" + String.join("\n", failed));
      }
    }
    catch (ZxError zxError)
    {
      // A ZxError raised in the try, such as while listing servers, ends the operation as an
      // OperationBlockingError carrying this operation's info.
      throw new OperationBlockingError(getOperationInfo(), zxError);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }
}
