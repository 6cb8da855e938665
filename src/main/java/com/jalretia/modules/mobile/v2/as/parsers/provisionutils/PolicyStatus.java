/*
 * Exposes the numeric wire code of a policy status value.
 */
package com.jalretia.modules.mobile.v2.as.parsers.provisionutils;

public interface PolicyStatus {
  int getCode();
}
