/*
 * Holds an account's access policy: whether the client IP may change, a set of trusted IP ranges
 * and a 2FA policy. Its Decoder reads these values from a Container and falls back to a default
 * for any missing key. Any failure during decoding is wrapped in a Try.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.auth.cli.policy.Policy2FA;

import java.util.HashSet;
import java.util.Set;

public class AuthorizationPolicy {
  private final boolean ipCanChange;
  private final Set<String> trustedIpRange;
  private final Policy2FA policy2FA;

  public AuthorizationPolicy(boolean ipCanChange,
                             Set<String> trustedIpRange,
                             Policy2FA policy2FA) {
    this.ipCanChange = ipCanChange;
    this.trustedIpRange = trustedIpRange;
    this.policy2FA = policy2FA;
  }

  public boolean ipCanChange() {
    return ipCanChange;
  }

  public Set<String> getTrustedIpRange() {
    return trustedIpRange;
  }

  public Policy2FA getPolicy2FA() {
    return policy2FA;
  }

  public static class Decoder implements com.jalretia.lib.Decoder<AuthorizationPolicy>{
    public static String IP_CAN_CHANGE = "ipCanChange";
    public static String TRUSTED_IP_RANGE = "trustedIpRange";
    public static String TRUSTED_DEVICE = "trustedDevice";
    /**
     * A missing ipCanChange key means the IP is allowed to change.
     */
    private static final boolean DFT_IP_CAN_CHANGE = true;


    private static Boolean getBoolean(Container container, String key, boolean dftValue) {
      return container.has(key) ? container.getBoolean(key) : dftValue;
    }

    @Override
    public Try<AuthorizationPolicy> decode(Container container) {
      return Try.of(
        () -> {
          final Boolean ipCanChange = getBoolean(container, IP_CAN_CHANGE, DFT_IP_CAN_CHANGE);
          // The 2FA policy is read as an int from the key trustedDevice and converted by
          // Policy2FA.fromValue; without that key it defaults to NO_2FA.
          final Policy2FA trustedDevice =
            container.has(TRUSTED_DEVICE) ? Policy2FA.fromValue(container.getInt(TRUSTED_DEVICE)) :
              Policy2FA.NO_2FA;
          // A fresh HashSet is always built, so the policy gets an empty set rather than null when
          // no range is given, and duplicate ranges collapse into one.
          final Set<String> trustedIpRange = new HashSet<>();
          if (container.has(TRUSTED_IP_RANGE)) {
            trustedIpRange.addAll(ZEUtils.toCollection(container.getListString(TRUSTED_IP_RANGE).iterator()));
          }

          return new AuthorizationPolicy(
            ipCanChange,
            trustedIpRange,
            trustedDevice);
        }
      );
    }
  }

}
