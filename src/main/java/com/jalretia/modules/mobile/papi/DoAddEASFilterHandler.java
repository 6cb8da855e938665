/*
 * Handles a request that adds one EAS filter to the stored filter list and returns the updated
 * list. It parses the mode and rule and checks the rule's syntax and every requested EAS version.
 * It then wraps them in a plain or blocking filter and adds that filter to a store built by
 * FilterManager. The response carries a message and the printer's JSON of the store, with a
 * warning for account rules whose account is not local.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.InvalidEASVersionError;
import com.jalretia.lib.Error.InvalidRuleStringError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.easfilter.BlockingFilter;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.easfilter.Filter;
import com.jalretia.modules.mobile.easfilter.FilterManager;
import com.jalretia.modules.mobile.easfilter.FilterStorePrinter;
import com.jalretia.modules.mobile.easfilter.modes.FilterMode;
import com.jalretia.modules.mobile.easfilter.modes.FilterModeFactory;
import com.jalretia.modules.mobile.easfilter.rules.FilterRule;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleFactory;
import com.jalretia.modules.mobile.easfilter.stores.FilterStore;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class DoAddEASFilterHandler extends ZEPAPIHandler
{
  final static String MESSAGE_ADDED_NO_WARNING = "Rule added correctly";
  /**
   * Written over the plain message when an "account" rule names a well-formed address whose
   * account is missing or not local.
   */
  final static String MESSAGE_ADDED_WITH_WARNING = "Rule added correctly\nWARNING: account provided is not local";

  private final Provisioning mProvisioning;
  private final ConfigProvider mConfigProvider;

  @Inject
  public DoAddEASFilterHandler(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String mode = context.getParameter("mode");
    String type = context.getParameter("type");
    String parameter = context.getParameter("rule");
    JSONArray easVersionsArray = context.getJSONArray("easversions");
    Boolean isBlocking = context.getBoolean("blocking", false);
    FilterMode filterMode;
    FilterRule filterRule;

    // A failure from either factory, such as an unknown mode or rule type, is returned as an
    // encoded exception before any validation or storage.
    try
    {
      FilterModeFactory filterModeFactory = new FilterModeFactory();
      filterMode = filterModeFactory.fromString(mode);

      FilterRuleFactory factory = new FilterRuleFactory();
      filterRule = factory.buildFilterRule(parameter, type);
    }
    catch(Exception e)
    {
      return this.encodeException(resp, e);
    }

    // first() says whether the rule parses; second() carries the reason, which is passed into
    // InvalidRuleStringError.
    ZxPair<Boolean, String> isRuleValid = filterRule.isRuleSyntacticallyValid();
    if(!isRuleValid.first())
    {
      return this.encodeError(resp, new InvalidRuleStringError(parameter, isRuleValid.second()));
    }
    String eas;

    // All entries are checked before any is converted, so one unknown version fails the whole
    // request and nothing is stored; the accepted values are echoed in the error.
    int size = easVersionsArray.length();
    for (int i = 0; i < size; i++)
    {
      eas = easVersionsArray.getString(i);
      if (!EasVersion.ALL_VERSIONS_STRING.contains(eas))
      {
        return this.encodeError(resp, new InvalidEASVersionError(eas, EasVersion.ALL_VERSIONS_STRING));
      }
    }

    Set<EasVersion> versions = new HashSet<EasVersion>(5);

    int allVersionsSize = easVersionsArray.size();
    for(int i=0;i<allVersionsSize;i++)
    {
      versions.add(new EasVersion(easVersionsArray.getString(i)));
    }

    final Filter filter;

    if(isBlocking)
    {
      filter = new BlockingFilter(filterMode, versions, filterRule);
    }
    else
    {
      filter = new Filter(filterMode, versions, filterRule);
    }

    // A new manager and store are built for each request; the printer is bound to this store, so
    // its output after addFilter includes the new filter.
    final FilterManager manager = new FilterManager(mProvisioning, mConfigProvider);
    FilterStore filterStore = manager.buildFilterStore();
    FilterStorePrinter filterStorePrinter = new FilterStorePrinter(filterStore);

    try
    {
      filterStore.addFilter(filter);
      // Runs only after addFilter succeeds, so a failed add never carries the warning, and the
      // warning never stops the filter from being stored.
      addWarningIfAccountNotLocal(type, parameter, resp);
      resp.json().put("response", filterStorePrinter.getJSONOutput());
      resp.setOk();

    } catch (IOException e)
    {
      return this.encodeException(resp, e);

    }
    return resp;
  }

  /**
   * Always writes the plain message first, then overwrites it when type is "account" in any case
   * and the rule is a valid address whose lookup returns null, is not local, or throws
   * NoSuchAccountException. Example: type "Account" with an address that has no account gives
   * MESSAGE_ADDED_WITH_WARNING. Non-address account rules keep the plain message.
   */
  @VisibleForTesting
  void addWarningIfAccountNotLocal(String type, String parameter, ZEPAPIResponse resp) {
    resp.json().put("message", MESSAGE_ADDED_NO_WARNING);
    if("account".equalsIgnoreCase(type)) {
      if( isValidEmailAddress(parameter) ) {
        try {
          Account account = mProvisioning.getAccountByName(parameter);
          if(account == null || !account.isLocalAccount()) {
            resp.json().put("message", MESSAGE_ADDED_WITH_WARNING);
          }
        } catch (NoSuchAccountException e) {
          resp.json().put("message", MESSAGE_ADDED_WITH_WARNING);
        }
      }
    }
  }

  /**
   * The InternetAddress constructor parses the text and validate() checks it further; an
   * AddressException from either gives false.
   */
  private static boolean isValidEmailAddress( String email )
  {
    boolean isValid = true;
    try
    {
      InternetAddress emailAddr = new InternetAddress(email);
      emailAddr.validate();
    }
    catch ( AddressException ex )
    {
      isValid = false;
    }
    return isValid;
  }
}
