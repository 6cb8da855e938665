/*
 * Lists mobile devices by sending a ZxMobile getAllDevices request built from the optional verbose
 * and all_servers flags, then printing the reply through the formatter given at construction. In
 * text mode it also prints syntax and help when the server rejects a parameter value. The exit
 * code comes from the progress monitor rather than a fixed value.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxMobileDevicesFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public class GetAllDevices extends ZxCommand {
  public static final String ALL_SERVERS = "allServers";

  public static final String GET_ALL_DEVICES = "getAllDevices";

  public GetAllDevices(MobileCommand mobileCommand, com.jalretia.zxcli.format.ZxMobileDevicesFormatter zxMobileDevicesFormatter) {
    super(mobileCommand, zxMobileDevicesFormatter);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("verbose", "verbose", false, Boolean.class).setDefaultValue("false"),
      new ZxCLIParameter("all_servers", "allServers", false, Boolean.class).setDefaultValue("false")};

  }

  @Override
  public int exec(String[] args) throws Exception {

    // build the request to be sent to the host
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "getAllDevices");

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // Makes sure the request always carries allServers, sending false when the parsed arguments
    // did not set it.
    if(!request.has("allServers")){
      request.put("allServers", false);
    }
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = mFormatter.format(info, isJSONOutput());
    System.out.println(out);
    // Extra help is printed only in text mode, when ok is false or absent and error.code equals
    // INVALID_VALUE_FOR_PARAMETER; for example
    // {"ok":false,"error":{"code":"INVALID_VALUE_FOR_PARAMETER"}} gets the Syntax block, while any
    // other code, or JSON output, gets only the formatted reply.
    if(!info.optBoolean("ok", false) && info.containsKey("error") && !isJSONOutput()){
      JSONObject error = info.optJSONObject("error");
      if(error != null && error.containsKey("code") && error.optString("code", "").equals("INVALID_VALUE_FOR_PARAMETER")){
        ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
        ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
        System.out.println("\nSyntax:");
        System.out.println("   "+ synGen.getSyntax());
        System.out.println(helpGen.getHelp());
      }
    }
    // Runs after all printing; its status code becomes the command's exit code.
    ZxCLIExitStatus  exitStatus = new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
    return exitStatus.code();
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public String getCommandName() {
    return GET_ALL_DEVICES;
  }

  @Override
  public String getDescription() {
    return "Get all mobile devices";
  }
}
