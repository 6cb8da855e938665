/*
 * Declares the doImportBriefcase subcommand, which sends ImportRequest to ZxDrive to import
 * Briefcase files for one or more targets. Optional flags cover a dry run, source deletion,
 * overriding, revisions and share notifications. Its usage text is a run of sample invocations,
 * each followed by a description line and a blank line. It also supplies a progress template.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxEmail;

public class DriveImportCommand extends ZxCommand {

  public DriveImportCommand(DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only target is flagged true, and it is a String array, so one call can name several accounts
    // or domains. Each boolean option carries a string default: all are "false" except
    // itemRevisions, which is "true", so revisions are imported unless turned off. notifications
    // has no default and takes an array of ZxEmail values.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("target", "target", true, String[].class),
        new ZxCLIParameter("dryRun", "dryRun", false, Boolean.class).setDefaultValue("false"),
        new ZxCLIParameter("deleteSources", "deleteSources", false, Boolean.class)
            .setDefaultValue("false"),
        new ZxCLIParameter("override", "override", false, Boolean.class)
            .setDefaultValue("false"),
        new ZxCLIParameter("itemRevisions", "itemRevisions", false, Boolean.class)
            .setDefaultValue("true"),
        new ZxCLIParameter("sendShareNotifications", "sendShareNotifications", false,
            Boolean.class).setDefaultValue("false"),
        new ZxCLIParameter("notifications", "notifications", false, ZxEmail[].class)
    };
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getPAPIRequestName() {
    return "ImportRequest";
  }

  @Override
  public String getCommandName() {
    return "doImportBriefcase";
  }

  @Override
  public String getDescription() {
    return "Import files from Briefcase";
  }

  @Override
  public String getUsageExample() {
    // Every sample follows the pattern "zxsuite", the parent's name, this command's name, then the
    // arguments. The parent must therefore be non-null here, or the first format call throws a
    // NullPointerException.
    StringBuilder builder = new StringBuilder();

    // run with default values
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "admin@example.com"));
    builder.append("Perform a system account migration\n");
    builder.append("\n");
    // The target may be a system account, a user account or a whole domain, as the first three
    // samples show.
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "user@example.com"));
    builder.append("Perform an account migration\n");
    builder.append("\n");
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "demo.example.com"));
    builder.append("Perform an entire domain migration\n");
    builder.append("\n");
    // A single comma-joined argument names a domain and an account together, both handled in one
    // run.
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "demo.example.com,user@example.com"));
    builder.append(
        "Perform entire domain `demo.example.com` and user `user@example.com` migration\n");
    builder.append("\n");
    // Options follow the target as name and value pairs; here dryRun is set to true.
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "user@example.com dryRun true"));
    builder.append(
        "Perform a fake migration for a generic account, this could be useful for check what the real operation will do\n");
    builder.append("\n");
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "user@example.com deleteSource false"));
    builder.append("Perform an account copy-migration\n");
    builder.append("\n");
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "user@example.com override true"));
    builder.append("Perform an account migration overriding items that already exists\n");
    builder.append("\n");
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "user@example.com itemRevision false"));
    builder.append("Perform an account migration without importing each items revision\n");
    builder.append("\n");
    builder.append(
        String.format("zxsuite %s %s %s\n", getParentCommand().getCommandName(), getCommandName(),
            "user@example.com sendShareNotifications true"));
    builder.append("Perform an account migration sending share notifications when imported one\n");
    // Each description line ends in a newline, so the returned text finishes with a line break.
    return builder.toString();
  }

  /**
   * Works together with getProgressTemplate below, which supplies the text used for progress
   * output.
   */
  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getProgressTemplate() {
    return "-- \n\n${,feedback}";
  }
}
