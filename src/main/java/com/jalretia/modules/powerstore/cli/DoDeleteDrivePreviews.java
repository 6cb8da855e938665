/*
 * Declares doDeleteDrivePreviews for the powerstore module, which removes Drive preview files from
 * the given volumes and shows the current volume and running counts. volumes is required, and
 * dryrun defaults to true, so a run is a dry run unless dryrun false is passed.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoDeleteDrivePreviews extends ZxPowerstoreCommand {

  public DoDeleteDrivePreviews(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
          new ZxCLIParameter("volumes", "volumeNames", true, String[].class)
              .setExample("message1,hsm"),
          new ZxCLIParameter("dryrun", "dryRun", false, Boolean.class).setDefaultValue("true")
        };
  }

  @Override
  public String getCommandOperationName() {
    return "doDeleteDrivePreviews";
  }

  @Override
  public String getDescription() {
    return "Start the delete drive previews operation.";
  }

  @Override
  public String getCommandName() {
    return "doDeleteDrivePreviews";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getProgressTemplate() {
    return " -- \n"
        + " Current Volume:    ${,currentVolume}\n"
        + " Cleaned Volumes:   ${0,volumesCleaned}\n"
        + " Removed Previews:  ${0,previewsDeleted}\n";
  }

  @Override
  public String getUsageExample() {
    final String eol = "\n";
    // %1$s is the parent command name, %2$s and %3$s are newlines, and %4$s is the closing note.
    // The three %2$s in a row leave two blank lines before that note, which says the Drive current
    // primary volume keeps its previews, even when all is given.
    return String.format(
        "zxsuite %1$s doDeleteDrivePreviews volumes message1,hsm%2$sDeletes drive previews on volumes message1 and hsm%2$s%3$s"
            + "zxsuite %1$s doDeleteDrivePreviews volumes all%2$sDeletes drive previews on all volumes except the current primary%2$s%2$s%2$s"
            + "%4$s",
        this.getParentCommand().getCommandName(),
        eol,
        eol,
        "This is a cleanup operation. Previews are not deleted if the command is executed against the Drive Current Primary Volume because Drive use this volume to manage the previews.");
  }
}
