/*
 * Runs submitted Runnables on a fixed thread pool behind a FIFO queue whose capacity changes with
 * how long recent work has been taking. add() wraps each request in a FutureTask that times its
 * run and queues it, or throws when the queue already holds mMaxAvailableSlots tasks. start()
 * launches two loops. A dispatcher moves queued tasks into the pool while fewer than
 * THREAD_POOL_SIZE are tracked as executing. A calculator samples the tracked tasks about every 10
 * ms, averages their durations and maps that mean through calculateFifoQueueSize onto a new
 * capacity. stop() clears the flag both loops check, cancels queued tasks and wakes both loops.
 */
package com.jalretia.modules.drive;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManagerStandard;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.exceptions.DriveError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

@Singleton
public class DriveRequestBufferService implements Service {

  /**
   * Capped at 30 even on larger machines, and also the most tasks the dispatcher keeps in
   * mExecutingTasks at once; with 8 processors the pool and that limit are both 8.
   */
  @VisibleForTesting
  final int THREAD_POOL_SIZE = Math.min(Runtime.getRuntime().availableProcessors(), 30);

  /**
   * 10000 ms: a mean at or above this forces the capacity down to MIN_BUFFER_SIZE, and 10 s is
   * also the right end of the linear piece in calculateFifoQueueSize.
   */
  @VisibleForTesting
  public final long MAX_MEAN_EXECUTION_TIME = Duration.ofSeconds(10).toMillis();
  /**
   * Loop condition for both activities; start() sets it true and stop() false.
   */
  private final AtomicBoolean KEEP_EXECUTION;
  /**
   * Tasks accepted by add() but not yet handed to the pool, guarded by mFifoBufferLock and polled
   * from the head.
   */
  private final Deque<FutureTask<ExecutionRecord>> mFifoBuffer;

  // each element pairs the submission timestamp with the submitted task
  private final Deque<Pair<Long, FutureTask<ExecutionRecord>>> mExecutingTasks;
  /**
   * Current queue capacity; -1 until the first recalculateCurveParameters, and while it is -1
   * add() always throws because -1 minus any size is at most 0.
   */
  private final AtomicLong mMaxAvailableSlots;
  /**
   * The dispatcher takes this lock before mExecutingTasksLock; the calculator takes only the
   * latter, and stop() takes them one after the other.
   */
  private final ReentrantLock mFifoBufferLock;
  private final ReentrantLock mExecutingTasksLock;
  private final ServerConfig mServerConfig;
  private final ActivityManager mActivityManager;
  private ExecutorService mThreadPool;
  private Provisioning mProvisioning;
  private AttributeList mAttributeList;
  private ConfigListenerManagerStandard mConfigListenerManagerStandard;
  private final Clock mClock;

  /**
   * Signalled by add() and stop(); the dispatcher waits on it when the queue is empty.
   */
  private final Condition mWaitForElementInFifo;
  /**
   * Signalled by the dispatcher after each hand-off and by stop(); the calculator waits on it when
   * nothing is tracked.
   */
  private final Condition mWaitForJobAvailable;

  /**
   * Latest mean duration in milliseconds, written under mParameterLock.
   */
  private long mLastMean;

  private final AtomicLong MIN_BUFFER_SIZE;
  private final AtomicLong MAX_BUFFER_SIZE;

  /**
   * 3.0 seconds, the mean at which calculateFifoQueueSize switches from the exponential curve to
   * the linear one.
   */
  private final double MEAN_TIME_FROM_EXPONENTIAL_TO_LINEAR
      = Duration.ofSeconds(3).toMillis() / 1000d;
  /**
   * Mean in seconds at which the exponential curve equals MAX_BUFFER_SIZE, by the way
   * EXPONENTIAL_CONSTANT is derived.
   */
  private final double MEAN_TIME_TO_MAX_BUFFER_SIZE = 2d;
  /**
   * Base below 1, so the exponential curve falls as the mean grows.
   */
  private final double EXPONENTIAL_COEFFICIENT = 0.6d;
  /**
   * Shift c chosen so that 0.6^(2 - c) equals MAX_BUFFER_SIZE.
   */
  private final AtomicDouble EXPONENTIAL_CONSTANT;

  @Inject
  public DriveRequestBufferService(ConfigProvider configProvider,
      ActivityManager activityManager, Provisioning provisioning, AttributeList attributeList,
      ConfigListenerManagerStandard configListenerManagerStandard, Clock clock) {
    this.mServerConfig = configProvider.getServerConfig();
    this.mActivityManager = activityManager;
    this.mProvisioning = provisioning;
    this.mAttributeList = attributeList;
    this.mConfigListenerManagerStandard = configListenerManagerStandard;
    this.mClock = clock;
    this.mFifoBuffer = new LinkedBlockingDeque<>();
    this.mExecutingTasks = new LinkedBlockingDeque<>();
    this.mFifoBufferLock = new ReentrantLock();
    this.mWaitForElementInFifo = mFifoBufferLock.newCondition();
    this.mExecutingTasksLock = new ReentrantLock();
    this.mWaitForJobAvailable = mExecutingTasksLock.newCondition();
    this.KEEP_EXECUTION = new AtomicBoolean(true);
    this.mParameterLock = new ReentrantLock();
    this.mConfigListener = new BufferConfigListener();
    this.MIN_BUFFER_SIZE = new AtomicLong();
    this.MAX_BUFFER_SIZE = new AtomicLong();
    EXPONENTIAL_CONSTANT = new AtomicDouble();
    // The -1 sentinel lets recalculateCurveParameters seed the capacity only once.
    this.mMaxAvailableSlots = new AtomicLong(-1);
  }

  /**
   * Capacity check, enqueue and signal all happen under mFifoBufferLock; for example, with 10
   * slots and 10 queued tasks the call throws. Failures of the request surface through the
   * returned future's get.
   */
  public FutureTask<?> add(
      Runnable request
  ) throws NoServerCapacityLeftException {
    mFifoBufferLock.lock();
    try {
      if (mMaxAvailableSlots.get() - this.mFifoBuffer.size() <= 0) {
        throw new NoServerCapacityLeftException();
      }
      final FutureTask<ExecutionRecord> taskToExecute = new FutureTask<>(() -> {
        // The delta covers only request.run(); the record's timestamp is a third clock read taken
        // afterwards.
        long started = mClock.now();
        request.run();
        long stopped = mClock.now();
        return new ExecutionRecord(
            stopped - started,
            mClock.now()
        );
      });

      this.mFifoBuffer.offer(taskToExecute);
      ZELog.drive.debug("Queue size: " + mFifoBuffer.size() + "/" + mMaxAvailableSlots);
      // Wakes a dispatcher blocked on an empty queue.
      mWaitForElementInFifo.signalAll();
      return taskToExecute;
    } finally {
      mFifoBufferLock.unlock();
    }
  }

  @Override
  public void start() throws ServiceStartException {
    // The pool must exist before the dispatcher starts submitting to it.
    mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    ZELog.drive.info("Starting with " + THREAD_POOL_SIZE + " threads within the pool");

    mConfigListenerManagerStandard.registerOnAttribute(mConfigListener, ImmutableList.of(
        mAttributeList.driveMaxBufferQueueSize, mAttributeList.driveMinBufferQueueSize
    ));

    // Runs before either loop starts so the bounds are loaded and the -1 sentinel is replaced by
    // MAX_BUFFER_SIZE.
    this.recalculateCurveParameters();
    this.KEEP_EXECUTION.set(true);

    mActivityManager.addActivity(() -> {
      while (this.KEEP_EXECUTION.get()) {
        this.mFifoBufferLock.lock();
        this.mExecutingTasksLock.lock();
        try {
          // When the limit is reached this iteration does nothing; both locks are released and the
          // loop tries again, and entries leave the list only when the calculator drops finished
          // tasks.
          if (this.mExecutingTasks.size() < THREAD_POOL_SIZE) {
            final FutureTask<ExecutionRecord> job = this.mFifoBuffer.poll();
            if (job != null) {
              this.mThreadPool.submit(job);
              // The submission time recorded here is what the calculator uses as a still-running
              // task's age.
              this.mExecutingTasks.addLast(new Pair<>(
                  mClock.now(),
                  job
              ));
              this.mWaitForJobAvailable.signalAll();
            } else {
              // Released before awaiting so the calculator can work while the dispatcher sleeps;
              // await also releases mFifoBufferLock until signalled, and the flag check avoids
              // waiting after stop().
              this.mExecutingTasksLock.unlock();
              if (this.KEEP_EXECUTION.get()) {
                this.mWaitForElementInFifo.await();
              }
            }
          }
        } catch (InterruptedException ignored) {
        } finally {
          // Needed because the empty-queue branch may already have released this lock.
          if (this.mExecutingTasksLock.isHeldByCurrentThread()) {
            this.mExecutingTasksLock.unlock();
          }
          this.mFifoBufferLock.unlock();
        }
      }
    }, "Drive Request buffer executor");

    mActivityManager.addActivity(() -> {
      while (this.KEEP_EXECUTION.get()) {
        try {
          // Sets the sampling rate of the mean.
          Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
        this.mExecutingTasksLock.lock();
        final List <Long> jobsTimestamps = new ArrayList<>();
        try {
          // Blocks until the dispatcher hands off a task or stop() signals.
          if (this.mExecutingTasks.size() == 0 && this.KEEP_EXECUTION.get()) {
            this.mWaitForJobAvailable.await();
          }
          // The size is taken once, so each entry is examined once per pass even though unfinished
          // ones are appended back to the tail.
          final int executingSize = this.mExecutingTasks.size();
          for (int i = 0; i < executingSize; i++) {
            final Pair<Long, FutureTask<ExecutionRecord>> job = this.mExecutingTasks.poll();
            // Finished tasks contribute their measured run time and are not re-added, which frees
            // a dispatcher slot.
            if (job.getSecond().isDone()) {
              try {

                //this should be a no wait operation
                jobsTimestamps
                    .add(job.getSecond().get(250, TimeUnit.MILLISECONDS).getDelta());

              } catch (ExecutionException e) {
                // A task whose request threw counts its age since submission and is still dropped.
                jobsTimestamps.add(this.mClock.now() - job.getFirst());
              } catch (InterruptedException | TimeoutException e) {
                // The age is counted and the entry kept for the next pass.
                jobsTimestamps.add(this.mClock.now() - job.getFirst());
                this.mExecutingTasks.addLast(job);
              }
            } else {
              // Running tasks count their current age, so slow work raises the mean before it
              // finishes.
              jobsTimestamps.add(this.mClock.now() - job.getFirst());
              this.mExecutingTasks.addLast(job);
            }
          }
        } catch (InterruptedException ignored) {
        } finally {
          this.mExecutingTasksLock.unlock();
        }
        this.mParameterLock.lock();
        try {
          // An empty sample, for example after being woken by stop(), resets the capacity to the
          // minimum.
          if (jobsTimestamps.size() == 0) {
            ZELog.drive.trace("No jobs, setting buffer size to min: " + this.MIN_BUFFER_SIZE);
            mMaxAvailableSlots.set(MIN_BUFFER_SIZE.get());
          } else {
            // Integer average in milliseconds; samples of 1200, 1800 and 3000 give 2000.
            mLastMean = jobsTimestamps.stream().reduce(0L, Long::sum) / jobsTimestamps.size();
            ZELog.drive.trace("Mean time is: " + mLastMean);

            if (mLastMean >= MAX_MEAN_EXECUTION_TIME) {
              mMaxAvailableSlots.set(MIN_BUFFER_SIZE.get());
            } else {
              // calculateFifoQueueSize can exceed the maximum for short means, so it is capped
              // here.
              mMaxAvailableSlots.set(Math.min(
                  MAX_BUFFER_SIZE.get(),
                  this.calculateFifoQueueSize(mLastMean)
              ));
              ZELog.drive.trace("Setting buffer size to " + mMaxAvailableSlots.get());
            }
          }
        } finally {
          this.mParameterLock.unlock();
        }
      }
    }, "Drive request buffer mean calculator");
  }

  @Override
  public void stop() {
    this.KEEP_EXECUTION.set(false);
    this.mFifoBufferLock.lock();
    try {
      // Queued tasks are cancelled without running. Signalling both conditions wakes the loops so
      // they see KEEP_EXECUTION is false.
      this.mFifoBuffer.forEach(task -> task.cancel(false));
      this.mFifoBuffer.clear();
      this.mWaitForElementInFifo.signalAll();
    } finally {
      this.mFifoBufferLock.unlock();
    }
    this.mExecutingTasksLock.lock();
    try {
      this.mWaitForJobAvailable.signalAll();
    } finally {
      this.mExecutingTasksLock.unlock();
    }
    this.mConfigListenerManagerStandard.unregister(mConfigListener);
    // Shutdown lets tasks already submitted to the pool finish.
    this.mThreadPool.shutdown();
  }

  @VisibleForTesting
  public long getAvailableSlots() {
    return mMaxAvailableSlots.get();
  }

  @VisibleForTesting
  public long getMaxBufferSize() {
    return this.MAX_BUFFER_SIZE.get();
  }

  @VisibleForTesting
  public long getMinBufferSize() {
    return this.MIN_BUFFER_SIZE.get();
  }

  /**
   * Maps a mean in milliseconds to a capacity. With MIN 5 and MAX 30, c is about 8.66: 1 s gives
   * about 50, 2 s about 30 and 3 s about 18. From 3 s to 10 s the value falls linearly from 18 to
   * 5, so 6.5 s gives 18 + 0.5 × (5 - 18) = 11.5, truncated to 11. The result is never below MIN.
   */
  @VisibleForTesting
  long calculateFifoQueueSize(long meanExecutionTimeInMillis) {
    final double meanExecutionTime;
    meanExecutionTime = Duration.ofMillis(meanExecutionTimeInMillis).toMillis() / 1000d;
    // A zero mean would use the steepest part of the curve, so the maximum is returned directly.
    if (meanExecutionTime == 0) {
      return this.MAX_BUFFER_SIZE.get();
    }
    int result;
    if (meanExecutionTime >= this.MEAN_TIME_FROM_EXPONENTIAL_TO_LINEAR) {
      // The exponential value at 3 s, truncated to int, is the start of the linear piece, so the
      // two pieces meet.
      final int yValueForExponential = (int) Math.pow(
          this.EXPONENTIAL_COEFFICIENT,
          this.MEAN_TIME_FROM_EXPONENTIAL_TO_LINEAR - this.EXPONENTIAL_CONSTANT.get()
      );
      result = (int) (
          yValueForExponential + ((meanExecutionTime - this.MEAN_TIME_FROM_EXPONENTIAL_TO_LINEAR)
              / ((this.MAX_MEAN_EXECUTION_TIME / 1000) - this.MEAN_TIME_FROM_EXPONENTIAL_TO_LINEAR)
              * ((double) (this.MIN_BUFFER_SIZE.get() - yValueForExponential)))
      );
    } else {
      result = (int) Math.pow(
          this.EXPONENTIAL_COEFFICIENT,
          meanExecutionTime - this.EXPONENTIAL_CONSTANT.get()
      );
    }
    return Math.max(result, this.MIN_BUFFER_SIZE.get());
  }

  @VisibleForTesting
  void recalculateCurveParameters() {
    this.mParameterLock.lock();
    try {
      this.MIN_BUFFER_SIZE.set(
          this.mServerConfig.getDriveMinBufferQueueSize(mProvisioning.getLocalServer()));

      final Long maxSize = this.mServerConfig
          .getDriveMaxBufferQueueSize(mProvisioning.getLocalServer());
      // -1 means the maximum is derived as max(3 × pool size, min + 5); with 8 threads and a
      // minimum of 5 that is max(24, 10) = 24.
      if (maxSize == -1) {
        this.MAX_BUFFER_SIZE.set(Math.max(
            THREAD_POOL_SIZE * 3,
            this.MIN_BUFFER_SIZE.get() + 5
        ));
      } else {
        this.MAX_BUFFER_SIZE.set(maxSize);
      }

      // Solves 0.6^(2 - c) = MAX for c: c = 2 - ln(MAX) / ln(0.6).
      this.EXPONENTIAL_CONSTANT.set(MEAN_TIME_TO_MAX_BUFFER_SIZE - (Math.log(MAX_BUFFER_SIZE.get())
          / Math.log(EXPONENTIAL_COEFFICIENT)));

      // Only the first call seeds the capacity; later calls leave it until the calculator next
      // sets it.
      if (mMaxAvailableSlots.get() == -1) {
        mMaxAvailableSlots.set(MAX_BUFFER_SIZE.get());
      }
      ZELog.drive.debug("Max buffer size:  " + MAX_BUFFER_SIZE.get());
      ZELog.drive.debug("Min buffer size:  " + MIN_BUFFER_SIZE.get());
    } finally {
      this.mParameterLock.unlock();
    }
  }

  /**
   * Value of each queued FutureTask: first is the run time in clock units, second the clock
   * reading after the run.
   */
  private static class ExecutionRecord extends Pair<Long, Long> {

    public ExecutionRecord(Long delta, Long timestamp) {
      super(delta, timestamp);
    }

    protected ExecutionRecord(com.zimbra.common.util.Pair<Long, Long> pair) {
      super(pair);
    }

    public Long getDelta() {
      return this.getFirst();
    }

    public Long getTimestamp() {
      return this.getSecond();
    }
  }


  /**
   * Thrown by add() when the queue is at capacity, with warning severity and the capacity error
   * code.
   */
  public static class NoServerCapacityLeftException extends DriveError {

    public NoServerCapacityLeftException() {
      super(
          SeverityLevel.WARNING,
          ErrorCodes.DRIVE_NO_MORE_CAPACITY_LEFT
      );
    }
  }

  /**
   * Guards the curve parameters and the capacity update between recalculateCurveParameters and the
   * calculator loop.
   */
  private final ReentrantLock mParameterLock;
  private final ConfigListener mConfigListener;


  /**
   * Registered in start() on the min and max queue size attributes; any change to either reruns
   * the parameter calculation.
   */
  private class BufferConfigListener implements ConfigListener {

    @Override
    public void update(Attribute attribute, Object newValue, Object oldValue) {
      DriveRequestBufferService.this.recalculateCurveParameters();
    }

    @Override
    public void update(AttributeInstanceId attributeInstanceId, Object newValue, Object oldValue) {
      DriveRequestBufferService.this.recalculateCurveParameters();
    }
  }
}
