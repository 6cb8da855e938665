/*
 * Writes events fixed at construction. execute encodes each one in turn, in the order they were
 * passed, to the writer it receives, and calls nothing else.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.Event;

import java.util.Arrays;
import java.util.List;

/**
 * An action that only writes events already known when it is built.
 */
public class ActionContainer implements Action
{
  private final List<Event> mEvents;

  public ActionContainer(Event... events)
  {
    // Arrays.asList gives a fixed-size list backed by the varargs array, so no event can be added
    // after construction.
    mEvents = Arrays.asList(events);
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    for (Event event : mEvents)
    {
      event.encode(writer, encoder);
    }
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder("ActionContainer {");
    for (Event event : mEvents)
    {
      // Shows only the event class names, not their content.
      result.append(" ").append(event.getClass().getSimpleName());
    }
    return result.append(" }").toString();
  }
}
