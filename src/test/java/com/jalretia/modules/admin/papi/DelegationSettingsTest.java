package com.jalretia.modules.admin.papi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigObjectAccessorImpl;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.ZxZimbraACE;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.config.ConfigListenerManagerStandard;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

/**
 * The delegation of an account over a domain, read back by the get handler, and the edit
 * handler's own errors.
 */
class DelegationSettingsTest
{
  private final Injector mInjector = Guice.createInjector(new AbstractModule()
  {
    @Override
    protected void configure()
    {
      bind(Provisioning.class).to(ProvisioningImp.class);
      bind(Clock.class).to(ActualClock.class);
      bind(ConfigObjectAccessor.class).to(ConfigObjectAccessorImpl.class);
      bind(ConfigListenerManager.class).to(ConfigListenerManagerStandard.class);
    }
  });
  private final Provisioning mProvisioning = mInjector.getInstance(Provisioning.class);
  private Account            mAdmin;
  private Account            mJohn;
  private Domain             mDomain;

  @BeforeEach
  void setUp()
  {
    String domain = UUID.randomUUID() + ".example.com";
    mDomain = mProvisioning.createDomain(domain, Collections.emptyMap());
    mAdmin = mProvisioning.createAccount("admin@" + domain, "secret",
      Map.of(ProvisioningImp.A_zimbraIsAdminAccount, "TRUE"));
    mJohn = mProvisioning.createAccount("john@" + domain, "secret",
      Map.of(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, "TRUE"));
  }

  private ZEPAPIContext context(String action, Map<String, String> parameters)
  {
    return new ZEPAPIContext("test", "ZxAdmin", action, new HashMap<>(parameters), null, true, true, false,
      mAdmin, mProvisioning);
  }

  /** As the editor grants a right: the plain ACE, or the "-" one that denies it. */
  private void grant(String right, String modifier) throws Exception
  {
    mDomain.addMultiAttrValue(ProvisioningImp.A_zimbraACE,
      new ZxZimbraACE(mJohn.getId(), "usr", right, modifier).buildACEString());
  }

  @Test
  void aDelegationOnTheDomainIsReadBackWithItsRights() throws Exception
  {
    grant(RightConstants.RT_domainAdminRights, "");
    grant(RightConstants.RT_adminLoginAs, "");
    grant(RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights, "-");

    GetDelegationSettingsHandler handler = mInjector.getInstance(GetDelegationSettingsHandler.class);
    ZEPAPIResponse response = handler.handle(context("getDelegationSettings", Map.of("account", mJohn.getName())));

    assertEquals(1, response.json().getJSONArray("response").length());
    JSONObject row = response.json().getJSONArray("response").getJSONObject(0);
    assertEquals(mJohn.getName(), row.getString("admin"));
    assertEquals(mDomain.getName(), row.getString("domain"));
    assertEquals(true, row.getBoolean("viewMail"));
    assertEquals(false, row.getBoolean("editFeatures"));
  }

  @Test
  void theEditHandlerAnswersWithItsOwnErrors() throws Exception
  {
    ConfigObjectAccessor config = mInjector.getInstance(ConfigObjectAccessor.class);
    GlobalConfig globalConfig = mInjector.getInstance(GlobalConfig.class);
    AttributeList attributes = mInjector.getInstance(AttributeList.class);
    // Partial: the server config reads attributes alone here.
    ServerConfig serverConfig = new ServerConfig(null, config, null, attributes, null);
    ConfigProvider configProvider = (ConfigProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{ ConfigProvider.class },
      (proxy, method, args) -> method.getName().equals("getGlobalConfig") ? globalConfig : serverConfig);
    attributes.adminLogEnabled.write(new ObjectId(ConfigType.server, mProvisioning.getLocalServer().getId()), config, false);
    // Partial: the edit runs no operation on these paths.
    DoEditDelegationSettingsHandler handler = new DoEditDelegationSettingsHandler(mProvisioning, null, null, null, null,
      mInjector.getInstance(ClusterServiceAccessor.class), configProvider);
    Map<String, String> remove = Map.of("mode", "ZxDoRemoveDelegationSettings", "account", mJohn.getName(),
      "domain", mDomain.getName());

    assertEquals("GENERIC_ERROR", code(handler.handle(context("doEditDelegationSettings", remove))));

    globalConfig.setAdminVersion(1);
    assertEquals("NOT_DELEGATED_ADMIN", code(handler.handle(context("doEditDelegationSettings", remove))));
    assertEquals("UNABLE_TO_FIND_ACCOUNT", code(handler.handle(context("doEditDelegationSettings",
      Map.of("mode", "ZxDoAddDelegationSettings", "account", "nobody@" + mDomain.getName(), "domain", mDomain.getName())))));
  }

  private static String code(ZEPAPIResponse response) throws Exception
  {
    assertFalse(response.getOk());
    return response.json().getJSONObject("error").getString("code");
  }
}
