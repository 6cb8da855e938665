/*
 * Lists the four ABQ operating modes and parses them from text without regard to case. fromString
 * throws for an unknown name, while fromStringSilent logs that error and returns Disabled.
 */
package com.jalretia.modules.mobile.abq;

import com.jalretia.lib.Error.InvalidValueForEnumError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Arrays;

public enum ABQMode {
    Permissive,
    Interactive,
    Strict,
    Disabled;

    public static ABQMode fromString(String mode) throws InvalidValueForEnumError {

        // Lowercasing lets "STRICT" or "Strict" map to Strict; a null mode throws
        // NullPointerException, which fromStringSilent does not catch.
        switch (mode.toLowerCase()){
            case "permissive": return Permissive;
            case "interactive": return Interactive;
            case "strict": return Strict;
            case "disabled": return Disabled;
            // The error message lists the accepted values as Arrays.toString renders them, for
            // example "[Permissive, Interactive, Strict, Disabled]".
            default: throw new InvalidValueForEnumError("ABQMode", Arrays.toString(ABQMode.values()));
        }
    }

    public static ABQMode fromStringSilent(String mode)
    {

        try
        {
            return fromString(mode);
        } catch(InvalidValueForEnumError invalidValueForEnumError)
        {
            ZELog.mobile.warn(ZEUtils.exceptionToString(invalidValueForEnumError));
        }

        //If in some unpredictable scenario the config is set to an invalid value, Disabled mode is selected
        return Disabled;
    }
}
