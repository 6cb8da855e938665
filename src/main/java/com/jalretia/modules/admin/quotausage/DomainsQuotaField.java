/*
 * Resolves a caller-given field name, matched without regard to case, to the DomainData JSON key
 * that the single-domain exporter reads from each DomainData.toJSON result. Most accepted names
 * equal their key. The system and calendar resource names carry an "OnDomain" suffix that their
 * keys lack. An empty name is accepted and yields an empty key, and any other unknown name raises
 * QuotaFileFieldNotExists.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.Error.QuotaFileFieldNotExists;

public class DomainsQuotaField implements QuotaField
{
  public static final String TOT_ACCOUNTS = "totAccountsOnDomain";
  public static final String TOT_USED_SPACE = "totUsedSpaceOnDomain";
  /**
   * This accepted spelling differs from its key. For example, "SystemResourcesOnDomain" resolves
   * to "systemResources", while "systemResources" itself matches nothing and is rejected.
   */
  public static final String SYS_RESOURCES = "systemResourcesOnDomain";
  public static final String CALENDAR_RESOURCES = "calendarResourcesOnDomain";
  public static final String TOT_ACCOUNTS_WITH_UNLIMITED_SPACE = "totAccountsWithUnlimitedSpace";
  public static final String TOT_AVAILABLE_SPACE = "totAvailableSpaceOnDomain";
  public static final String TOT_USED_SPACE_BY_UNLIMITED_USER = "totUsedSpaceOnDomainByUnlimitedUsers";
  public static final String MAX_ACCOUNTS = "maxAccountsOnDomain";
  
  /**
   * Holds the resolved DomainData key, not the name as the caller wrote it.
   */
  private final String mField;
  
  public DomainsQuotaField(String fieldName)
    throws QuotaFileFieldNotExists
  {
    if( TOT_ACCOUNTS.equalsIgnoreCase(fieldName) )
    {
      mField = DomainData.FIELD_TOT_ACCOUNTS;
    }
    else if( TOT_USED_SPACE.equalsIgnoreCase(fieldName) )
    {
      mField = DomainData.FIELD_TOT_USED_SPACE;
    }
    else if( SYS_RESOURCES.equalsIgnoreCase(fieldName) )
    {
      mField = DomainData.FIELD_SYSTEM_RESOURCES;
    }
    else if( CALENDAR_RESOURCES.equalsIgnoreCase(fieldName) )
    {
      mField = DomainData.FIELD_CALENDAR_RESOURCES;
    }
    else if( TOT_ACCOUNTS_WITH_UNLIMITED_SPACE.equalsIgnoreCase(fieldName) )
    {
      mField = DomainData.FIELD_ACCOUNT_WITH_UNLIMITED_SPACE;
    }
    else if( TOT_AVAILABLE_SPACE.equalsIgnoreCase(fieldName) )
    {
      mField = DomainData.FIELD_AVAILABLE_SPACE;
    }
    else if( TOT_USED_SPACE_BY_UNLIMITED_USER.equalsIgnoreCase(fieldName))
    {
      mField = DomainData.FIELD_USED_SPACE_BY_UNLIMITED_USERS;
    }
    else if( MAX_ACCOUNTS.equalsIgnoreCase(fieldName))
    {
      mField = DomainData.FIELD_MAX_ACCOUNT;
    }
    else if( !fieldName.isEmpty() )
    {
      throw new QuotaFileFieldNotExists(fieldName, "domain");
    }
    else
    {
      // An empty name matches none of the branches above and is kept as an empty key instead of
      // raising an error.
      mField = "";
    }
    
  }
  
  public String getFieldName()
  {
    return mField;
  }
  
  
}
