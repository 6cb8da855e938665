package com.tordara.jalretia.lib.activities;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.activities.ConsumerQueue;
import com.tordara.jalretia.lib.log.LogContext;
import com.jalretia.lib.switches.Service;

import java.util.Date;
import java.util.TimerTask;

public class FakeActivityManager extends ActivityManager {

  @Override
  public String getPrefix() {
    return "";
  }

  @Override
  public String getLoggerName() {
    return super.getLoggerName();
  }

  @Override
  public void addActivityWithCurrentLogContext(Runnable activity, Object description) {
    activity.run();
  }

  @Override
  public void addActivity(Runnable activity) {
    activity.run();
  }

  @Override
  public void addActivity(Runnable activity, LogContext logContext, String description) {
    activity.run();
  }

  @Override
  public void cleanStop() {
    //intentioanlly empty
  }

  @Override
  public void checkloop() {
    //intentioanlly empty
  }

  @Override
  public ActivityTimer scheduleActivity(
      Runnable activity, Date dateTime,
      String description) {
    // The target date is dropped. The call delegates with zero delay and a prefixed description,
    // so the activity runs before this method returns.
    return scheduleActivity(activity, 0L, "Fake Activity Manager " + description);
  }

  @Override
  public ActivityTimer scheduleActivity(Runnable activity, long delayInMs, String description) {
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // Goes through the inherited two-argument addActivity, which this class does not override.
        FakeActivityManager.this.addActivity(activity, description);
      }
    };
    // The task is run directly on this thread rather than handed to a Timer.
    timerTask.run();
    return new FackeAtivityTimeImpl(timerTask);
  }

  @Override
  public ActivityTimer scheduleActivityAtFixedRate(Runnable activity, long delayInMs,
      long periodInMs, String description) {
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        FakeActivityManager.this.addActivity(activity, description);
      }
    };
    // Runs exactly once; the period is ignored, so nothing repeats.
    timerTask.run();
    return new FackeAtivityTimeImpl(timerTask);
  }

  @Override
  public void start() throws Service.ServiceStartException {
    // intentionally empty
  }

  @Override
  public void stop() {
    // intentionally empty
  }

  @Override
  public <T> ConsumerQueue<T> createNewConsumerQueue(ConsumerQueue.Consumer<T> consumer,
      int numWorkers, int maxQueueSize, String queueName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getNumberOfMaxThreadSlots() {
    throw new UnsupportedOperationException();
  }

  private static class FackeAtivityTimeImpl implements ActivityTimer {

    private final TimerTask mTimerTask;

    public FackeAtivityTimeImpl(TimerTask timerTask) {
      mTimerTask = timerTask;

    }

    @Override
    public boolean cancel() {
      // The wrapped task has already run and was never scheduled on a Timer, so TimerTask.cancel
      // has no pending execution to prevent.
      return mTimerTask.cancel();
    }
  }

}
