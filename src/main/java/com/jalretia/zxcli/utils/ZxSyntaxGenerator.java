package com.jalretia.zxcli.utils;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * The one-line syntax of a command: its full name, each mandatory parameter in braces, each
 * optional one in brackets with its expected value. For example "zxsuite backup doSmartScan
 * {start} [deep true|false]".
 */
public class ZxSyntaxGenerator {

   protected final ZxCommand mCommand;

   public ZxSyntaxGenerator(ZxCommand command) {
      mCommand = command;
   }

   public String getSyntax() {
      final StringBuilder syntax = new StringBuilder(mCommand.getCommandWithAllParentsAsString());
      for (final ZxCLIParameter parameter : mCommand.getSchema()) {
         final String example = parameter.getExample();
         if (parameter.isMandatory()) {
            syntax.append(" {").append(example.isEmpty() ? parameter.getName() : example).append('}');
         } else {
            syntax.append(" [").append(parameter.getName()).append(' ')
               .append(example.isEmpty() ? "value" : example).append(']');
         }
      }
      return syntax.toString();
   }
}
