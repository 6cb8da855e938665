/*
 * Listens for Drive node events and passes NewContent, Update and Delete requests to a consumer
 * queue, which indexes the node or deletes its index through an accessor built for the node owner.
 * Accounts can be suspended: while suspended, their requests wait in a per-account deque, and the
 * deque is handed to the queue once every suspend has been matched by a resume. A per-account
 * counter of operations being consumed backs `isIndexInProgressFor`. One lock guards both
 * per-account maps. `start` must run before events arrive; it also requeues, in the background,
 * every node still marked NOT_INDEXED.
 */
package com.jalretia.modules.drive.services;

import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.index.DriveIndexAccessor;
import com.jalretia.modules.drive.index.DriveIndexAccessorFactory;
import com.jalretia.modules.drive.index.DriveIndexRequest;
import com.jalretia.modules.drive.index.DriveIndexStatus;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserver;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.server.DriveStatements;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Pair;

@Singleton
public class DriveIndexService implements Service, DriveObserver {
    public static final String sNAME = "drive-index";
    /**
     * Passed as the thread count when the consumer queue is created.
     */
    private static final int NUM_THREADS = 1;
    private final ActivityManager mActivityManager;
    private final DriveObserverManager mNotifier;
    private final DriveIndexAccessorFactory mIndexAccessorFactory;
    private final DriveStatements mDriveStatements;
    private final DriveUserFactory mDriveUserFactory;
    /**
     * Presence of an account key means indexing is suspended for it. The pair holds the count of
     * outstanding suspends and the requests held back meanwhile.
     */
    private final Map<Account, Pair<AtomicInteger, Queue<DriveIndexRequest>>> mSuspendedRequestMap;
    /**
     * Count of requests being consumed per account; an entry is removed when its count returns to
     * zero.
     */
    private final Map<Account, AtomicInteger> mIndexOperationCounterMap;
    /**
     * Reentrant because `startIndexOperation` and `endIndexOperation` already hold it when they
     * call `getIndexOperationCounter`, which locks again.
     */
    private final Lock mLock;
    private final AtomicBoolean mIsRunning;
    /**
     * Null until `start` and again after `stop`; `onNodeEvent` rejects events while it is null.
     */
    private ConsumerQueue<DriveIndexRequest> mConsumerQueue;

    @Inject
    public DriveIndexService(
            ActivityManager activityManager,
            DriveObserverManager notifier,
            DriveIndexAccessorFactory indexAccessorFactory,
            DriveStatements driveStatements,
            DriveUserFactory driveUserFactory
    ) {
        mActivityManager = activityManager;
        mNotifier = notifier;
        mIndexAccessorFactory = indexAccessorFactory;
        mDriveStatements = driveStatements;
        mDriveUserFactory = driveUserFactory;
        mSuspendedRequestMap = Maps.newHashMap();
        mIndexOperationCounterMap = Maps.newHashMap();
        mConsumerQueue = null;
        mLock = new ReentrantLock();
        mIsRunning = new AtomicBoolean(false);
    }

    /**
     * Only content creation, update and deletion affect the index; every other event type is
     * ignored.
     */
    private boolean canHandle(final DriveEventType type) {
        switch (type) {
            case NewContent:
            case Delete:
            case Update:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void start() throws ServiceStartException {
        ZELog.drive.debug(String.format("Requested %s start", getClass().getSimpleName()));
        // A second `start` without an intervening `stop` fails here instead of creating a second
        // queue.
        if (mConsumerQueue != null) {
            throw new UnsupportedOperationException();
        }
        ZELog.drive.debug("Starting service");
        mConsumerQueue = mActivityManager.createNewConsumerQueue(new ConsumerQueue.Consumer<DriveIndexRequest>() {
            @Override
            public void consume(DriveIndexRequest request) {
                try {
                    startIndexOperation(request);
                    DriveNodeId nodeId = request.getNodeId();
                    DriveEventType type = request.getEventType();
                    Container info = request.getContainer();
                    DriveIndexAccessor indexAccessor = mIndexAccessorFactory.
                            createIndexAccessorFromDriveUser(nodeId.getOwner());
                    switch (type) {
                        case NewContent:
                        case Update:
                            indexAccessor.index(nodeId, info);
                            break;
                        case Delete:
                            indexAccessor.deleteIndex(nodeId);
                            break;
                    }
                } catch (Exception e) {
                    ZELog.drive.err(ZEUtils.exceptionToString(e));
                } finally {
                    endIndexOperation(request);
                }
            }
        }, NUM_THREADS, 1000, "Drive Index Service Consumer Queue"
        );
        ZELog.drive.debug("Register observer");
        // Registered only after the queue exists, because `onNodeEvent` throws while
        // `mConsumerQueue` is null.
        mNotifier.registerObserver(this);
        // Background pass that requeues every node still marked NOT_INDEXED as an Update event.
        // Any failure ends the pass and is logged.
        mActivityManager.addActivity(new Runnable() {
            @Override
            public void run() {
                try {
                    Iterator<Container> nodes = mDriveStatements.buildAllNodesWith(DriveIndexStatus.NOT_INDEXED);
                    while (nodes.hasNext()) {
                        Container node = nodes.next();//yes is not optimized, but is rare to have unindexed files
                        DriveNodeId nodeId = DriveNodeId.fromString(
                                node.getString("ownerId"),
                                node.getString("nodeId"),
                                mDriveUserFactory
                        );
                        // No share targets are passed, and `onNodeEvent` does not use them.
                        onNodeEvent(Optional.of(nodeId), null, node, DriveEventType.Update, Optional.<DriveRequestId>empty());
                    }
                } catch (Throwable e) {
                    ZELog.drive.err(String.format("Requeue of unindexed nodes failed: %s", e));
                }
            }
        });
        // Set last, so calls to `suspendIndexFor` and `resumeIndexFor` made before this point do
        // nothing.
        mIsRunning.set(true);
    }

    @Override
    public void stop() {
        // Cleared first, so suspend and resume become no-ops during shutdown. The queue reference
        // is nulled even if `finish` throws, which also allows a later `start`.
        mIsRunning.set(false);
        ZELog.drive.debug(String.format("Requested %s stop", getClass().getSimpleName()));
        mNotifier.unregisterObserver(this);
        try {
            if (mConsumerQueue != null) mConsumerQueue.finish();
        } catch (Exception e) {
            ZELog.drive.warn(ZEUtils.exceptionToString(e));
        } finally {
            mConsumerQueue = null;
        }
        ZELog.drive.debug(String.format("%s stopped",getClass().getSimpleName()));
    }

    @Override
    public void onNodeEvent(Optional<DriveNodeId> nodeId, Iterator<DriveShareTarget> users, Container container,
                            DriveEventType type, Optional<DriveRequestId> operationId) {
        if (mConsumerQueue == null) {
            throw new UnsupportedOperationException("DriveIndexService: service not ready");
        }
        // Events of other types, events without a node id, and events arriving after the queue has
        // stopped are dropped without logging.
        if (canHandle(type) && nodeId.hasValue() && (!mConsumerQueue.isStopped())) {
            try {
                DriveIndexRequest request = new DriveIndexRequest(nodeId.getValue(), container, type);
                ZELog.drive.debug(String.format("Received index request %s", request));
                mLock.lock();
                try {
                    // The suspended check and the enqueue happen under the lock, so a concurrent
                    // resume cannot remove the deque between the check and the add.
                    if (mSuspendedRequestMap.containsKey(nodeId.getValue().getOwner().getAccount())) {
                        ZELog.drive.
                                debug(String.format("Index is suspended for %s account, request will put in queue on resume",
                                nodeId.getValue().getOwner().getName()));
                        mSuspendedRequestMap.get(nodeId.getValue().getOwner().getAccount()).getSecond().add(request);
                    } else {
                        mConsumerQueue.addIfAvailable(request);
                    }
                } finally {
                    mLock.unlock();
                }
            } catch (Exception e) {
                ZELog.drive.warn(ZEUtils.exceptionToString(e));
            }
        }
    }

    /**
     * Creates a zero counter on first use for an account, so callers never get null.
     */
    private AtomicInteger getIndexOperationCounter(final Account account) {
        mLock.lock();
        try {
            AtomicInteger counter = mIndexOperationCounterMap.get(account);
            if (counter == null) {
                counter = new AtomicInteger(0);
                mIndexOperationCounterMap.put(account, counter);
            }
            return counter;
        } finally {
            mLock.unlock();
        }
    }

    private void startIndexOperation(final DriveIndexRequest request) {
        mLock.lock();
        try {
            ZELog.drive.debug(String.format("Start %s index operation for %s", request.getEventType(), request.getNodeId()));
            final Account account = request.getNodeId().getOwner().getAccount();
            getIndexOperationCounter(account).incrementAndGet();
        } finally {
            mLock.unlock();
        }
    }

    private void endIndexOperation(final DriveIndexRequest request) {
        mLock.lock();
        try {
            final Account account = request.getNodeId().getOwner().getAccount();
            final AtomicInteger counter = getIndexOperationCounter(account);
            if (counter.decrementAndGet() == 0) {
                mIndexOperationCounterMap.remove(account);
            }
            ZELog.drive.debug(String.format("Done %s index operation for %s", request.getEventType(), request.getNodeId()));
        } finally {
            mLock.unlock();
        }
    }

    /**
     * suspends processing index request for mailbox account
     * @param mailbox mailbox of the account which should suspend index;
     */
    public void suspendIndexFor(final Mailbox mailbox) {
        if (isServiceRunning()) {
            mLock.lock();
            try {
                Account account = mailbox.getAccount();
                AtomicInteger threadCounter;
                if (mSuspendedRequestMap.containsKey(account)) {
                    threadCounter = mSuspendedRequestMap.get(account).getFirst();
                } else {
                    threadCounter = new AtomicInteger();
                    mSuspendedRequestMap.put(
                            account,
                            new Pair<AtomicInteger, Queue<DriveIndexRequest>>(threadCounter, Queues.<DriveIndexRequest>newArrayDeque())
                    );
                }
                threadCounter.incrementAndGet();
                ZELog.drive.info(String.format("Suspending drive index for %s account", account.getName()));
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * resumes processing index request for mailbox account
     * @param mailbox mailbox of the account which should continue index;
     */
    public void resumeIndexFor(final Mailbox mailbox) {
        if (isServiceRunning()) {
            mLock.lock();
            try {
                Account account = mailbox.getAccount();
                if (mSuspendedRequestMap.containsKey(account)) {
                    final AtomicInteger threadCounter = mSuspendedRequestMap.get(account).getFirst();
                    // Only the resume that brings the count to zero releases the requests. The map
                    // entry is removed under the lock, so new events go straight to the queue,
                    // while the held-back ones are queued by a background activity.
                    if (threadCounter.decrementAndGet() == 0) {
                        ZELog.drive.info(String.format("Resuming index for %s account", account.getName()));
                        //this thread will be run at most once at a time for the same `indexRequestsQueue`
                        final Queue<DriveIndexRequest> indexRequestsQueue = mSuspendedRequestMap.get(account).getSecond();
                        mSuspendedRequestMap.remove(account);
                        mActivityManager.addActivity(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Held-back requests are discarded if the queue has stopped by
                                    // the time the activity runs.
                                    if (!mConsumerQueue.isStopped()) {
                                        for (DriveIndexRequest request : indexRequestsQueue) {
                                            mConsumerQueue.addIfAvailable(request);
                                        }
                                    }
                                } catch (Exception e) {
                                    ZELog.drive.warn(ZEUtils.exceptionToString(e));
                                }
                            }
                        });
                    }
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Counts only requests being consumed right now, not requests waiting in the queue or held
     * back by a suspend. This check runs even when the service is not running.
     */
    public boolean isIndexInProgressFor(final Mailbox mailbox) {
        mLock.lock();
        try {
            final AtomicInteger counter = mIndexOperationCounterMap.get(mailbox.getAccount());
            if (counter == null) return false;
            return counter.get() > 0;
        } finally {
            mLock.unlock();
        }
    }

    public boolean isServiceRunning() {
        return mIsRunning.get();
    }
}
