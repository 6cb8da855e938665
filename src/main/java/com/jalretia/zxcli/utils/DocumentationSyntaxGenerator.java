package com.jalretia.zxcli.utils;

import com.jalretia.zxcli.ZxCommand;

/**
 * The syntax as the generated documentation shows it: the command-line syntax with a backslash
 * before each character the documentation markup would otherwise read ('*', '_', '{', '[').
 */
public class DocumentationSyntaxGenerator extends ZxSyntaxGenerator {

   public DocumentationSyntaxGenerator(ZxCommand command) {
      super(command);
   }

   @Override
   public String getSyntax() {
      return super.getSyntax().replaceAll("([*_{\\[])", "\\\\$1");
   }
}
