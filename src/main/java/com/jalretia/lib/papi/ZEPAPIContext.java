/*
 * Carries one public API request: a chained origin label, module and action names, string
 * parameters, raw content bytes, three permission flags and the caller's account. The constructor
 * copies the parameters into a JSONObject and adds "module" and "action" to it, and every typed
 * getter reads from that object. Getters without a default go through getParameter and throw
 * KeyNotFoundError when the key is absent; getters with a default return it instead. The
 * target-server helpers read the "targetServers" array, expand the "all_servers" marker through
 * ZEConfig, and from the result decide whether a command runs locally or is proxied to this same
 * server.
 */
package com.jalretia.lib.papi;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ZEPAPIContext
{
  private final String mOrigin;
  private final String mModule;
  private final String mAction;
  private final Provisioning mProvisioning;
  /**
   * Parameter store for all getters: the caller's entries plus the "module" and "action" keys
   * written by the constructor.
   */
  private final JSONObject mParametersMap;
  private final byte[] mContent;
  private final boolean mAuth;
  private final boolean mAdmin;
  private final boolean mDelagatedAdmin;
  private final Account mAuthAccount;
  /**
   * The map exactly as handed to the constructor, so it lacks the "module" and "action" entries
   * that the constructor adds to mParametersMap.
   */
  private final Map<String, String> mOriginalParameters;
  public static final String TARGET_SERVERS = "targetServers";
  public static final String OBJECT_NAME = "objectName";
  public static final String ALL_SERVERS = "all_servers";

  @VisibleForTesting
  public static ZEPAPIContext createSimple(@Nonnull final String parametersString,
                                           @Nonnull final Provisioning provisioning) {
    return createSimple(parametersString, provisioning, null);
  }

  /**
   * Parses "k=v" pairs separated by commas and skips empty pieces, so "x=1,,y=" gives {x:"1",
   * y:""}. Every non-empty piece must contain "=", because keyValue[1] is read without a length
   * check. With "a=b=c" the key is a and the value is b. The context is always flagged auth and
   * admin, not delegated admin.
   */
  @VisibleForTesting
  public static ZEPAPIContext createSimple(@Nonnull final String parametersString,
                                          @Nonnull final Provisioning provisioning,
                                          @Nullable final Account authAccount) {
    final Map<String, String> parameters = new HashMap<String, String>();
    for (final String param : parametersString.split(",")) {
      if (!param.isEmpty()) {
        // A limit of -1 keeps the trailing empty string, so "y=" splits into ["y", ""] and not
        // into ["y"].
        final String[] keyValue = param.split("=", -1);
        parameters.put(keyValue[0], keyValue[1]);
      }
    }
    return new ZEPAPIContext(
      "test",
      "unknown-module",
      "unknown-action",
      parameters,
      null,
      true,
      true,
      false,
      authAccount,
      provisioning
    );
  }

  /**
   * Chains origins: if ctx has origin "http" and origin is "proxy", the new origin becomes "http
   * => proxy".
   */
  public ZEPAPIContext(final ZEPAPIContext ctx,
                       final String origin,
                       final String module,
                       final String action,
                       final Map<String, String> parametersMap,
                       final byte[] content,
                       final boolean auth,
                       final boolean admin,
                       final boolean delegatedAdmin,
                       final Account authAccount,
                       final Provisioning provisioning)
  {
    this(ctx.getOrigin() + " => " + origin, module, action, parametersMap, content, auth, admin, delegatedAdmin, authAccount, provisioning);
  }

  public ZEPAPIContext(final String origin,
                       final String module,
                       final String action,
                       final Map<String, String> parametersMap,
                       final byte[] content,
                       final boolean auth,
                       final boolean admin,
                       final boolean delegatedAdmin,
                       final Account authAccount,
                       final Provisioning provisioning)
  {
    mOrigin = origin;
    mModule = module;
    mAction = action;
    mProvisioning = provisioning;
    mParametersMap = new JSONObject(parametersMap);
    mOriginalParameters = parametersMap;
    mAuth = auth;
    mAdmin = admin;
    mDelagatedAdmin = delegatedAdmin;
    mContent = content;

    //mixin
    mParametersMap.put("module",mModule);
    // These keys are written after the caller's parameters, so they replace any "module" or
    // "action" entry the caller passed in.
    mParametersMap.put("action",mAction);

    // With no explicit account, asks provisioning for the current user. Any Throwable, including
    // one from a null provisioning, leaves the account null rather than failing construction.
    if(authAccount == null) {
      Account tmpAccount;
      try {
        tmpAccount = mProvisioning.getZimbraUser();
      }
      catch(Throwable ex) {
        tmpAccount = null;
      }
      mAuthAccount = tmpAccount;
    }
    else {
      mAuthAccount = authAccount;
    }
  }

  public Map<String, String> getOriginalParameters()
  {
    // Returns a new HashMap, so a caller that changes the result does not change
    // mOriginalParameters.
    return new HashMap<String, String>(mOriginalParameters);
  }

  public String getOrigin()
  {
    return mOrigin;
  }

  public String newOrigin(final String name)
  {
    return getOrigin() + " => " + name;
  }

  public String getModuleName()
  {
    return mModule;
  }

  public String getAction()
  {
    return mAction;
  }

  public byte[] getContent()
  {
    return mContent;
  }

  public JSONObject createJSON()
  {
    return new JSONObject(mParametersMap);
  }

  public UUID getUUID(final String key) throws KeyNotFoundError
  {
    return UUID.fromString(this.getParameter(key));
  }

  public OperationId getOperationId(final String key) throws KeyNotFoundError
  {
    return OperationId.fromString(this.getParameter(key));
  }

  /**
   * Boolean.valueOf gives true only for "true" in any letter case; any other present value such as
   * "yes" or "1" gives false, not br.
   */
  public Boolean getBoolean(final String key,final boolean br)
  {
    if(mParametersMap.containsKey(key))
    {
      return Boolean.valueOf(mParametersMap.getString(key));
    } else
    {
      return br;
    }
  }

  public Boolean getBoolean(final String key) throws KeyNotFoundError {
    return Boolean.valueOf(this.getParameter(key));
  }

  public Byte getByte(final String key) throws KeyNotFoundError {
    // Byte.valueOf throws NumberFormatException for text that is not a number or falls outside
    // -128..127.
    return Byte.valueOf(this.getParameter(key));
  }

  public Long getLong(final String key) throws KeyNotFoundError {
    return Long.parseLong(this.getParameter(key));
  }

  /**
   * This boxed overload may return null when the default is null; a primitive int argument selects
   * the int overload below instead.
   */
  public Integer getInteger(final String key,final Integer defaultValue)
  {
    if(mParametersMap.containsKey(key))
    {
      return Integer.valueOf(mParametersMap.getString(key));
    }
    else
    {
      return defaultValue;
    }
  }

  public int getInteger(final String key, final int defaultValue)
  {
    if (mParametersMap.containsKey(key)) {
      return Integer.parseInt(mParametersMap.getString(key));
    } else {
      return defaultValue;
    }
  }

  public Long getLong(final String key,final Long defaultValue)
  {
    if(mParametersMap.containsKey(key))
    {
      return Long.parseLong(mParametersMap.getString(key));
    }
    else
    {
      return defaultValue;
    }
  }

  public long getLong(final String key, final long defaultValue)
  {
    if(mParametersMap.containsKey(key))
    {
      return Long.parseLong(mParametersMap.getString(key));
    }
    else
    {
      return defaultValue;
    }
  }

  /**
   * Throws KeyNotFoundError for an absent key; the other required getters (UUID, OperationId,
   * Boolean, Byte, Long) all depend on this.
   */
  public String getParameter(final String key) throws KeyNotFoundError
  {
    if(mParametersMap.containsKey(key))
    {
      return mParametersMap.getString(key);
    }
    else
    {
      throw new KeyNotFoundError(key);
    }
  }

  public String getParameter(final String key, final String defaultValue)
  {
    if(mParametersMap.containsKey(key))
    {
      return mParametersMap.getString(key);
    }
    else
    {
      return defaultValue;
    }
  }

  public JSONObject getJSONObject(final String key) throws JSONException {
    return mParametersMap.getJSONObject(key);
  }

  public JSONArray getJSONArray(final String key) throws JSONException {
    return mParametersMap.getJSONArray(key);
  }

  public Set<String> getSet(final String key) throws JSONException {
    // Duplicates are already removed by getList, and the HashSet drops its order.
    return new HashSet<String>(getList(key));
  }

  public List<String> getList(final String key) throws JSONException {
    final JSONArray jsonArray = getJSONArray(key);
    final List<String> list;

    // [a, b, c]
    if (jsonArray.size() == 1 && jsonArray.toString().indexOf(',') > 0) {
      list = Arrays.asList(jsonArray.getString(0).replaceAll("^\\[(.*)\\]$", "$1").split("\\s*,\\s*"));
    } else {
      list = new ArrayList<String>(jsonArray.size());

      for (Object obj : jsonArray) {
        if (obj == null) {
          list.add(null);
        } else {
          // Each other element is kept as its toString form, and null elements stay null.
          list.add(obj.toString());
        }
      }
    }

    // distinct() on this ordered stream keeps the first occurrence of each value, so [b, a, b]
    // becomes [b, a].
    return list.stream().distinct().collect(Collectors.toList());
  }

  @Deprecated
  public String[] getArray(final String key) throws JSONException
  {
    return JsonUtils.jsonArrayToArray(getJSONArray(key));
  }

  public String toString() {
    return mParametersMap.toString();
  }

  public boolean containsParameter(final String key)
  {
    return mParametersMap.containsKey(key);
  }

  public boolean isAuth()
  {
    return mAuth;
  }

  public boolean isAdmin()
  {
    return mAdmin;
  }

  /**
   * True only for a delegated admin that does not also hold the full admin flag.
   */
  public boolean isOnlyDelagatedAdmin()
  {
    return (mDelagatedAdmin) && (!mAdmin);
  }

  public boolean isDelagatedAdmin()
  {
    return mDelagatedAdmin;
  }

  public Account getAuthAccount()
  {
    return mAuthAccount;
  }

  /**
   * A single entry equal to "all_servers" (case-sensitive) expands to ZEConfig's full server list;
   * any other content is returned as given.
   */
  public String[] getTargetServers() throws JSONException
  {
    final String[] targetServers = getArray(TARGET_SERVERS);
    if(targetServers.length == 1 && targetServers[0].equals(ALL_SERVERS))
    {
      return ZEConfig.getServerList(mProvisioning);
    }
    else
    {
      return targetServers;
    }
  }

  /**
   * An empty target list means the command runs here; a list containing only "all_servers" is
   * expanded first, so it does not count as empty.
   */
  public boolean isLocalCommand() throws JSONException
  {
    String[] targetServers = getTargetServers();
    return (targetServers.length == 0);
  }

  /**
   * True only for exactly one target that equals the current server name (case-sensitive) or
   * "localhost" in any case; zero targets or two or more give false.
   */
  public boolean isCommandProxiedToMyself() throws JSONException
  {
    String[] targetServers = getTargetServers();
    if ( targetServers.length != 1 )
    {
      return false;
    }
    String server = targetServers[0];
    return (server.equals( ZEConfig.getCurrentServer() ) || server.equalsIgnoreCase("localhost"));
  }

  /**
   * Returns null when "objectName" is missing and the default passed in is null.
   */
  @Nullable
  public String getObjectName(final String defaultValue)
  {
    try {
      return this.getParameter(OBJECT_NAME);
    }
    catch (KeyNotFoundError e) {
      return defaultValue;
    }
  }

}
