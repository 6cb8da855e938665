/*
 * A switch condition that always allows turning on and never allows turning off; Guice shares one
 * instance.
 */
package com.jalretia.lib.switches;

import com.google.inject.Singleton;

@Singleton
public class OnlyTurnOnCondition implements SwitchCondition {

  @Override
  public boolean onToOff() {
    return false;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification) {
    return true;
  }
}
