/*
 * Implements the S3 subcommand of updateBackupVolume, which changes storage-class settings of the
 * current S3 backup volume. exec builds a JSON request carrying the module and the
 * update-backup-S3-volume action, and fills it from the arguments using getSchema. It sends the
 * request through the command executor to the host and prints the formatted reply. The reply then
 * goes to the progress monitor, whose status becomes the exit code.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.s3.NewS3StoreDescriptor;
import com.jalretia.utils.TextUtils;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.AtLeastOneOptionalParametersParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public class UpdateS3BackupVolumeCommand extends ZxCommand {

  public static final String NAME = "S3";
  public static final String PAPI_REQUEST = "update-backup-S3-volume";
  /**
   * These constants are both the second names of the schema parameters and public names that other
   * code can reuse.
   */
  public static final String USE_INFREQUENT_ACCESS = "useInfrequentAccess";
  public static final String INFREQUENT_ACCESS_THRESHOLD = "infrequentAccessThreshold";
  public static final String USE_INTELLIGENT_TIERING = "useIntelligentTiering";

  public UpdateS3BackupVolumeCommand(ZxCommand mParent) {
    super(mParent);
  }

  @Override
  public String getModuleName() {
    return ModuleName.BACKUP.getModuleName();
  }

  @Override
  public String getCommandName() {
    return NAME;
  }

  @Override
  public String getPAPIRequestName() {
    return PAPI_REQUEST;
  }

  @Override
  public String getDescription() {
    return "Update the current S3 backup volume";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // All three settings are optional. The threshold is a String so sizes such as 1GB can be
    // typed, and its default is the descriptor's default threshold rendered through
    // TextUtils.bytesAsDisplayString.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("use-infrequent-access", USE_INFREQUENT_ACCESS, false, Boolean.class)
          .setExample("true|false"),
        new ZxCLIParameter("infrequent-access-threshold", INFREQUENT_ACCESS_THRESHOLD, false,
            String.class).setDefaultValue(
            TextUtils.bytesAsDisplayString(NewS3StoreDescriptor.DEFAULT_INFREQUENT_ACCESS_THRESHOLD)),
        new ZxCLIParameter("use-intelligent-tiering", USE_INTELLIGENT_TIERING, false,
            Boolean.class)
    };
  }

  @Override
  public int exec(String[] args) throws Exception {
    final JSONObject request = new JSONObject();

    request.put("module", getModuleName());
    request.put("action", getPAPIRequestName());

    // The parser is built from the same schema that help and syntax output use, so adding a
    // parameter there is enough for it to be parsed.
    final AtLeastOneOptionalParametersParser parser = new AtLeastOneOptionalParametersParser(getSchema());

    parser.applySchema(request, args);

    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    final String out = mFormatter.format(info, isJSONOutput());
    System.out.println(out);

    // Syntax and help are printed only for text output, and only when the reply is not ok, carries
    // an error object and has the code INVALID_VALUE_FOR_PARAMETER. A missing ok field counts as
    // false, and JSON output gets only the raw reply.
    if (!info.optBoolean("ok", false) && info.containsKey("error") && !isJSONOutput()) {
      final JSONObject error = info.optJSONObject("error");
      if (error != null) {
        if (error.containsKey("code")) {
          if (error.optString("code", "").equals("INVALID_VALUE_FOR_PARAMETER")) {
            final ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
            final ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
            System.out.println("\nSyntax:");
            System.out.println("   " + synGen.getSyntax());
            System.out.println(helpGen.getHelp());
          }
        }
      }
    }

    // Runs even after an error reply, so the returned code is whatever the monitor derives from
    // that reply.
    final ZxCLIExitStatus exitStatus = new ZxOperationProgressMonitor(this).monitorProgress(
        getModuleName(), info);
    return exitStatus.code();
  }

  @Override
  public String getUsageExample() {
    // Two example lines, each followed by an indented explanation, and both prefixed with the full
    // parent command path.
    return getCommandWithAllParentsAsString()
        + " use-infrequent-access true infrequent-access-threshold 1GB\n"
        + "  Sets infrequent access storage class for new backup blobs whose size is bigger than 1GB\n"
        + getCommandWithAllParentsAsString()
        + " use-intelligent-tiering true\n"
        + "  Sets intelligent tiering storage class for all new backup blobs\n";
  }
}
