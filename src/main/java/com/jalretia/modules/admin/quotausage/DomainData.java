/*
 * Holds eight per-domain quota counters as public long fields and offers three views of them: an
 * aligned text block for display, a JSONObject keyed by the FIELD_ constants, and a rebuild from
 * such an object. toJSON and fromJSON use the same eight keys, so an object written by one reads
 * back through the other with equal values. DomainsQuotaField maps accepted field names onto these
 * same keys, and the single-field exporters look values up in toJSON output by them, so the
 * constants must stay in step with both.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class DomainData
{
  /**
   * JSON keys for each counter; renaming one changes every exported file and stops fromJSON from
   * reading JSON written with the old key.
   */
  public static final String FIELD_TOT_ACCOUNTS            = "totAccountsOnDomain";
  public static final String FIELD_TOT_USED_SPACE          = "totUsedSpaceOnDomain";
  public static final String FIELD_SYSTEM_RESOURCES        = "systemResources";
  public static final String FIELD_CALENDAR_RESOURCES      = "calendarResources";
  public static final String FIELD_ACCOUNT_WITH_UNLIMITED_SPACE = "totAccountsWithUnlimitedSpace";
  public static final String FIELD_AVAILABLE_SPACE         = "totAvailableSpaceOnDomain";
  public static final String FIELD_USED_SPACE_BY_UNLIMITED_USERS = "totUsedSpaceOnDomainByUnlimitedUsers";
  public static final String FIELD_MAX_ACCOUNT             = "maxAccountsOnDomain";

  public long totAccountsOnDomain;
  public long totUsedSpaceOnDomain;
  public long systemResources;
  public long calendarResources;
  public long totAccountsWithUnlimitedSpace;
  public long totAvailableSpaceOnDomain;
  public long totUsedSpaceOnDomainByUnlimitedUsers;
  public long maxAccountsOnDomain;


  /**
   * Parameter order matches field order, and since all eight are long, two swapped arguments still
   * compile and silently land in the wrong counters.
   */
  public DomainData(
      long totAccountsOnDomain, long totUsedSpaceOnDomain, long systemResources, long calendarResources, long totAccountsWithUnlimitedSpace, long totAvailableSpaceOnDomain, long totUsedSpaceOnDomainByUnlimitedUsers, long maxAccountsOnDomain)
  {
    this.totAccountsOnDomain = totAccountsOnDomain;
    this.totUsedSpaceOnDomain = totUsedSpaceOnDomain;
    this.systemResources = systemResources;
    this.calendarResources = calendarResources;
    this.totAccountsWithUnlimitedSpace = totAccountsWithUnlimitedSpace;
    this.totAvailableSpaceOnDomain = totAvailableSpaceOnDomain;
    this.totUsedSpaceOnDomainByUnlimitedUsers = totUsedSpaceOnDomainByUnlimitedUsers;
    this.maxAccountsOnDomain = maxAccountsOnDomain;
  }

  /**
   * Leaves every counter at zero; fromJSON relies on this and then assigns all eight.
   */
  public DomainData()
  {

  }
  @Override
  public String toString()
  {
    // Labels are left-padded so each colon falls in column 33. The result is one right-aligned
    // "label: value" row per counter, each ending in a newline.
    StringBuilder builder = new StringBuilder();
    builder.append("          Tot accounts on domain: ").append(totAccountsOnDomain).append("\n");
    builder.append("        Tot used space on domain: ").append(totUsedSpaceOnDomain).append("\n");
    builder.append("               Tot sys resources: ").append(systemResources).append("\n");
    builder.append("     Tot cal resources on domain: ").append(calendarResources).append("\n");
    builder.append("   Accounts with unlimited space: ").append(totAccountsWithUnlimitedSpace).append("\n");
    builder.append("       Available space on domain: ").append(totAvailableSpaceOnDomain).append("\n");
    builder.append("Used space by unlimited accounts: ").append(totUsedSpaceOnDomainByUnlimitedUsers).append("\n");
    builder.append("          Max accounts on domain: ").append(maxAccountsOnDomain).append("\n");
    return builder.toString();
  }

  public JSONObject toJSON()
  {
    // Keys come from the FIELD_ constants, so the output has exactly the shape fromJSON reads.
    JSONObject json = new JSONObject();
    json.put(FIELD_TOT_ACCOUNTS, totAccountsOnDomain);
    json.put(FIELD_TOT_USED_SPACE, totUsedSpaceOnDomain);
    json.put(FIELD_SYSTEM_RESOURCES, systemResources);
    json.put(FIELD_CALENDAR_RESOURCES, calendarResources);
    json.put(FIELD_ACCOUNT_WITH_UNLIMITED_SPACE, totAccountsWithUnlimitedSpace);
    json.put(FIELD_AVAILABLE_SPACE, totAvailableSpaceOnDomain);
    json.put(FIELD_USED_SPACE_BY_UNLIMITED_USERS, totUsedSpaceOnDomainByUnlimitedUsers);
    json.put(FIELD_MAX_ACCOUNT, maxAccountsOnDomain);

    return json;
  }

  /**
   * Reads the eight keys with getLong. Any failure propagates as the declared JSONException, so a
   * caller never receives a partly filled object.
   */
  public static DomainData fromJSON(JSONObject json) throws JSONException
  {
    DomainData dd = new DomainData();
    dd.totAccountsOnDomain = json.getLong(FIELD_TOT_ACCOUNTS);
    dd.totUsedSpaceOnDomain = json.getLong(FIELD_TOT_USED_SPACE);
    dd.systemResources = json.getLong(FIELD_SYSTEM_RESOURCES);
    dd.calendarResources = json.getLong(FIELD_CALENDAR_RESOURCES);
    dd.totAccountsWithUnlimitedSpace = json.getLong(FIELD_ACCOUNT_WITH_UNLIMITED_SPACE);
    dd.totAvailableSpaceOnDomain = json.getLong(FIELD_AVAILABLE_SPACE);
    dd.totUsedSpaceOnDomainByUnlimitedUsers = json.getLong(FIELD_USED_SPACE_BY_UNLIMITED_USERS);
    dd.maxAccountsOnDomain = json.getLong(FIELD_MAX_ACCOUNT);
    return dd;
  }
}
