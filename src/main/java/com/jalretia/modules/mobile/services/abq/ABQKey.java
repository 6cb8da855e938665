/*
 * Identifies a device-status entry by device id plus an optional account id, with string form
 * "device" or "device/account". The parse methods turn that string, or a semicolon-separated list
 * of them, back into keys. equals and hashCode compare both parts, so keys work as map or set
 * members.
 */
package com.jalretia.modules.mobile.services.abq;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ABQKey
{

    private final String         deviceId;
    private final Optional<String> accountId;

    public static ABQKey fromDeviceId(String deviceId)
    {
        return new ABQKey(deviceId, Optional.empty());
    }

    public static ABQKey fromDeviceIdAndAccount(String deviceId, String account)
    {
        // Uses Optional.of, so a null account throws NullPointerException here; use fromDeviceId
        // when there is no account.
        return new ABQKey(deviceId, Optional.of(account));
    }

    public static List<ABQKey> parseStringKeys(String deviceId)
    {
        // Example: "a;b/x" gives two keys: device "a" with no account, and device "b" with account
        // "x". A trailing ";" adds no extra key, because split drops trailing empty strings.
        List<String> ids = (deviceId.contains(";")) ? Arrays.asList(deviceId.split(";")) : Arrays.asList(deviceId);

        return ids.stream().map(id -> parseStringKey(id)).collect(Collectors.toList());
    }

    public static ABQKey parseStringKey(String key)
    {
        // One part is a device-only key and two parts are device plus account. Example: "d1/acc/x"
        // has three parts and is rejected. "d1/" splits to just "d1" and parses as device-only.
        String[] parts = key.split("/");

        if (parts.length == 1)
        {
            return new ABQKey(parts[0], Optional.empty());
        }

        if (parts.length == 2)
        {
            return new ABQKey(parts[0], Optional.of(parts[1]));
        }

        throw new IllegalArgumentException(String.format("Invalid ABQ key %s", key));
    }

    public ABQKey(String deviceId, Optional<String> accountId)
    {
        this.deviceId = deviceId;
        this.accountId = accountId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public Optional<String> getAccountId()
    {
        return accountId;
    }

    public String getKeyString()
    {
        // Inverse of parseStringKey: device "d1" with account "acc" gives "d1/acc", and with no
        // account gives "d1".
        return deviceId + accountId.map(aId -> "/" + aId).orElse("");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        { return true; }
        if (o == null || getClass() != o.getClass())
        { return false; }
        ABQKey abqKey = (ABQKey) o;
        // The account is compared as an Optional, so a device-only key never equals a key for the
        // same device with an account.
        return deviceId.equals(abqKey.deviceId) && accountId.equals(abqKey.accountId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(deviceId, accountId);
    }
}
