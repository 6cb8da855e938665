/*
 * Collects the log details of an alias addition from the request's "id" and "alias" parameters. A
 * missing parameter is left out, so the map may be empty.
 */
package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs the name of the account and the alias added to it.
 */
public class ZxAddAccountAlias implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    Map<String, String> info = new HashMap<String, String>();
    String id = context.getParameter("id", null);
    if (id != null)
    {
      Account entry = provisioning.getAccountById(id);
      // The account name is logged when the id resolves to an account; otherwise the raw id is
      // logged.
      info.put("accountName", entry == null ? id : entry.getName());
    }
    String alias = context.getParameter("alias", null);
    if (alias != null)
    {
      info.put("alias", alias);
    }
    return info;
  }
}
