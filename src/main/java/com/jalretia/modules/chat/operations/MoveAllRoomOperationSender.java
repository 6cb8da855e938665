/*
 * Spreads every group and space room of the local server over the target servers in round-robin
 * order and moves them one at a time through RoomMover. exec builds the whole room-to-server plan
 * first, records the total, then moves each room. It counts successes, and counts as failures
 * rooms rejected with RoomTypeNotFoundException or MeetingExistsOnRoomException. MoveRoomFeedback
 * holds the counters: RoomMover and exec update it, and the feedback provider encodes it. The
 * stopper is checked before the loop, before each room and after the last, and any other throwable
 * ends the run as OperationBlockingError.
 */
package com.jalretia.modules.chat.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.chat.v3.internalApi.MeetingExistsOnRoomException;
import com.jalretia.modules.chat.v3.internalApi.RoomTypeNotFoundException;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class MoveAllRoomOperationSender extends BaseOperation
{
  public static final String sOperationName    = "Move All Server Room";
  /**
   * The placeholder keys must match those in the container produced by MoveRoomFeedback.encode,
   * which the feedback provider publishes.
   */
  public static final String sProgressTemplate =
      " -- \n" +
      " Messages moved:                  ${0,messagesMoved}\n" +
      " ACKs moved:                      ${0,ackMoved}\n" +
      " Current Room Name:               ${,currentRoomName}\n" +
      " Number of Room Moved:            ${0,roomMoved}\n" +
      " Number of Room failed:           ${0,roomFailed}\n" +
      " Total Room to Move               ${0,totalRoomInvolved}\n";
  /**
   * The list order decides the assignment: the first room goes to the first server.
   */
  private final List<Server>                      mServers;
  private final Set<String>                       mAdditionalNotifications;
  private final RoomStatements                    mRoomStatements;
  private final RoomMover                         mRoomMover;
  private final MoveRoomFeedback                  mMoveRoomFeedback;
  private final FeedbackProviderImpl              mFeedBackProvider;
  private final GenericOperationStopper           mOperationStopper;
  private final GenericNotificationBuilderFactory mNotificationBuilderFactory;
  private final Container                         mExportParameters;

  @Inject
  public MoveAllRoomOperationSender(
      @Assisted List<Server> servers,
      @Assisted Set<String> additionalNotifications,
      Provisioning provisioning,
      RoomStatements roomStatements,
      RoomMover roomMover
  )
  {
    // The description names the local server and the targets, e.g. "... into servers: a, b"; the
    // local server is both origin and requester.
    super(new OperationInfo(
        new OperationId(),
        sOperationName,
        "Move all the rooms of server " + provisioning.getLocalServer().getName()
        + " into servers: " + servers.stream().map(Server::getName).collect(Collectors.joining(", ")),
        ModuleName.TEAM,
        true,
        true,
        additionalNotifications,
        provisioning.getLocalServer().getName(),
        provisioning.getLocalServer().getName(),
        new OperationGroupSet(OperationGroup.CHAT),
        true,
        false
    ));
    mServers = servers;
    mAdditionalNotifications = additionalNotifications;
    mRoomStatements = roomStatements;
    mRoomMover = roomMover;
    mMoveRoomFeedback = new MoveRoomFeedback();
    // Each update encodes the shared MoveRoomFeedback, so counters changed by RoomMover or exec
    // appear at the next update.
    mFeedBackProvider = new FeedbackProviderImpl(mMoveRoomFeedback::encode);
    mOperationStopper =
        new OperationStopperFactory().createOperationStopper(getOperationInfo().getId());
    mNotificationBuilderFactory = new GenericNotificationBuilderFactory(
        this,
        sProgressTemplate
    );
    // An empty container, returned as the same instance on every call.
    mExportParameters = new ContainerImpl();
  }

  @Nonnull
  @Override
  public Container exportParameters()
  {
    return mExportParameters;
  }

  @Nullable
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedBackProvider;
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nullable
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return mNotificationBuilderFactory;
  }

  @Nullable
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(
      boolean includeSensitiveData
  )
  {
    return mNotificationBuilderFactory;
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    try
    {
      // With servers [A, B] and rooms g1, g2, s1, the plan is g1→A, g2→B, s1→A; groups come before
      // spaces.
      CircularIterator<Server> circularIterator = new CircularIterator<>(mServers);
      // The plan is fixed before any move, so rooms created during the run are not included; with
      // an empty server list and at least one room, next() throws NoSuchElementException, which
      // the outer catch wraps.
      List<Pair<String, Server>> transfers = Stream.concat(
          mRoomStatements.getGroups().stream(),
          mRoomStatements.getSpaces().stream()
      ).map(roomId -> new Pair<>(roomId, circularIterator.next()))
          .collect(Collectors.toList());
      mOperationStopper.checkIfOperationIsStopping();
      // The total is set before the first move so progress has its denominator.
      mMoveRoomFeedback.addTotalRoomsInvolved(transfers.size());
      for(Pair<String, Server> transfer : transfers)
      {
        // Checked before each room, so a stop request takes effect between rooms, not during a
        // move.
        mOperationStopper.checkIfOperationIsStopping();
        try
        {
          mRoomMover.move(
              mOperationStopper,
              mMoveRoomFeedback,
              mFeedBackProvider,
              transfer.getFirst(),
              transfer.getSecond()
          );
          // Counted only when move returns normally.
          mMoveRoomFeedback.addNumRoomMoved(1);
        }
        catch(RoomTypeNotFoundException | MeetingExistsOnRoomException ex)
        {
          // Only these two exceptions mark a single room as failed and let the loop continue;
          // anything else aborts the whole run.
          mMoveRoomFeedback.addNumRoomFailed(1);
          ZELog.chat.debug(ex.getMessage());
        }
      }
      mOperationStopper.checkIfOperationIsStopping();
    }
    catch(Throwable e)
    {
      // The full stack trace goes only to the debug log.
      ZELog.chat.err(e.getMessage());
      ZELog.chat.debug(ZEUtils.exceptionToString(e));
      if(e instanceof OperationBlockingError)
      {
        // An OperationBlockingError raised inside, for example by the stopper or RoomMover, is
        // rethrown as is rather than wrapped again.
        throw(OperationBlockingError) e;
      }
      else
      {
        throw new OperationBlockingError(getOperationInfo(), e);
      }
    }
  }

  // Endless iterator that starts over from the first element once the list is exhausted
  private static class CircularIterator<T> implements Iterator<T>
  {
    private final List<T>  mList;
    private       Iterator<T> mListIterator;

    public CircularIterator(List<T> list)
    {
      mList = list;
      mListIterator = mList.iterator();
    }

    @Override
    public boolean hasNext()
    {
      // The iterator never ends, so callers must bound how many elements they take; here the
      // finite room stream does that.
      return true;
    }

    @Override
    public T next()
    {
      // Restarts from the first element once the list is exhausted; for an empty list the fresh
      // iterator is empty too, and next() throws NoSuchElementException.
      if(!mListIterator.hasNext())
      {
        mListIterator = mList.iterator();
      }
      return mListIterator.next();
    }
  }
}
