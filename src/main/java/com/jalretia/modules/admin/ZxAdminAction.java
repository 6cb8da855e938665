/*
 * Holds one administrative action as a value object: who performed it, the action name, whether it
 * succeeded, the client address, a timestamp and a map of extra string details. The string
 * constants hold action names, but nothing here checks the action field against them. The short
 * constructor starts with an empty, mutable map, while the JSON creator keeps whatever map it is
 * given. Jackson writes instances through ZxAdminActionSerializer and reads them back through the
 * annotated constructor, and both sides use the keys admin, action, outcome, clientip, timestamp
 * and info.
 */
package com.jalretia.modules.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON output goes through the custom serializer instead of Jackson's field discovery, which is
 * why the keys differ from the field names (for example, mAdmin is written as admin).
 */
@JsonSerialize(using = ZxAdminActionSerializer.class)
public class ZxAdminAction implements Serializable {

  /**
   * Action name values; the constructors accept any string, so these names are available to
   * callers but are not enforced.
   */
  public static final String AUTH = "Auth";
  public static final String CREATE_ACCOUNT = "CreateAccount";
  public static final String DELEGATE_AUTH = "DelegateAuth";
  public static final String MODIFY_ACCOUNT = "ModifyAccount";
  public static final String DELETE_ACCOUNT = "DeleteAccount";
  public static final String SET_PASSWORD = "SetPassword";
  public static final String ADD_ACCOUNT_ALIAS = "AddAccountAlias";
  public static final String REMOVE_ACCOUNT_ALIAS = "RemoveAccountAlias";
  public static final String RENAME_ACCOUNT = "RenameAccountAlias";
  public static final String CREATE_DOMAIN = "CreateDomain";
  public static final String MODIFY_DOMAIN = "ModifyDomain";
  public static final String DELETE_DOMAIN = "DeleteDomain";
  public static final String CREATE_COS = "CreateCos";
  public static final String COPY_COS = "CopyCos";
  public static final String MODIFY_COS = "ModifyCos";
  public static final String DELETE_COS = "DeleteCos";
  public static final String RENAME_COS = "RenameCos";
  public static final String CREATE_DISTRIBUTION_LIST = "CreateDistributionList";
  public static final String ADD_DISTRIBUTION_LIST_MEMBER = "AddDistributionListMember";
  public static final String REMOVE_DISTRIBUTION_LIST_MEMBER = "RemoveDistributionListMember";
  public static final String MODIFY_DISTRIBUTION_LIST = "ModifyDistributionList";
  public static final String DELETE_DISTRIBUTION_LIST = "DeleteDistributionList";
  public static final String ADD_DISTRIBUTION_LIST_ALIAS = "AddDistributionList";
  public static final String REMOVE_DISTRIBUTION_LIST_ALIAS = "RemoveDistributionList";
  public static final String RENAME_DISTRIBUTION_LIST = "RenameDistributionList";
  public static final String CREATE_SERVER = "CreateServer";
  public static final String MODIFY_CONFIG = "ModifyConfig";
  public static final String MODIFY_CALENDAR_RESOURCE = "ModifyCalendarResource";
  public static final String MODIFY_DATA_SOURCE = "ModifyDataSource";
  public static final String ADD_ACCOUNT_LOGGER = "AddAccountLogger";
  public static final String CREATE_ZIMLET = "CreateZimlet";
  public static final String CONFIGURE_ZIMLET = "ConfigureZimlet";
  public static final String DELETE_DATA_SOURCE = "DeleteDataSource";
  public static final String CREATE_DATA_SOURCE = "CreateDataSource";
  public static final String DELETE_CALENDAR_RESOURCE = "DeleteCalendarResource";
  public static final String CREATE_CALENDAR_RESOURCE = "CreateCalendarResource";
  public static final String CREATE_SYSTEM_RETENTION_POLICY = "CreateSystemRetentionPolicy";
  public static final String CREATE_VOLUME = "CreateVolume";
  public static final String DELETE_SYSTEM_RETENTION_POLICY = "DeleteSystemRetentionPolicy";
  public static final String DELETE_VOLUME = "DeleteVolume";
  public static final String DELETE_ZIMLET = "DeleteZimlet";
  public static final String DEPLOY_ZIMLET = "DeployZimlet";
  public static final String GRANT_RIGHT = "GrantRight";
  public static final String MODIFY_DELEGATED_ADMIN_CONSTRAINTS = "ModifyDelegatedAdminConstraints";
  public static final String MODIFY_SYSTEM_RETENTION_POLICY = "ModifySystemRetentionPolicy";
  public static final String MODIFY_VOLUME = "ModifyVolume";
  public static final String MODIFY_ZIMLET = "ModifyZimlet";
  public static final String REMOVE_ACCOUNT_LOGGER = "RemoveAccountLogger";
  public static final String RENAME_CALENDAR_RESOURCE = "RenameCalendarResource";
  public static final String REVOKE_RIGHT = "RevokeRight";
  public static final String SET_CURRENT_VOLUME = "SetCurrentVolume";
  public static final String UNDEPLOY_ZIMLET = "UndeployZimlet";
  public static final String RESET_ALL_LOGGERS = "ResetAllLoggers";
  public static final String DO_ADD_DELEGATION_SETTINGS = "ZxDoAddDelegationSettings";
  public static final String DO_MODIFY_DELEGATION_SETTINGS = "ZxDoModifyDelegationSettings";
  public static final String DO_REMOVE_DELEGATION_SETTINGS = "ZxDoRemoveDelegationSettings";
  public static final String SET_DOMAIN_SETTINGS = "ZxSetDomainSettings";
  public static final String SET_ZIMLET_RIGHTS = "ZxSetZimletRights";

  /**
   * The fields are public and final and are read directly by equals, toString and the serializer;
   * final fixes the references, but the contents of the mActionInfo map can still change.
   */
  public final String mAction;
  public final String mAdmin;
  /**
   * Boxed, and compared with equals(); both constructors box a primitive boolean, so this is never
   * null when built through them.
   */
  public final Boolean mOutcome; // NOSONAR
  public final String clientIP;
  public final long mTimeStamp;
  public final Map<String, String> mActionInfo;

  /**
   * Delegates with a fresh HashMap, so details can be added afterwards through mActionInfo.
   */
  public ZxAdminAction(String admin, String action, boolean outcome, String fromIP, long timestamp) {
    this(admin, action, outcome, fromIP, timestamp, new HashMap<>());
  }

  /**
   * Jackson uses this constructor when deserializing, and its property names match the keys the
   * serializer writes, so serialized output reads back into an equal action.
   */
  @JsonCreator
  public ZxAdminAction(@JsonProperty("admin") String admin,
                       @JsonProperty("action") String action,
                       @JsonProperty("outcome") boolean outcome,
                       @JsonProperty("clientip") String fromIP,
                       @JsonProperty("timestamp") long timestamp,
                       @JsonProperty("info") Map<String, String> info) {
    mAdmin = admin;
    mAction = action;
    mOutcome = outcome;
    clientIP = fromIP;
    mTimeStamp = timestamp;
    // Stores the caller's map reference without copying it, so later changes the caller makes to
    // that map show up in this action and in its equality.
    mActionInfo = info;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ZxAdminAction)) return false;
    ZxAdminAction c = (ZxAdminAction) o;
    // Compares all six fields: the timestamp by value and the map by its entries, so two actions
    // holding separate but equal maps are equal.
    return mAction.equals(c.mAction) && mAdmin.equals(c.mAdmin)
        && mOutcome.equals(c.mOutcome) && clientIP.equals(c.clientIP)
        && mTimeStamp == (c.mTimeStamp) && mActionInfo.equals(c.mActionInfo);
  }

  @Override
  public String toString() {
    // Lists every field under its Java name, not its JSON key, with string fields wrapped in
    // single quotes.
    return "ZxAdminAction{"
        + "mAction='"
        + mAction
        + '\''
        + ", mAdmin='"
        + mAdmin
        + '\''
        + ", mOutcome="
        + mOutcome
        + ", clientIP='"
        + clientIP
        + '\''
        + ", mTimeStamp="
        + mTimeStamp
        + ", mActionInfo="
        + mActionInfo
        + '}';
  }
}
