/*
 * Wraps the list of collections to estimate and sends itself to the interpreter's GetItemEstimate
 * overload. The list is stored without copying, so later changes by its owner show through
 * getCollections.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.modules.mobile.v2.as.commands.types.GetItemEstimateCollection;

import java.util.List;

/**
 * A GetItemEstimate request.
 */
public class GetItemEstimateCommand implements Command
{
  private final List<GetItemEstimateCollection> mCollections;

  public GetItemEstimateCommand(
    List<GetItemEstimateCollection> collections
  )
  {
    mCollections = collections;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public List<GetItemEstimateCollection> getCollections()
  {
    return mCollections;
  }
}
