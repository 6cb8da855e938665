/*
 * Adds a volume that already exists on another server of the cluster, given a server name and a
 * volume name. Unlike the store-specific subcommands, it builds and sends its own request in exec.
 * That request is tagged for the ZxPowerstore module and the doCreateVolume action, with an
 * addCentralizedVolume sub-request. It is then filled from the arguments and sent to the host, the
 * formatted reply is printed, and the operation's progress is followed.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class CreateCentralizedVolumeCommand extends ZxCommand {

    public static final String REQUEST = "addCentralizedVolume";

    public CreateCentralizedVolumeCommand(CreateVolumeCommand doCreateVolume) {
        super(doCreateVolume);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // Volume type is optional here, whereas the shared base schema requires it.
        return new ZxCLIParameter[]{
            new ZxCLIParameter("server_name", "serverName", true, String.class),
            new ZxCLIParameter("volume_name", "volumeName", true, String.class),
            new ZxCLIParameter(
                "volume_type",
                "volumeType",
                false,
                ZxMultipleChoice.class).setExample("primary|secondary")
        };
    }

    @Override
    public String getModuleName() {
        return ModuleName.POWERSTORE.toString();
    }

    @Override
    public String getCommandName() {
        return "Centralized";
    }

    @Override
    public String getDescription() {
        return "Add a centralized volume already create on another server of this cluster";
    }

    @Override
    public String getPAPIRequestName() {
        return AbsCreateVolumeCommand.DO_CREATE_VOLUME_PAPI_REQUEST;
    }

    @Override
    public String getUsageExample() {
        return " zxsuite "
            + this.getParentCommand().getParentCommand().getCommandName()
            + " " + AbsCreateVolumeCommand.DO_CREATE_VOLUME_PAPI_REQUEST
            + " hostname volumeName";
    }

    @Override
    public int exec(String[] args) throws Exception {
        JSONObject request = new JSONObject();
        request.put("module", "ZxPowerstore");
        request.put("action", AbsCreateVolumeCommand.DO_CREATE_VOLUME_PAPI_REQUEST);
        // The sub-request name travels alongside the shared doCreateVolume action. This exec puts
        // no storeType in the request.
        request.put("request", REQUEST);

        // Copies the arguments into the request under each parameter's second name; for example,
        // the server_name value lands under serverName.
        new ZxDefaultParser(this.getSchema()).applySchema(request, args);

        JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());

        final String out = new ZxResponseFormatter().format(info, this.isJSONOutput());
        System.out.println(out);

        // Progress is monitored only after the reply is printed. exec returns 0 once monitoring
        // returns, and any exception from the request or the monitor propagates out of exec.
        new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", info);
        return 0;
    }
}
