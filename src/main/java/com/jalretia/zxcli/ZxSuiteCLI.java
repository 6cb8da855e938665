/*
 * Command-line entry point that runs the zxsuite tree and exits with mainCLI's code.
 */
package com.jalretia.zxcli;

public class ZxSuiteCLI extends ZxCLI{

   public static void main(String[] args) throws Exception {
      System.exit(mainCLI(new SuiteRootCommand(), args));
   }
}
