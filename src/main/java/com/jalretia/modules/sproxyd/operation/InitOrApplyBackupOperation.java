/*
 * Asks each chosen mailbox server, through SproxydServersRequest, to run internalInitBackup with
 * this operation's origin, requester and migrate flag. Servers are contacted one after another. A
 * refused response or an exception on one server is recorded and the loop moves on. Only after all
 * servers have been tried is a single error thrown listing the failures. The feedback and
 * notification getters throw UnsupportedOperationException.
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
import com.jalretia.modules.sproxyd.papi.volume.InternalInitBackupHandler;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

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
 * Moves the backup of each server (all mailbox servers when none is given) to the sproxyd store of
 * the stored credentials, through the servers' internalInitBackup request, which queues the
 * migration there. The servers that fail are listed in the error that ends the operation.
 */
public class InitOrApplyBackupOperation extends BaseOperation
{
  public static final String OPERATION_NAME = "InitOrApplyBackup";

  /**
   * Sent to each server as InternalInitBackupHandler.MIGRATION.
   */
  private final boolean                             mMigrate;
  /**
   * An empty set means every mailbox server, looked up when exec runs.
   */
  private final Set<Server>                         mServers;
  private final Provisioning                        mProvisioning;
  private final SproxydServersRequest               mRequest;
  private final OperationStopper                    mOperationStopper;

  @Inject
  public InitOrApplyBackupOperation(
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress,
    @Assisted boolean migrate,
    @Assisted Set<Server> servers,
    Provisioning provisioning,
    ZxLinkStreamProvider zxLinkStreamProvider,
    OperationStopperFactory operationStopperFactory
  )
  {
    super(new OperationInfo(
      new OperationId(),
      OPERATION_NAME,
      "Init Or Apply Sproxyd Backup",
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
    mMigrate = migrate;
    mServers = servers;
    mProvisioning = provisioning;
    // Each operation instance gets its own request helper over the injected link stream provider.
    mRequest = new SproxydServersRequest(zxLinkStreamProvider);
    // Built from the id assigned in the OperationInfo passed to super.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    // Only origin, requester and migrate are exported; the server set is not.
    Container container = new ContainerImpl();
    container.putString("origin", getOperationInfo().getOrigin());
    container.putString("requesterAddress", getOperationInfo().getRequesterAddress());
    container.putBoolean("migrate", mMigrate);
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
    // Set before any work, so log lines from the loop carry this operation; the finally block ends
    // it on every exit.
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
        // A new container per server, filled with the same three values each time.
        Container request = new ContainerImpl();
        request.putString(InternalInitBackupHandler.ORIGIN, getOperationInfo().getOrigin());
        request.putString(InternalInitBackupHandler.REQUESTER, getOperationInfo().getRequesterAddress());
        request.putBoolean(InternalInitBackupHandler.MIGRATION, mMigrate);
        try
        {
          JSONObject response = mRequest.send(server, InternalInitBackupHandler.REQUEST, request);
          // A response without "ok", or with it false, counts as a failure, and its whole text
          // goes into the error.
          if (!response.optBoolean("ok", false))
          {
            failed.add(server.getServerHostname() + ": " + response.toString());
          }
          else
          {
            // The queued operation id is logged when the response has one, and an empty string
            // otherwise.
            ZELog.sproxyd.info("Sproxyd backup migration queued on " + server.getServerHostname() + ": "
              + response.optString(InternalInitBackupHandler.OPERATION_ID, ""));
          }
        }
        catch (Exception e)
        {
          ZELog.sproxyd.err(ZEUtils.exceptionToString(e));
          // Catching every exception here keeps one unreachable server from stopping the rest.
          failed.add(server.getServerHostname() + ": " + e.getMessage());
        }
      }
      if (!failed.isEmpty())
      {
        // With servers a and b where only b fails, the message is the header followed by one line
        // "b: <reason>". Servers that succeeded keep their queued migration.
        throw new GenericError("Unable to move the backup to sproxyd on:\n" + String.join("\n", failed));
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
