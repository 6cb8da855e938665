/*
 * Sets the authorization policy of one service; one instance is built per Credential.Service, and
 * that service's name() serves as the command word, the description and the service field of the
 * request. exec puts module, action and service into a JSON request, adds the parsed level, domain
 * and policy options, sends it to the host, prints the formatted reply and runs the progress
 * monitor.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.PolicyCommand;
import com.jalretia.modules.auth.entities.AuthorizationPolicy.Decoder;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

/**
 * "policy set <service>": sends "setPolicy" for one service, at global or domain level.
 */
public class GenericSetPolicyCommand extends PolicyCommand {

  /**
   * Fixed at construction; every name, description and request this instance produces is derived
   * from it.
   */
  private final Credential.Service mService;

  public GenericSetPolicyCommand(final PolicyCommand parent, final Credential.Service service) {
    super(parent);
    mService = service;
  }

  @Override
  public int exec(final String[] args) throws Exception {
    // The fixed fields are set before applySchema adds what the user typed.
    final JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    request.put("action", SetPolicyCommand.ACTION);
    // The service is taken from the instance rather than from args, so the user picks it only by
    // the command word.
    request.put(SERVICE_PARAMETER, mService.name());

    // Parses args against getSchema() into the same request, adding level, domain and whichever
    // policy options were given.
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // Any exception from parsing or the host call leaves exec here; 0 is returned only after the
    // reply has been printed and monitored.
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
    return 0;
  }

  @Override
  public String getDescription() {
    // Built from the service name, so each per-service command describes its own service.
    return "Set the " + mService.name() + " policy, globally or of a domain";
  }

  @Override
  public String getCommandName() {
    // The same name() that exec sends, so the typed word and the service field of the request
    // always agree.
    return mService.name();
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only level is required, with global or domain; domain and the three Decoder options are
    // optional, so a call may change just one setting. The options differ in type: Boolean,
    // Integer and a String array.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(LEVEL_PARAMETER, LEVEL_PARAMETER, true, String.class)
        .setExample(GLOBAL_LEVEL + "|" + DOMAIN_LEVEL),
      new ZxCLIParameter(DOMAIN_PARAMETER, DOMAIN_PARAMETER, false, String.class),
      new ZxCLIParameter(Decoder.IP_CAN_CHANGE, Decoder.IP_CAN_CHANGE, false, Boolean.class),
      new ZxCLIParameter(Decoder.TRUSTED_DEVICE, Decoder.TRUSTED_DEVICE, false, Integer.class),
      new ZxCLIParameter(Decoder.TRUSTED_IP_RANGE, Decoder.TRUSTED_IP_RANGE, false, String[].class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: level "domain", the pair domain example.com, then the IP_CAN_CHANGE option set to
    // false.
    return getCommandWithAllParentsAsString() + " domain domain example.com " + Decoder.IP_CAN_CHANGE + " false";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A leaf: no further subcommands.
    return Collections.emptyList();
  }
}
