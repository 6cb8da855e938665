/*
 * Describes one move: the item to move and its destination folder, both optional. MoveItemsCommand
 * and ItemOperationsCommand keep lists of these.
 */
package com.jalretia.modules.mobile.v2.as.commands.types;

import com.jalretia.lib.Optional;

/**
 * One move of a MoveItems request.
 */
public class MoveData
{
  private final Optional<String> mSrcMsgId;
  private final Optional<String> mDstFldId;

  public MoveData(
    Optional<String> srcMsgId,
    Optional<String> srcFldId,
    Optional<String> dstFldId
  )
  {
    mSrcMsgId = srcMsgId;
    mDstFldId = dstFldId;
  }

  public Optional<String> getSrcMsgId()
  {
    return mSrcMsgId;
  }

  public Optional<String> getDstFldId()
  {
    return mDstFldId;
  }
}
