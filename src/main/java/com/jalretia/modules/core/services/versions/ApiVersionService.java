/*
 * Each registered service publishes a record holding service, server, max and min in the cluster's
 * memory scope under apiversion.<service>.<hostname>. It also keeps a local Registration with its
 * callbacks and the last cluster range it saw. getServerRanges reads every live record of one
 * service, and getClusterRange intersects them. A listener installed in the constructor runs
 * checkClusterRanges whenever a memory-scope key with that prefix changes; it compares each
 * registration's new cluster range with the stored one to choose which callbacks to fire.
 * mRegistrations is a concurrent map shared by the registering threads and that listener.
 */
package com.jalretia.modules.core.services.versions;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.core.versioning.APIService;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Provisioning;

/**
 * Publishes to the cluster the API version range each server speaks for each service, and tells
 * the registered services when the range common to the cluster changes or becomes empty.
 */
@Singleton
public class ApiVersionService
{
  /**
   * The prefix shared by every record key; the change listener uses it to ignore unrelated cluster
   * keys.
   */
  private static final String sKEY_PREFIX = "apiversion.";

  public interface OnVersionChangeListener
  {
    void onVersionChange(APIService service, ServiceApiVersionRange clusterRange);
  }

  public interface OnVersionRangeValidListener
  {
    void onVersionRangeValid();
  }

  public interface OnVersionRangeInvalidListener
  {
    void onVersionRangeInvalid();
  }

  private static class Registration
  {
    final ServiceApiVersionRange        mLocalRange;
    final OnVersionChangeListener       mOnVersionChange;
    final OnVersionRangeValidListener   mOnRangeValid;
    final OnVersionRangeInvalidListener mOnRangeInvalid;
    /**
     * The cluster range last handed to the callbacks. It starts as the local range at
     * registration, and afterwards only checkClusterRanges writes it.
     */
    ServiceApiVersionRange              mClusterRange;

    Registration(
      ServiceApiVersionRange localRange,
      OnVersionChangeListener onVersionChange,
      OnVersionRangeValidListener onRangeValid,
      OnVersionRangeInvalidListener onRangeInvalid)
    {
      mLocalRange = localRange;
      mOnVersionChange = onVersionChange;
      mOnRangeValid = onRangeValid;
      mOnRangeInvalid = onRangeInvalid;
    }
  }

  private final ClusterServiceAccessor           mClusterServiceAccessor;
  private final Provisioning                     mProvisioning;
  private final Map<APIService, Registration>    mRegistrations = new ConcurrentHashMap<>();

  @Inject
  public ApiVersionService(ClusterServiceAccessor clusterServiceAccessor, Provisioning provisioning)
  {
    mClusterServiceAccessor = clusterServiceAccessor;
    mProvisioning = provisioning;
    // Returns checkClusterRanges as the action for a memory-scope change whose key starts with the
    // prefix, and null for any other change.
    mClusterServiceAccessor.addChangeListener((scope, key) -> {
      if (!ClusterServiceAccessor.MEMORY_SCOPE.equalsIgnoreCase(scope) || !key.startsWith(sKEY_PREFIX))
      {
        return null;
      }
      return this::checkClusterRanges;
    });
  }

  public void registerService(
    APIService service,
    int maxVersion,
    int minVersion,
    OnVersionChangeListener onVersionChange,
    OnVersionRangeValidListener onRangeValid,
    OnVersionRangeInvalidListener onRangeInvalid
  ) throws ClusterError, ServiceRegistrationException, ServiceAlreadyDeployedException
  {
    // The constructor takes max first and then min, the same order as this method's parameters.
    ServiceApiVersionRange localRange = new ServiceApiVersionRange(maxVersion, minVersion);
    if (!localRange.isValid())
    {
      throw new ServiceRegistrationException(
        "Invalid API version range " + localRange + " for service " + service.getName());
    }
    // Checked against the other servers' ranges before anything is stored, so an incompatible
    // range is never published.
    if (!isRangeValidForService(service, maxVersion, minVersion))
    {
      throw new ServiceRegistrationException(
        "API version range " + localRange + " of service " + service.getName() + " is not compatible with the cluster");
    }

    Registration registration = new Registration(localRange, onVersionChange, onRangeValid, onRangeInvalid);
    // putIfAbsent makes a second registration of the same service fail without replacing the
    // first.
    if (mRegistrations.putIfAbsent(service, registration) != null)
    {
      throw new ServiceAlreadyDeployedException("Service " + service.getName() + " is already deployed on this server");
    }

    Container value = new ContainerImpl();
    value.putString("service", service.getName());
    value.putString("server", localHostname());
    value.putLong("max", maxVersion);
    value.putLong("min", minVersion);
    try
    {
      // Because it starts from the local range, checkClusterRanges fires callbacks only once the
      // cluster range differs from it.
      registration.mClusterRange = localRange;
      mClusterServiceAccessor.set(ClusterServiceAccessor.MEMORY_SCOPE, key(service, localHostname()), value);
    }
    catch (ClusterError e)
    {
      // Rolled back so that a failed publish leaves no local registration and the service can
      // register again.
      mRegistrations.remove(service);
      throw e;
    }
    ZELog.core.info("Registered API versions " + localRange + " of service " + service.getName());
  }

  public void unregisterService(APIService service) throws ClusterError, ServiceDeletionException
  {
    // The local entry goes first, so checkClusterRanges stops calling this service's callbacks
    // even if the cluster delete throws.
    if (mRegistrations.remove(service) == null)
    {
      throw new ServiceDeletionException("Service " + service.getName() + " is not registered on this server");
    }
    mClusterServiceAccessor.delete(ClusterServiceAccessor.MEMORY_SCOPE, key(service, localHostname()));
  }

  /**
   * Whether the range has a version in common with the ranges the other servers published.
   */
  public boolean isRangeValidForService(APIService service, int maxVersion, int minVersion)
  {
    ServiceApiVersionRange range = new ServiceApiVersionRange(maxVersion, minVersion);
    String local = localHostname();
    // This server's own record is skipped, so the range is judged only against the others. For
    // example, 3..5 against published ranges 4..7 and 5..9 leaves 5..5, which is valid; with no
    // other servers, the range stays as given.
    for (Map.Entry<String, ServiceApiVersionRange> entry : getServerRanges(service).entrySet())
    {
      if (!entry.getKey().equalsIgnoreCase(local))
      {
        range = range.intersect(entry.getValue());
      }
    }
    return range.isValid();
  }

  /**
   * Whether the server published a range of the service that has a version in common with the
   * range of this server.
   */
  public boolean canCommunicateWithServerAndService(String serverHostname, APIService service)
  {
    // False when the server has no live record for the service, or when this server never
    // registered the service.
    Optional<ServiceApiVersionRange> remote = getServerRange(service, serverHostname);
    if (!remote.isPresent())
    {
      return false;
    }
    Registration registration = mRegistrations.get(service);
    if (registration == null)
    {
      return false;
    }
    return registration.mLocalRange.intersect(remote.get()).isValid();
  }

  public Optional<ServiceApiVersionRange> getServerRange(APIService service, String serverHostname)
  {
    // Records flagged as deleted, or lacking a value, count as absent.
    return mClusterServiceAccessor.getNullableValue(ClusterServiceAccessor.MEMORY_SCOPE, key(service, serverHostname))
      .filter(record -> !record.optBoolean("deleted", false) && record.has("value"))
      .map(record -> toRange((Container) record.get("value")));
  }

  /**
   * The range published by each server for the service, by server hostname.
   */
  public Map<String, ServiceApiVersionRange> getServerRanges(APIService service)
  {
    Map<String, ServiceApiVersionRange> ranges = new ConcurrentHashMap<>();
    // The trailing dot leaves the hostname as the rest of the key: for service mail, key
    // apiversion.mail.srv1 yields srv1.
    String prefix = sKEY_PREFIX + service.getName() + ".";
    Iterator<Pair<String, Container>> records = mClusterServiceAccessor.query(
      ClusterServiceAccessor.MEMORY_SCOPE,
      record -> record.optString("key", "").startsWith(prefix) && !record.optBoolean("deleted", false) && record.has("value")
    );
    while (records.hasNext())
    {
      Pair<String, Container> record = records.next();
      ranges.put(record.getKey().substring(prefix.length()), toRange((Container) record.getValue().get("value")));
    }
    return ranges;
  }

  /**
   * The versions every server that published a range of the service speaks; empty when none did.
   */
  public Optional<ServiceApiVersionRange> getClusterRange(APIService service)
  {
    ServiceApiVersionRange range = null;
    for (ServiceApiVersionRange serverRange : getServerRanges(service).values())
    {
      // Intersected one server at a time; the result can be an invalid range when two servers
      // share no version, for example 1..2 and 4..6.
      range = range == null ? serverRange : range.intersect(serverRange);
    }
    return Optional.ofNullable(range);
  }

  private void checkClusterRanges()
  {
    for (Map.Entry<APIService, Registration> entry : mRegistrations.entrySet())
    {
      Registration registration = entry.getValue();
      // With no published record, the local range is used, so it matches the initial stored range
      // and no callback fires.
      ServiceApiVersionRange current = getClusterRange(entry.getKey()).orElse(registration.mLocalRange);
      ServiceApiVersionRange previous = registration.mClusterRange;
      if (current.equals(previous))
      {
        continue;
      }
      registration.mClusterRange = current;
      if (!current.isValid())
      {
        ZELog.core.warn("API versions of service " + entry.getKey().getName() + " are not compatible within the cluster");
        // An invalid range fires only onVersionRangeInvalid, not onVersionChange.
        registration.mOnRangeInvalid.onVersionRangeInvalid();
        continue;
      }
      // Going from invalid back to valid fires onVersionRangeValid first, and then onVersionChange
      // with the new range.
      if (previous != null && !previous.isValid())
      {
        registration.mOnRangeValid.onVersionRangeValid();
      }
      registration.mOnVersionChange.onVersionChange(entry.getKey(), current);
    }
  }

  private static ServiceApiVersionRange toRange(Container value)
  {
    // Stored as longs and narrowed to int, with max before min as in the constructor.
    return new ServiceApiVersionRange((int) value.getLong("max"), (int) value.getLong("min"));
  }

  private String localHostname()
  {
    return mProvisioning.getLocalServer().getServerHostname();
  }

  private static String key(APIService service, String serverHostname)
  {
    return sKEY_PREFIX + service.getName() + "." + serverHostname;
  }
}
