/*
 * Computes shell completion candidates for the zxsuite command line and prints them sorted, one
 * per line. Global flags at the front are consumed first, with --host also taking its value. The
 * remaining words then walk down the subcommand tree by exact name. At a leaf the candidates
 * become the optional parameter names; otherwise they are the visible subcommand names matching
 * the last prefix.
 */
package com.jalretia.zxcli;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ZxSuiteCLICompletion extends ZxCLI {

   /**
    * Global flags accepted before the module; only --host consumes a following value.
    */
   private static final Set<String> FLAGS = ImmutableSet.of("--host", "--json", "--progress", "--sync");

   public static void main(String[] args) {
      // The first argument is dropped before completion starts, so at least one argument must be
      // given; subList(1, 0) would throw on an empty array.
      List<String> completion = findCompletionWithFlags(new SuiteRootCommand(), Arrays.asList(args).subList(1, args.length));
      Collections.sort(completion);
      System.out.print(String.join("\n", completion));
   }

   public static boolean isLeaf(ZxCommand command) {
      return command.getSubCommands().isEmpty();
   }

   /**
    * Mandatory positional parameters are never suggested. If the last word exactly names an
    * optional parameter, all optional names are offered again; otherwise only those starting with
    * it. With optional names from and to, "f" gives [from] and "to" gives [from, to].
    */
   public static List<String> getParamNames(ZxCommand command, List<String> args) {
      if (args.isEmpty()) {
         return getAllParameterNames(command);
      }
      final String lastParameter = args.get(args.size() - 1).toLowerCase();
      final Optional<ZxCLIParameter> firstMatch = Arrays.stream(command.getSchema())
         .filter(parameter -> !parameter.isMandatory()).filter(parameter -> parameter.getName().equalsIgnoreCase(lastParameter)).findFirst();
      if(firstMatch.isPresent()){
         return getAllParameterNames(command);
      }
      else{
         return Arrays.stream(command.getSchema()).filter(p -> !p.isMandatory()).map(ZxCLIParameter::getName).
            filter(p -> p.toLowerCase().startsWith(lastParameter)).collect(Collectors.toList());
      }
   }

   private static List<String> getAllParameterNames(ZxCommand command) {
      return Arrays.stream(command.getSchema()).filter(p -> !p.isMandatory()).map(ZxCLIParameter::getName).collect(Collectors.toList());
   }

   public static List<String> getSubcommandNames(ZxCommand command) {
      return command.getSubCommands().stream().filter(c -> !c.isHidden()).map(ZxCommand::getCommandName).collect(Collectors.toList());
   }

   /**
    * With no words, this gives the visible subcommands plus every flag. ["--host"] gives
    * [all_servers], and ["--host", "h", "x"] continues with ["x"]. ["--js"] gives [--json],
    * because an unknown dash word is treated as a flag prefix and ends completion there.
    */
   public static List<String> findCompletionWithFlags(ZxCommand command, List<String> args) {
      if (args.isEmpty()) {
         List<String> suggestions = getSubcommandNames(command);
         suggestions.addAll(FLAGS);
         return suggestions;
      }

      String current = args.get(0);
      if (current.startsWith("-")) {
         Optional<String> first = FLAGS.stream().filter(c -> c.equalsIgnoreCase(current)).findFirst();
         if (first.isPresent()) {
            String flag = first.get();
            if (flag.equals("--host")) {
               if (args.size() == 1) {
                  return Collections.singletonList("all_servers");
               }
               return findCompletionWithFlags(command, args.subList(2, args.size()));
            }
            return findCompletionWithFlags(command, args.subList(1, args.size()));
         } else {
            return FLAGS.stream().filter(c -> c.startsWith(current.toLowerCase())).collect(Collectors.toList());
         }
      }
      return findCompletion(command, args);
   }

   /**
    * An exact, case-insensitive name match with a visible subcommand descends into it with the
    * rest of the words; otherwise the first word is taken as a prefix of subcommand names.
    */
   public static List<String> findCompletion(ZxCommand command, List<String> args) {
      if (isLeaf(command)) {
         return getParamNames(command, args);
      }

      if (args.isEmpty()) {
         return getSubcommandNames(command);
      }

      String current = args.get(0);
      Optional<ZxCommand> first = command.getSubCommands().stream().filter(c -> c.getCommandName().equalsIgnoreCase(current) &&
         !c.isHidden()).findFirst();
      if (first.isPresent()) {
         return findCompletion(first.get(), args.subList(1, args.size()));
      }

      return command.getSubCommands().stream().filter(c -> c.getCommandName().toLowerCase().startsWith(current.toLowerCase()) &&
         !c.isHidden()).map(ZxCommand::getCommandName).collect(Collectors.toList());
   }
}
