/*
 * Each test gets a new in-memory database, a new random domain with one account, and add and list
 * handlers built over one shared CredentialRepository. The tests call the handlers directly and
 * also through the SOAP service that wraps the same two instances. setUp first starts the database
 * and runs the updater service, then creates the domain and account, then wires the handlers.
 * tearDown stops the database.
 */
package com.jalretia.modules.auth.handlers.credential;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.PasswordValidator;
import com.jalretia.modules.auth.db.AuthHsqlDbHandler;
import com.jalretia.modules.auth.endpoints.EndpointsAggregator;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.soap.CredentialClientSoapHandler;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.auth.policies.PasswordPolicyProvider;
import com.jalretia.modules.auth.repository.AuthDSLContext;
import com.jalretia.modules.auth.repository.BackupNotifyCredentialRepository;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.services.AuthDbUpdaterService;
import com.jalretia.modules.auth.services.AuthSoapService;
import com.jalretia.modules.auth.services.BackupNotificationService;
import com.jalretia.modules.mobile.v2.engine.actions.remote.ExpiringCacheMapFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "auth credential add" then "auth credential list" on an account of the host stand-in, and the
 * same through the web client's SOAP requests: what add stores, list reads back.
 */
class CredentialAddListTest
{
  /**
   * These fields are rebuilt by setUp before every test, so no credential carries over from one
   * test to the next.
   */
  private AuthHsqlDbHandler       mDbHandler;
  private Account                 mAccount;
  private AddCredentialHandler    mAdd;
  private ListCredentialsHandler  mList;
  private AuthSoapService         mSoapService;

  @BeforeEach
  void setUp() throws Exception
  {
    mDbHandler = new AuthHsqlDbHandler("jdbc:hsqldb:mem:cred" + UUID.randomUUID(), "SA", "");
    mDbHandler.start();
    // This runs after start and before the repository below is built, because the repository reads
    // and writes through this handler.
    new AuthDbUpdaterService(mDbHandler).start();

    Provisioning provisioning = new ProvisioningImp();
    // The eight-character random part keeps each test's domain name distinct, so createDomain and
    // createAccount get names no earlier test has used.
    String domain = "cred" + UUID.randomUUID().toString().substring(0, 8) + ".test";
    provisioning.createDomain(domain, new HashMap<String, Object>());
    mAccount = provisioning.createAccount("user@" + domain, "MailPassword1", new HashMap<String, Object>());

    MailboxManager mailboxManager = new MailboxManagerImp();
    // Add and list share this one repository, which is what lets the list calls see what add
    // stored.
    CredentialRepository credentials = new CredentialRepository(new AuthDSLContext(mDbHandler));
    CommandProxy commandProxy = new CommandProxy(provisioning, null);
    Credential.Encoder encoder = new Credential.Encoder();
    mAdd = new AddCredentialHandler(provisioning, credentials,
      new BackupNotifyCredentialRepository(credentials,
        new BackupNotificationService(mailboxManager, new BackupRealTime(null, mailboxManager, provisioning))),
      null, new CacheAuthenticationMechanismFactory(new ExpiringCacheMapFactory(new ActivityManager())),
      new EndpointsAggregator(), new PasswordPolicyProvider(), new PasswordValidator(), encoder, commandProxy);
    mList = new ListCredentialsHandler(provisioning, credentials, null, encoder, commandProxy);
    // The SOAP handler gets the same mAdd and mList instances, so the SOAP test uses the same
    // storage as the direct tests.
    mSoapService = new AuthSoapService(null, new SoapServiceManager(),
      new CredentialClientSoapHandler(provisioning, mAdd, mList, null, null));
  }

  @AfterEach
  void tearDown()
  {
    mDbHandler.stop();
  }

  /**
   * Adds a non-generated password with the given label for the test account. Every other argument
   * is the same on each call, so tests differ only in secret and label.
   */
  private ZEPAPIResponse add(String password, String label) throws Exception
  {
    return mAdd.addCredential(mAccount.getName(), password, Optional.of(label), false, null,
      Password.Generated.NON_GENERATED_PASSWORD, null, false);
  }

  @Test
  void anAddedCredentialIsListedBackForItsAccount() throws Exception
  {
    assertTrue(add("Phone-Secret-77", "phone").getOk());

    // The cast gives null the static type Account. The credentials of the named account come back
    // as an array under "response", keyed by VALUES_KEY.
    JSONArray values = mList.getCredentials(mAccount.getName(), (Account) null).json()
      .getJSONObject("response").getJSONArray(ListCredentialsHandler.VALUES_KEY);
    assertEquals(1, values.length());
    JSONObject listed = values.getJSONObject(0);
    assertEquals("phone", listed.getString("label"));
    // add was called with no services, yet the listed credential carries "EAS" under the services
    // key. This assertion pins that value.
    assertEquals("EAS", listed.getString(Credential.SERVICES));
  }

  @Test
  void theSameSecretTwiceAndAnUnknownAccountGiveTheHandlersErrors() throws Exception
  {
    assertTrue(add("Phone-Secret-77", "phone").getOk());
    // The secret is the same and only the label differs. The error code shows that a repeated
    // secret is refused even under a new label.
    ZEPAPIResponse again = add("Phone-Secret-77", "tablet");
    assertFalse(again.getOk());
    assertEquals("CREDENTIAL_ALREADY_DEFINED", again.json().getJSONObject("error").getString("code"));

    // An address with no account gives an error response, not an exception, and the error code is
    // read from "error".
    ZEPAPIResponse unknown = mList.getCredentials("nobody@nowhere.test", (Account) null);
    assertFalse(unknown.getOk());
    assertEquals("UNABLE_TO_FIND_ACCOUNT", unknown.json().getJSONObject("error").getString("code"));
  }

  /**
   * Looks up the handler registered for the request name and runs it with a context carrying the
   * test account's id. Any exception stored in the container fails the test before the reply's
   * "response" value is parsed as JSON.
   */
  private JSONObject soap(QName request, Map<String, String> parameters) throws Exception
  {
    SoapResponse response = new SoapResponse(request);
    ZimbraExceptionContainer failure = new ZimbraExceptionContainer();
    mSoapService.getServices().get(request).handleRequest(
      new ZimbraContext(request.getLocalPart(), parameters, null, mAccount.getId(), null, "127.0.0.1", null),
      response, failure);
    assertEquals(null, failure.getException());
    return JSONObject.fromString(response.getValue("response"));
  }

  @Test
  void theWebClientAddsAnApplicationPasswordThroughSoapAndReadsItBack() throws Exception
  {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("label", "tablet");
    // Only a label is sent and no password, and the reply is still expected to be ok.
    JSONObject added = soap(AuthSoapService.ZX_AUTH_ADD_CREDENTIAL, parameters);
    assertTrue(added.getBoolean("ok"));

    // The list request takes no parameters. The account comes from the context built in soap, so
    // the listing is the test account's.
    JSONArray listed = soap(AuthSoapService.ZX_AUTH_LIST_CREDENTIAL, new HashMap<String, String>())
      .getJSONObject("response").getJSONArray(ListCredentialsHandler.VALUES_KEY);
    assertEquals(1, listed.length());
    assertEquals("tablet", listed.getJSONObject(0).getString("label"));
  }
}
