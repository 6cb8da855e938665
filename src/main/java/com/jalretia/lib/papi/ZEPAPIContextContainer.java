/*
 * Holds the same request data as ZEPAPIContext, but keeps the parameters in a Container filled
 * through putString, one key at a time, followed by "module" and "action". Typed getters with
 * defaults test has() before reading. getParameter throws KeyNotFoundError for a missing key,
 * while getString and optString pass straight through to the Container. Target servers are read as
 * a list of containers, each carrying one host name under "targetServers", and "all_servers"
 * expands through ZEConfig exactly as in ZEPAPIContext.
 */
package com.jalretia.lib.papi;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.operations.OperationId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ZEPAPIContextContainer {
  private final String mOrigin;
  private final String mModule;
  private final String mAction;
  private final Provisioning mProvisioning;
  /**
   * Built in the constructor; getContainer hands out this same object, so anything written into it
   * is seen by every getter here.
   */
  private final Container mParametersMap;
  private final byte[] mContent;
  private final boolean mAuth;
  private final boolean mAdmin;
  private final boolean mDelagatedAdmin;
  private final Account mAuthAccount;
  private final Map<String, String> mOriginalParameters;
  public static final String TARGET_SERVERS = "targetServers";
  public static final String ALL_SERVERS = "all_servers";

  /**
   * Always passes a null account, so the constructor falls back to the provisioning's current user
   * or null. Each non-empty comma-separated piece must contain "=".
   */
  @VisibleForTesting
  public static ZEPAPIContextContainer createSimple(
      @Nonnull final String parametersString,
      @Nonnull final Provisioning provisioning) {
    final Map<String, String> parameters = new HashMap<String, String>();
    for (final String param : parametersString.split(",")) {
      if (!param.isEmpty()) {
        final String[] keyValue = param.split("=", -1);
        parameters.put(keyValue[0], keyValue[1]);
      }
    }
    return
        new ZEPAPIContextContainer(
            "test",
            "unknown-module",
            "unknown-action",
            parameters,
            null,
            true,
            true,
            false,
            null,
            provisioning);
  }

  public ZEPAPIContextContainer(
      final ZEPAPIContextContainer ctx,
      final String origin,
      final String module,
      final String action,
      final Map<String, String> parametersMap,
      final byte[] content,
      final boolean auth,
      final boolean admin,
      final boolean delegatedAdmin,
      final Account authAccount,
      final Provisioning provisioning) {
    this(
        ctx.getOrigin() + " => " + origin,
        module,
        action,
        parametersMap,
        content,
        auth,
        admin,
        delegatedAdmin,
        authAccount,
        provisioning);
  }

  public ZEPAPIContextContainer(
      final String origin,
      final String module,
      final String action,
      final Map<String, String> parametersMap,
      final byte[] content,
      final boolean auth,
      final boolean admin,
      final boolean delegatedAdmin,
      final Account authAccount,
      final Provisioning provisioning) {
    mOrigin = origin;
    mModule = module;
    mAction = action;
    mProvisioning = provisioning;
    mParametersMap = new ContainerImpl();
    // Copies each entry as a string value, so numbers and booleans arrive as text and are parsed
    // later by the typed getters.
    for (String key : parametersMap.keySet()) {
      mParametersMap.putString(key, parametersMap.get(key));
    }
    mOriginalParameters = parametersMap;
    mAuth = auth;
    mAdmin = admin;
    mDelagatedAdmin = delegatedAdmin;
    mContent = content;

    //mixin
    mParametersMap.putString("module",mModule);
    mParametersMap.putString("action",mAction);

    // Any Throwable from provisioning, including a null provisioning, leaves the account null.
    if (authAccount == null) {
      Account tmpAccount;
      try {
        tmpAccount = mProvisioning.getZimbraUser();
      } catch (Throwable ex) {
        tmpAccount = null;
      }
      mAuthAccount = tmpAccount;
    } else {
      mAuthAccount = authAccount;
    }
  }

  /**
   * Returns the live parameter store itself.
   */
  public Container getContainer() {
    return mParametersMap;
  }

  public Map<String, String> getOriginalParameters() {
    return new HashMap<String, String>(mOriginalParameters);
  }

  public String getOrigin() {
    return mOrigin;
  }

  public String newOrigin(final String name) {
    return getOrigin() + " => " + name;
  }

  public String getModuleName() {
    return mModule;
  }

  public String getAction() {
    return mAction;
  }

  public byte[] getContent() {
    return mContent;
  }

  public UUID getUUID(final String key) throws KeyNotFoundError {
    return UUID.fromString(this.getParameter(key));
  }

  public OperationId getOperationId(final String key) throws KeyNotFoundError {
    return OperationId.fromString(this.getParameter(key));
  }

  /**
   * A present value yields true only for "true" in any letter case; anything else yields false
   * rather than br.
   */
  public Boolean getBoolean(final String key, final boolean br) {
    if (mParametersMap.has(key)) {
      return Boolean.valueOf(mParametersMap.getString(key));
    } else {
      return br;
    }
  }

  public Boolean getBoolean(final String key) throws KeyNotFoundError {
    return Boolean.valueOf(this.getParameter(key));
  }

  public Byte getByte(final String key) throws KeyNotFoundError {
    return Byte.valueOf(this.getParameter(key));
  }

  /**
   * The boxed version can return a null default; Integer.valueOf throws NumberFormatException on
   * non-numeric text.
   */
  public Integer getInteger(final String key,final Integer defaultValue) {
    if (mParametersMap.has(key)) {
      return Integer.valueOf(mParametersMap.getString(key));
    }
    else {
      return defaultValue;
    }
  }

  public int getInteger(final String key, final int defaultValue) {
    if (mParametersMap.has(key)) {
      return Integer.parseInt(mParametersMap.getString(key));
    }
    else {
      return defaultValue;
    }
  }

  public Long getLong(final String key,final Long defaultValue) {
    if(mParametersMap.has(key)) {
      return Long.valueOf(mParametersMap.getString(key));
    }
    else {
      return defaultValue;
    }
  }

  public long getLong(final String key, final long defaultValue) {
    if(mParametersMap.has(key)) {
      return Long.parseLong(mParametersMap.getString(key));
    }
    else {
      return defaultValue;
    }
  }

  /**
   * Only this getter and the typed ones built on it throw KeyNotFoundError.
   */
  public String getParameter(final String key) throws KeyNotFoundError {
    if(mParametersMap.has(key)) {
      return mParametersMap.getString(key);
    }
    else {
      throw new KeyNotFoundError(key);
    }
  }

  public String getParameter(final String key, final String defaultValue) {
    if(mParametersMap.has(key)) {
      return mParametersMap.getString(key);
    }
    else {
      return defaultValue;
    }
  }

  /**
   * Has no presence check; what happens for a missing key is left to the Container.
   */
  public String getString(final String key) {
    return mParametersMap.getString(key);
  }

  public String optString(final String key, String defaultValue) {
    return mParametersMap.optString(key, defaultValue);
  }

  public Container getContainer(final String key) {
    return mParametersMap.getContainer(key);
  }

  /**
   * Expects the key to hold a list of containers rather than a string.
   */
  public Iterator<Container> getContainerList(final String key) {
    return mParametersMap.getListContainer(key).iterator();
  }

  public String toString() {
    return mParametersMap.toString();
  }

  public boolean containsParameter(final String key) {
    return mParametersMap.has(key);
  }

  public boolean isAuth() {
    return mAuth;
  }

  public boolean isAdmin() {
    return mAdmin;
  }

  public boolean isOnlyDelagatedAdmin() {
    return (mDelagatedAdmin) && (!mAdmin);
  }

  public boolean isDelagatedAdmin() {
    return mDelagatedAdmin;
  }

  public Account getAuthAccount() {
    return mAuthAccount;
  }

  /**
   * Builds the host list from each element's "targetServers" string. A list holding one element
   * with "all_servers" returns ZEConfig's full server list; an empty list gives an empty array.
   */
  public String[] getTargetServers() {
    final Iterator<Container> it = getContainerList("targetServers");
    final List<String> hosts = new ArrayList<String>();

    while (it.hasNext()) {
      final Container container = it.next();
      hosts.add(container.getString(TARGET_SERVERS));
    }

    final String[] targetServers = hosts.toArray(new String[0]);
    if(targetServers.length == 1 && targetServers[0].equals(ALL_SERVERS)) {
      return ZEConfig.getServerList(mProvisioning);
    }
    else {
      return targetServers;
    }
  }

  public boolean isLocalCommand() {
    final String[] targetServers = getTargetServers();
    return targetServers.length == 0;
  }

  /**
   * Needs exactly one host equal to the current server (case-sensitive) or "localhost" in any
   * case.
   */
  public boolean isCommandProxiedToMyself() {
    final String[] targetServers = getTargetServers();
    if (targetServers.length != 1) {
      return false;
    }
    final String server = targetServers[0];
    return (server.equals(ZEConfig.getCurrentServer()) || server.equalsIgnoreCase("localhost"));
  }

}
