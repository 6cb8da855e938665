/*
 * Guice injects every receiver that this server serves, and the constructor gathers them into one
 * list. start hands each one to InternalRequestRouter.registerApi, and stop hands the same
 * instances to unregisterApi. The list order is the order in which registration and removal
 * happen.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.switches.Service;

import java.util.Arrays;
import java.util.List;

/**
 * Service that makes this server answer the internal APIs: start() registers each with the
 * InternalRequestRouter and stop() removes them again.
 */
public class InternalApiPopulator implements Service
{
  private final InternalRequestRouter mInternalRequestRouter;
  /**
   * Set once in the constructor. Arrays.asList gives a fixed-size list, so the set of APIs cannot
   * change after construction.
   */
  private final List<InternalApi>     mApis;

  @Inject
  public InternalApiPopulator(
    InternalRequestRouter internalRequestRouter,
    MoveRoomNegotiationReceiver moveRoomNegotiationReceiver,
    MoveGroupReceiver moveGroupReceiver,
    MoveGroupReceiverV2 moveGroupReceiverV2,
    MoveGroupReceiverV3 moveGroupReceiverV3,
    MoveGroupReceiverV4 moveGroupReceiverV4,
    MoveSpaceReceiver moveSpaceReceiver,
    MoveSpaceReceiverV2 moveSpaceReceiverV2,
    MoveSpaceReceiverV3 moveSpaceReceiverV3,
    MoveSpaceReceiverV4 moveSpaceReceiverV4,
    MoveSpaceReceiverV6 moveSpaceReceiverV6,
    MoveChannelReceiverV4 moveChannelReceiverV4,
    ConversationsMessagesCleanupReceiver conversationsMessagesCleanupReceiver,
    RemoveClearConversationTimestampReceiver removeClearConversationTimestampReceiver
  )
  {
    mInternalRequestRouter = internalRequestRouter;
    mApis = Arrays.asList(
      moveRoomNegotiationReceiver,
      moveGroupReceiver,
      moveGroupReceiverV2,
      moveGroupReceiverV3,
      moveGroupReceiverV4,
      moveSpaceReceiver,
      moveSpaceReceiverV2,
      moveSpaceReceiverV3,
      moveSpaceReceiverV4,
      moveSpaceReceiverV6,
      moveChannelReceiverV4,
      conversationsMessagesCleanupReceiver,
      removeClearConversationTimestampReceiver
    );
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Registration relies on each receiver's TeamInternalApi annotation, which supplies its name
    // and its first protocol version.
    mApis.forEach(mInternalRequestRouter::registerApi);
  }

  @Override
  public void stop()
  {
    // The same instances that were registered are removed, so stop undoes start.
    mApis.forEach(mInternalRequestRouter::unregisterApi);
  }
}
