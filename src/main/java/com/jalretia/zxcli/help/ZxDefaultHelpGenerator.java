/*
 * Plain-text counterpart of the documentation generator: the same parameter table, laid out with
 * spaces only, followed by the usage example and any deprecation warning. Widths from
 * getLongestStrings carry no extra character, so the expected-values and default columns are
 * dropped when every example or default is null or empty.
 */
package com.jalretia.zxcli.help;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DeprecatedCommand;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public class ZxDefaultHelpGenerator implements ZxHelpGenerator {

  private final ZxCommand mCommand;

  public ZxDefaultHelpGenerator(final ZxCommand command) {
    mCommand = command;
  }

  @Override
  public String getHelp() {
    final ZxCLIParameter[] schemas = mCommand.getSchema();

    // With no parameters this returns the heading and the usage example, even when the example is
    // empty.
    if (schemas.length == 0) {
      return "\nUsage example:\n\n" + mCommand.getUsageExample();
    }

    String help = "\nPARAMETER LIST\n\n";

    final int[] maxLengths = getLongestStrings(schemas);

    final int maxName = maxLengths[0];
    final int maxType = maxLengths[1];
    final int maxExpValues = maxLengths[2];
    final int maxDefault = maxLengths[3];

    final String COL_NAME = "NAME";
    final String COL_TYPE = "TYPE";
    final String COL_EXAMPLE = "EXPECTED VALUES";
    final String COL_DEFAULT = "DEFAULT";

    help += COL_NAME;
    // The header and the rows line up: "NAME" plus maxName + 3 spaces and "name(M)" plus maxName -
    // len + 4 spaces both span maxName + 7.
    int reps = Math.max(maxName + 3, 1);
    while (reps-- > 0) help += " ";
    help += COL_TYPE;
    reps = Math.max(maxType, 1);
    while (reps-- > 0) help += " ";
    if (maxExpValues > 0) {
      help += COL_EXAMPLE;
      // The header spans max(maxExpValues, 15) + 4, the same width as each example cell padded
      // below.
      reps = Math.max(maxExpValues - COL_EXAMPLE.length(), 0) + 4;
      while (reps-- > 0) help += " ";
    }
    if (maxDefault > 0) help += COL_DEFAULT;

    help += "\n";

    for (final ZxCLIParameter parameter : schemas) {
      final boolean mandatory = parameter.isMandatory();
      final String example = parameter.getExample();
      final String paramName = parameter.getName();
      final String paramType = getParamType(parameter.getType());

      help += paramName + (mandatory ? "(M)" : "(O)");
      reps = maxName - paramName.length() + 4;
      while (reps-- > 0) help += " ";

      help += paramType;
      // paramType may be "Unknown", which is not counted in maxType; a negative reps adds no
      // padding.
      reps = maxType - paramType.length() + 4;
      while (reps-- > 0) help += " ";

      if (maxExpValues > 0) {
        help += example;
        reps = Math.max(maxExpValues, COL_EXAMPLE.length()) - example.length() + 4;
        while (reps-- > 0) help += " ";
      }

      // Default values are the last column, so they get no padding.
      if (maxDefault > 0) help += parameter.getDefaultValue();
      help += "\n";
    }
    help += "\n(M) == mandatory parameter, (O) == optional parameter\n";

    final String usageExample = mCommand.getUsageExample();
    // The usage section is added only when there is text to show.
    if (!usageExample.isEmpty()) {
      help += "\nUsage example:\n\n" + usageExample;
    }

    // Deprecated commands end with their extended warning.
    if (mCommand instanceof DeprecatedCommand) {
      help += "\n\n" + ((DeprecatedCommand) mCommand).isDeprecatedWarningExtended();
    }
    return help;
  }

  /**
   * Lists each visible subcommand with its name padded to 24 columns, then its syntax indented 29
   * spaces. A command without subcommands shows its own syntax.
   */
  @Override
  public String getSubCommandsHelp() {
    String out = "\n";
    out += mCommand.getDescription() + "\n";

    if (!mCommand.getSubCommands().isEmpty())
      out += "\n";
    else
      out += new ZxSyntaxGenerator(mCommand).getSyntax() + "\n";

    for (ZxCommand command : mCommand.getSubCommands()) {
      if (command.isHidden()) {
        continue;
      }

      int tab = 24 - command.getCommandName().length();
      out += "  " + command.getCommandName();
      while (tab-- > 0) out += " ";
      out += " - " + command.getDescription() + "\n";

      tab = 24;
      out += "  ";
      while (tab-- > 0) out += " ";
      out += "   " + new ZxSyntaxGenerator(command).getSyntax() + "\n";
      out += "\n";
    }

    return out;
  }

  private String getParamType(Class c) {
    String type = mTypeNames.get(c);
    if (type == null) {
      return "Unknown";
    }
    return type;
  }

  /**
   * Widths are the raw longest lengths, in the order name, type, expected values, default. Null
   * values and unmapped types are skipped, so an all-empty column has width 0.
   */
  private int[] getLongestStrings(ZxCLIParameter[] schemas) {
    int[] maxLengths = new int[4];
    int maxName = 0;
    int maxType = 0;
    int maxExpValues = 0;
    int maxDefault = 0;

    for(ZxCLIParameter parameter : schemas) {
      final String example = parameter.getExample();
      final String paramName = parameter.getName();
      final String paramType = mTypeNames.get(parameter.getType());
      final String defaultValue = parameter.getDefaultValue();

      if (example != null && example.length() > maxExpValues ){
        maxExpValues = example.length();
      }
      if (paramName != null && paramName.length() > maxName){
        maxName = paramName.length();
      }
      if (paramType != null && paramType.length() > maxType){
        maxType = paramType.length();
      }
      if (defaultValue != null && defaultValue.length() > maxDefault) {
        maxDefault = defaultValue.length();
      }
    }

    maxLengths[0] = maxName;
    maxLengths[1] = maxType;
    maxLengths[2] = maxExpValues;
    maxLengths[3] = maxDefault;
    return maxLengths;
  }
}
