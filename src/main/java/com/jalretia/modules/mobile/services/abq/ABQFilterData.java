/*
 * Holds one regular-expression device filter: a pattern, an optional domain scope, a priority and
 * the device status to apply on a match. computeKey builds the storage key from the pattern text
 * and the domain. The nested encoder and decoder convert a filter to and from a Container with
 * pattern, domain, priority and status fields. The domain field is written only when a domain is
 * present. On decode it is read only if present, so an absent domain survives a round trip as
 * empty.
 */
package com.jalretia.modules.mobile.services.abq;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Decoder;
import com.jalretia.lib.Encoder;
import com.jalretia.lib.Try;
import com.jalretia.modules.mobile.abq.DeviceStatus;

import java.util.Optional;
import java.util.regex.Pattern;

public class ABQFilterData
{

    /**
     * Field names inside the encoded container; the decoder reads the same names the encoder
     * writes.
     */
    public static final String PATTERN = "pattern";
    public static final String DOMAIN = "domain";
    public static final String PRIORITY = "priority";
    public static final String STATUS = "status";

    final Pattern      pattern;
    final Optional<String> domainId;
    /**
     * Boxed Long; compare it with equals, as the priority check in the repository does, not with
     * ==.
     */
    final Long             priority;

    final DeviceStatus deviceStatus;

    public ABQFilterData(Pattern pattern, long priority, DeviceStatus deviceStatus)
    {
        this(pattern, Optional.empty(), priority, deviceStatus);
    }

    public ABQFilterData(Pattern pattern, String domainId, long priority, DeviceStatus deviceStatus)
    {
        // A null domain becomes empty, so null and no domain are treated the same.
        this(pattern, Optional.ofNullable(domainId), priority, deviceStatus);
    }

    public ABQFilterData(Pattern pattern, Optional<String> domainId, long priority, DeviceStatus deviceStatus)
    {
        this.pattern = pattern;
        this.domainId = domainId;
        this.priority = priority;
        this.deviceStatus = deviceStatus;
    }

    public ABQFilterDataKey computeKey()
    {
        return new ABQFilterDataKey(pattern.pattern(), domainId.orElse(null));
    }

    public Optional<String> getDomainId()
    {
        return domainId;
    }

    public Long getPriority()
    {
        return priority;
    }

    public Pattern getPattern()
    {
        return pattern;
    }

    public DeviceStatus getDeviceStatus()
    {
        return deviceStatus;
    }

    /**
     * Key whose toString is the entry key under which a filter is stored and deleted.
     */
    public static class ABQFilterDataKey
    {

        private final String         pattern;
        private final Optional<String> domain;


        public ABQFilterDataKey(String pattern)
        {
            this(pattern, Optional.empty());
        }

        public ABQFilterDataKey(String pattern, String domain)
        {
            this(pattern, Optional.ofNullable(domain));
        }

        public ABQFilterDataKey(String pattern, Optional<String> domain)
        {
            this.pattern = pattern;
            this.domain = domain;
        }

        public String toString()
        {
            // A slash separates the pattern from the domain, and the slash is omitted when there
            // is no domain.
            return pattern + domain.map(it -> "/" + it).orElse("");
        }
    }

    public static class ABQFilterDataEncoder implements Encoder<ABQFilterData>
    {

        @Override
        public Container encode(ABQFilterData object)
        {
            ContainerImpl container = new ContainerImpl();

            container.putString(PATTERN, object.pattern.pattern());
            object.domainId.ifPresent(it -> container.putString(DOMAIN, it));
            container.putLong(PRIORITY, object.priority);
            // Status is written with toString and read back with DeviceStatus.fromString, so the
            // two must stay compatible.
            container.putString(STATUS, object.deviceStatus.toString());

            return container;
        }
    }

    public static class ABQFilterDataDecoder implements Decoder<ABQFilterData>
    {

        @Override
        public Try<ABQFilterData> decode(Container object)
        {
            // A bad regular expression, a missing pattern, priority or status field, or an unknown
            // status comes back as a failed Try rather than a thrown exception.
            return Try.of(() -> new ABQFilterData(
                    Pattern.compile(object.getString(PATTERN)),
                    (object.has(DOMAIN)) ? object.getString(DOMAIN) : null,
                    object.getLong(PRIORITY),
                    DeviceStatus.fromString(object.getString(STATUS))
            ));
        }
    }
}
