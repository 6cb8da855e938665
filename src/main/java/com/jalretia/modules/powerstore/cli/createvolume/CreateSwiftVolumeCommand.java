/*
 * Binds the SWIFT store type to a subcommand that takes URL, username and password as required
 * values. Optional settings cover authentication method and scope, tenant, domain, proxy, public
 * and private hosts, region, bulk delete size and centralized use. It builds no request of its
 * own; the shared base supplies the name, type, module, request name and store type.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;

import org.apache.commons.lang3.ArrayUtils;

class CreateSwiftVolumeCommand extends AbsCreateVolumeCommand {

  public CreateSwiftVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.SWIFT);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The authentication examples only show users the accepted spellings; the schema types both
    // values as plain String. If max_delete_objects_count is omitted, the default of 500 objects
    // per bulk delete is used.
    return ArrayUtils.addAll(
      super.getSchema(),
      new ZxCLIParameter("url", "url", true, String.class),
      new ZxCLIParameter("username", "username", true, String.class),
      new ZxCLIParameter("password", "password", true, String.class),
      new ZxCLIParameter(
        "authentication_method",
        "authenticationMethod",
        false,
        String.class)
        .setExample("BASIC|KEYSTONE|KEYSTONE_V3|TEMPAUTH|EXTERNAL"),
      new ZxCLIParameter(
        "authentication_method_scope",
        "authenticationMethodScope",
        false,
        String.class)
          .setExample("DEFAULT|PROJECT_NAME|DOMAIN_NAME"),
      new ZxCLIParameter("tenant_id", "tenantId", false, String.class),
      new ZxCLIParameter("tenant_name", "tenantName", false, String.class),
      new ZxCLIParameter("domain", "domain", false, String.class),
      new ZxCLIParameter("proxy_host", "proxyHost", false, String.class),
      new ZxCLIParameter("proxy_port", "proxyPort", false, Integer.class),
      new ZxCLIParameter("proxy_username", "proxyUsername", false, String.class),
      new ZxCLIParameter("proxy_password", "proxyPassword", false, String.class),
      new ZxCLIParameter("public_host", "publicHost", false, String.class),
      new ZxCLIParameter("private_host", "privateHost", false, String.class),
      new ZxCLIParameter("region", "region", false, String.class),
      new ZxCLIParameter(
        "max_delete_objects_count",
        "maxDeleteObjectsCount",
        false,
        Integer.class).setDefaultValue("500")
        .setExample("Number of object in a single bulk delete request"),
      new ZxCLIParameter("centralized", "centralized", false, Boolean.class)
    );
  }

  @Override
  public String getCommandName() {
    return "Swift";
  }

  @Override
  public String getDescription() {
    return "Add a volume on Openstack Swift Object Storage";
  }

  @Override
  public String getUsageExample() {
    // Two parents up is the module command. The line then continues with doCreateVolume, Swift and
    // positional values in schema order, with 100 given by name for the bulk delete size.
    return "zxsuite "
        + this.getParentCommand().getParentCommand().getCommandName()
        + " " + AbsCreateVolumeCommand.DO_CREATE_VOLUME_PAPI_REQUEST
        + " Swift volumeName primary http://host/service accountName password max_delete_objects_count 100";
  }
}
