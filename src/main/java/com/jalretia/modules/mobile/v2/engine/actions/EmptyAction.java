/*
 * An Action whose execute writes nothing and touches no state, for places that need an action but
 * have nothing to send. toString names it so that an aggregator's listing still shows it.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

/**
 * An action that does and writes nothing.
 */
public class EmptyAction implements Action
{
  @Override
  public void execute(AsWriter writer, Encoder encoder)
  {
  }

  @Override
  public String toString()
  {
    return "EmptyAction";
  }
}
