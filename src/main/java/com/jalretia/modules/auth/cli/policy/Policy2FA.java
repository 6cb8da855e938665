/*
 * Defines the three two-factor policy levels, each tied to a fixed integer code used on the
 * command line. fromValue maps a code back to its constant, and getCommandExample lists every code
 * with its lowercased name for help and error text.
 */
package com.jalretia.modules.auth.cli.policy;

import java.util.StringJoiner;

public enum Policy2FA {
  NO_2FA(0),IP_2FA(1),DEVICE_2FA(2);

  private final int value;

  Policy2FA(final int value) {
    this.value = value;
  }

  /**
   * Scans the constants in declaration order and returns the first whose code matches. For
   * example, fromValue(2) returns DEVICE_2FA, while fromValue(5) throws with "0 (no_2fa) | 1
   * (ip_2fa) | 2 (device_2fa)" in the message.
   */
  public static Policy2FA fromValue(final int value) {
    for (final Policy2FA t : Policy2FA.values()) {
      if (t.value == value) {
        return t;
      }
    }
    throw new IllegalArgumentException(
      String.format("Unknown value %s for enum %s \nPossible values: %s ", value,
        Policy2FA.class.getSimpleName(), getCommandExample()));
  }

  public static String getCommandExample() {
    final StringJoiner example = new StringJoiner(" | ");
    for (final Policy2FA t : Policy2FA.values()) {
      // Each entry has the form "code (name)", and entries are joined by " | ".
      example.add(String.format("%d (%s)", t.getValue(), t.toString().toLowerCase()));
    }
    return example.toString();
  }

  public int getValue() {
    return this.value;
  }

}
