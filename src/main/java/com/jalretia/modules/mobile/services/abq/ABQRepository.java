/*
 * Keeps each device's access status in the cluster config map "ABQ", keyed by ABQKey text, with
 * optional account, device type, EAS version and user-agent fields. readDeviceStatus reads the
 * device-plus-account entry and falls back to the device-only entry in two cases: when the first
 * lookup fails, and when it reports Quarantined. The setters write a fresh container per call.
 * list filters entries by an optional status and a time value passed through to the query.
 */
package com.jalretia.modules.mobile.services.abq;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Either;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.DataStoreFactory;
import com.jalretia.modules.config.Predicate;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.services.abq.contracts.ABQStoreRepository;

import java.util.Iterator;
import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ABQRepository extends ABQStoreRepository
{

    public static final String           CONFIG_MAP   = "ABQ";
    /**
     * The setters write the status with name(), and the readers parse it with
     * DeviceStatus.fromString.
     */
    public static final String           STATUS = "status";
    public static final String           ACCOUNT      = "account";
    public static final String           DEVICE_TYPE  = "deviceType";
    public static final String           EAS_VERSION  = "easVersion";
    public static final String           USER_AGENT   = "userAgent";
    public static final String           VALUE        = "value";
    private final       ClusterServiceAccessor clusterServiceAccessor;

    @Inject
    public ABQRepository(
            DataStoreFactory dataStoreFactory,
            ClusterServiceAccessor clusterServiceAccessor
    )
    {
        super(CONFIG_MAP, dataStoreFactory, clusterServiceAccessor);
        this.clusterServiceAccessor = clusterServiceAccessor;
    }

    public Optional<DeviceStatus> readDeviceStatus(ABQKey key)
    {
        // A lookup that throws is captured here and becomes the left side of the Either below.
        Try<Container> containerTry = Try.of(() -> clusterServiceAccessor.getContainerValue(CONFIG_MAP, key.getKeyString()));

        Optional<DeviceStatus> status = Either.fromTry(containerTry)
                .leftMap(__ -> key.getAccountId()
                        .flatMap(___ -> readDeviceStatus(ABQKey.fromDeviceId(key.getDeviceId()))))
                .map(container -> Try.of(() -> DeviceStatus.fromString(container.getString(STATUS)))
                        .ifFailure((exception) -> ZELog.mobile.warn(ZEUtils.exceptionToString(exception)))
                        .toOptional()
                )
                .fold(Function.identity(), Function.identity());

        // For an account key, Quarantined defers to the device-only entry. Example: "dev/acc"
        // Quarantined with "dev" Allowed gives Allowed. If "dev" is absent the result is empty
        // rather than Quarantined.
        return status.flatMap(it -> {
            if (DeviceStatus.Quarantined.equals(it) && key.getAccountId().isPresent())
            {
                return readDeviceStatus(ABQKey.fromDeviceId(key.getDeviceId()));
            }
            return Optional.of(it);
        });
    }

    public Try<?> setDeviceStatus(ABQKey key, DeviceStatus deviceStatus)
    {
        Container container = new ContainerImpl();
        // The container written holds only the status field.
        container.putString(STATUS, deviceStatus.name());

        return Try.of(() -> {
            clusterServiceAccessor.set(CONFIG_MAP, key.getKeyString(), container);
            return true;
        });
    }

    public Try<?> setDeviceStatus(
            ABQKey key,
            String accountId,
            String deviceType,
            EasVersion easVersion,
            String userAgent,
            DeviceStatus status
    )
    {
        return Try.of(() -> {
            // Device id "0" is skipped: nothing is written, and the Try succeeds with false
            // instead of true.
            if (key.getDeviceId().equals("0"))
            {
                ZELog.mobile.info("Skipped device with ID 0 for user: " + accountId);
                return false;
            }
            Container container = new ContainerImpl();
            // Null or blank optional fields are left out of the container rather than stored
            // empty.
            if (StringUtils.isNotBlank(accountId))
            {
                container.putString(ACCOUNT, accountId);
            }
            if (StringUtils.isNotBlank(deviceType))
            {
                container.putString(DEVICE_TYPE, deviceType);
            }
            if (easVersion != null)
            {
                container.putString(EAS_VERSION, easVersion.toString());
            }
            if (StringUtils.isNotBlank(userAgent))
            {
                container.putString(USER_AGENT, userAgent);
            }
            // Status is written unconditionally, so it must not be null.
            container.putString(STATUS, status.name());
            clusterServiceAccessor.set(CONFIG_MAP, key.getKeyString(), container);
            return true;
        });
    }

    private Predicate<Container> buildPredicate(Optional<DeviceStatus> statusPredicate)
    {
        // Deleted entries never pass. With no status filter every other entry passes. With one,
        // entries whose status cannot be read are excluded.
        return event -> !event.optBoolean("deleted", false) && statusPredicate
                .map(it -> Try.of(() -> DeviceStatus.fromString(event.getContainer(VALUE).getString(STATUS)))
                        .map(it::equals)
                        .orElse(false))
                .orElse(true);
    }

    public Iterator<Pair<String, Container>> list(Optional<DeviceStatus> deviceStatus, Optional<Long> afterTime)
    {
        // An absent afterTime is passed to the query as 0.
        return clusterServiceAccessor
                .query(CONFIG_MAP, buildPredicate(deviceStatus), afterTime.orElse((long)0));
    }

    public Try<?> deleteDevice(ABQKey key)
    {
        return Try.of(() -> {
            clusterServiceAccessor.delete(CONFIG_MAP, key.getKeyString());
            return true;
        });
    }

    public Try<?> allowDevice(ABQKey key)
    {
        // Goes through the status-only setter, so only the status field is written.
        return setDeviceStatus(key, DeviceStatus.Allowed);
    }

    public Try<?> blockDevice(ABQKey key)
    {
        return setDeviceStatus(key, DeviceStatus.Blocked);
    }
}
