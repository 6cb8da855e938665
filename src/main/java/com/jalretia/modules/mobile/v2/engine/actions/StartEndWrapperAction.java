/*
 * Brackets a wrapped action between a start and an end event, so whatever it writes is enclosed in
 * them.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;

/**
 * Opens the response before its action runs and closes it after.
 */
public class StartEndWrapperAction implements Action
{
  private final Action mAction;

  public StartEndWrapperAction(Action action)
  {
    mAction = action;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    new StartEvent().encode(writer, encoder);
    mAction.execute(writer, encoder);
    new EndEvent().encode(writer, encoder);
  }

  @Override
  public String toString()
  {
    // Inner lines are indented two spaces per wrapping level: a wrapper inside a wrapper shows the
    // innermost action four spaces in.
    return "StartEndWrapperAction {\n  " + mAction.toString().replaceAll("\n", "\n  ") + "\n}";
  }
}
