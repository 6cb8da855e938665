package com.jalretia.lib.switches;

/**
 * Marks the wrapped switch as optional: its aggregate starts even when this one fails.
 */
public class UnnecessaryServiceSwitch extends DelegateServiceSwitch {

  public UnnecessaryServiceSwitch(final ServiceSwitch delegate) {
    super(delegate);
  }

  @Override
  public void turnOn(final SwitchConditionNotification switchConditionNotification)
          throws Service.ServiceStartException {
    try {
      super.turnOn(switchConditionNotification);
    } catch (final Service.ServiceStartException e) {
      e.setMandatory(false);
      throw e;
    }
  }
}
