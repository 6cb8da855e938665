/*
 * Exposes the name of one quota field as a string.
 */
package com.jalretia.modules.admin.quotausage;

public interface QuotaField
{
  public String getFieldName();
}
