/*
 * Checks a password against a list of policies and returns the policies it fails, in the list's
 * order; an empty result means it failed none.
 */
package com.jalretia.modules.auth;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.policies.PasswordPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PasswordValidator {

  public List<PasswordPolicy> validate(String password, List<PasswordPolicy> policies) {
    List<PasswordPolicy> response = new ArrayList<>(0);
    // A null or empty policy list only logs a warning and returns an empty list, which the caller
    // cannot tell apart from a pass.
    if(CollectionUtils.isNotEmpty((policies))) {
      for(PasswordPolicy policy : policies ) {
        if(!policy.checkPasswordPolicy(password) )
          response.add(policy);
      }
    } else {
      ZELog.auth.warn("Password Validator has no policy");
    }
    return response;
  }

}
