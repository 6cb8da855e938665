/*
 * Command-line entry point that runs the zxmig command tree through mainCLI.
 */
package com.jalretia.zxcli;

public class ZxMigCLI extends ZxCLI {
   public static void main(String[] args) throws  Exception {
      mainCLI(new ZxMigRootCommand(), args);
   }
}
