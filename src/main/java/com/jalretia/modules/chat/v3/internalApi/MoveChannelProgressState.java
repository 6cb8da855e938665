package com.jalretia.modules.chat.v3.internalApi;

/**
 * The steps of a channel move on the receiving server, in protocol order.
 */
enum MoveChannelProgressState
{
  METADATA,
  BULK_MUTE,
  BULK_CLEARS,
  BULK_MESSAGES,
  BULK_ACKS,
  END,
  ERROR
}
