/*
 * Reloads the extension from a directory once every tracked operation has stopped. reload checks
 * that the extension can be controlled and that the path is an absolute directory. It then pauses
 * the operation manager and asks every operation to stop or remove itself. Next it polls once a
 * second, up to 20 times, for operations still STARTED or STOPPING, and then hands the directory
 * to the extension controller. Operations are resumed only when the reload did not succeed, so
 * after a successful reload the manager stays paused.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.BetaUpdateModeNotEnabled;
import com.jalretia.lib.Error.UnableToStopAllOperations;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.OperationState;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.utils.PackageVendor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openzal.zal.extension.ZalExtensionController;

public class JalretiaReloader
{
  private final ZalExtensionController mZalExtensionController;
  private final OperationManager mOperationManager;
  private final PackageVendor mPackageVendor;
  /**
   * This is the maximum number of one-second polls, which is about 20 seconds of waiting for
   * operations to stop.
   */
  private static final int sOperationsTimeout = 20;

  @Inject
  public JalretiaReloader(
    ZalExtensionController zalExtensionController,
    OperationManager operationManager,
    PackageVendor packageVendor
  )
  {
    mZalExtensionController = zalExtensionController;
    mOperationManager = operationManager;
    mPackageVendor = packageVendor;
  }

  public void reload( File extensionDirectory ) throws ZxError
  {
    if( !mZalExtensionController.canControlExtension() )
    {
      throw new BetaUpdateModeNotEnabled();
    }
    // A relative path is rejected even when it names an existing directory.
    if( !extensionDirectory.isAbsolute() || !extensionDirectory.isDirectory() )
    {
      throw new RuntimeException(
        "Invalid path: " + extensionDirectory.getAbsolutePath()
        + ", it isn't an absolute, readable directory path"
      );
    }

    // The finally block reads this flag to decide whether to resume.
    boolean extensionSuccessfullyReloaded = false;
    mOperationManager.pause();
    try
    {
      shutdownAllOperations();

      int counter;
      // Each poll sleeps before it checks, so at least one second passes; if the operations finish
      // during the third sleep, the loop breaks with counter 2, and counter reaches 20 only when
      // every check found work running.
      for(counter = 0; counter < sOperationsTimeout; ++counter )
      {
        sleepOneSecond();

        if( !hasRunningOperations() )
        {
          break;
        }
      }

      // On timeout the list of running operations is logged and carried by the thrown error, and
      // the finally block resumes the manager.
      if (counter == sOperationsTimeout)
      {
        final String runningOperations = textRunningOperations();
        ZELog.core.warn(mPackageVendor.getCommercialName()
                        + " start failed: Unable to stop all running operations:\n"
                        + runningOperations );
        throw new UnableToStopAllOperations(runningOperations);
      }

      try
      {
        // The controller gets only a weak reference to this class's loader.
        mZalExtensionController.reload(extensionDirectory, new WeakReference<>(getClass().getClassLoader()));
        extensionSuccessfullyReloaded = true;
      }
      catch( IOException e )
      {
        // The IOException is wrapped, and because the flag is still false the manager is resumed.
        throw new RuntimeException(e);
      }
    }
    finally
    {
      if( !extensionSuccessfullyReloaded )
      {
        mOperationManager.resume();
      }
    }
  }

  private String textRunningOperations()
  {
    // Builds one line per STARTED or STOPPING operation, as module/name | id=N.
    StringBuffer sb = new StringBuffer(1024);
    mOperationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      public void visit( StatefulOperation operation )
      {
        OperationState state = operation.getOperationState();
        if( OperationState.STARTED.equals(state) || OperationState.STOPPING.equals(state) )
        {
          sb.append(operation.getOperationInfo().getModuleName())
            .append('/')
            .append(operation.getOperationInfo().getDescriptiveName())
            .append(" | id=")
            .append(operation.getOperationInfo().getId())
            .append('\n');
        }
      }
    });
    return sb.toString();
  }

  private boolean hasRunningOperations()
  {
    // The AtomicBoolean is a mutable holder that the anonymous visitor can set from inside its
    // callback.
    AtomicBoolean result = new AtomicBoolean(false);
    mOperationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit( StatefulOperation operation )
      {
        OperationState state = operation.getOperationState();
        if( OperationState.STARTED.equals(state) || OperationState.STOPPING.equals(state) )
        {
          result.set(true);
        }
      }
    });
    return result.get();
  }

  /**
   * Protected so tests can override it and skip the real one-second wait.
   */
  @VisibleForTesting
  protected void sleepOneSecond()
  {
    try
    {
      Thread.sleep(1000);
    }
    catch( InterruptedException ignore )
    {
    }
  }

  private void shutdownAllOperations()
  {
    mOperationManager.getAllOperations();
    // stopOrRemove is called on every visited operation whatever its state, and reload then polls
    // until they are no longer running.
    mOperationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit( StatefulOperation operation )
      {
        operation.stopOrRemove();
      }
    });
  }
}
