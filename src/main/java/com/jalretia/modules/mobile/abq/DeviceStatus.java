/*
 * Lists the three states a device can have, with a parser that matches names regardless of case.
 */
package com.jalretia.modules.mobile.abq;

import com.jalretia.lib.Error.InvalidValueForEnumError;

import java.util.Arrays;

import javax.annotation.Nullable;

public enum DeviceStatus {
    Allowed,
    Blocked,
    Quarantined;

    @Nullable
    public static DeviceStatus fromString(String status) throws InvalidValueForEnumError {

        // Matching is done on the lowercased text, so "BLOCKED" gives Blocked; any other text
        // throws InvalidValueForEnumError.
        switch (status.toLowerCase()){
            case "allowed": return Allowed;
            case "blocked": return Blocked;
            case "quarantined": return Quarantined;
            default: throw new InvalidValueForEnumError("device status", Arrays.toString(DeviceStatus.values()));
        }
    }
}
