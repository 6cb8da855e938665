/*
 * Reads five numeric attributes from a domain into a PasswordPolicyOptions, which turns each
 * positive minimum into a PasswordPolicy holding a readable description and a character-counting
 * check. The resulting list can be combined with PasswordPolicy.and to test a password against all
 * of the rules at once. A domain with none of the attributes set gives an empty list.
 */
package com.jalretia.modules.auth.policies;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.openzal.zal.Domain;
import org.openzal.zal.ProvisioningImp;

/**
 * The password rules of a domain, from the host's password policy attributes of the domain: the
 * least length and the least number of upper case, lower case, numeric and punctuation
 * characters. An attribute not set asks for nothing.
 */
public class PasswordPolicyProvider {

  public PasswordPolicyOptions getPolicyOptions(Domain domain) {
    return new PasswordPolicyOptions(
        minimum(domain, ProvisioningImp.A_zimbraPasswordMinLength),
        minimum(domain, ProvisioningImp.A_zimbraPasswordMinUpperCaseChars),
        minimum(domain, ProvisioningImp.A_zimbraPasswordMinLowerCaseChars),
        minimum(domain, ProvisioningImp.A_zimbraPasswordMinNumericChars),
        minimum(domain, ProvisioningImp.A_zimbraPasswordMinPunctuationChars)
    );
  }

  private static int minimum(Domain domain, String attribute) {
    // A missing attribute reads as "0", and NumberUtils.toInt also gives 0 for text it cannot
    // parse. Either case disables the rule: a minimum length of "abc" gives 0 and no length
    // policy.
    return NumberUtils.toInt(domain.getAttr(attribute, "0"), 0);
  }

  public static class PasswordPolicyOptions {

    private final int minLength;
    private final int minUpperCase;
    private final int minLowerCase;
    private final int minNumeric;
    private final int minPunctuation;

    public PasswordPolicyOptions(int minLength, int minUpperCase, int minLowerCase, int minNumeric,
        int minPunctuation) {
      this.minLength = minLength;
      this.minUpperCase = minUpperCase;
      this.minLowerCase = minLowerCase;
      this.minNumeric = minNumeric;
      this.minPunctuation = minPunctuation;
    }

    /**
     * Counts the chars of the password that match the given kind: "aB3!" with
     * Character::isUpperCase gives 1.
     */
    private static long count(String password, java.util.function.IntPredicate kind) {
      return password.chars().filter(kind).count();
    }

    /**
     * One policy per rule that asks for something.
     */
    public List<PasswordPolicy> createPolicies() {
      final List<PasswordPolicy> policies = new ArrayList<>();
      // Zero or negative minimums add no policy. The description carries the number, e.g. a
      // minimum of 8 gives "at least 8 characters".
      if (minLength > 0) {
        policies.add(new PasswordPolicy("at least " + minLength + " characters",
            password -> password.length() >= minLength));
      }
      if (minUpperCase > 0) {
        policies.add(new PasswordPolicy("at least " + minUpperCase + " upper case characters",
            password -> count(password, Character::isUpperCase) >= minUpperCase));
      }
      if (minLowerCase > 0) {
        policies.add(new PasswordPolicy("at least " + minLowerCase + " lower case characters",
            password -> count(password, Character::isLowerCase) >= minLowerCase));
      }
      if (minNumeric > 0) {
        policies.add(new PasswordPolicy("at least " + minNumeric + " numeric characters",
            password -> count(password, Character::isDigit) >= minNumeric));
      }
      // Punctuation is anything that is neither a letter, a digit nor whitespace: "ab c!?" has 2,
      // the "!" and the "?".
      if (minPunctuation > 0) {
        policies.add(new PasswordPolicy("at least " + minPunctuation + " punctuation characters",
            password -> count(password, c -> !Character.isLetterOrDigit(c) && !Character.isWhitespace(c))
                >= minPunctuation));
      }
      return policies;
    }
  }
}
