/*
 * Collects per-account mailbox size and quota data, first locally by visiting every local account
 * and then from every other server in the cluster. For each remote server it sends a ZxAdmin link
 * request and parses the quota array in the reply. The cluster search appends remote entries to
 * the list built by the local search. A server that fails or replies without ok is logged and
 * skipped, so the caller may get a partial list instead of an exception.
 */
package com.jalretia.backport;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.admin.UserQuotaUsage;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class AccountData
{
  private final Provisioning    mProvisioning;
  private final ConfigAccessor  mConfigAccessor;
  private final ZEClientHelper  mClientHelper;
  private final MailboxManager  mMailboxManager;


  public AccountData(Provisioning provisioning,
                     MailboxManager mailboxManager,
                     ConfigAccessor configAccessor,
                     ZEClientHelper clientHelper)
  {
    mProvisioning   = provisioning;
    mMailboxManager = mailboxManager;
    mConfigAccessor = configAccessor;
    mClientHelper   = clientHelper;
  }

  /**
   * Search for the accounts on the current server.
   */
  public List<UserQuotaUsage> searchAccountsOnCurrentServer() throws ZimbraException
  {
    // The list is final so that the anonymous visitor below can append to it.
    final ArrayList<UserQuotaUsage> result = new ArrayList<UserQuotaUsage>();

    SimpleVisitor<Account> visitor = new SimpleVisitor<Account>()
    {
      @Override
      public void visit(Account entry)
      {
        // Each entry combines the account's name, id, current mailbox size, mail quota and its
        // calendar-resource and system-resource flags.
        result.add( new UserQuotaUsage( entry.getName(),
                                        entry.getId(),
                                        mMailboxManager.getMailboxByAccount(entry).getSize(),
                                        entry.getMailQuota(),
                                        entry.isCalendarResource(),
                                        entry.isIsSystemResource()) );
      }
    };
    // The pass-all filter means every local account is visited and none is excluded at this stage.
    mProvisioning.visitAllLocalAccountsSlow(visitor, new FilterPassAll<Account>());

    return result;
  }

  /**
   * Search accounts on all the servers in the cluster and return them all.
   */
  public List<UserQuotaUsage> searchAccountsOnAllServers() throws ZimbraException
  {
    // This same list is returned at the end, with the remote entries appended after the local
    // ones.
    List<UserQuotaUsage> quList = searchAccountsOnCurrentServer();

    //
    // Create a request to be sent to every other server in the cluster
    //
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "getLocalServerQuotaUsageList");
    request.put("zxlink", true);

    String[] serverList = mConfigAccessor.getServerList();
    String currentServer = mConfigAccessor.getCurrentServer();

    for ( String host : serverList )
    {
      ZELinkStream stream = null;

      try
      {
        // Hosts are matched by exact string equality, so the current server must be named the same
        // way as in the server list, or its accounts would be collected a second time.
        if (currentServer.equals(host))
        {
          // local accounts were already collected above
          continue;
        }

        stream = mClientHelper.sendRequestTo(request, host);

        // A reply without ok set to true counts as a failure for that host only, and the loop
        // moves on to the next server.
        if (!stream.getJSON().optBoolean("ok", false))
        {
          ZELog.admin.err("Unable to retrieve quota usage data from server "+host+".");
          continue;
        }

        JSONObject requestResponse = stream.getJSON().getJSONObject("result");

        JSONArray quArray = requestResponse.getJSONArray("quArray");

        int size = quArray.length();

        // If one element fails partway through, the entries already added from that host stay in
        // the list, and the catch below logs the error.
        for (int i = 0; i < size; i++)
        {
          quList.add(UserQuotaUsage.fromJSON(quArray.getJSONObject(i)));
        }
      }
      catch ( Exception ex )
      {
        ZELog.admin.err("Unable to retrieve quota usage data from server "+host+". Exception: "+ZEUtils.exceptionToString(ex));
      }
      finally
      {
        // The stream is closed for every host that opened one, whether that host succeeded, was
        // skipped or threw.
        if ( stream != null )
          stream.close();
      }
    }

    return quList;
  }
}
