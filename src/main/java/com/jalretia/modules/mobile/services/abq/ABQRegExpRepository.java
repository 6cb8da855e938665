/*
 * Stores regular-expression device filters in the cluster config map "ADVANCEDABQ" and resolves a
 * device id to a DeviceStatus. Each entry keeps the encoded filter under "value" and may carry a
 * "deleted" flag; every query here skips flagged entries. Filters are keyed by the
 * ABQFilterDataKey text, so pattern plus domain identifies a filter. matchDeviceForStatus tries
 * the filters for the requested domain first and then the filters without a domain. Within each
 * group filters are tried by ascending priority, and the first pattern that matches the whole
 * device id decides the status.
 */
package com.jalretia.modules.mobile.services.abq;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.DataStoreFactory;
import com.jalretia.modules.config.Predicate;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.services.abq.ABQFilterData.ABQFilterDataDecoder;
import com.jalretia.modules.mobile.services.abq.ABQFilterData.ABQFilterDataEncoder;
import com.jalretia.modules.mobile.services.abq.ABQFilterData.ABQFilterDataKey;
import com.jalretia.modules.mobile.services.abq.contracts.ABQStoreRepository;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ABQRegExpRepository extends ABQStoreRepository
{

    public static final String CONFIG_MAP = "ADVANCEDABQ";
    /**
     * Field of each stored entry that holds the container produced by the encoder.
     */
    public static final String VALUE      = "value";

    private final ClusterServiceAccessor         clusterServiceAccessor;
    private final ABQFilterDataEncoder abqFilterDataEncoder;
    private final ABQFilterDataDecoder abqFilterDataDecoder;

    @Inject
    public ABQRegExpRepository(
            DataStoreFactory dataStoreFactory,
            ClusterServiceAccessor clusterServiceAccessor,
            ABQFilterDataEncoder abqFilterDataEncoder,
            ABQFilterDataDecoder abqFilterDataDecoder
    )
    {
        super(CONFIG_MAP, dataStoreFactory, clusterServiceAccessor);

        this.clusterServiceAccessor = clusterServiceAccessor;
        this.abqFilterDataEncoder = abqFilterDataEncoder;
        this.abqFilterDataDecoder = abqFilterDataDecoder;
    }

    public Try<?> deleteFilter(ABQFilterDataKey abqFilterDataKey)
    {
        return Try.of(() -> {
            // Deletes by key text, which must be built from the same pattern and domain as
            // computeKey to reach the entry added by addFilter.
            clusterServiceAccessor.delete(CONFIG_MAP, abqFilterDataKey.toString());
            return true;
        });
    }

    public Try<?> addFilter(ABQFilterData abqFilterData)
    {
        return Try.of(() -> {
            // The key comes from the pattern text and domain, so the same pattern in the same
            // domain is always written under the same key.
            clusterServiceAccessor
                    .set(CONFIG_MAP, abqFilterData.computeKey().toString(), abqFilterDataEncoder.encode(abqFilterData));
            return true;
        });
    }

    /**
     * True when a filter with different pattern text in the same domain scope already holds this
     * priority. An entry with the same pattern is the one being replaced, so it does not count.
     * Entries that fail to decode, and deleted ones, never count.
     */
    public boolean isPriorityAlreadyInUse(Pattern pattern, Optional<String> domainId, long priority)
    {

        // The query yields an entry for each conflicting filter, and hasNext reports whether there
        // is at least one. Example: a stored "^a" with no domain and priority 5 makes a check of
        // "^b", no domain, priority 5 return true. A check of "^a" returns false, because the same
        // pattern does not count.
        return clusterServiceAccessor.query(CONFIG_MAP,
                event -> !event.optBoolean("deleted", false) && abqFilterDataDecoder.decode(event.getContainer(VALUE)).map(abqFilterData -> {
                    if (abqFilterData.priority.equals(priority))
                    {
                        return !(abqFilterData.pattern.pattern()
                                .equals(pattern.pattern())) && domainId.equals(abqFilterData.domainId);
                    }
                    return false;
                }).orElse(false)
        ).hasNext();
    }

    public Try<?> getFilter(ABQFilterDataKey abqFilterDataKey)
    {
        return Try.of(() -> {
            clusterServiceAccessor.get(CONFIG_MAP, abqFilterDataKey.toString(), false);
            return true;
        });
    }

    /**
     * An empty domain selects only filters without a domain, not every filter.
     */
    public Iterator<Pair<String, Container>> list(Optional<String> domainId)
    {
        return clusterServiceAccessor.query(CONFIG_MAP, buildPredicate(domainId));
    }

    public Optional<DeviceStatus> matchDeviceForStatus(String deviceId, String domainId)
    {
        // Entries that fail to decode are already rejected by the predicate, so getOrThrow here
        // does not trip on them. Filters are sorted ascending, so a lower priority number is tried
        // first.
        final List<ABQFilterData> regexForDomain = ZEUtils.toStream(clusterServiceAccessor.query(
                CONFIG_MAP,
                buildPredicate(Optional.ofNullable(domainId))
        )).map(it -> abqFilterDataDecoder.decode(it.getRight().getContainer(VALUE)).getOrThrow())
                .sorted(Comparator.comparingLong(o -> o.priority))
                .collect(Collectors.toList());

        // Filters without a domain are appended after the domain filters and sorted on their own.
        // Any domain filter therefore wins over a global one. Example: a domain filter with
        // priority 10 is tried before a global filter with priority 1. When the domain is null the
        // first query already selected the global filters, so nothing is appended.
        if (domainId != null)
        {
            regexForDomain.addAll(ZEUtils.toStream(
                    clusterServiceAccessor.query(
                            CONFIG_MAP,
                            buildPredicate(Optional.empty())
                    )).map(it -> abqFilterDataDecoder.decode(it.getRight().getContainer(VALUE)).getOrThrow())
                    .sorted(Comparator.comparingLong(o -> o.priority))
                    .collect(Collectors.toList()));
        }

        // matches requires the whole device id to fit the pattern. The first matching filter
        // decides the status, and the result is empty if none match.
        return regexForDomain.stream()
                .filter(it -> it.pattern.matcher(deviceId).matches())
                .findFirst()
                .map(data -> data.deviceStatus);
    }

    private Predicate<Container> buildPredicate(Optional<String> domainId)
    {
        // No domain is turned into "", which selects filters that have no domain of their own.
        // Deleted filters are left out.
        return event -> !event.optBoolean("deleted", false) && domainId
                .map(dId -> matchPattern(event, dId))
                .orElseGet(() -> matchPattern(event, ""));
    }

    /**
     * Both domains are trimmed before comparing, so a stored " d1 " matches "d1", and a stored
     * blank domain also matches the no-domain query. A filter without a domain matches only a
     * blank requested domain. A payload that fails to decode is logged and treated as no match.
     */
    private boolean matchPattern(Container event, String domainId)
    {
        return abqFilterDataDecoder.decode(event.getContainer(VALUE))
                .map(payload -> payload.domainId
                        .map(it -> it.trim().equals(domainId.trim()))
                        .orElseGet(() -> StringUtils.isAllBlank(domainId))
                ).getOrElse(err -> {
                            ZELog.mobile.warn("Error decoding ABQ RegExp payload: \n "
                                    + ZEUtils.exceptionToString(err));
                            return false;
                        }
                );
    }
}
