/*
 * Merges several actions into one. execute passes the same writer and encoder to each held action
 * in list order, so their output appears in that order. An exception from one action stops the
 * ones after it.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs its actions one after the other, in order.
 */
public class ActionAggregator implements Action
{
  private final List<Action> mActions;

  public ActionAggregator(List<Action> actions)
  {
    // Copies the list, so changes the caller makes to it afterwards do not alter what runs.
    mActions = new ArrayList<Action>(actions);
  }

  public ActionAggregator(Action... actions)
  {
    this(Arrays.asList(actions));
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    for (Action action : mActions)
    {
      action.execute(writer, encoder);
    }
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder("ActionAggregator {\n");
    for (Action action : mActions)
    {
      // Indents every line of a nested action's text by two spaces, so nested aggregators show
      // their depth.
      result.append("  ").append(action.toString().replaceAll("\n", "\n  ")).append("\n");
    }
    return result.append("}").toString();
  }
}
