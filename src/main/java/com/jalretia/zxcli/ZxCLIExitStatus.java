/*
 * Translates the outcome of a library operation into the numeric exit code the CLI process
 * reports. It adds CLI-only codes for syntax errors and for unsupported monitoring or multiple
 * operations.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.operations.OperationExitStatus;

public enum ZxCLIExitStatus {
   Successful(0),
   Failed(1),
   Stopped(2),
   Removed(3),
   Interrupted(4),
   SyntaxError(5),
   UnsupportedMonitor(6),
   UnsupportedMultipleOperations(7);

   private int mCode;

   ZxCLIExitStatus(int code) {
      mCode = code;
   }

   public int code() {
      return mCode;
   }

   public static ZxCLIExitStatus fromOperationExitStatus(OperationExitStatus code) {
      switch (code) {
         case Failed:
            return Failed;
         case Stopped:
            return Stopped;
         case Removed:
            return Removed;
         case Interrupted:
            return Interrupted;
         // Every other status, successful included, yields Successful, code 0.
         default:
            return Successful;
      }
   }
}
