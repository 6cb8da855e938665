package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.utils.PackageVendor;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds operations in a queue until the scheduler starts, then schedules them.
 */
@Singleton
public class CronSchedulerService implements Service
{
  private final Scheduler                          mScheduler;
  private final PackageVendor                      mPackageVendor;
  private final ConcurrentLinkedQueue<CronOperation> mCronOperations;
  
  @Inject
  public CronSchedulerService(Scheduler scheduler, PackageVendor packageVendor)
  {
    mScheduler = scheduler;
    mPackageVendor = packageVendor;
    mCronOperations = new ConcurrentLinkedQueue<>();
  }
  
  public String getLoggerName()
  {
    return mPackageVendor.prefixName(" Scheduler");
  }
  
  /**
   * Schedule or reschedule a CronOperation. If the scheduler is not started yet the operation is queued
   * and scheduled on start.
   *
   * @param cronOperation (a module should use this interface to handle periodical operations).
   */
  public synchronized void updateCronOperation(CronOperation cronOperation)
  {
    ZELog.core.info("Scheduling operation " + cronOperation.getModule()
      .getCommercialName() + "/" + cronOperation.getName() + " with timezone " + mScheduler.getTimeZone()
      .getDisplayName() + " " + cronOperation.getCronString());
    // Before start the operation is only queued and its id is left untouched. If it is queued
    // twice, the first poll schedules it and sets the id, and the second then reschedules that
    // same task.
    if (!mScheduler.isStarted())
    {
      mCronOperations.add(cronOperation);
      return;
    }
    assertSchedulerStarted();
    
    String id = cronOperation.getId();
    // A null or empty id means not yet scheduled. removeCronOperation resets the id to "", so a
    // removed operation gets a new schedule here.
    if (id == null || id.isEmpty())
    {
      id = mScheduler.schedule(cronOperation.getCronString(), cronOperation);
      cronOperation.setId(id);
    }
    else
    {
      mScheduler.reschedule(id, cronOperation.getCronString());
    }
    
  }
  
  private void assertSchedulerStarted()
  {
    if (!mScheduler.isStarted())
    {
      throw new RuntimeException("CronScheduler not started");
    }
  }
  
  /**
   * Deschedule a CronOperation from the scheduler and clear its id.
   *
   * @param cronOperation (a module should use this interface to handle periodical operations).
   */
  public synchronized void removeCronOperation(CronOperation cronOperation)
  {
    String id = cronOperation.getId();
    // Only operations holding an id are descheduled. An operation still waiting in the queue has
    // none and stays queued.
    if (id != null && !id.isEmpty())
    {
      ZELog.core.info(
        "Descheduling operation " + cronOperation.getModule() + "/" + cronOperation.getName() + " " + cronOperation
          .getCronString());
      mScheduler.deschedule(id);
      cronOperation.setId("");
    }
  }
  
  /**
   * Start the CronSchedulerService. This method start the scheduler and schedule each CronOperation in the queue.
   * If the service is already started this method will trigger an error.
   */
  @Override
  public synchronized void start()
  {
    if (mScheduler.isStarted())
    {
      throw new RuntimeException("CronScheduler already started");
    }
    // The scheduler must be started before draining. Otherwise updateCronOperation would re-queue
    // each polled operation and the loop would never end.
    mScheduler.start();
    
    CronOperation cronOperation;
    while ((cronOperation = mCronOperations.poll()) != null)
    {
      updateCronOperation(cronOperation);
    }
  }
  
  /**
   * Stop the CronSchedulerService. This method stop the scheduler.
   * If the service is not started this method will trigger an error.
   */
  @Override
  public synchronized void stop()
  {
    assertSchedulerStarted();
    mScheduler.stop();
  }
  
  public synchronized boolean hasCronOperation(CronOperation cronOperation)
  {
    // Throws before start, even for operations waiting in the queue.
    assertSchedulerStarted();
    return mScheduler.getTask(cronOperation.getId()) != null;
  }
  
  public synchronized void refresh(CronOperation cronOperation)
  {
    // Only operations the scheduler already knows are updated. Unknown ones are ignored rather
    // than newly scheduled.
    if (hasCronOperation(cronOperation))
      updateCronOperation(cronOperation);
  }
}
