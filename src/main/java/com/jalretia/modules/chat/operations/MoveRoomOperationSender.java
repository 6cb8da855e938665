/*
 * Wraps a single room move as a chat operation that runs from the local server toward a
 * destination server. The constructor builds the operation metadata, a MoveRoomFeedback with a
 * provider that encodes it on demand, a stopper keyed by the operation id, and one notification
 * factory that uses the progress template. exec checks for a stop request, counts the room as
 * involved and hands the work to RoomMover along with the shared feedback, stopper and provider.
 * It then counts the room as moved and pushes a final update. Any failure is logged and surfaces
 * as an OperationBlockingError.
 */
package com.jalretia.modules.chat.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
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

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class MoveRoomOperationSender extends BaseOperation
{
  public final static String sOperationName = "Move Single Room";
  /**
   * Placeholders refer to keys written by MoveRoomFeedback.encode; the clearsMoved and roomFailed
   * values are encoded there but not shown in this template.
   */
  public final static String sProgressTemplate = " -- \n" +
    " Messages moved:                  ${0,messagesMoved}\n" +
    " ACKs moved:                      ${0,ackMoved}\n" +
    " Mute records moved:              ${0,mutesMoved}\n" +
    " Current Room Name:               ${,currentRoomName}\n" +
    " Number of Room Moved:            ${0,roomMoved}\n" +
    " Total Room to Move               ${0,totalRoomInvolved}\n";

  private final String mRoomId;
  private final Server mDestination;
  private final RoomMover mRoomMover;
  private final FeedbackProviderImpl mFeedBackProvider;
  private final GenericOperationStopper mOperationStopper;
  private final GenericNotificationBuilderFactory mNotificationBuilderFactory;
  private final MoveRoomFeedback mMoveRoomFeedback;

  @Inject
  public MoveRoomOperationSender(
    @Assisted String roomId,
    @Assisted Server destination,
    @Assisted Set<String> additionalNotifications,
    Provisioning provisioning,
    RoomMover roomMover
  )
  {
    // The source is the local server's name and the target is the destination's name, both read
    // once at construction; the operation is filed under ModuleName.TEAM and the CHAT group.
    super(
      new OperationInfo(
        new OperationId(),
        sOperationName,
        "Move for room " + roomId,
        ModuleName.TEAM,
        true,
        true,
        additionalNotifications,
        provisioning.getLocalServer().getName(),
        destination.getName(),
        new OperationGroupSet(OperationGroup.CHAT),
        true,
        false
      )
    );
    mRoomId = roomId;
    mDestination = destination;
    mRoomMover = roomMover;
    mMoveRoomFeedback = new MoveRoomFeedback();
    // The provider gets a method reference rather than a finished Container, so it can encode the
    // counters again whenever it needs them.
    mFeedBackProvider = new FeedbackProviderImpl(mMoveRoomFeedback::encode);
    mOperationStopper = new OperationStopperFactory().createOperationStopper(getOperationInfo().getId());
    mNotificationBuilderFactory = new GenericNotificationBuilderFactory(this, sProgressTemplate);
  }

  @Nonnull
  @Override
  public Container exportParameters()
  {
    // Only the room id and the destination's name are exported; the notification targets are not.
    return new MoveRoomExportParameters(mRoomId, mDestination.getName()).encode();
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
    // The same factory is returned for every severity level, and below it is returned regardless
    // of includeSensitiveData.
    return mNotificationBuilderFactory;
  }

  @Nullable
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return mNotificationBuilderFactory;
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    try
    {
      // This check runs before any counter changes, so an operation stopped before it starts
      // reports zero rooms involved.
      mOperationStopper.checkIfOperationIsStopping();
      mMoveRoomFeedback.addTotalRoomsInvolved(1);
      mRoomMover.move(mOperationStopper, mMoveRoomFeedback, mFeedBackProvider, mRoomId, mDestination);
      // This line is reached only if move returns normally, so a failed room stays counted in
      // totalRoomInvolved but not in roomMoved, and roomFailed is not touched here.
      mMoveRoomFeedback.addNumRoomMoved(1);
      mFeedBackProvider.update();
      // A stop request that arrived during the move is checked again here, after the counters and
      // the feedback have already been updated.
      mOperationStopper.checkIfOperationIsStopping();
    }
    catch (Throwable e)
    {
      // Throwable is caught, so the RuntimeExceptions that RoomMover raises for remote errors are
      // also logged and converted. An OperationBlockingError is rethrown unchanged to keep its own
      // details; any other throwable is wrapped with this operation's info.
      ZELog.chat.err(e.getMessage());
      ZELog.chat.debug(ZEUtils.exceptionToString(e));
      if (e instanceof OperationBlockingError)
      {
        throw (OperationBlockingError) e;
      }
      throw new OperationBlockingError(getOperationInfo(), e);
    }
  }
}
