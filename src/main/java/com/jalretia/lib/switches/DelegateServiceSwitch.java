/*
 * Forwards each ServiceSwitch call unchanged to the wrapped switch. Subclasses can use it to give
 * an existing switch a new type, or to override single methods.
 */
package com.jalretia.lib.switches;

public class DelegateServiceSwitch implements ServiceSwitch {
  /**
   * Set once in the constructor and never checked for null, so a null delegate fails only when a
   * method is first called.
   */
  private final ServiceSwitch delegate;

  public DelegateServiceSwitch(final ServiceSwitch delegate) {
    this.delegate = delegate;
  }

  @Override
  public void turnOn(final SwitchConditionNotification switchConditionNotification)
          throws Service.ServiceStartException {
    delegate.turnOn(switchConditionNotification);
  }

  @Override
  public void turnOff() {
    delegate.turnOff();
  }

  @Override
  public boolean isOn() {
    return delegate.isOn();
  }

  @Override
  public boolean couldTurnOn(final SwitchConditionNotification switchConditionNotification) {
    return delegate.couldTurnOn(switchConditionNotification);
  }

  @Override
  public boolean couldTurnOff() {
    return delegate.couldTurnOff();
  }

  @Override
  public String name() {
    return delegate.name();
  }
}
