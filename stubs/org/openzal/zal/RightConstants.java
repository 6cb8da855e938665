/*
 * Stand-in for the host mail server's ZAL layer: RightConstants, the names of the rights that can
 * be granted.
 */
package org.openzal.zal;

public class RightConstants
{
  public static final String RT_addGroupAlias = "addGroupAlias";
  public static final String RT_addGroupMember = "addGroupMember";
  public static final String RT_adminLoginAs = "adminLoginAs";
  public static final String RT_configureQuota = "configureQuota";
  public static final String RT_createGroup = "createGroup";
  public static final String RT_deleteGroup = "deleteGroup";
  public static final String RT_domainAdminConsoleAccountsFeaturesTabRights = "domainAdminConsoleAccountsFeaturesTabRights";
  public static final String RT_domainAdminCosRights = "domainAdminCosRights";
  public static final String RT_domainAdminRights = "domainAdminRights";
  public static final String RT_domainAdminZimletRights = "domainAdminZimletRights";
  public static final String RT_getAccountInfo = "getAccountInfo";
  public static final String RT_getGroup = "getGroup";
  public static final String RT_getZimlet = "getZimlet";
  public static final String RT_listGroup = "listGroup";
  public static final String RT_listZimlet = "listZimlet";
  public static final String RT_loginAs = "loginAs";
  public static final String RT_modifyGroup = "modifyGroup";
  public static final String RT_removeGroupAlias = "removeGroupAlias";
  public static final String RT_removeGroupMember = "removeGroupMember";
  public static final String RT_renameGroup = "renameGroup";
  public static final String RT_sendAs = "sendAs";
  public static final String RT_sendAsDistList = "sendAsDistList";
  public static final String RT_setAdminSavedSearch = "setAdminSavedSearch";
  public static final String RT_viewAdminSavedSearch = "viewAdminSavedSearch";
}
