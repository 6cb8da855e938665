package com.jalretia.lib.switches;

/**
 * Allows a change only when every condition allows it. Conditions are asked in order and the
 * first refusal ends the check, so its reason is the one reported.
 */
public class SwitchConditionAnd implements SwitchCondition {

  private final SwitchCondition[] mConditions;

  public SwitchConditionAnd(final SwitchCondition... conditions) {
    mConditions = conditions;
  }

  @Override
  public boolean onToOff() {
    for (SwitchCondition condition : mConditions) {
      if (!condition.onToOff()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean offToOn(final SwitchConditionNotification conditionNotification) {
    for (SwitchCondition condition : mConditions) {
      if (!condition.offToOn(conditionNotification)) {
        return false;
      }
    }
    return true;
  }
}
