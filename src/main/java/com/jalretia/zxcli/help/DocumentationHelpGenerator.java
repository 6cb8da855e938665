/*
 * Renders AsciiDoc-style help for one command: an anchor title, a level-4 heading, a syntax block
 * from DocumentationSyntaxGenerator, a pipe-delimited parameter table, and example blocks taken
 * from the usage example text. getLongestStrings measures the columns first, and getHelp uses
 * those widths both to pad the cells and to decide which columns appear. Parameter type labels
 * come from the mTypeNames map shared through ZxHelpGenerator. getSubCommandsHelp produces a
 * plain-text listing instead.
 */
package com.jalretia.zxcli.help;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DeprecatedCommand;
import com.jalretia.zxcli.utils.DocumentationSyntaxGenerator;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.util.Arrays;
import java.util.List;

/**
 * Class used to generate help and usage documentation.
 * Format will resemble the asciidoc standard
 */
public class DocumentationHelpGenerator implements ZxHelpGenerator {

  private final ZxCommand mCommand;

  public DocumentationHelpGenerator(final ZxCommand command) {
    mCommand = command;
  }

  private String getTitle() {
    // For a command path "zxsuite core doX" this yields "[[core_doX]]": spaces become underscores,
    // the first "zxsuite_" is dropped and each "+" becomes "plus_".
    return "[[" +
              mCommand
              .getCommandWithAllParentsAsString()
              .replaceAll(" ", "_")
              .replaceFirst("zxsuite_", "")
              .replaceAll("\\+", "plus_")
            + "]]";
  }

  @Override
  public String getHelp() {
    /*
      Command title will be generated in this form
      "
      [[Command_title]]

      ==== Actual title
      "
     */
    StringBuilder help = new StringBuilder();
    help.append(getTitle())
        .append("\n")
        .append("\n==== ").append(mCommand.getCommandName())
        .append("\n\n[caption=]\n====\n")
        .append(new DocumentationSyntaxGenerator(mCommand).getSyntax())
        .append("\n====\n");

    final ZxCLIParameter[] schemas = mCommand.getSchema();

    // Without parameters only the examples follow, with no table and no deprecation note.
    if (schemas.length == 0) {
      addUsageExamples(help);
      return help.toString();
    }

    help.append("\nPARAMETER LIST\n\n[col=2,3,2,2]\n|===\n");

    // Each width includes one extra, so all four are at least 1, and the expected-values and
    // default columns are always emitted.
    final int[] maxLengths = getLongestStrings(schemas);

    final int maxName = maxLengths[0];
    final int maxType = maxLengths[1];
    final int maxExpValues = maxLengths[2];
    final int maxDefault = maxLengths[3];

    final String COL_NAME = "|NAME";
    final String COL_TYPE = "|TYPE";
    final String COL_EXAMPLE = "|EXPECTED VALUES";
    final String COL_DEFAULT = "|DEFAULT";

    help.append(COL_NAME);
    // The two extra characters make room for the asterisks that mandatory names get; for example,
    // maxName 8 gives 13 spaces after "|NAME".
    int reps = Math.max(maxName + 3 + 2, 1);
    while (reps-- > 0) help.append(" ");
    help.append(COL_TYPE);
    reps = Math.max(maxType, 1);
    while (reps-- > 0) help.append(" ");
    if (maxExpValues > 0) {
      help.append(COL_EXAMPLE);
      // COL_EXAMPLE is 16 characters, so the header pads by max(maxExpValues - 16, 0) + 5.
      reps = Math.max(maxExpValues - COL_EXAMPLE.length(), 0) + 5;
      while (reps-- > 0) help.append(" ");
    }
    if (maxDefault > 0) help.append(COL_DEFAULT);

    help.append("\n");

    for (final ZxCLIParameter parameter : schemas) {
      final boolean mandatory = parameter.isMandatory();
      final String example = parameter.getExample();
      final String paramName = parameter.getName();
      final String paramType = getParamType(parameter.getType());

      help.append("|");

      // Both branches make the cell the same width: "*name*(M)" plus maxName - len + 4 spaces, and
      // "name(O)" plus maxName - len + 6, both come to maxName + 9.
      if (mandatory) {
        help.append("*").append(paramName).append("*").append("(M)");
        reps = maxName - paramName.length() + 4;
        while (reps-- > 0) help.append(" ");
      } else {
        help.append(paramName).append("(O)");
        reps = maxName - paramName.length() + 6;
        while (reps-- > 0) help.append(" ");
      }

      help.append("|");

      help.append(paramType);
      // paramType can be "Unknown", which is not counted in maxType; when reps is zero or negative
      // the loop adds nothing.
      reps = maxType - paramType.length() + 4;
      while (reps-- > 0) help.append( " ");

      help.append("|");

      if (maxExpValues > 0) {
        // Each "|" is written as "\|" so it does not split the cell, while the padding is still
        // computed from the unescaped length.
        help.append(example.replaceAll("\\|", "\\\\|"));
        reps = Math.max(maxExpValues, COL_EXAMPLE.length()) - example.length() + 4;
        while (reps-- > 0) help.append(" ");
        help.append("|");
      }

      // The default value is the last cell, so it gets no padding, only the same pipe escaping.
      if (maxDefault > 0) help.append(parameter.getDefaultValue().replaceAll("\\|", "\\\\|"));
      help.append("\n");
    }
    help.append("|===\n\n(M) == mandatory parameter, (O) == optional parameter\n\n");

    addUsageExamples(help);

    // The deprecation warning is added after the examples, and only on the path that produced a
    // table.
    if (mCommand instanceof DeprecatedCommand) {
      help.append("\n\n")
          .append(((DeprecatedCommand) mCommand).isDeprecatedWarningExtended());
    }
    return help.toString();
  }

  /**
   * Splits the usage text on newlines and drops empty lines. Lines that start with the full
   * command path, ignoring case and surrounding whitespace, become ".Example:" listing blocks. All
   * other lines become separate paragraphs.
   */
  private void addUsageExamples(final StringBuilder builder) {
    String usageExample = mCommand.getUsageExample();
    if (!usageExample.isEmpty()) {
      final List<String> split = Arrays.asList(usageExample.split("\n"));
      final String commandWithAllParentsAsString = mCommand.getCommandWithAllParentsAsString();
      split.stream()
           .filter(row -> !row.isEmpty())
           .forEach(row -> {
              if (row.trim().toLowerCase().startsWith(commandWithAllParentsAsString.toLowerCase())) {
                //the command part gets the command's own casing back
                final String cleanedCommandExample = row
                    .trim()
                    .replaceAll("(?i)" + commandWithAllParentsAsString.toLowerCase(), commandWithAllParentsAsString);
                builder.append(".Example:\n[caption=]\n----\n").append(cleanedCommandExample).append("\n----\n\n");
              } else {
                builder.append(row.trim()).append("\n\n");
              }
            }
           );
    }
  }

  @Override
  public String getSubCommandsHelp() {
    String out = "\n";
    out += mCommand.getDescription() + "\n";

    // A command with no subcommands shows its own syntax instead of a listing.
    if (!mCommand.getSubCommands().isEmpty())
      out += "\n";
    else
      out += new ZxSyntaxGenerator(mCommand).getSyntax() + "\n";

    for (ZxCommand command : mCommand.getSubCommands()) {
      if (command.isHidden()) {
        continue;
      }

      // Pads names to 24 columns; a name of 24 or more characters gets no padding.
      int tab = 24 - command.getCommandName().length();
      out += "  " + command.getCommandName();
      while (tab-- > 0) out += " ";
      out += " - " + command.getDescription() + "\n";

      // 2 + 24 + 3 spaces puts the syntax at column 29, under the description that follows " - ".
      tab = 24;
      out += "  ";
      while (tab-- > 0) out += " ";
      out += "   " + new ZxSyntaxGenerator(command).getSyntax() + "\n";
      out += "\n";
    }

    return out;
  }

  /**
   * Types missing from mTypeNames are shown as "Unknown".
   */
  private String getParamType(Class c) {
    String type = mTypeNames.get(c);
    if (type == null) {
      return "Unknown";
    }
    return type;
  }

  /**
   * Returns widths in the order name, type, expected values, default, each one more than the
   * longest non-null value. Null values and unmapped types are skipped.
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

    maxLengths[0] = maxName + 1;
    maxLengths[1] = maxType + 1;
    maxLengths[2] = maxExpValues + 1;
    maxLengths[3] = maxDefault + 1;
    return maxLengths;
  }
}
