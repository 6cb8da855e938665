package com.jalretia.lib.switches;

/**
 * Marks the wrapped switch as one its aggregate cannot run without: a failed start stops the
 * whole aggregate.
 */
public class MandatoryServiceSwitch extends DelegateServiceSwitch {

  public MandatoryServiceSwitch(final ServiceSwitch delegate) {
    super(delegate);
  }

  /**
   * An UnnecessaryServiceStartException passes unchanged: the wrapped switch is running.
   */
  @Override
  public void turnOn(final SwitchConditionNotification switchConditionNotification)
          throws Service.ServiceStartException {
    try {
      super.turnOn(switchConditionNotification);
    } catch (final Service.UnnecessaryServiceStartException e) {
      throw e;
    } catch (final Service.ServiceStartException e) {
      e.setMandatory(true);
      throw e;
    }
  }
}
