/*
 * Binds the OPENIO store type to a subcommand that takes the service URL, account and namespace as
 * required values instead of a bucket configuration. It also accepts optional proxy and account
 * ports, an ecd string and a centralized flag.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;

import org.apache.commons.lang3.ArrayUtils;

class CreateOpenIOVolumeCommand extends AbsCreateVolumeCommand {

  public CreateOpenIOVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.OPENIO);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The required entries follow the base ones, matching the usage: volumeName and primary, then
    // URL, account name and namespace. The two ports are given by name as 6006 and 6009, and the
    // account parameter carries setToLowerCase(true).
    return ArrayUtils.addAll(super.getSchema(),
        new ZxCLIParameter("url", "url", true, String.class),
        new ZxCLIParameter("account", "account", true, String.class).setToLowerCase(true),
        new ZxCLIParameter("namespace", "namespace", true, String.class),
        new ZxCLIParameter("proxy_port", "proxyPort", false, Integer.class),
        new ZxCLIParameter("account_port", "accountPort", false, Integer.class),
        new ZxCLIParameter("ecd", "ecd", false, String.class),
        new ZxCLIParameter("centralized", "centralized", false, Boolean.class)
    );
  }

  @Override
  public String getCommandName() {
    return "OpenIO";
  }

  @Override
  public String getDescription() {
    return "Add a volume on OpenIO Object Storage";
  }

  @Override
  public String getUsageExample() {
    return " " + this.getCommandWithAllParentsAsString()
        + " volumeName primary http://host/service accountName namespaceString"
        + " proxy_port 6006 account_port 6009";
  }

}
