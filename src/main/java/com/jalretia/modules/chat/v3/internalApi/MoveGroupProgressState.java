package com.jalretia.modules.chat.v3.internalApi;

/**
 * The steps of a group move on the receiving server, in protocol order.
 */
enum MoveGroupProgressState
{
  METADATA,
  BULK_MUTE,
  BULK_CLEARS,
  BULK_MESSAGES,
  BULK_ACKS,
  TAKEOVER,
  END,
  ERROR
}
