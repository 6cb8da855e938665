/*
 * Writes one AsciiDoc help file for each visible leaf command, walking the CLI tree down from
 * SuiteRootCommand. printHelp recurses through subcommands and passes each visible leaf to
 * printHelpOnFile. That method writes the generated help into a per-module directory under the
 * base path, in a file named after the command's full path. Results combine as 0 for success and 1
 * for failure.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.ZEUtils;
import com.jalretia.zxcli.help.DocumentationHelpGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Set;
import java.util.stream.Collectors;

public class CommandDocumentationGenerator extends ZxCLI {

  /**
   * The base directory defaults to /tmp/zxdoc when no argument is given.
   */
  public static void main(final String[] args) {
    final int result = printHelp(new SuiteRootCommand(), args.length > 0 ? args[0] : "/tmp/zxdoc");
    if (result == 0) {
      System.out.print("Done");
    } else {
      System.out.print("Some error occurred during document generation");
    }
  }

  public static boolean isLeaf(final ZxCommand command) {
    return command.getSubCommands().isEmpty();
  }

  /**
   * A hidden leaf goes to the else branch, where its empty subcommand list gives an empty set and
   * a result of 0; hidden commands that have subcommands are still walked. Any child returning 1
   * makes the whole subtree return 1.
   */
  public static int printHelp(final ZxCommand command, final String basePath) {
    if (isLeaf(command) && !command.isHidden()) {
      return printHelpOnFile(command, basePath);
    } else {
      final Set<Integer> result = command.getSubCommands().stream()
        .map(c -> printHelp(c, basePath))
        .collect(Collectors.toSet());

      if (result.contains(1)) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Commands whose file name starts with zxsuite_chat, ignoring case, get no file and count as
   * success.
   */
  private static boolean filterOut(final String commandName) {
    return commandName.toLowerCase().startsWith("zxsuite_chat");
  }

  private static int printHelpOnFile(final ZxCommand command, final String basePath) {
    final String commandHelpFileName = getCommandHelpFileName(command);
    if (filterOut(commandHelpFileName)) {
      return 0;
    }
    final String help = new DocumentationHelpGenerator(command).getHelp();

    final String moduleName = command.getModuleName();
    final String directoryPath = getModuleDirectoryName(moduleName, basePath);

    final File dir = new File(directoryPath);

    // mkdirs also creates any missing parent directories.
    if (!dir.exists()) {
      dir.mkdirs();
    }

    PrintWriter printWriter = null;

    System.out.println(commandHelpFileName);

    final String filePath = directoryPath + "/" + commandHelpFileName;
    try {
      new File(filePath).createNewFile();
      FileWriter fileWriter = new FileWriter(filePath);
      printWriter = new PrintWriter(fileWriter);
      printWriter.print(help);
      return 0;
    } catch (Exception e) {
      System.out.println(filePath);
      throw new RuntimeException(e);
    } finally {
      // Closing in finally flushes the PrintWriter's buffered text into the file, also on the
      // success path.
      ZEUtils.closeQuietly(printWriter);
    }

  }

  private static String getModuleDirectoryName(final String moduleName, final String basePath) {
    return basePath.endsWith("/") ? basePath + moduleName :
        basePath + "/" + moduleName;
  }

  /**
   * E.g. a command string like "zxsuite core getAllOperations" becomes
   * "zxsuite_core_getAllOperations.adoc".
   */
  private static String getCommandHelpFileName(final ZxCommand command) {
    return command.getCommandWithAllParentsAsString()
        .replaceAll(" ", "_")
        .concat(".adoc");
  }
}
