/*
 * Runs the admin module as the program's injector builds it against a provisioning layer, and
 * drives it through its own action handlers. setUp starts the activity and licence managers, makes
 * sure the admin zimlet exists, and creates a randomly named domain holding an admin and a plain
 * account. It then points the admin log at a temporary directory and pins the admin version before
 * starting the module in server mode; tearDown stops the module. The helpers handle, errorCode and
 * delegations send each request as the admin account. Besides the cases in the class comment, the
 * tests cover a repair that rewrites rights from the stored settings, and a domain reset that
 * revokes ACEs on a limited COS.
 */
package com.jalretia.modules.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.operations.RepairFromClusterToLdapAdminOperationFactory;
import com.jalretia.modules.admin.services.AdminUpgradeService;
import com.jalretia.modules.admin.settings.DomainSettingsEditor;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.soap.OverridenSoapHandler;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;

/**
 * The admin module as the program starts it: a delegation added through its handlers is read back
 * and removed (removing it again, or adding one for an unknown account, is refused with the
 * handler's own error), and an admin SOAP request handed to the proxies it registers with the host is
 * logged and sets the delegated admins' rights on the admin zimlet.
 */
class AdminModuleTest
{
  /**
   * The name the module looks the admin zimlet up by; setUp creates the zimlet only when it is
   * missing.
   */
  private static final String sZIMLET = "com_jalretia_jalretia";

  @TempDir
  Path mLogDir;

  private final ProvisioningImp mProvisioning = new ProvisioningImp();
  private Injector    mInjector;
  private AdminModule mModule;
  private Account     mAdmin;
  /**
   * The account's name, not the Account, because the handlers take the account as a string
   * parameter.
   */
  private String      mJohn;
  private String      mDomain;

  @BeforeEach
  void setUp() throws Exception
  {
    // A fresh injector for each test, so objects the injector holds as singletons do not carry
    // state from one test to the next.
    mInjector = JalretiaExtension.createInjector(new ZalExtensionController());
    mInjector.getInstance(ActivityManager.class).start();
    // As at the program's start: with no licence saved, the trial applies.
    mInjector.getInstance(LicenseManager.class).start();
    // The host deploys the admin zimlet; the module only looks it up.
    if (mProvisioning.getZimlet(sZIMLET) == null)
    {
      mProvisioning.createZimlet(sZIMLET, new HashMap<String, Object>());
    }
    // A random domain name keeps each test's accounts apart in a provisioning store that other
    // tests may also use.
    mDomain = UUID.randomUUID() + ".example.com";
    mProvisioning.createDomain(mDomain, new HashMap<String, Object>());
    mAdmin = mProvisioning.createAccount("admin@" + mDomain, "secret",
      Map.of(ProvisioningImp.A_zimbraIsAdminAccount, "TRUE"));
    mJohn = mProvisioning.createAccount("john@" + mDomain, "secret", new HashMap<String, Object>()).getName();
    ConfigProvider config = mInjector.getInstance(ConfigProvider.class);
    // Admin actions are logged under the temporary directory, and the last test reads them back
    // from there.
    config.getServerConfig().setAdminLogPath(mProvisioning.getLocalServer(), mLogDir.toString());
    // The shared directory may hold other tests' delegated admins, which the module would first
    // migrate on its timer: the version is the one a migration leaves.
    config.getGlobalConfig().setAdminVersion(AdminUpgradeService.sLastAdminVersion);

    // Created and started only after the configuration above, so the module sees the log path and
    // the pinned version when it starts.
    mModule = mInjector.getInstance(AdminModule.class);
    mModule.startServerMode();
  }

  @AfterEach
  void tearDown() throws Exception
  {
    mModule.stop();
  }

  /**
   * Calls the named action's handler as the admin account; the parameters are copied into a
   * HashMap, so the handler gets a mutable map rather than the immutable one Map.of builds.
   */
  private ZEPAPIResponse handle(String action, Map<String, String> parameters) throws Exception
  {
    return mModule.getHandlerProvider().getHandler(action).handle(new ZEPAPIContext("test", AdminModule.MODULE_NAME,
      action, new HashMap<>(parameters), null, true, true, false, mAdmin, mProvisioning));
  }

  /**
   * Fails the test unless the call was refused, then returns the code found at error.code in the
   * JSON, for example NOT_DELEGATED_ADMIN.
   */
  private static String errorCode(ZEPAPIResponse response) throws Exception
  {
    assertFalse(response.getOk());
    return response.json().getJSONObject("error").getString("code");
  }

  /**
   * John's delegation rows as getDelegationSettings returns them under the response key.
   */
  private JSONArray delegations() throws Exception
  {
    return handle("getDelegationSettings", Map.of("account", mJohn)).json().getJSONArray("response");
  }

  @Test
  void aDelegationAddedThroughTheModuleIsReadBackAndRemoved() throws Exception
  {
    ZEPAPIResponse added = handle("doEditDelegationSettings",
      Map.of("mode", "ZxDoAddDelegationSettings", "account", mJohn, "domain", mDomain, "viewMail", "true"));
    assertTrue(added.getOk(), added.json().toString());

    // One add for one domain gives exactly one row.
    assertEquals(1, delegations().length());
    JSONObject row = delegations().getJSONObject(0);
    assertEquals(mDomain, row.getString("domain"));
    assertTrue(row.getBoolean("viewMail"));
    assertFalse(row.getBoolean("editFeatures"));
    // -1: no right to grant quotas, as the add left it.
    assertEquals(-1L, row.getLong("adminQuota"));
    // The ACE listing names the domain on which the rights were granted.
    assertTrue(handle("getAllUserACEs", Map.of("account", mJohn)).json().getString("message").contains(mDomain));

    ZEPAPIResponse removed = handle("doEditDelegationSettings",
      Map.of("mode", "ZxDoRemoveDelegationSettings", "account", mJohn, "domain", mDomain));
    assertTrue(removed.getOk(), removed.json().toString());
    assertEquals(0, delegations().length());
    // Removing the only delegation also clears the delegated-admin flag on the account.
    assertFalse(mProvisioning.getAccountByName(mJohn).isIsDelegatedAdminAccount());

    // A second remove is refused because John is no longer a delegated admin.
    assertEquals("NOT_DELEGATED_ADMIN", errorCode(handle("doEditDelegationSettings",
      Map.of("mode", "ZxDoRemoveDelegationSettings", "account", mJohn, "domain", mDomain))));
    assertEquals("UNABLE_TO_FIND_ACCOUNT", errorCode(handle("doEditDelegationSettings",
      Map.of("mode", "ZxDoAddDelegationSettings", "account", "nobody@" + mDomain, "domain", mDomain))));
  }

  @Test
  void aRepairWritesTheRightsAgainWithTheSettingsItFound() throws Exception
  {
    assertTrue(handle("doEditDelegationSettings", Map.of("mode", "ZxDoAddDelegationSettings", "account", mJohn,
      "domain", mDomain, "viewMail", "true", "editFeatures", "true", "adminQuota", "2gb")).getOk());

    // Rewrites the rights from the settings it finds, so the row below must come out with the
    // values that were added.
    mInjector.getInstance(RepairFromClusterToLdapAdminOperationFactory.class).create("test", mAdmin.getName()).exec();

    JSONObject row = delegations().getJSONObject(0);
    assertTrue(row.getBoolean("viewMail"));
    assertTrue(row.getBoolean("editFeatures"));
    // 2gb = 2 × 1024³ = 2147483648 bytes, so the size string is read with binary units.
    assertEquals(2147483648L, row.getLong("adminQuota"));
  }

  @Test
  void aDomainResetRevokesTheDelegatedAdminsRightsOnItsLimitedCos() throws Exception
  {
    assertTrue(handle("doEditDelegationSettings",
      Map.of("mode", "ZxDoAddDelegationSettings", "account", mJohn, "domain", mDomain)).getOk());
    // A COS with a random name, to be listed among the domain's limited classes of service.
    Cos cos = mProvisioning.createCos(UUID.randomUUID().toString(), new HashMap<String, Object>());
    String id = mProvisioning.getAccountByName(mJohn).getId();
    DomainSettingsEditor editor = mInjector.getInstance(DomainSettingsEditor.class);

    // Putting the COS in the domain's map grants John, the domain's delegated admin, an ACE on
    // that COS whose entry starts with his account id.
    editor.upsertDomain(mProvisioning.getDomainByName(mDomain), 10, -1, Map.of(cos, 5L));
    assertTrue(mProvisioning.getCosById(cos.getId()).getMultiAttrSet(ProvisioningImp.A_zimbraACE).stream()
      .anyMatch(ace -> ace.startsWith(id)));

    // Resetting the domain takes that ACE away again.
    editor.resetDomain(mProvisioning.getDomainByName(mDomain));
    assertFalse(mProvisioning.getCosById(cos.getId()).getMultiAttrSet(ProvisioningImp.A_zimbraACE).stream()
      .anyMatch(ace -> ace.startsWith(id)));
  }

  @Test
  void anAdminSoapRequestHandedToTheRegisteredProxyIsLogged() throws Exception
  {
    assertTrue(handle("doEditDelegationSettings",
      Map.of("mode", "ZxDoAddDelegationSettings", "account", mJohn, "domain", mDomain)).getOk());
    // Starting the module registered exactly one proxy for DeployZimletRequest.
    List<OverridenSoapHandler> proxies = new SoapServiceManager().getOverridenHandlers(
      new QName("DeployZimletRequest", "urn:zimbraAdmin"));
    assertEquals(1, proxies.size());
    // A redeploy of the zimlet as the host hands it over: its rights are cleared, then set again.
    mProvisioning.modifyAttrs(mProvisioning.getZimlet(sZIMLET),
      Collections.singletonMap(ProvisioningImp.A_zimbraACE, Collections.emptySet()));
    // The request carries the admin's id as the caller and a client address that the log has to
    // record.
    ZimbraContext request = new ZimbraContext("DeployZimletRequest", Map.of("action", "deployLocal"), null,
      mAdmin.getId(), null, "10.0.0.7", null);

    // preHandle and then postHandle, in the order they run around the request; the rights are
    // checked after both have run.
    proxies.get(0).preHandle(request);
    proxies.get(0).postHandle(request);

    String id = mProvisioning.getAccountByName(mJohn).getId();
    assertTrue(mProvisioning.getZimlet(sZIMLET).getMultiAttrSet(ProvisioningImp.A_zimbraACE).stream()
      .anyMatch(ace -> ace.startsWith(id)));
    // The action is logged under today's date, with the request name minus its Request suffix.
    ZxAdminAction logged = mInjector.getInstance(ZxAdminActivityLogger.class).getActionList(new Date())
      .adminActionList.stream().filter(action -> action.mAction.equals("DeployZimlet")).findFirst().orElseThrow();
    assertEquals(mAdmin.getName(), logged.mAdmin);
    assertEquals("10.0.0.7", logged.clientIP);
    // Read back as doShowAdminActivity lists it, from two months before to the last month logged.
    String since = String.valueOf(System.currentTimeMillis() - 62L * 24 * 3600 * 1000);
    assertTrue(handle("doShowAdminActivity", Map.of("dateStart", since)).json().getJSONObject("response")
      .getJSONArray("adminActions").toString().contains("DeployZimlet"));
  }
}
