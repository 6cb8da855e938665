package com.jalretia.lib.switches;

import com.jalretia.lib.AccountCounterCronService;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.utils.AccountCountProxy;

/**
 * Gates turning a module on by its account count against the license limit. Turning off is never
 * blocked.
 */
public class ModuleAccountsCountCondition implements SwitchCondition {

  private final AccountCountProxy accountCountProxy;
  private final AccountCounterCronService accountCounterCronService;
  private final ModuleName module;

  public ModuleAccountsCountCondition(final AccountCountProxy accountCountProxy,
          final AccountCounterCronService accountCounterCronService, final ModuleName module) {
    this.accountCountProxy = accountCountProxy;
    this.accountCounterCronService = accountCounterCronService;
    this.module = module;
  }

  /**
   * Indicate that the service associated with this switch can be turned off regardless of the
   * number of users in Account Service
   * @return boolean true
   */
  @Override
  public boolean onToOff() {
    return true;
  }

  /**
   * Indicate that the service associated with this switch can be turned on if there are not too
   * many users in account service compared to the license limit related to the switch module. <br>
   * If the number of users is below zero, it cannot be checked, so the periodical check is
   * postponed.<br>
   * Otherwise, if there are not too many users, a notification is sent when in the grace interval
   * and boolean true is returned.<br>
   * If there are too many users, boolean false is returned because it's not possible to turn on
   * service.
   *
   * @param conditionNotification notification message
   * @return boolean
   */
  @Override
  public boolean offToOn(final SwitchConditionNotification conditionNotification) {
    // A negative count means the number could not be read.
    int numberOfAccounts = accountCountProxy.get(module);

    if (numberOfAccounts >= 0) {
      // The message is set for every readable count, so it is present even when turning on is
      // allowed.
      conditionNotification.setNotificationMessage("too many accounts");
      if (accountCounterCronService.areThereTooManyAccounts()) {
        ZELog.core.crit(
                module.getCommercialName() + " users exceed license limit. "
                        + "Module cannot be started.");
        return false;
      } else {
        accountCounterCronService.sendNotificationIfInGraceInterval();
        return true;
      }
    } else {
      // An unknown count does not block the start; the periodic check is postponed instead.
      accountCounterCronService.postponeCheck();
      return true;
    }
  }
}
