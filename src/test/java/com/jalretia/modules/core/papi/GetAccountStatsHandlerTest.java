/*
 * Checks the item counts that the core getAccountStats handler reports for one mailbox. The test
 * creates a fresh domain with an admin account and a user account. It adds one user folder and one
 * saved search to the user's mailbox. It then asks for that user's stats, with the admin as the
 * caller.
 */
package com.jalretia.modules.core.papi;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.ProvisioningImp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The core getAccountStats call (admin SOAP or ZELink): the item counts of one mailbox.
 */
class GetAccountStatsHandlerTest
{
  @Test
  void theSystemFoldersAreCountedAndASavedSearchOnce() throws Exception
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    // A random domain name keeps repeated runs from clashing with accounts left over from earlier
    // runs.
    String domain = UUID.randomUUID() + ".example.com";
    provisioning.createDomain(domain, Collections.emptyMap());
    // The admin account becomes the caller in the context below, while the "account" parameter
    // names the user whose mailbox is counted.
    Account admin = provisioning.createAccount("admin@" + domain, "secret", Map.of(ProvisioningImp.A_zimbraIsAdminAccount, "TRUE"));
    Account user = provisioning.createAccount("user@" + domain, "secret", Collections.emptyMap());
    Mailbox mailbox = Mailbox.getByAccount(user);
    // "Projects" is the only ordinary folder the test adds, so folderCount should be exactly one
    // more than systemFolders.
    mailbox.createFolder(provisioning.createZContext(), "Projects");
    mailbox.createSearchFolder(provisioning.createZContext(), 1, "unread", "is:unread", "message", "dateDesc", 0, null);

    ZEPAPIContext context = new ZEPAPIContext("test", "ZxCore", "getAccountStats", Map.of("account", user.getName()),
                                              null, true, true, false, admin, provisioning);
    JSONObject stats = new GetAccountStatsHandler(provisioning, new ACLAccessManager()).handle(context).json().getJSONObject("response");
    assertTrue(stats.getInt("systemFolders") > 0, stats.toString());
    // Because the count is exactly one more, the saved search made above must not add to
    // folderCount; it shows up only in searchFolderCount.
    assertEquals(stats.getInt("folderCount") - 1, stats.getInt("systemFolders"), stats.toString());
    assertEquals(1, stats.getInt("searchFolderCount"), stats.toString());
  }
}
