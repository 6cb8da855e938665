package com.jalretia.modules.auth.policies;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A rule a chosen password must satisfy, with the text that states it.
 */
public class PasswordPolicy {

  private final String description;
  private final Predicate<String> check;

  public PasswordPolicy(String description, Predicate<String> check) {
    this.description = description;
    this.check = check;
  }

  public String getDescription() {
    return description;
  }

  public boolean checkPasswordPolicy(String password) {
    return password != null && check.test(password);
  }

  /**
   * All the rules at once, stated one after the other.
   */
  public static PasswordPolicy and(List<PasswordPolicy> policies) {
    return new PasswordPolicy(
        policies.stream().map(PasswordPolicy::getDescription).collect(Collectors.joining(", ")),
        password -> policies.stream().allMatch(policy -> policy.checkPasswordPolicy(password)));
  }
}
