/*
 * Mirrors a boolean property onto a service switch. After each set, true turns the switch on and
 * false turns it off, and the value itself passes through onPreSet unchanged.
 */
package com.jalretia.lib.switches;

import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

public class RestartServiceListener implements PropertySetListener {

  private final ServiceSwitch mServiceSwitch;

  public RestartServiceListener(final ServiceSwitch serviceSwitch) {
    mServiceSwitch = serviceSwitch;
  }

  @Override
  public String onPreSet(final Property property, final String newValue)
          throws InvalidValueForPropertyError {
    return newValue;
  }

  @Override
  public void onPostSet(final Property property, final String oldValue) {
    // Reads the property's new value and ignores oldValue, so setting true twice calls turnOn
    // twice.
    if (property.getBoolean()) {
      final SwitchConditionNotification conditionNotification = new SwitchConditionNotification();

      try {
        mServiceSwitch.turnOn(conditionNotification);
      } catch (final Service.ServiceStartException e) {
        // A start failure is only logged, and the property keeps the value that was just set.
        ZELog.core.crit(ZEUtils.exceptionToString(e));
      }
    } else {
      mServiceSwitch.turnOff();
    }
  }
}
