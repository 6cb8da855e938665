package com.jalretia.lib.switches;

/**
 * Decides whether a switch may change state.
 */
public interface SwitchCondition {

  /**
   * @return true if the switch may be turned off.
   */
  boolean onToOff();

  /**
   * @param conditionNotification receives the reason when turning on is refused.
   * @return true if the switch may be turned on.
   */
  boolean offToOn(SwitchConditionNotification conditionNotification);
}
