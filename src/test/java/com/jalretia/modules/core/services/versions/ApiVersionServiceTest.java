/*
 * Checks how ApiVersionService registers a service's API version range and derives the range the
 * whole cluster can use. Each test builds a Guice injector and takes both the service and a
 * ClusterServiceAccessor from it. The publish helper writes another server's range into the
 * accessor's memory scope. The tests rely on the service reading those values when it checks
 * ranges and callbacks.
 */
package com.jalretia.modules.core.services.versions;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigObjectAccessorImpl;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.config.ConfigListenerManagerStandard;
import com.jalretia.modules.core.versioning.APIService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiVersionServiceTest
{
  /**
   * The bindings map the interfaces the service depends on to their standard implementations;
   * every other class is created by Guice's just-in-time binding.
   */
  private final Injector mInjector = Guice.createInjector(new AbstractModule()
  {
    @Override
    protected void configure()
    {
      bind(Provisioning.class).to(ProvisioningImp.class);
      bind(Clock.class).to(ActualClock.class);
      bind(ConfigObjectAccessor.class).to(ConfigObjectAccessorImpl.class);
      bind(ConfigListenerManager.class).to(ConfigListenerManagerStandard.class);
    }
  });
  private final ApiVersionService      mService = mInjector.getInstance(ApiVersionService.class);
  private final ClusterServiceAccessor mCluster = mInjector.getInstance(ClusterServiceAccessor.class);
  /**
   * The local server's hostname is the name the service is expected to recognise for its own
   * registration.
   */
  private final String                 mLocal = mInjector.getInstance(Provisioning.class).getLocalServer().getServerHostname();

  /**
   * Publishes a drive range for another server under the key "apiversion.drive.<server>", with
   * "max" and "min" as longs, in the same order as registerService's arguments.
   */
  private void publish(String server, int max, int min) throws Exception
  {
    Container range = new ContainerImpl();
    range.putLong("max", max);
    range.putLong("min", min);
    mCluster.set(ClusterServiceAccessor.MEMORY_SCOPE, "apiversion.drive." + server, range);
  }

  @Test
  void aServiceIsRegisteredOnceAndUnregisteredOnce() throws Exception
  {
    // Registers DRIVE with max 10 and min 7; the three lambdas are callbacks that these assertions
    // do not use.
    mService.registerService(APIService.DRIVE, 10, 7, (s, r) -> {}, () -> {}, () -> {});
    assertTrue(mService.canCommunicateWithServerAndService(mLocal, APIService.DRIVE));
    // With no other server published, the cluster range is the local range itself, 10 to 7.
    assertEquals(new ServiceApiVersionRange(10, 7), mService.getClusterRange(APIService.DRIVE).get());
    assertThrows(ServiceAlreadyDeployedException.class,
      () -> mService.registerService(APIService.DRIVE, 10, 7, (s, r) -> {}, () -> {}, () -> {}));

    mService.unregisterService(APIService.DRIVE);
    assertFalse(mService.canCommunicateWithServerAndService(mLocal, APIService.DRIVE));
    // A second unregister of a service that is no longer registered is rejected, just as a second
    // register was.
    assertThrows(ServiceDeletionException.class, () -> mService.unregisterService(APIService.DRIVE));
  }

  @Test
  void theClusterRangeIsWhatEveryServerSpeaks() throws Exception
  {
    publish("old.example.com", 7, 5);
    // The other server speaks 5 to 7, which has no version in common with 8 to 10, so that range
    // is refused and registration fails.
    assertFalse(mService.isRangeValidForService(APIService.DRIVE, 10, 8));
    assertThrows(ServiceRegistrationException.class,
      () -> mService.registerService(APIService.DRIVE, 10, 8, (s, r) -> {}, () -> {}, () -> {}));

    AtomicInteger invalid = new AtomicInteger();
    mService.registerService(APIService.DRIVE, 10, 7, (s, r) -> {}, () -> {}, invalid::incrementAndGet);
    // With the local range 7 to 10, the only version both servers share is 7, so the cluster range
    // narrows to (7, 7).
    assertEquals(new ServiceApiVersionRange(7, 7), mService.getClusterRange(APIService.DRIVE).get());
    assertTrue(mService.canCommunicateWithServerAndService("old.example.com", APIService.DRIVE));

    // Republishing the other server as 5 to 6 drops version 7, so the last callback runs once and
    // the service stops talking to that server.
    publish("old.example.com", 6, 5);
    assertEquals(1, invalid.get());
    assertFalse(mService.canCommunicateWithServerAndService("old.example.com", APIService.DRIVE));
  }
}
