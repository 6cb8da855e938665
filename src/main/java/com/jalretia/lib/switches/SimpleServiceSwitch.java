package com.jalretia.lib.switches;

/**
 * Switch over one service: turning on starts it, turning off stops it, each only when the
 * condition allows. Without a condition the switch is never blocked.
 */
public class SimpleServiceSwitch implements ServiceSwitch {

  private final String mName;
  private final SwitchCondition mCondition;
  private final Service mService;
  private boolean mOn;

  public SimpleServiceSwitch(final String name, final Service service) {
    this(name, new SwitchConditionAlwaysTrue(), service);
  }

  public SimpleServiceSwitch(final String name, final SwitchCondition condition, final Service service) {
    mName = name;
    mCondition = condition;
    mService = service;
    mOn = false;
  }

  /**
   * Does nothing when already on. A refused condition leaves the switch off without an error; a
   * failed start leaves it off and throws, naming this switch.
   */
  @Override
  public synchronized void turnOn(final SwitchConditionNotification notification)
          throws Service.ServiceStartException {
    if (mOn || !mCondition.offToOn(notification)) {
      return;
    }
    try {
      mService.start();
    } catch (final Service.ServiceStartException e) {
      e.populate(this);
      throw e;
    } catch (final RuntimeException e) {
      final Service.ServiceStartException startException =
              new Service.ServiceStartException(String.valueOf(e.getMessage()), e);
      startException.populate(this);
      throw startException;
    }
    mOn = true;
  }

  @Override
  public synchronized void turnOff() {
    if (mOn && mCondition.onToOff()) {
      mService.stop();
      mOn = false;
    }
  }

  @Override
  public synchronized boolean isOn() {
    return mOn;
  }

  @Override
  public boolean couldTurnOn(final SwitchConditionNotification notification) {
    return mCondition.offToOn(notification);
  }

  @Override
  public boolean couldTurnOff() {
    return mCondition.onToOff();
  }

  @Override
  public String name() {
    return mName;
  }
}
