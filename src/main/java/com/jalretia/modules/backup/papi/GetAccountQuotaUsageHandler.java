/*
 * Reports an account's mail quota and its current mailbox size as readable strings. The account is
 * looked up by name or id, then its mailbox size and quota are read. A missing parameter, an
 * unknown account or a failure to get the mailbox or quota returns an error response instead.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetAccountQuotaUsageHandler extends ZEPAPIHandler
{

    private final Provisioning mProvisioning;
    private final MailboxManager mMailboxManager;

    @Inject
    public GetAccountQuotaUsageHandler(Provisioning provisioning, MailboxManager mailboxManager)
    {
        this.mProvisioning = provisioning;
        this.mMailboxManager = mailboxManager;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        // Without an account parameter the request fails at once, as an invalid value for
        // "account".
        String accountString = context.getParameter("account", null);
        if (accountString == null)
            return encodeError(resp, new InvalidValueForParameter("account"));

        Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountString);
        if (account == null)
            return encodeError(resp, new UnableToFindAccountError(accountString));

        Mailbox mailbox;
        try {
            mailbox = mMailboxManager.getMailboxByAccount(account);
        }
        catch (ZimbraException e) {
            return encodeException(resp, e);
        }

        // Size is taken in bytes; a failure to read the quota after this still produces only an
        // error response.
        long currentSize = mailbox.getSize();
        long quota;
        try
        {
            quota = account.getMailQuota();
        }
        catch (ZimbraException e)
        {
            return encodeException(e);
        }

        // A quota of 0 is reported as "Unlimited"; byteCountToDisplaySize rounds down to whole
        // units, so 1,572,864 bytes shows as "1 MB".
        resp.json().put("response", new JSONObject()
            .put("quota", quota != 0 ? FileUtils.byteCountToDisplaySize(quota) : "Unlimited")
            .put("size", FileUtils.byteCountToDisplaySize(currentSize))
        );
        resp.setOk();
        return resp;
    }
}
