/*
 * Buffers real-time backup events per account name and turns them, one at a time, into scan
 * operations for the operation manager. Producer threads call the enqueue methods, which add a
 * VirtualOperation under the account name and notify the map's monitor. The consumer created in
 * start blocks on that same monitor in getNextVirtualOperation. Each poll goes through
 * GroupByAccountOptimizer, which drops or merges the operations that follow at the head and can
 * move the head queue aside once a per-account count runs out. getNextOperation then picks the
 * factory for each operation kind.
 */
package com.jalretia.lib;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.modules.backup.operations.scan.AccountScanOperationFactory;
import com.jalretia.modules.backup.operations.scan.BlobsMovedOperationFactory;
import com.jalretia.modules.backup.operations.scan.DeleteAccountScanOperationFactory;
import com.jalretia.modules.backup.operations.scan.ItemScanOperationFactory;
import com.jalretia.modules.backup.operations.scan.UpdateAccountInfoScanOperationFactory;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * One instance per injector, so the map, optimizer and running flag are shared by every producer
 * thread and by the consumer activity.
 */
@Singleton
public class BackupOperationQueue
{
  public static final String ORIGIN = "Backup Real Time";
  /**
   * Pending operations keyed by account name and ordered with VirtualOperation.compareTo. The map
   * is also the monitor that the enqueue methods notify and the consumer waits on, so wait and
   * notify must happen inside synchronized (mMap).
   */
  private final QueueMap<String,VirtualOperation> mMap;
  private final Provisioning                                    mProvisioning;
  private final AccountScanOperationFactory                     mAccountScanOperationFactory;
  private final UpdateAccountInfoScanOperationFactory           updateAccountInfoScanOperationFactory;
  private final ItemScanOperationFactory                        mItemScanOperationFactory;
  private final DeleteAccountScanOperationFactory               mDeleteAccountScanOperationFactory;
  private final BlobsMovedOperationFactory                      mBlobsMovedOperationFactory;
  private final ActivityManager                                 mActivityManager;
  private final OperationManager                                mOperationManager;
  private final ConfigProvider                                  mConfigProvider;
  private       Runnable                                        mConsumer;
  /**
   * Stays null until start runs, so setMaxOperations needs start to have been called first.
   */
  private       GroupByAccountOptimizer                         mOptimizer;
  private volatile long                                         mMaxSleep;
  /**
   * Keeps start from creating a second consumer. It is also handed to waitAndQueueLoop, so stop
   * can end the loop by clearing it.
   */
  private final  AtomicBoolean                                  mIsRunning;

  /**
   * One pending entry: the operation kind, account, timestamp and item set. Only mSet can change
   * after construction, which lets the optimizer merge item scans into the entry it returns.
   */
  public static class VirtualOperation implements Comparable<VirtualOperation>
  {

    private final String mAccountId;
    private final BackupOperation mOperation;
    private final String mOrigin;
    private final String mAccountName;
    private final long   mTime;
    private Set          mSet;
    /**
     * None of the enqueue methods in this class set a mailbox id, so entries created here carry
     * the Builder default of -1.
     */
    private final int    mMailboxId;
    private final boolean mIsDeep;
    private final boolean mMustNotify;
    /**
     * Only enqueueBlobMovedOperation supplies arguments. For every other kind this stays null.
     */
    private final Container mArguments;

    private VirtualOperation(
        BackupOperation operation,
        String origin,
        String accountName,
        String accountId,
        int mailboxId,
        long time,
        Set set,
        boolean isDeep,
        boolean mustNotify,
        Container arguments
    )
    {
      this.mOperation = operation;
      this.mOrigin = origin;
      this.mAccountName = accountName;
      this.mTime = time;
      this.mSet = set;
      this.mMailboxId = mailboxId;
      this.mAccountId = accountId;
      this.mIsDeep = isDeep;
      this.mMustNotify = mustNotify;
      mArguments = arguments;
    }

    @Override
    public String toString()
    {
      return mOperation.toString() + " " + mAccountName + " " + mTime;
    }

    @Override
    public int compareTo( VirtualOperation o )
    {
      // Orders first by operation kind, and by time only when the kinds compare equal. For
      // example, two ITEM_SCAN entries at times 100 and 200 give Long.compare(100, 200) = -1, so
      // the earlier one sorts first.
      int res = BackupOperation.compare( mOperation, o.mOperation );
      if ( res == 0 )
      {
        return Long.compare( mTime, o.mTime );
      }
      return res;
    }

    public BackupOperation getOperation()
    {
      return mOperation;
    }

    public String getOrigin()
    {
      return mOrigin;
    }

    public String getAccountId()
    {
      return mAccountId;
    }

    public String getAccountName()
    {
      return mAccountName;
    }

    public int getMailboxId()
    {
      return mMailboxId;
    }

    public long getTime()
    {
      return mTime;
    }

    public Set getSet()
    {
      return mSet;
    }

    /**
     * Lets the optimizer swap in the merged copy of the item set without rebuilding the entry.
     */
    public void updateSet( Set set )
    {
      this.mSet = set;
    }

    public boolean isDeep()
    {
      return mIsDeep;
    }

    public boolean mustNotify()
    {
      return mMustNotify;
    }

    public Container getArguments(){
      return mArguments;
    }

    /**
     * Starts from SKIP, empty strings, -1 ids and times, and a null set. Each enqueue method
     * overrides only the fields its kind needs.
     */
    private static class Builder
    {
      private BackupOperation mOperation = BackupOperation.SKIP;
      private String mOrigin = "";
      private String mAccountName = "";
      private String mAccountId = "";
      private int    mMailboxId = -1;
      private long   mTime = -1;
      private Set    mSet = null;
      private boolean mIsDeep = false;
      private boolean mMustNotify = false;
      private Container mArguments;

      public Builder()
      {
      }

      public Builder setOperation( BackupOperation operation )
      {
        this.mOperation = operation;
        return this;
      }

      public Builder setOrigin( String origin )
      {
        this.mOrigin = origin;
        return this;
      }

      public Builder setAccountName( String accountName )
      {
        this.mAccountName = accountName;
        return this;
      }
      public Builder setAccountId( String accountId )
      {
        this.mAccountId = accountId;
        return this;
      }

      public Builder setMailboxId( long mailboxId )
      {
        // The cast keeps only the low 32 bits, so a value outside the int range does not survive
        // unchanged.
        this.mMailboxId = (int) mailboxId;
        return this;
      }

      public Builder setTime( long time )
      {
        this.mTime = time;
        return this;
      }

      public Builder setSet( Set set )
      {
        this.mSet = set;
        return this;
      }

      public Builder setIsDeep( boolean isDeep )
      {
        this.mIsDeep = isDeep;
        return this;
      }

      public Builder setMustNotify( boolean mustNotify )
      {
        this.mMustNotify = mustNotify;
        return this;
      }

      public VirtualOperation createVirtualOperation()
      {
        return new VirtualOperation(
            mOperation,
            mOrigin,
            mAccountName,
            mAccountId,
            mMailboxId,
            mTime,
            mSet,
            mIsDeep,
            mMustNotify,
            mArguments
        );
      }

      public Builder setArguments( Container arguments )
      {
        this.mArguments = arguments;
        return this;
      }
    }
  }

  /**
   * Runs on every optimized poll. It prunes or merges what follows the polled entry and counts
   * polls so that a long run of work on the head queue can be moved aside.
   */
  private class GroupByAccountOptimizer implements QueueMap.Optimizer<String,VirtualOperation>
  {
    private volatile long             maxAccountOp;
    /**
     * Counts down from maxAccountOp on each poll made while mapSizeUnsafe reports more than one
     * entry. When it reaches zero it is reset.
     */
    private final AtomicLong    opToExecute;
    public GroupByAccountOptimizer( long maxAccountOp )
    {
      this.maxAccountOp = maxAccountOp;
      this.opToExecute = new AtomicLong( maxAccountOp );
    }

    /**
     * Changes only the limit. The running counter keeps its current value until its next reset.
     */
    public void setMaxAccountOp( int maxAccountOp )
    {
      this.maxAccountOp = maxAccountOp;
    }

    @Override
    public VirtualOperation optimize( QueueMap<String,VirtualOperation> queueMapToOptimize, String keyLastPolledElement, VirtualOperation valueLastPolledElement )
    {
      // With nothing left to look at, the polled entry is returned as it is.
      if ( !queueMapToOptimize.isEmpty() )
      {
        // A limit of 0 turns off both the count and the move-aside step below.
        if ( maxAccountOp != 0 && queueMapToOptimize.mapSizeUnsafe() > 1 )
        {
          opToExecute.decrementAndGet();
        }

        Queue<VirtualOperation> sameAccountQueue = queueMapToOptimize.peek();

        VirtualOperation head = sameAccountQueue.peek();
        // After an account scan or mailbox creation, the ITEM_SCAN and ACCOUNT_INFO entries that
        // sit next at the head are polled and discarded. They are never returned to the caller.
        if ( ( valueLastPolledElement.getOperation() == BackupOperation.MAILBOX_CREATED )
            || ( valueLastPolledElement.getOperation() == BackupOperation.ACCOUNT_SCAN ) )
        {
          while ( !sameAccountQueue.isEmpty() && head != null
                  && ( head.getOperation() == BackupOperation.ITEM_SCAN
                       || head.getOperation() == BackupOperation.ACCOUNT_INFO ) )
          {
            queueMapToOptimize.pollElement(); // == head
            head = ( queueMapToOptimize.isEmpty() ) ? null : queueMapToOptimize.peekElement();
          }
        }
        else if ( valueLastPolledElement.getOperation() == BackupOperation.ITEM_SCAN )
        {
          // Copies into a new HashSet before merging. The first set may be an immutable set from
          // Collections, and the copy also leaves the caller's set untouched.
          Set<BackupItemId> set = new HashSet<BackupItemId>( valueLastPolledElement.getSet() );

          // Each ITEM_SCAN that follows at the head is removed and its ids are added to the copy.
          // For example, {a} followed by {b} and {a,c} becomes one entry with {a,b,c}.
          while ( !sameAccountQueue.isEmpty() && head != null
                  && head.getOperation() == BackupOperation.ITEM_SCAN )
          {
            VirtualOperation itemScanOp = mMap.pollElement(); // == head
            set.addAll( itemScanOp.getSet() );
            head = ( queueMapToOptimize.isEmpty() ) ? null : queueMapToOptimize.peekElement();
          }
          // The merged set goes into the entry that is returned, so the consumer sees a single
          // item scan.
          valueLastPolledElement.updateSet( set );
        }

        // For example, with a limit of 3 the counter goes 2, 1, 0 over three contended polls, and
        // on the third poll it is reset to 3.
        if ( opToExecute.get() <= 0 && maxAccountOp != 0 && queueMapToOptimize.mapSizeUnsafe() > 1 )
        {
          opToExecute.set( maxAccountOp );
          // Polls the whole head queue and re-adds it under the account name of its first entry.
          queueMapToOptimize.addAll( queueMapToOptimize.peekElement().getAccountName(), queueMapToOptimize.poll() );
        }
      }

      return valueLastPolledElement;
    }
  }

  @Inject
  public BackupOperationQueue(
      Provisioning provisioning,
      AccountScanOperationFactory accountScanOperationFactory,
      UpdateAccountInfoScanOperationFactory updateAccountInfoScanOperationFactory,
      ItemScanOperationFactory itemScanOperationFactory,
      DeleteAccountScanOperationFactory deleteAccountScanOperationFactory,
      BlobsMovedOperationFactory blobsMovedOperationFactory,
      ActivityManager activityManager,
      OperationManager operationManager,
      ConfigProvider configProvider
  )
  {
    mProvisioning = provisioning;
    mAccountScanOperationFactory = accountScanOperationFactory;
    this.updateAccountInfoScanOperationFactory = updateAccountInfoScanOperationFactory;
    mItemScanOperationFactory = itemScanOperationFactory;
    mDeleteAccountScanOperationFactory = deleteAccountScanOperationFactory;
    mBlobsMovedOperationFactory = blobsMovedOperationFactory;
    mActivityManager = activityManager;
    mOperationManager = operationManager;
    mConfigProvider = configProvider;
    // The comparator orders entries inside the map. The optimizer is attached only in start.
    mMap = new QueueMap<String,VirtualOperation>( VirtualOperation::compareTo );
    mIsRunning = new AtomicBoolean( false );
  }

  public void start()
  {
    // Checking the flag before setting it keeps a second start from creating another optimizer and
    // consumer.
    if ( !mIsRunning.get() )
    {
      mIsRunning.set( true );
      // The per-account limit comes from the local server's config. A configured 0 disables the
      // counting in the optimizer.
      this.mOptimizer = new GroupByAccountOptimizer( mConfigProvider.getServerConfig().getMaxOperationPerAccount( mProvisioning.getLocalServer() ) );
      mMap.setOptimizer( this.mOptimizer );
      mMaxSleep = mConfigProvider.getServerConfig().getMaxWaitingTime( mProvisioning.getLocalServer() );
      mConsumer = new Runnable()
      {
        @Override
        public void run()
        {
          // waitAndQueueLoop is given mIsRunning as well, and this outer loop restarts it after an
          // UnableToQueueOperationError until stop clears the flag.
          while ( mIsRunning.get() )
          {
            try
            {
              // Each time the manager needs work, the supplier pulls the next operation from this
              // queue, waiting at most timeoutMs.
              mOperationManager.waitAndQueueLoop( ModuleName.BACKUP, new OperationGroupSet( OperationGroup.BACKUP, OperationGroup.SCAN, OperationGroup.REAL_TIME_SCAN ),
                  new OperationManager.OperationSupplier(){
                    @Override
                    public Optional<Operation> get( long timeoutMs )
                    {
                      return getNextOperation( timeoutMs );
                    }
                  },
                  mIsRunning
              );
            }
            catch ( UnableToQueueOperationError unableToQueueOperationError )
            {
            }
          }
        }
      };
      // The consumer runs as an activity registered under ORIGIN. start does not run it directly.
      mActivityManager.addActivity( mConsumer, ORIGIN );
    }
  }

  /**
   * Clearing the flag ends the consumer loop, and clearing the map discards every pending
   * operation.
   */
  public void stop()
  {
    mIsRunning.set( false );
    mMap.clear();
  }

  public void enqueueBlobMovedOperation( String accountName, String accountId, BackupItemId itemId, String volumeId, long time, Container additionalInfo )
  {
    // Writes volumeId into the caller's container before locking. A null additionalInfo fails
    // here, before anything is queued.
    additionalInfo.putString( "volumeId", volumeId );
    synchronized ( mMap )
    {
      // Blob moves are the only kind queued with mustNotify true and with arguments. Their set
      // holds just the one moved item.
      mMap.add( accountName, new VirtualOperation.Builder().setOperation( BackupOperation.BLOB_MOVED )
          .setOrigin( ORIGIN )
          .setAccountId( accountId )
          .setAccountName( accountName )
          .setMustNotify( true )
          .setTime( time )
          .setArguments(additionalInfo)
          .setSet( Collections.singleton( itemId ) )
          .createVirtualOperation() );
      // Wakes one thread waiting on mMap. notify is legal only while holding the monitor, which is
      // why it sits inside the synchronized block.
      mMap.notify();
    }
  }

  public void enqueueUpdateAccountInfoOperation( String accountName, String accountId, long time )
  {
    synchronized ( mMap )
    {
      mMap.add( accountName, new VirtualOperation.Builder().setOperation( BackupOperation.ACCOUNT_INFO )
          .setOrigin( ORIGIN )
          .setAccountName( accountName )
          .setAccountId( accountId )
          .setSet( Collections.emptySet() )
          .setMustNotify( false )
          .setTime( time )
          .createVirtualOperation() );
      mMap.notify();
    }
  }

  public void enqueueAccountOperation( String accountName, String accountId, long time )
  {
    synchronized ( mMap )
    {
      // Account scans and mailbox creations are queued deep with an empty set. When polled, they
      // make the optimizer discard the item scans and account-info entries that follow them.
      mMap.add( accountName, new VirtualOperation.Builder().setOperation( BackupOperation.ACCOUNT_SCAN )
          .setOrigin( ORIGIN )
          .setAccountName( accountName )
          .setAccountId( accountId )
          .setIsDeep( true )
          .setSet( Collections.emptySet() )
          .setMustNotify( false )
          .setTime( time )
          .createVirtualOperation() );
      mMap.notify();
    }
  }

  public void enqueueCreateMailboxOperation( String accountName, String accountId, long time )
  {
    synchronized ( mMap )
    {
      mMap.add( accountName, new VirtualOperation.Builder().setOperation( BackupOperation.MAILBOX_CREATED )
          .setOrigin( ORIGIN )
          .setAccountName( accountName )
          .setAccountId( accountId )
          .setIsDeep( true )
          .setSet( Collections.emptySet() )
          .setMustNotify( false )
          .setTime( time )
          .createVirtualOperation() );
      mMap.notify();
    }
  }

  public void enqueueDeleteMailboxOperation( String accountName, String accountId, long time )
  {
    synchronized ( mMap )
    {
      // Deletions are deep as well but leave mustNotify at its false default.
      mMap.add( accountName, new VirtualOperation.Builder().setOperation( BackupOperation.MAILBOX_DELETED )
          .setOrigin( ORIGIN )
          .setAccountName( accountName )
          .setAccountId( accountId )
          .setIsDeep( true )
          .setSet( Collections.emptySet() )
          .setTime( time )
          .createVirtualOperation() );
      mMap.notify();
    }
  }

  public void enqueueItemScanOperation( String accountName, String accountId, Set<BackupItemId> set, long time )
  {
    synchronized ( mMap )
    {
      // The caller's set is stored as given. The optimizer copies it before it merges anything
      // into it.
      mMap.add( accountName, new VirtualOperation.Builder().setOperation( BackupOperation.ITEM_SCAN )
          .setOrigin( ORIGIN )
          .setAccountName( accountName )
          .setAccountId( accountId )
          .setSet( set )
          .setTime( time )
          .createVirtualOperation() );
      mMap.notify();
    }
  }

  public boolean isEmpty()
  {
    return mMap.isEmpty();
  }

  @Nullable
  @VisibleForTesting
  public Optional<VirtualOperation> getNextVirtualOperation( long timeoutMs )
  {
    synchronized ( mMap )
    {
      // Waits only when nothing is queued. A non-empty map is polled at once.
      if ( mMap.isEmpty() )
      {
        try
        {
          // Object.wait with 0 waits until notified. A negative timeout throws
          // IllegalArgumentException.
          mMap.wait( timeoutMs );
        }
        catch ( InterruptedException e )
        {
          // The thrown InterruptedException has already cleared the thread's interrupt status, so
          // the interrupt is not visible to callers after this returns.
          return Optional.empty();
        }
      }
      // Checked again because wait can end on a timeout, a spurious wakeup, or a notify whose
      // entry another thread has already taken.
      if ( mMap.isEmpty() )
      {
        return Optional.empty();
      }
      return Optional.of( mMap.optimizedPollElement() );
    }
  }

  @Nullable
  public Optional<Operation> getNextOperation( long timeoutMs )
  {
    Optional<VirtualOperation> virtualOperationResult = getNextVirtualOperation( timeoutMs );
    if(!virtualOperationResult.hasValue()) {
      return Optional.empty();
    }
    final VirtualOperation operation = virtualOperationResult.get();

    BaseOperation scanOperation = null;
    // SKIP has no case, so scanOperation stays null for it.
    switch ( operation.getOperation() )
    {
      case ACCOUNT_INFO:
      {
        final Account account = mProvisioning.getAccountByName( operation.getAccountName() );
        // A missing account or one with status "closed" builds nothing, and scanOperation stays
        // null. The same check guards the two cases below.
        if ( account != null && !"closed".equals( account.getAccountStatusAsString() ) )
        {
          scanOperation = updateAccountInfoScanOperationFactory.create( operation.getOrigin(), operation.getAccountName(), operation.getAccountId() );
        }
      }
      break;
      case ACCOUNT_SCAN:
      case MAILBOX_CREATED:
      {
        final Account account = mProvisioning.getAccountByName( operation.getAccountName() );
        if ( account != null && !"closed".equals( account.getAccountStatusAsString() ) )
        {
          // The account name is passed both as the name and again in the fourth position, together
          // with the entry's mailbox id, depth, set and notify flag.
          scanOperation = mAccountScanOperationFactory.create( operation.getOrigin(),
                                                               operation.getAccountName(),
                                                               operation.getAccountId(),
                                                               operation.getAccountName(),
                                                               operation.getMailboxId(),
                                                               operation.isDeep(),
                                                               operation.getSet(),
                                                               operation.mustNotify(),
                                                               false );
        }
      }
      break;

      case ITEM_SCAN:
      {
        final Account account = mProvisioning.getAccountByName( operation.getAccountName() );
        if ( account != null && !"closed".equals( account.getAccountStatusAsString() ) )
        {
          scanOperation = mItemScanOperationFactory.create( operation.getOrigin(),
                                                            operation.getAccountName(),
                                                            operation.getAccountId(),
                                                            operation.getAccountName(),
                                                            operation.getMailboxId(),
                                                            operation.getSet() );
        }
      }
      break;

      // Deletions and blob moves are built without looking up the account, so they are created
      // even when the account cannot be found.
      case MAILBOX_DELETED:
        scanOperation = mDeleteAccountScanOperationFactory.create( operation.getOrigin(),
                                                                   operation.getAccountName(),
                                                                   operation.getAccountId(),
                                                                   operation.isDeep(),
                                                                   operation.getSet() );
        break;
      case BLOB_MOVED:
        scanOperation =
            mBlobsMovedOperationFactory.create(
                operation.getOrigin(),
                operation.getAccountName(),
                operation.getAccountId(),
                operation.getArguments(),
                operation.getSet()
            );
    }
    return Optional.of(scanOperation);

  }

  public void setMaxSleep( int maxSleep )
  {
    mMaxSleep = maxSleep;
  }

  /**
   * Updates only the optimizer's per-account limit, whatever the parameter name says. It needs
   * start to have created mOptimizer.
   */
  public void setMaxOperations( int maxSleep )
  {
    mOptimizer.setMaxAccountOp( maxSleep );
  }

  public int getOperationListSize()
  {
    return mMap.size();
  }
}
