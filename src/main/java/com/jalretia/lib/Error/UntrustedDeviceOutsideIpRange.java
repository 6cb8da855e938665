/*
 * ERROR-severity error for a device outside the allowed IP range; an absent IP becomes "<no ip>",
 * a null or empty range becomes "<no ip-range>", and otherwise the range is joined as "[a, b]".
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class UntrustedDeviceOutsideIpRange extends ZxError {

    public UntrustedDeviceOutsideIpRange(Optional<String> ip, Set<String> ipRange) {
        super(SeverityLevel.ERROR, ErrorCodes.UNTRUSTED_DEVICE_OUTSIDE_IP_RANGE);
        setDetail("ip",ip.orElse("<no ip>"));
        setDetail("ip_range", CollectionUtils.isNotEmpty(ipRange) ? "["+String.join(", ",ipRange)+"]" : "<no ip-range>");
    }

}
