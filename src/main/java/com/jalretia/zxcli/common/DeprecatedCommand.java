/*
 * Contract for commands that supply a short and an extended deprecation warning.
 */
package com.jalretia.zxcli.common;

public interface DeprecatedCommand {
    String isDeprecatedWarning();

    String isDeprecatedWarningExtended();
}
