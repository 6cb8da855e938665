/*
 * Drives OperationManagerImpl with an operation that blocks on a latch, so each test decides when
 * it starts, finishes, fails or is stopped. Each queued operation comes back as a
 * StatefulOperation whose state and exit status future are read. A finished one is expected to
 * reach DISMISSED and vanish from the manager. The policy manager given to the manager is kept as
 * a field, so a test can add a licensing policy after construction and see queueing refused.
 */
package com.jalretia.lib.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.TrialLicense;
import com.jalretia.lib.notification.StubZENotifier;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.operations.policies.ModuleLicensedPolicy;
import com.jalretia.lib.operations.policies.OperationPolicyManager;
import com.jalretia.utils.GlobalAccountCount;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.openzal.zal.lib.Clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OperationManagerImplTest
{
  /**
   * Kept so a test can add policies later; the manager below holds this same instance.
   */
  private final OperationPolicyManager mPolicyManager = new OperationPolicyManager();
  private final OperationManagerImpl mManager = new OperationManagerImpl(mPolicyManager, new StubZENotifier());

  /**
   * Runs until released, checking its stopper meanwhile; fails at the end when told to.
   */
  private static class TestOperation extends BaseOperation
  {
    /**
     * Counted down when exec begins, letting the test wait until the operation really runs.
     */
    final CountDownLatch mStarted = new CountDownLatch(1);
    /**
     * Counted down by the test to let exec return; a test that never releases must stop the
     * operation instead.
     */
    final CountDownLatch mRelease = new CountDownLatch(1);
    final GenericOperationStopper mStopper;
    final boolean mFail;

    TestOperation(ModuleName module, boolean fail, OperationGroup... groups)
    {
      super(new OperationInfo(new OperationId(), "test", "Test", module, true, false, Collections.emptySet(),
        "test", "admin@example.com", new OperationGroupSet(groups), false, false));
      // Built from this operation's own id and polled by exec while it waits.
      mStopper = new GenericOperationStopper(getOperationInfo().getId());
      mFail = fail;
    }

    @Override
    public void exec() throws OperationBlockingError
    {
      mStarted.countDown();
      try
      {
        // Waits in 10 ms slices rather than once, so a stop request is checked between slices.
        while (!mRelease.await(10, TimeUnit.MILLISECONDS))
        {
          // The only exit from the loop besides the release or an interrupt; the stopped test
          // relies on it ending exec.
          mStopper.checkIfOperationIsStopping();
        }
      }
      catch (InterruptedException e)
      {
        // An interrupt becomes the blocking error exec is allowed to throw.
        throw new OperationBlockingError(e);
      }
      // Checked only after release, so a failing operation still waits until the test lets it go.
      if (mFail)
      {
        throw new OperationBlockingError();
      }
    }

    @Override
    public Container exportParameters()
    {
      return new ContainerImpl();
    }

    @Override
    public FeedbackProvider getFeedbackProvider()
    {
      // Both feedback forms are empty; waitFeedback returns at once whatever wait_limit is.
      return new FeedbackProvider()
      {
        @Override
        public Container waitFeedback(long wait_limit)
        {
          return new ContainerImpl();
        }

        @Override
        public Container getFeedback()
        {
          return new ContainerImpl();
        }
      };
    }

    @Override
    public OperationStopper getOperationStopper()
    {
      return mStopper;
    }

    @Override
    public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
    {
      return new GenericNotificationBuilderFactory(this, "");
    }

    @Override
    public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
    {
      return new GenericNotificationBuilderFactory(this, "");
    }
  }

  /**
   * Waits up to 5 seconds for exec to begin and fails the test otherwise.
   */
  private static void awaitStart(TestOperation op) throws InterruptedException
  {
    assertTrue(op.mStarted.await(5, TimeUnit.SECONDS));
  }

  private void awaitGone(StatefulOperation op) throws InterruptedException
  {
    // Polls every 10 ms for up to 500 rounds, about 5 seconds, since the state may reach DISMISSED
    // after the exit status is already known.
    for (int i = 0; i < 500 && op.getOperationState() != OperationState.DISMISSED; i++)
    {
      Thread.sleep(10);
    }
    assertEquals(OperationState.DISMISSED, op.getOperationState());
    // A dismissed operation must also be gone from the manager's lookup by id.
    assertThrows(OperationNotFoundError.class, () -> mManager.getOperationById(op.getOperationInfo().getId()));
  }

  @Test
  void queuedOperationRunsAndLeavesTheManagerWhenDone() throws Exception
  {
    TestOperation op = new TestOperation(ModuleName.BACKUP, false, OperationGroup.BACKUP);
    StatefulOperation stateful = mManager.queueOperation(op);

    awaitStart(op);
    // Read through the manager's lookup by id rather than the returned wrapper, to show the
    // operation is registered while it runs.
    assertEquals(OperationState.STARTED, mManager.getOperationById(op.getOperationInfo().getId()).getOperationState());
    op.mRelease.countDown();

    // syncAndGet blocks until the operation ends; the release just before lets it end as
    // Successful.
    assertEquals(OperationExitStatus.Successful, stateful.getExitStatusFuture().syncAndGet());
    awaitGone(stateful);
  }

  @Test
  void sameModuleAndGroupsWaitWhileOthersRunAndAQueuedOneIsRemoved() throws Exception
  {
    // first and second hold the same module and the same two groups in another order; other shares
    // only BACKUP with them.
    TestOperation first = new TestOperation(ModuleName.BACKUP, false, OperationGroup.BACKUP, OperationGroup.SCAN);
    TestOperation second = new TestOperation(ModuleName.BACKUP, false, OperationGroup.SCAN, OperationGroup.BACKUP);
    TestOperation other = new TestOperation(ModuleName.BACKUP, false, OperationGroup.BACKUP, OperationGroup.RESTORE);
    StatefulOperation firstStateful = mManager.queueOperation(first);
    awaitStart(first);
    StatefulOperation secondStateful = mManager.queueOperation(second);
    mManager.queueOperation(other);

    // other starts while first still runs, so sharing one group does not block, while second, with
    // the same set, stays QUEUED.
    awaitStart(other);
    assertEquals(OperationState.QUEUED, secondStateful.getOperationState());

    // On a queued operation stopOrRemove gives Removed, unlike Stopped for the running one in the
    // next test.
    secondStateful.stopOrRemove();
    assertEquals(OperationExitStatus.Removed, secondStateful.getExitStatusFuture().syncAndGet());
    awaitGone(secondStateful);

    // Released so first and other end and no thread stays blocked after the test.
    first.mRelease.countDown();
    other.mRelease.countDown();
    assertEquals(OperationExitStatus.Successful, firstStateful.getExitStatusFuture().syncAndGet());
  }

  @Test
  void runningOperationIsStoppedAndAFailureEndsAsFailed() throws Exception
  {
    TestOperation stopped = new TestOperation(ModuleName.ADMIN, false, OperationGroup.ADMIN);
    StatefulOperation stoppedStateful = mManager.queueOperation(stopped);
    awaitStart(stopped);
    stoppedStateful.stopOrRemove();
    assertEquals(OperationExitStatus.Stopped, stoppedStateful.getExitStatusFuture().syncAndGet());

    TestOperation failing = new TestOperation(ModuleName.ADMIN, true, OperationGroup.ADMIN);
    // Released before queueing, so exec passes the wait at once and reaches the failure.
    failing.mRelease.countDown();
    StatefulOperation failingStateful = mManager.queueOperation(failing);
    assertEquals(OperationExitStatus.Failed, failingStateful.getExitStatusFuture().syncAndGet());
    awaitGone(failingStateful);
  }

  @Test
  void anExpiredTrialRefusesModuleOperationsUnlessTheySkipTheLicenseCheck() throws Exception
  {
    // A trial whose start lies 31 days back, built with a fixed count of 10 accounts and a clock
    // on the system time.
    Calendar start = Calendar.getInstance();
    start.add(Calendar.DAY_OF_MONTH, -31);
    TrialLicense expiredTrial = new TrialLicense(start, new GlobalAccountCount()
    {
      @Override
      public void update()
      {
      }

      @Override
      public int getTotalAccounts()
      {
        return 10;
      }

      @Override
      public long getTimestamp()
      {
        return 0;
      }
    }, new Clock()
    {
      @Override
      public long now()
      {
        return System.currentTimeMillis();
      }

      @Override
      public Calendar getCurrentTime()
      {
        return Calendar.getInstance();
      }

      @Override
      public Calendar getDaysFromNow(int days)
      {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
      }
    });
    // A proxy whose every method returns expiredTrial, whatever its name or arguments, so any call
    // the policy makes on the manager yields the expired trial.
    LicenseManager licenseManager = (LicenseManager) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[]{LicenseManager.class}, (proxy, method, args) -> expiredTrial);
    // Takes effect on the next queueOperation for ADMIN because mPolicyManager is the instance the
    // manager holds.
    mPolicyManager.addPolicy(ModuleName.ADMIN, new ModuleLicensedPolicy(licenseManager, ModuleName.ADMIN));

    // Refused at queueing time, so no exec runs.
    assertThrows(UnableToQueueOperationError.class,
      () -> mManager.queueOperation(new TestOperation(ModuleName.ADMIN, false, OperationGroup.ADMIN)));

    // SKIP_LICENSE_CHECK in the groups lets an operation of the same module pass the licensing
    // policy.
    TestOperation skipping = new TestOperation(ModuleName.ADMIN, false, OperationGroup.SKIP_LICENSE_CHECK, OperationGroup.ADMIN);
    skipping.mRelease.countDown();
    assertEquals(OperationExitStatus.Successful, mManager.queueOperation(skipping).getExitStatusFuture().syncAndGet());
  }
}
