/*
 * Turns on the module switch of a ServiceSwitchProvider and turns any failure into a log line and
 * an admin notification. Subclasses only supply the provider through injection. start() asks the
 * provider for its switch and module name at each call. ServiceFailureNotificationBuilder formats
 * both outputs: the log text with exception traces (true) and the notification without them
 * (false).
 */
package com.jalretia.lib.switches;

import com.jalretia.lib.ZESimpleNotification;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.ZENotifier;

/**
 * Start the module switch of the associated {@link ServiceSwitchProvider}. Failures are logged
 * and sent as admin notifications.
 */
public class ModuleStarter {

  private final ZENotifier mNotifier;
  private final ServiceSwitchProvider mServiceSwitchProvider;

  public ModuleStarter(
      final ZENotifier notifier,
      final ServiceSwitchProvider serviceSwitchProvider) {
    mNotifier = notifier;
    mServiceSwitchProvider = serviceSwitchProvider;
  }

  /**
   * Start the module {@link ServiceSwitch}.
   */
  public void start() {
    final SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
    try {
      // A new notification object is passed in for each start, and its contents are not read back
      // here.
      mServiceSwitchProvider.getModuleSwitch().turnOn(conditionNotification);
    } catch (final Service.UnnecessaryServiceStartException e) {
      // The notification is titled with the module's commercial name, not the switch name, and
      // leaves out exception traces.
      final ZESimpleNotification notification = new ServiceFailureNotificationBuilder(e, false,
              mServiceSwitchProvider.getModuleName().getCommercialName()).buildNotification();

      final String logMsg = "Unable to start the whole service: "
              + new ServiceFailureNotificationBuilder(e, true).buildText();
      ZELog.core.warn(logMsg);

      mNotifier.notify(notification, false);
    } catch (final Service.ServiceStartException e) {
      final ZESimpleNotification notification = new ServiceFailureNotificationBuilder(e, false,
              mServiceSwitchProvider.getModuleName().getCommercialName()).buildNotification();

      final String logMsg = "Cannot start the service: "
              + new ServiceFailureNotificationBuilder(e, true).buildText();
      ZELog.core.warn(logMsg);

      mNotifier.notify(notification, false);
    } catch (final Throwable t) {
      final Service.ServiceStartException startException =
              new Service.ServiceStartException(t.getMessage(), t);

      startException.populate(mServiceSwitchProvider.getModuleSwitch());

      final String logMsg = "Cannot start the service: "
              + new ServiceFailureNotificationBuilder(startException, true).buildText();
      ZELog.core.crit(logMsg);

      final ZESimpleNotification notification = new ServiceFailureNotificationBuilder(
              startException, false, mServiceSwitchProvider.getModuleName().getCommercialName())
              .buildNotification();
      mNotifier.notify(notification, false);
    }
  }
}
