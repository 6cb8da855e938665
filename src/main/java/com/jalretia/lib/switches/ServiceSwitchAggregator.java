/*
 * The instance lock guards one on/off flag for the whole group, while each child keeps its own
 * state and condition. The flag becomes true only after every child has been tried, and false only
 * after every child has been asked to turn off. The constructors without a condition all pass a
 * SwitchConditionAlwaysTrue.
 */
package com.jalretia.lib.switches;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One switch over several: turning on starts the children in order, turning off stops them in
 * reverse order. A failed mandatory child stops the children already started and leaves the
 * aggregate off; failed optional children are reported once the rest is running. Without a
 * condition the aggregate is never blocked.
 */
public class ServiceSwitchAggregator implements ServiceSwitch {

  private final String mName;
  private final SwitchCondition mCondition;
  private final List<ServiceSwitch> mSwitches;
  private boolean mOn;

  public ServiceSwitchAggregator(final String name, final ServiceSwitch... switches) {
    this(name, new SwitchConditionAlwaysTrue(), Arrays.asList(switches));
  }

  public ServiceSwitchAggregator(final String name, final SwitchCondition switchCondition,
          final ServiceSwitch... switches) {
    this(name, switchCondition, Arrays.asList(switches));
  }

  public ServiceSwitchAggregator(final String name, final List<ServiceSwitch> switches) {
    this(name, new SwitchConditionAlwaysTrue(), switches);
  }

  public ServiceSwitchAggregator(final String name, final SwitchCondition switchCondition,
          final List<ServiceSwitch> switches) {
    mName = name;
    mCondition = switchCondition;
    // Copies the list, so later changes to the caller's list do not change the children or their
    // order.
    mSwitches = new ArrayList<>(switches);
    mOn = false;
  }

  @Override
  public synchronized void turnOn(final SwitchConditionNotification notification)
          throws Service.ServiceStartException {
    // Already on, or refused by the condition: returns with no error and no child touched; the
    // condition may leave its reason in notification.
    if (mOn || !mCondition.offToOn(notification)) {
      return;
    }
    final List<Service.ServiceStartException> optionalFailures = new ArrayList<>();
    for (int i = 0; i < mSwitches.size(); i++) {
      try {
        mSwitches.get(i).turnOn(notification);
      } catch (final Service.ServiceStartException e) {
        // Exceptions are mandatory unless a wrapper cleared the flag or they are
        // UnnecessaryServiceStartException, so a child aggregate with only optional failures
        // counts as running here.
        if (!e.isMandatory()) {
          optionalFailures.add(e);
          continue;
        }
        // Rolls back in reverse. For example, with children 0, 1 and 2 where child 2 fails
        // mandatorily, child 1 is turned off, then child 0.
        for (int j = i - 1; j >= 0; j--) {
          mSwitches.get(j).turnOff();
        }
        final Service.ServiceStartException failure = new Service.ServiceStartException(
                "Unable to start " + mName + ": " + e.getMessage(), e);
        // Optional failures come first in the order they happened, and the mandatory failure comes
        // last.
        failure.getSubFailures().addAll(optionalFailures);
        failure.getSubFailures().add(e);
        failure.populate(this);
        throw failure;
      }
    }
    // Set before the optional failures are thrown, so the caller gets an exception while the
    // aggregate is on.
    mOn = true;
    if (!optionalFailures.isEmpty()) {
      final Service.UnnecessaryServiceStartException failure =
              new Service.UnnecessaryServiceStartException(
                      "Optional services of " + mName + " failed to start");
      failure.getSubFailures().addAll(optionalFailures);
      failure.populate(this);
      throw failure;
    }
  }

  @Override
  public synchronized void turnOff() {
    // A refusing condition leaves every child running.
    if (!mOn || !mCondition.onToOff()) {
      return;
    }
    for (int i = mSwitches.size() - 1; i >= 0; i--) {
      mSwitches.get(i).turnOff();
    }
    mOn = false;
  }

  @Override
  public synchronized boolean isOn() {
    return mOn;
  }

  /**
   * Asks only this condition; it ignores the children and the current state, and takes no lock.
   */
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
