/*
 * Gathers the three kinds of operation one ItemOperations request can hold, as separate lists, and
 * sends itself to the interpreter's ItemOperations overload. The order of operations across kinds
 * is not kept, only the order within each list.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.modules.mobile.v2.as.commands.types.MoveData;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.EmptyFolderContents;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.ItemOperationFetchData;

import java.util.List;

/**
 * An ItemOperations request: fetches, folder emptyings and moves.
 */
public class ItemOperationsCommand implements Command
{
  private final List<ItemOperationFetchData> mFetchData;
  private final List<EmptyFolderContents> mEmptyFolderContent;
  private final List<MoveData> mMoveData;

  /**
   * The lists are stored without copying, so the code that built them still shares them with this
   * command.
   */
  public ItemOperationsCommand(
    List<ItemOperationFetchData> fetchData,
    List<EmptyFolderContents> emptyFolderContent,
    List<MoveData> moveData
  )
  {
    mFetchData = fetchData;
    mEmptyFolderContent = emptyFolderContent;
    mMoveData = moveData;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public List<ItemOperationFetchData> getFetchData()
  {
    return mFetchData;
  }

  public List<EmptyFolderContents> getEmptyFolderContent()
  {
    return mEmptyFolderContent;
  }

  public List<MoveData> getMoveData()
  {
    return mMoveData;
  }
}
