package com.jalretia.lib.switches;

/**
 * Interface to a switch. A switch can be in two states: on and off.
 *
 */
public interface ServiceSwitch {

  /**
   * Switch on.
   *
   * @param notification the domain describing the notification for any error that occurs when
   *                     trying to switch
   * @throws Service.UnnecessaryServiceStartException This exception should be triggered if a
   *         service start was started even if non mandatory services failed to start.
   * @throws Service.ServiceStartException This exception should be triggered if a service start
   *         was not completed.
   */
  void turnOn(final SwitchConditionNotification notification)
          throws Service.UnnecessaryServiceStartException, Service.ServiceStartException;

  /**
   * Switch off.
   */
  void turnOff();

  /**
   * Returns the current status of this switch instance.
   *
   * @return True if this service is turned on.
   */
  boolean isOn();

  /**
   * Indicates the possibility of switch on this service, in the current system ambient.
   *
   * @param notification the notification object
   * @return true if the service can be switched on, false otherwise
   */
  boolean couldTurnOn(final SwitchConditionNotification notification);

  /**
   * Indicates the possibility of switch off this service, in the current system ambient.
   *
   * @return true if the service can be switched off, false otherwise
   */
  boolean couldTurnOff();

  /**
   * Returns the name of this service.
   *
   * @return the service name
   */
  String name();
}
