/*
 * Checks how ServiceSwitchAggregator starts and stops its child switches. It uses services that
 * record each start and stop in mEvents, or throw at start. The recorded order shows starts in the
 * given order and stops in reverse, a mandatory failure rolling back what already started, and an
 * optional failure reported while the module stays on. The last test uses a single
 * SimpleServiceSwitch whose condition refuses, so its service never starts.
 */
package com.jalretia.lib.switches;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceSwitchAggregatorTest
{
  /**
   * Shared by every service of one test; JUnit's default of one test-class instance per test
   * method gives each test a fresh list.
   */
  private final List<String> mEvents = new ArrayList<>();

  private Service service(String name, boolean fails)
  {
    return new Service()
    {
      @Override
      public void start() throws ServiceStartException
      {
        // A failing service throws before recording, so it never appears as started.
        if (fails)
        {
          throw new ServiceStartException(name + " broken");
        }
        mEvents.add("start " + name);
      }

      @Override
      public void stop()
      {
        mEvents.add("stop " + name);
      }
    };
  }

  @Test
  void modulesStartInOrderAndStopInReverse() throws Exception
  {
    ServiceSwitchAggregator module = new ServiceSwitchAggregator("module",
      new MandatoryServiceSwitch(new SimpleServiceSwitch("db", service("db", false))),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("cron", service("cron", false))));

    module.turnOn(new SwitchConditionNotification());
    assertTrue(module.isOn());
    module.turnOff();

    assertFalse(module.isOn());
    // cron stops before db, the reverse of the start order.
    assertEquals(List.of("start db", "start cron", "stop cron", "stop db"), mEvents);
  }

  @Test
  void aFailedMandatoryServiceStopsTheStartedOnesAndLeavesTheModuleOff()
  {
    ServiceSwitchAggregator module = new ServiceSwitchAggregator("module",
      new MandatoryServiceSwitch(new SimpleServiceSwitch("db", service("db", false))),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("http", service("http", true))));

    Service.ServiceStartException e = assertThrows(Service.ServiceStartException.class,
      () -> module.turnOn(new SwitchConditionNotification()));

    assertFalse(module.isOn());
    assertTrue(e.isMandatory());
    // db started and was then stopped because http, a mandatory switch, failed.
    assertEquals(List.of("start db", "stop db"), mEvents);
    // The failure names the switch that broke, not the module.
    assertEquals("http", e.getSubFailures().get(0).getServiceSwitch().name());
  }

  @Test
  void aFailedOptionalServiceIsReportedWhileTheModuleRuns()
  {
    ServiceSwitchAggregator module = new ServiceSwitchAggregator("module",
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("preview", service("preview", true))),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("db", service("db", false))));

    Service.UnnecessaryServiceStartException e = assertThrows(Service.UnnecessaryServiceStartException.class,
      () -> module.turnOn(new SwitchConditionNotification()));

    // Still on although turnOn threw: the unnecessary switch failing does not undo db.
    assertTrue(module.isOn());
    assertEquals("preview", e.getSubFailures().get(0).getServiceSwitch().name());
  }

  @Test
  void aRefusingConditionKeepsTheSwitchOffWithItsReason() throws Exception
  {
    // Both conditions must agree; the second refuses only the off-to-on change and writes its
    // reason into the notification it is given.
    SimpleServiceSwitch realTime = new SimpleServiceSwitch("realtime", new SwitchConditionAnd(
      new SwitchConditionAlwaysTrue(),
      new SwitchCondition()
      {
        @Override
        public boolean onToOff()
        {
          return true;
        }

        @Override
        public boolean offToOn(SwitchConditionNotification notification)
        {
          notification.setNotificationMessage("disabled on this server");
          return false;
        }
      }), service("realtime", false));
    SwitchConditionNotification notification = new SwitchConditionNotification();

    realTime.turnOn(notification);

    assertFalse(realTime.isOn());
    // The refusal comes before the service is touched, so nothing was recorded.
    assertTrue(mEvents.isEmpty());
    assertEquals("disabled on this server", notification.getNotificationMessage());
  }
}
