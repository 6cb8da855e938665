package com.jalretia.modules.chat.v3.internalApi;

/**
 * The steps of a space move on the receiving server, in protocol order. CHANNELS is the step in
 * which the space waits for its channels.
 */
enum MoveSpaceProgressState
{
  METADATA,
  BULK_MUTE,
  BULK_CLEARS,
  BULK_MESSAGES,
  BULK_ACKS,
  CHANNELS,
  TAKEOVER,
  END,
  ERROR
}
