/*
 * Admin CLI command for setDomainSettings. Only the domain is required, each limit is optional and
 * sent as a string, and every request also carries a fixed requestIp.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sets the account limit, the maximum quota per mailbox and the account limits per COS of a
 * domain.
 */
public class SetDomainSettings extends ZxAdminCommand {

  public SetDomainSettings(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The CLI name comes first and the request key second, so cos_limits is sent as resetCosLimits
    // while add_cos_limits goes as addCosLimits. The quota takes a size such as 10gb.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("domain", "domain", true, String.class).setToLowerCase(true),
      new ZxCLIParameter("account_limit", "accountLimit", false, String.class),
      new ZxCLIParameter("domain_account_quota", "domainAccountQuota", false, String.class)
        .setExample("10gb"),
      new ZxCLIParameter("cos_limits", "resetCosLimits", false, String.class)
        .setExample("cosName:limit,... | emptyAll"),
      new ZxCLIParameter("add_cos_limits", "addCosLimits", false, String.class)
        .setExample("cosName:limit,..."), };
  }

  @Override
  protected void addParamsToRequest(JSONObject request) {
    // Puts the loopback address as requestIp into every request from this command.
    request.put("requestIp", "127.0.0.1");
  }

  @Override
  public String getCommandName() {
    return "setDomainSettings";
  }

  @Override
  public String getDescription() {
    return "Sets the admin settings of a domain";
  }

  @Override
  public String getUsageExample() {
    // Sets three values in one call: the account limit, the per-mailbox quota and one COS limit.
    return "zxsuite admin setDomainSettings example.com account_limit 100 domain_account_quota 10gb cos_limits default:50\n" +
    "At most 100 accounts on example.com, of which 50 of COS default, each with up to 10gb quota";
  }
}
