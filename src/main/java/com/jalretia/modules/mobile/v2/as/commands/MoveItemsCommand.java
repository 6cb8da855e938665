/*
 * Holds the moves of a MoveItems request and sends itself to the interpreter's MoveItems overload.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.commands.types.MoveData;

import java.util.List;

/**
 * A MoveItems request.
 */
public class MoveItemsCommand implements Command
{
  /**
   * The Optional lets an absent list be told apart from a present but empty one.
   */
  private final Optional<List<MoveData>> mMoveDataList;

  public MoveItemsCommand(
    Optional<List<MoveData>> moveDataList
  )
  {
    mMoveDataList = moveDataList;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<List<MoveData>> getMoveDataList()
  {
    return mMoveDataList;
  }
}
