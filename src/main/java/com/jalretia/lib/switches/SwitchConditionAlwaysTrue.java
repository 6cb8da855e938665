/*
 * Default condition for switches built without one: every transition is allowed and the
 * notification is never written.
 */
package com.jalretia.lib.switches;

/**
 * Never blocks a switch.
 */
public class SwitchConditionAlwaysTrue implements SwitchCondition {

  @Override
  public boolean onToOff() {
    return true;
  }

  @Override
  public boolean offToOn(final SwitchConditionNotification conditionNotification) {
    return true;
  }
}
